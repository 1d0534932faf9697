// Stand-in for the SII boleta XML binding (DocumentoBoleta.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoBoleta.SiiDte;

/** DscRcgGlobal/TpoMov of a boleta: D = descuento. */
public enum DscRcgGlobal_TpoMov {
	D("D");

	private final String text;

	DscRcgGlobal_TpoMov(String text) {
		this.text = text;
	}

	/** The SII text, as written in the XML. */
	@Override
	public String toString() {
		return text;
	}
}
