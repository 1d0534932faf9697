// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;

/** Encabezado/Transporte of an export DTE. */
public class TransporteA extends XmlNode {
	private AduanaA aduana;

	public void setAduana(AduanaA value) { aduana = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"Aduana", aduana };
	}
}
