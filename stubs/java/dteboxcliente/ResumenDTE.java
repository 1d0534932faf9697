// Stand-in for the DTEBox client (dteboxcliente), not served by any registry: only the members org.telnolia calls.
package dteboxcliente;

import java.util.Date;

/** Summary of one document found by a search. Amounts are text as sent ("" when absent); FchVenc may be null. */
public class ResumenDTE {
	public int TipoDTE;
	public long Folio;
	public String RUTEmisor, RznSoc, CmnaOrigen, RUTRecep, MntNeto, MntExe, IVA, MntTotal;
	public Date FchEmis, FchRecepSII, FchVenc;
}
