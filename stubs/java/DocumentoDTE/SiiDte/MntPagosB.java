// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.DateTime;
import com.liquid_technologies.ltxmllib12.XmlNode;
import java.math.BigInteger;

/** IdDoc/MntPagos: one payment of an export DTE. */
public class MntPagosB extends XmlNode {
	private DateTime fchPago;
	private BigInteger mntPago;
	private String glosaPagos;

	public void setFchPago(DateTime value) { fchPago = value; }
	public void setMntPago(BigInteger value) { mntPago = value; }
	public void setGlosaPagos(String value) { glosaPagos = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"FchPago", fchPago, "MntPago", mntPago, "GlosaPagos", glosaPagos };
	}
}
