// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;

/** Encabezado/Receptor of a national DTE. */
public class Receptor extends XmlNode {
	private String rutRecep;
	private String rznSocRecep;
	private String giroRecep;
	private String contacto;
	private String dirRecep;
	private String cmnaRecep;
	private String ciudadRecep;

	public void setRUTRecep(String value) { rutRecep = value; }
	public void setRznSocRecep(String value) { rznSocRecep = value; }
	public void setGiroRecep(String value) { giroRecep = value; }
	public void setContacto(String value) { contacto = value; }
	public void setDirRecep(String value) { dirRecep = value; }
	public void setCmnaRecep(String value) { cmnaRecep = value; }
	public void setCiudadRecep(String value) { ciudadRecep = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"RUTRecep", rutRecep, "RznSocRecep", rznSocRecep, "GiroRecep", giroRecep, "Contacto", contacto,
				"DirRecep", dirRecep, "CmnaRecep", cmnaRecep, "CiudadRecep", ciudadRecep };
	}
}
