// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;
import java.util.ArrayList;
import java.util.List;

/** Exportaciones: the document of an export DTE (110/111/112). */
public class Exportaciones extends XmlNode {
	private EncabezadoB encabezado;
	private final List<DetalleB> detalle = new ArrayList<>();
	private final List<DscRcgGlobalA> dscRcgGlobal = new ArrayList<>();
	private final List<ReferenciaB> referencia = new ArrayList<>();

	public void setEncabezado(EncabezadoB value) { encabezado = value; }
	public EncabezadoB getEncabezado() { return encabezado; }
	public List<DetalleB> getDetalle() { return detalle; }
	public List<DscRcgGlobalA> getDscRcgGlobal() { return dscRcgGlobal; }
	public List<ReferenciaB> getReferencia() { return referencia; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"Encabezado", encabezado, "Detalle", detalle, "DscRcgGlobal", dscRcgGlobal,
				"Referencia", referencia };
	}
}
