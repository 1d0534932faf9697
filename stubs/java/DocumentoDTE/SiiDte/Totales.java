// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;
import java.math.BigDecimal;
import java.math.BigInteger;

/** Encabezado/Totales of a national DTE. */
public class Totales extends XmlNode {
	private BigInteger mntNeto;
	private BigInteger mntExe;
	private BigDecimal tasaIVA;
	private BigInteger iva;
	private BigInteger mntTotal;

	public void setMntNeto(BigInteger value) { mntNeto = value; }
	public void setMntExe(BigInteger value) { mntExe = value; }
	public void setTasaIVA(BigDecimal value) { tasaIVA = value; }
	public void setIVA(BigInteger value) { iva = value; }
	public void setMntTotal(BigInteger value) { mntTotal = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"MntNeto", mntNeto, "MntExe", mntExe, "TasaIVA", tasaIVA, "IVA", iva, "MntTotal", mntTotal };
	}
}
