// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

/** TipoDTE of a national DTE. */
public enum DTEType {
	n33("33"), n34("34"), n52("52"), n56("56"), n61("61");

	private final String text;

	DTEType(String text) {
		this.text = text;
	}

	/** The SII text, as written in the XML. */
	@Override
	public String toString() {
		return text;
	}
}
