// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;
import java.util.ArrayList;
import java.util.List;

/** Personalizados/DocPersonalizado: custom text fields and print fields. */
public class DocPersonalizadoA extends XmlNode {
	private final List<CampoStringA> campoString = new ArrayList<>();
	private ImpresionA impresion;

	public List<CampoStringA> getCampoString() { return campoString; }
	public void setImpresion(ImpresionA value) { impresion = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"campoString", campoString, "Impresion", impresion };
	}
}
