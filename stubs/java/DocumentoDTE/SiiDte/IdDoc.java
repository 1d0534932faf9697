// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.DateTime;
import com.liquid_technologies.ltxmllib12.XmlNode;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** Encabezado/IdDoc of a national DTE. */
public class IdDoc extends XmlNode {
	private DTEType tipoDTE;
	private BigInteger folio;
	private DateTime fchEmis;
	private TipoTransVENTA tpoTranVenta;
	private IdDoc_FmaPago fmaPago;
	private final List<MntPagos> mntPagos = new ArrayList<>();
	private String termPagoGlosa;
	private DateTime fchVenc;

	public void setTipoDTE(DTEType value) { tipoDTE = value; }
	public void setFolio(BigInteger value) { folio = value; }
	public void setFchEmis(DateTime value) { fchEmis = value; }
	public void setTpoTranVenta(TipoTransVENTA value) { tpoTranVenta = value; }
	public void setFmaPago(IdDoc_FmaPago value) { fmaPago = value; }
	public List<MntPagos> getMntPagos() { return mntPagos; }
	public void setTermPagoGlosa(String value) { termPagoGlosa = value; }
	public void setFchVenc(DateTime value) { fchVenc = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"TipoDTE", tipoDTE, "Folio", folio, "FchEmis", fchEmis, "TpoTranVenta", tpoTranVenta,
				"FmaPago", fmaPago, "MntPagos", mntPagos, "TermPagoGlosa", termPagoGlosa, "FchVenc", fchVenc };
	}
}
