/*
 * Converts an invoice and its lines into currency 228 by multiplying their stored amounts by a
 * user-given rate, and switches the invoice to a price list in that currency. prepare reads the
 * Rate parameter and takes the invoice id from the selected record. doIt loads the invoice and
 * checks it, finds the price list through getCLPPriceListId, saves the header, then scales and
 * saves each line, all in the process transaction.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.util.logging.Level;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MPriceList;
import org.compiere.model.Query;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.Env;

public class EKProcessCurrencyConvertion extends SvrProcess {

	/** Parameters **/

	private BigDecimal p_rate;
	private int p_C_Invoice_ID;

	@Override
	protected void prepare() {
		// Only a parameter named Rate, in any letter case, is read; any other name is just logged.
		for (ProcessInfoParameter para : getParameter()) {
			String name = para.getParameterName();
			if ("Rate".equalsIgnoreCase(name))
				p_rate = para.getParameterAsBigDecimal();
			else
				log.log(Level.SEVERE, "Unknown Parameter: " + name);
		}
		p_C_Invoice_ID = getRecord_ID();
	}

	@Override
	protected String doIt() throws Exception {
		MInvoice inv = new MInvoice(getCtx(), p_C_Invoice_ID, get_TrxName());
		// An invoice already in currency 228 is left untouched and the process returns no message.
		if (inv.getC_Currency_ID() == 228) {
			return null;
		}
		// The rate must be positive; for example, rate 900 turns a grand total of 120 into 108000.
		if (p_rate.compareTo(Env.ZERO) <= 0) {
			throw new AdempiereException("No se puede colocar tasa de conversion menor o igual a 0");
		}

		// The price list is looked up before anything is changed, so a missing list aborts with
		// nothing saved.
		int priceListIdCLP = getCLPPriceListId(inv.getAD_Client_ID(), inv.getAD_Org_ID(), inv.isSOTrx(), get_TrxName());
		if (priceListIdCLP <= 0) {
			throw new AdempiereException("No se encontró Lista de Precios en CLP (moneda 228) para el cliente/organización.");
		}

		inv.setTotalLines(inv.getTotalLines().multiply(p_rate));
		inv.setGrandTotal(inv.getGrandTotal().multiply(p_rate));
		inv.setC_Currency_ID(228);
		inv.setM_PriceList_ID(priceListIdCLP);
		inv.saveEx();

		MInvoiceLine[] lines = inv.getLines();

		for (MInvoiceLine line : lines) {

			// Every price and amount on the line gets the same factor, so the line's values keep
			// their proportions.
			line.setPriceEntered(line.getPriceEntered().multiply(p_rate));
			line.setPriceLimit(line.getPriceLimit().multiply(p_rate));
			line.setPriceList(line.getPriceList().multiply(p_rate));
			line.setPriceActual(line.getPriceActual().multiply(p_rate));
			line.setLineTotalAmt(line.getLineTotalAmt().multiply(p_rate));
			line.setTaxAmt(line.getTaxAmt().multiply(p_rate));
			line.setLineNetAmt(line.getLineNetAmt().multiply(p_rate));
			line.saveEx();
		}

		return "Procesado (Lista de Precios CLP: " + priceListIdCLP + ")";
	}

	/**
	 * Obtiene la lista de precios en CLP (moneda 228) del mismo cliente y organización,
	 * con el mismo tipo (venta/compra) que la factura. Si no hay una exacta por organización,
	 * busca una global (Org 0) con las mismas reglas.
	 */
	private int getCLPPriceListId(int clientId, int orgId, boolean isSOTrx, String trxName) {
		// First looks for an active list in the invoice's own organization with the same sales or
		// purchase flag. It prefers the default list, then the most recently updated one, then the
		// highest id.
		Integer idOrg = new Query(getCtx(), MPriceList.Table_Name,
				"AD_Client_ID=? AND IsActive='Y' AND C_Currency_ID=228 AND IsSOPriceList=? AND AD_Org_ID=?",
				trxName)
				.setParameters(clientId, isSOTrx ? "Y" : "N", orgId)
				.setOrderBy("IsDefault DESC, Updated DESC, M_PriceList_ID DESC")
				.firstId();
		if (idOrg != null && idOrg > 0) {
			return idOrg;
		}
		// Falls back to organization 0 under the same rules; a result of 0 means no list was
		// found.
		Integer idGlobal = new Query(getCtx(), MPriceList.Table_Name,
				"AD_Client_ID=? AND IsActive='Y' AND C_Currency_ID=228 AND IsSOPriceList=? AND AD_Org_ID=0",
				trxName)
				.setParameters(clientId, isSOTrx ? "Y" : "N")
				.setOrderBy("IsDefault DESC, Updated DESC, M_PriceList_ID DESC")
				.firstId();
		return idGlobal != null ? idGlobal : 0;
	}

}
