// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** Transporte/Aduana: customs data of an export DTE. */
public class AduanaA extends XmlNode {
	private BigInteger codModVenta;
	private BigInteger codViaTransp;
	private BigDecimal pesoBruto;
	private BigInteger totBultos;
	private final List<TipoBultosA> tipoBultos = new ArrayList<>();
	private BigInteger codPaisRecep;

	public void setCodModVenta(BigInteger value) { codModVenta = value; }
	public void setCodViaTransp(BigInteger value) { codViaTransp = value; }
	public void setPesoBruto(BigDecimal value) { pesoBruto = value; }
	public void setTotBultos(BigInteger value) { totBultos = value; }
	public List<TipoBultosA> getTipoBultos() { return tipoBultos; }
	public void setCodPaisRecep(BigInteger value) { codPaisRecep = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"CodModVenta", codModVenta, "CodViaTransp", codViaTransp, "PesoBruto", pesoBruto,
				"TotBultos", totBultos, "TipoBultos", tipoBultos, "CodPaisRecep", codPaisRecep };
	}
}
