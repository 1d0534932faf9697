// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;
import java.math.BigDecimal;

/** Encabezado/OtraMoneda: the totals of an export DTE in another currency. */
public class OtraMonedaA extends XmlNode {
	private TipMonType tpoMoneda;
	private BigDecimal tpoCambio;
	private BigDecimal mntExeOtrMnda;
	private BigDecimal mntTotOtrMnda;

	public void setTpoMoneda(TipMonType value) { tpoMoneda = value; }
	public void setTpoCambio(BigDecimal value) { tpoCambio = value; }
	public void setMntExeOtrMnda(BigDecimal value) { mntExeOtrMnda = value; }
	public void setMntTotOtrMnda(BigDecimal value) { mntTotOtrMnda = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"TpoMoneda", tpoMoneda, "TpoCambio", tpoCambio, "MntExeOtrMnda", mntExeOtrMnda,
				"MntTotOtrMnda", mntTotOtrMnda };
	}
}
