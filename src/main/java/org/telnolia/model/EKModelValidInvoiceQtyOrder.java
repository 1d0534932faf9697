/*
 * Before a sales invoice completes, blocks it when any line would push its order line past the
 * ordered quantity; AR credit memos are exempt. For each line linked to an order line, it totals
 * the quantity already invoiced on completed or closed invoices for that order line, with credit
 * memos counted as negative. It then adds this line's quantity and compares the sum with the
 * ordered quantity. Only document validation is registered, so modelChange does nothing.
 */
package org.telnolia.model;

import java.math.BigDecimal;

import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;

public class EKModelValidInvoiceQtyOrder implements ModelValidator {
	
	
	private static CLogger log = CLogger.getCLogger(EKModelValidInvoiceQtyOrder.class);
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		// Cliente
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}

		// TABLAS A LAS QUE SE DESEE INTERCEPTAR
		engine.addDocValidate(MInvoice.Table_Name, this);

	}
	

	@Override
	public String modelChange(PO po, int type) throws Exception {
		return null;
	};

	@Override
	public String docValidate(PO po, int timing) {
		if (timing == ModelValidator.TIMING_BEFORE_COMPLETE && po instanceof MInvoice ) {
			MInvoice inv = (MInvoice) po;
			// The document type is loaded from C_DocType_ID, not from the target type.
			MDocType dt = new MDocType(po.getCtx(), inv.getC_DocType_ID(), po.get_TrxName());
			if(inv.isSOTrx() && !MDocType.DOCBASETYPE_ARCreditMemo.equals(dt.getDocBaseType())) {
				
				MInvoiceLine[] lines = inv.getLines();
				// coalesce turns "no earlier invoices" into 0 instead of null, so add() below
				// can't fail on it. Only CO and CL documents count, and ARC lines subtract their
				// quantity.
				String sql ="select coalesce(sum(case when dt.docbasetype='ARC' then -cil.qtyinvoiced else cil.qtyinvoiced end),0) from c_invoice ci " + 
						"join c_doctype dt on dt.c_doctype_id=ci.c_doctype_id join c_invoiceline cil on cil.c_invoice_id=ci.c_invoice_id " + 
						"where ci.docstatus in ('CO','CL') and cil.c_orderline_id=?";
				for(MInvoiceLine line: lines) {
					if(line.getC_OrderLine_ID()>0) {
						BigDecimal qtyInvoiced=DB.getSQLValueBD(po.get_TrxName(),sql, line.getC_OrderLine_ID());
						// For example, 9 invoiced minus 1 credited gives 8, plus 3 on this line
						// gives 11 against 10 ordered, which fails. stripTrailingZeros prints the
						// numbers as "10" rather than "10.0000", and the method returns on the
						// first failing line.
						BigDecimal totalQtyInvoiced = qtyInvoiced.add(line.getQtyInvoiced());
						if(line.getC_OrderLine().getQtyOrdered().compareTo(totalQtyInvoiced)<0) {
							return "Cantidad a facturar supera la cantidad ordenada."
									+ "(Ordenada="+line.getC_OrderLine().getQtyOrdered().stripTrailingZeros().toPlainString()
									+" || Ya Facturada="+qtyInvoiced.stripTrailingZeros().toPlainString()
									+" || Por Facturar="+line.getQtyInvoiced().stripTrailingZeros().toPlainString()
									+" || Total="+totalQtyInvoiced.stripTrailingZeros().toPlainString()+").";
						}
					}
				}
				
			}
		}
		return null;
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		
		return null;
	}


}
