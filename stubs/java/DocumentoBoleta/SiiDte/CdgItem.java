// Stand-in for the SII boleta XML binding (DocumentoBoleta.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoBoleta.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;

/** Detalle/CdgItem: an item code of a boleta. */
public class CdgItem extends XmlNode {
	private String tpoCodigo;
	private String vlrCodigo;

	public void setTpoCodigo(String value) { tpoCodigo = value; }
	public void setVlrCodigo(String value) { vlrCodigo = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"TpoCodigo", tpoCodigo, "VlrCodigo", vlrCodigo };
	}
}
