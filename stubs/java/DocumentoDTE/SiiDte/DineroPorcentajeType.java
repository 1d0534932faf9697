// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

/** DscRcgGlobal/TpoValor: $ = amount. */
public enum DineroPorcentajeType {
	Dollar("$");

	private final String text;

	DineroPorcentajeType(String text) {
		this.text = text;
	}

	/** The SII text, as written in the XML. */
	@Override
	public String toString() {
		return text;
	}
}
