// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;

/** The DTE element: a national document or an export document, plus DTEBox's Personalizados block. */
public class DTEDefType extends XmlNode {
	private DTE_Choice dteChoice;
	private PersonalizadosA personalizados;

	public void setDTE_Choice(DTE_Choice value) { dteChoice = value; }
	public DTE_Choice getDTE_Choice() { return dteChoice; }
	public void setPersonalizados(PersonalizadosA value) { personalizados = value; }

	/** The whole DTE as XML text. */
	public String toXml() {
		return document("DTE");
	}

	@Override
	protected Object[] attributes() {
		return new Object[] { "version", "1.0" };
	}

	@Override
	protected Object[] children() {
		return new Object[] {
				"Documento", dteChoice == null ? null : dteChoice.getDocumento(),
				"Exportaciones", dteChoice == null ? null : dteChoice.getExportaciones(),
				"Personalizados", personalizados };
	}
}
