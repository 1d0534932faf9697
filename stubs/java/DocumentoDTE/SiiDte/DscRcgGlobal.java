// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;
import java.math.BigDecimal;
import java.math.BigInteger;

/** DscRcgGlobal: a global discount or surcharge of a national DTE. */
public class DscRcgGlobal extends XmlNode {
	private BigInteger nroLinDR;
	private DscRcgGlobal_TpoMov tpoMov;
	private String glosaDR;
	private DineroPorcentajeType tpoValor;
	private BigDecimal valorDR;

	public void setNroLinDR(BigInteger value) { nroLinDR = value; }
	public void setTpoMov(DscRcgGlobal_TpoMov value) { tpoMov = value; }
	public void setGlosaDR(String value) { glosaDR = value; }
	public void setTpoValor(DineroPorcentajeType value) { tpoValor = value; }
	public void setValorDR(BigDecimal value) { valorDR = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"NroLinDR", nroLinDR, "TpoMov", tpoMov, "GlosaDR", glosaDR, "TpoValor", tpoValor,
				"ValorDR", valorDR };
	}
}
