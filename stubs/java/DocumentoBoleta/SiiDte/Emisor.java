// Stand-in for the SII boleta XML binding (DocumentoBoleta.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoBoleta.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;

/** Encabezado/Emisor of a boleta. */
public class Emisor extends XmlNode {
	private String rutEmisor;
	private String rznSocEmisor;
	private String giroEmisor;
	private String dirOrigen;
	private String cmnaOrigen;
	private String ciudadOrigen;

	public void setRUTEmisor(String value) { rutEmisor = value; }
	public void setRznSocEmisor(String value) { rznSocEmisor = value; }
	public void setGiroEmisor(String value) { giroEmisor = value; }
	public void setDirOrigen(String value) { dirOrigen = value; }
	public void setCmnaOrigen(String value) { cmnaOrigen = value; }
	public void setCiudadOrigen(String value) { ciudadOrigen = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"RUTEmisor", rutEmisor, "RznSocEmisor", rznSocEmisor, "GiroEmisor", giroEmisor,
				"DirOrigen", dirOrigen, "CmnaOrigen", cmnaOrigen, "CiudadOrigen", ciudadOrigen };
	}
}
