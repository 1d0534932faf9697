// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;

/** Personalizados: DTEBox's own block of custom fields, after the Documento. */
public class PersonalizadosA extends XmlNode {
	private DocPersonalizadoA docPersonalizado;

	public void setDocPersonalizado(DocPersonalizadoA value) { docPersonalizado = value; }
	public DocPersonalizadoA getDocPersonalizado() { return docPersonalizado; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"DocPersonalizado", docPersonalizado };
	}
}
