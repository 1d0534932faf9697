// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;

/** DocPersonalizado/Impresion: custom fields for the printed copy (written even when empty). */
public class ImpresionA extends XmlNode {
	private String personalizado_02;
	private String personalizado_03;

	public void setPersonalizado_02(String value) { personalizado_02 = value; }
	public void setPersonalizado_03(String value) { personalizado_03 = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"Personalizado_02", personalizado_02, "Personalizado_03", personalizado_03 };
	}
}
