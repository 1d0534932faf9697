// Stand-in for the SII boleta XML binding (DocumentoBoleta.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoBoleta.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;

/** The DTE element of a boleta (39/41). */
public class BOLETADefType extends XmlNode {
	private Documento documento;

	public void setDocumento(Documento value) { documento = value; }

	/** The whole boleta as XML text. */
	public String toXml() {
		return document("DTE");
	}

	@Override
	protected Object[] attributes() {
		return new Object[] { "version", "1.0" };
	}

	@Override
	protected Object[] children() {
		return new Object[] { "Documento", documento };
	}
}
