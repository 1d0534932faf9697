// Stand-in for the SII boleta XML binding (DocumentoBoleta.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoBoleta.SiiDte;

/** DscRcgGlobal/TpoValor of a boleta: $ = amount. */
public enum DscRcgGlobal_TpoValor {
	Dollar("$");

	private final String text;

	DscRcgGlobal_TpoValor(String text) {
		this.text = text;
	}

	/** The SII text, as written in the XML. */
	@Override
	public String toString() {
		return text;
	}
}
