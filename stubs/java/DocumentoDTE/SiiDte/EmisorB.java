// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** Encabezado/Emisor of an export DTE. */
public class EmisorB extends XmlNode {
	private String rutEmisor;
	private String rznSoc;
	private String giroEmis;
	private final List<BigInteger> acteco = new ArrayList<>();
	private String dirOrigen;
	private String cmnaOrigen;
	private String ciudadOrigen;
	private String cdgVendedor;

	public void setRUTEmisor(String value) { rutEmisor = value; }
	public void setRznSoc(String value) { rznSoc = value; }
	public void setGiroEmis(String value) { giroEmis = value; }
	public List<BigInteger> getActeco() { return acteco; }
	public void setDirOrigen(String value) { dirOrigen = value; }
	public void setCmnaOrigen(String value) { cmnaOrigen = value; }
	public void setCiudadOrigen(String value) { ciudadOrigen = value; }
	public void setCdgVendedor(String value) { cdgVendedor = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"RUTEmisor", rutEmisor, "RznSoc", rznSoc, "GiroEmis", giroEmis, "Acteco", acteco,
				"DirOrigen", dirOrigen, "CmnaOrigen", cmnaOrigen, "CiudadOrigen", ciudadOrigen,
				"CdgVendedor", cdgVendedor };
	}
}
