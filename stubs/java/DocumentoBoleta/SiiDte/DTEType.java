// Stand-in for the SII boleta XML binding (DocumentoBoleta.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoBoleta.SiiDte;

/** TipoDTE of a boleta: 39 = afecta, 41 = exenta. */
public enum DTEType {
	n39("39"), n41("41");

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
