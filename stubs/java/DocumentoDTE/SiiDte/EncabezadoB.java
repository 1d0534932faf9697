// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;

/** Encabezado of an export DTE. */
public class EncabezadoB extends XmlNode {
	private IdDocB idDoc;
	private EmisorB emisor;
	private ReceptorB receptor;
	private TransporteA transporte;
	private TotalesB totales;
	private OtraMonedaA otraMoneda;

	public void setIdDoc(IdDocB value) { idDoc = value; }
	public void setEmisor(EmisorB value) { emisor = value; }
	public void setReceptor(ReceptorB value) { receptor = value; }
	public void setTransporte(TransporteA value) { transporte = value; }
	public void setTotales(TotalesB value) { totales = value; }
	public void setOtraMoneda(OtraMonedaA value) { otraMoneda = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"IdDoc", idDoc, "Emisor", emisor, "Receptor", receptor, "Transporte", transporte,
				"Totales", totales, "OtraMoneda", otraMoneda };
	}
}
