// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;
import java.util.ArrayList;
import java.util.List;

/** Documento of a national DTE. */
public class Documento extends XmlNode {
	private Encabezado encabezado;
	private final List<Detalle> detalle = new ArrayList<>();
	private final List<DscRcgGlobal> dscRcgGlobal = new ArrayList<>();
	private final List<Referencia> referencia = new ArrayList<>();

	public void setEncabezado(Encabezado value) { encabezado = value; }
	public Encabezado getEncabezado() { return encabezado; }
	public List<Detalle> getDetalle() { return detalle; }
	public List<DscRcgGlobal> getDscRcgGlobal() { return dscRcgGlobal; }
	public List<Referencia> getReferencia() { return referencia; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"Encabezado", encabezado, "Detalle", detalle, "DscRcgGlobal", dscRcgGlobal,
				"Referencia", referencia };
	}
}
