// Stand-in for the SII boleta XML binding (DocumentoBoleta.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoBoleta.SiiDte;

/** IdDoc/IndServicio of a boleta. */
public enum IdDoc_IndServicio {
	n1("1");

	private final String text;

	IdDoc_IndServicio(String text) {
		this.text = text;
	}

	/** The SII text, as written in the XML. */
	@Override
	public String toString() {
		return text;
	}
}
