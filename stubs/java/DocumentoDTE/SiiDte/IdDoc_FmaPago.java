// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

/** IdDoc/FmaPago: 1 = contado, 2 = crédito. */
public enum IdDoc_FmaPago {
	n1("1"), n2("2");

	private final String text;

	IdDoc_FmaPago(String text) {
		this.text = text;
	}

	/** The SII text, as written in the XML. */
	@Override
	public String toString() {
		return text;
	}
}
