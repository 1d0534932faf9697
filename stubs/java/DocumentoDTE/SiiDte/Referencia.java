// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.DateTime;
import com.liquid_technologies.ltxmllib12.XmlNode;
import com.liquid_technologies.ltxmllib12.exceptions.LtException;
import java.math.BigInteger;

/** Referencia: a document a national DTE refers to. */
public class Referencia extends XmlNode {
	private BigInteger nroLinRef;
	private String tpoDocRef;
	private String folioRef;
	private DateTime fchRef;
	private Referencia_CodRef codRef;
	private String razonRef;

	/** The schema allows 1..40. */
	public void setNroLinRef(BigInteger value) throws LtException {
		nroLinRef = range("NroLinRef", value, 1, 40);
	}

	public void setTpoDocRef(String value) { tpoDocRef = value; }
	public void setFolioRef(String value) { folioRef = value; }
	public void setFchRef(DateTime value) { fchRef = value; }
	public void setCodRef(Referencia_CodRef value) { codRef = value; }
	public void setRazonRef(String value) { razonRef = value; }

	@Override
	protected Object[] children() {
		return new Object[] {
				"NroLinRef", nroLinRef, "TpoDocRef", tpoDocRef, "FolioRef", folioRef, "FchRef", fchRef,
				"CodRef", codRef, "RazonRef", razonRef };
	}
}
