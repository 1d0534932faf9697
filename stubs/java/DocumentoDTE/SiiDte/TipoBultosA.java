// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;
import com.liquid_technologies.ltxmllib12.exceptions.LtException;
import java.math.BigInteger;

/** Aduana/TipoBultos: one kind of package. */
public class TipoBultosA extends XmlNode {
	private BigInteger codTpoBultos;

	/** The schema allows 1..999. */
	public void setCodTpoBultos(BigInteger value) throws LtException {
		codTpoBultos = range("CodTpoBultos", value, 1, 999);
	}

	@Override
	protected Object[] children() {
		return new Object[] {
				"CodTpoBultos", codTpoBultos };
	}
}
