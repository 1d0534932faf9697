// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

/** DscRcgGlobal/TpoMov: D = descuento. */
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
