// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

/** The choice inside a DTE: either a Documento or an Exportaciones; setting one clears the other. */
public class DTE_Choice {
	private Documento documento;
	private Exportaciones exportaciones;

	public void setDocumento(Documento value) { documento = value; exportaciones = null; }
	public Documento getDocumento() { return documento; }
	public void setExportaciones(Exportaciones value) { exportaciones = value; documento = null; }
	public Exportaciones getExportaciones() { return exportaciones; }
}
