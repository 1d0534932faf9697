// Stand-in for the DTEBox client (dteboxcliente), not served by any registry: only the members org.telnolia calls.
package dteboxcliente;

/** Answer to sending a document: the stamp (TED) and its PDF417 barcode when estado is 0. */
public class ResultadoEnvioDocumento {
	private final ResultadoServicio resultadoServicio;
	private final String ted, pdf417;

	ResultadoEnvioDocumento(ResultadoServicio resultadoServicio, String ted, String pdf417) {
		this.resultadoServicio = resultadoServicio; this.ted = ted; this.pdf417 = pdf417;
	}

	public ResultadoServicio getResultadoServicio() { return resultadoServicio; }
	public String getTED() { return ted; }
	public String getPDF417() { return pdf417; }
}
