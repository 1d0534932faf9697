// Stand-in for the SII boleta XML binding (DocumentoBoleta.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoBoleta.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;

/** Encabezado of a boleta. */
public class Encabezado extends XmlNode {
	private IdDoc idDoc;
	private Emisor emisor;
	private Receptor receptor;
	private Totales totales;

	public void setIdDoc(IdDoc value) { idDoc = value; }
	public void setEmisor(Emisor value) { emisor = value; }
	public void setReceptor(Receptor value) { receptor = value; }
	public Receptor getReceptor() { return receptor; }
	public void setTotales(Totales value) { totales = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"IdDoc", idDoc, "Emisor", emisor, "Receptor", receptor, "Totales", totales };
	}
}
