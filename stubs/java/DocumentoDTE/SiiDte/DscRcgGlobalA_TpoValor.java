// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

/** DscRcgGlobal/TpoValor of an export DTE: $ = amount. */
public enum DscRcgGlobalA_TpoValor {
	Dollar("$");

	private final String text;

	DscRcgGlobalA_TpoValor(String text) {
		this.text = text;
	}

	/** The SII text, as written in the XML. */
	@Override
	public String toString() {
		return text;
	}
}
