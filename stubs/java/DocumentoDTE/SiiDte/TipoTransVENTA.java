// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

/** IdDoc/TpoTranVenta: 2 = venta de activo fijo. */
public enum TipoTransVENTA {
	n2("2");

	private final String text;

	TipoTransVENTA(String text) {
		this.text = text;
	}

	/** The SII text, as written in the XML. */
	@Override
	public String toString() {
		return text;
	}
}
