// Stand-in for the SII boleta XML binding (DocumentoBoleta.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoBoleta.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;
import com.liquid_technologies.ltxmllib12.exceptions.LtException;
import java.math.BigInteger;

/** Referencia: a document a boleta refers to. */
public class Referencia extends XmlNode {
	private BigInteger nroLinRef;
	private String tpoDocRef;
	private String folioRef;
	private String codRef;

	/** The schema allows 1..40. */
	public void setNroLinRef(BigInteger value) throws LtException {
		nroLinRef = range("NroLinRef", value, 1, 40);
	}

	public void setTpoDocRef(String value) { tpoDocRef = value; }
	public void setFolioRef(String value) { folioRef = value; }
	public void setCodRef(String value) { codRef = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"NroLinRef", nroLinRef, "TpoDocRef", tpoDocRef, "FolioRef", folioRef, "CodRef", codRef };
	}
}
