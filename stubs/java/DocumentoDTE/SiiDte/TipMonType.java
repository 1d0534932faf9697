// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

/** TpoMoneda: the SII currency names. */
public enum TipMonType {
	PESOSpaceCL("PESO CL"), DOLARSpaceUSA("DOLAR USA"), EURO("EURO"), RENMINBI("RENMINBI");

	private final String text;

	TipMonType(String text) {
		this.text = text;
	}

	/** The SII text, as written in the XML. */
	@Override
	public String toString() {
		return text;
	}
}
