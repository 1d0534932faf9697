// Stand-in for the SII boleta XML binding (DocumentoBoleta.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoBoleta.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;
import java.math.BigInteger;

/** Encabezado/Totales of a boleta. */
public class Totales extends XmlNode {
	private BigInteger mntNeto;
	private BigInteger iva;
	private BigInteger mntTotal;

	public void setMntNeto(BigInteger value) { mntNeto = value; }
	public void setIVA(BigInteger value) { iva = value; }
	public void setMntTotal(BigInteger value) { mntTotal = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"MntNeto", mntNeto, "IVA", iva, "MntTotal", mntTotal };
	}
}
