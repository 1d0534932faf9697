// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

/** Referencia/CodRef: 1 = anula, 2 = corrige texto, 3 = corrige montos. */
public enum Referencia_CodRef {
	n1("1"), n2("2"), n3("3");

	private final String text;

	Referencia_CodRef(String text) {
		this.text = text;
	}

	/** The SII text, as written in the XML. */
	@Override
	public String toString() {
		return text;
	}
}
