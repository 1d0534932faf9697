// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** Detalle: one item line of an export DTE. */
public class DetalleB extends XmlNode {
	private BigInteger nroLinDet;
	private final List<CdgItemB> cdgItem = new ArrayList<>();
	private String nmbItem;
	private String dscItem;
	private BigDecimal qtyItem;
	private String unmdItem;
	private BigDecimal prcItem;
	private BigDecimal montoItem;

	public void setNroLinDet(BigInteger value) { nroLinDet = value; }
	public List<CdgItemB> getCdgItem() { return cdgItem; }
	public void setNmbItem(String value) { nmbItem = value; }
	public void setDscItem(String value) { dscItem = value; }
	public void setQtyItem(BigDecimal value) { qtyItem = value; }
	public void setUnmdItem(String value) { unmdItem = value; }
	public void setPrcItem(BigDecimal value) { prcItem = value; }
	public void setMontoItem(BigDecimal value) { montoItem = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"NroLinDet", nroLinDet, "CdgItem", cdgItem, "NmbItem", nmbItem, "DscItem", dscItem,
				"QtyItem", qtyItem, "UnmdItem", unmdItem, "PrcItem", prcItem, "MontoItem", montoItem };
	}
}
