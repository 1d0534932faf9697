// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;

/** Encabezado of a national DTE. */
public class Encabezado extends XmlNode {
	private IdDoc idDoc;
	private Emisor emisor;
	private Receptor receptor;
	private Totales totales;

	public void setIdDoc(IdDoc value) { idDoc = value; }
	public void setEmisor(Emisor value) { emisor = value; }
	public void setReceptor(Receptor value) { receptor = value; }
	public void setTotales(Totales value) { totales = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"IdDoc", idDoc, "Emisor", emisor, "Receptor", receptor, "Totales", totales };
	}
}
