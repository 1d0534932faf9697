// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

/** DscRcgGlobal/TpoMov of an export DTE: D = descuento, R = recargo. */
public enum DscRcgGlobalA_TpoMov {
	D("D"), R("R");

	private final String text;

	DscRcgGlobalA_TpoMov(String text) {
		this.text = text;
	}

	/** The SII text, as written in the XML. */
	@Override
	public String toString() {
		return text;
	}
}
