// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.DateTime;
import com.liquid_technologies.ltxmllib12.XmlNode;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** Encabezado/IdDoc of an export DTE. */
public class IdDocB extends XmlNode {
	private EXPType tipoDTE;
	private BigInteger folio;
	private DateTime fchEmis;
	private IdDocB_FmaPago fmaPago;
	private final List<MntPagosB> mntPagos = new ArrayList<>();
	private String termPagoGlosa;
	private DateTime fchVenc;

	public void setTipoDTE(EXPType value) { tipoDTE = value; }
	public void setFolio(BigInteger value) { folio = value; }
	public void setFchEmis(DateTime value) { fchEmis = value; }
	public void setFmaPago(IdDocB_FmaPago value) { fmaPago = value; }
	public List<MntPagosB> getMntPagos() { return mntPagos; }
	public void setTermPagoGlosa(String value) { termPagoGlosa = value; }
	public void setFchVenc(DateTime value) { fchVenc = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"TipoDTE", tipoDTE, "Folio", folio, "FchEmis", fchEmis, "FmaPago", fmaPago, "MntPagos", mntPagos,
				"TermPagoGlosa", termPagoGlosa, "FchVenc", fchVenc };
	}
}
