// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;
import java.math.BigDecimal;

/** Encabezado/Totales of an export DTE, in the invoice currency. */
public class TotalesB extends XmlNode {
	private TipMonType tpoMoneda;
	private BigDecimal mntExe;
	private BigDecimal mntTotal;

	public void setTpoMoneda(TipMonType value) { tpoMoneda = value; }
	public void setMntExe(BigDecimal value) { mntExe = value; }
	public void setMntTotal(BigDecimal value) { mntTotal = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"TpoMoneda", tpoMoneda, "MntExe", mntExe, "MntTotal", mntTotal };
	}
}
