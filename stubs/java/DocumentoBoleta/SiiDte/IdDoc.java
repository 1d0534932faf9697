// Stand-in for the SII boleta XML binding (DocumentoBoleta.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoBoleta.SiiDte;

import com.liquid_technologies.ltxmllib12.DateTime;
import com.liquid_technologies.ltxmllib12.XmlNode;
import java.math.BigInteger;

/** Encabezado/IdDoc of a boleta. */
public class IdDoc extends XmlNode {
	private DTEType tipoDTE;
	private BigInteger folio;
	private DateTime fchEmis;
	private IdDoc_IndServicio indServicio;

	public void setTipoDTE(DTEType value) { tipoDTE = value; }
	public void setFolio(BigInteger value) { folio = value; }
	public void setFchEmis(DateTime value) { fchEmis = value; }
	public void setIndServicio(IdDoc_IndServicio value) { indServicio = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"TipoDTE", tipoDTE, "Folio", folio, "FchEmis", fchEmis, "IndServicio", indServicio };
	}
}
