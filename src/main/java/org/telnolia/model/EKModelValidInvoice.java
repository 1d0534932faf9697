/*
 * Checks invoices at the moment they are completed and can block completion by returning a
 * non-null message. Only document validation on the invoice table is registered, so modelChange
 * does no work. Sales invoices run a set of checks, each switched on or off by
 * isValidationEnabled, and their messages are joined into one string. Purchase invoices always get
 * the tax-affected line check, then take the payment rule and term from the order of their first
 * line. Some helpers also write to the invoice: dateAcctOnComplete resets the accounting date and
 * PaymentRuleAcctCom copies order terms, and each saves the invoice.
 */
package org.telnolia.model;

import java.sql.Timestamp;
import java.time.LocalDate;

import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

public class EKModelValidInvoice extends AbstractValidatingEKModel implements ModelValidator {
	
	/** Logger */
	private static CLogger log = CLogger.getCLogger(EKModelValidInvoice.class);
	/** Client */
	private int m_AD_Client_ID = -1;
	
	/**
	 * The client ID stays -1 when the validator is registered globally.
	 */
	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}
		//	Tables to be monitored
		engine.addDocValidate(MInvoice.Table_Name, this);
		
	}

	@Override
	public String modelChange (PO po, int type) throws Exception {
        return null;
	}
	
	@Override
	public String docValidate(PO po, int timing) {
		String error = "";
		
		// The document type is loaded once inside the invoice's transaction and shared by both tax
		// checks.
		if (timing==TIMING_BEFORE_COMPLETE && po instanceof MInvoice) {
			MInvoice inv = (MInvoice) po;
			MDocType dt = new MDocType(po.getCtx(), inv.getC_DocType_ID(), po.get_TrxName());

			// Each check is called once to test and once more to take its message; joining the
			// messages with += lets several failures show in a single error.
			if(inv.isSOTrx()){
				if(isValidationEnabled("qtyLineZero", po)){
					if (qtyLineZero(inv)!=null) {
						error = qtyLineZero(inv);
					}
				}
				
				if(isValidationEnabled("wrongAffectsLines", po)){
					if (wrongAffectsLines(inv, dt)!=null) {
						error += wrongAffectsLines(inv, dt);
					}
				}
				
				if(isValidationEnabled("wrongExemptLines", po)){
					if (wrongExemptLines(inv, dt)!=null) {
						error += wrongExemptLines(inv, dt);
					}
				}
				
				if(isValidationEnabled("validCurrency", po)){
					if (validCurrency(inv)!=null) {
						error += validCurrency(inv);
					}
				}
				
				if(isValidationEnabled("validPOReferenceChar", po)){
					if (validPOReferenceChar(inv)!=null) {
						error += validPOReferenceChar(inv);
					}
				}
				
				if(isValidationEnabled("dateAcctOnComplete", po)){
					dateAcctOnComplete(inv);
				}
			} else {
				
					// This branch has no isValidationEnabled gate, and PaymentRuleAcctCom runs
					// whatever the tax check returns.
					if(wrongAffectsLines(inv, dt)!=null) {
						if (wrongAffectsLines(inv, dt)!=null) {
							error += wrongAffectsLines(inv, dt);
						}
					}
				PaymentRuleAcctCom(inv);
			}
		}
		
		// An empty string means no check failed, and returning null lets completion go on.
		return (error=="") ? null : error;
	}
	
	/*
	* Previene que las líneas tengan cantidad 0.
	*/
	public String qtyLineZero (MInvoice inv) {
		// Only lines with a product or a charge are checked, and the first bad line stops the
		// loop; a quantity of 0 or -1 both fail unless AJ_CodRef is "2".
		MInvoiceLine[] lines = inv.getLines();
		for (MInvoiceLine line : lines) {
			if(line.getM_Product_ID()>0 || line.getC_Charge_ID()>0) {
				String codeRef = inv.get_ValueAsString("AJ_CodRef");
				if (line.getQtyEntered().compareTo(Env.ZERO)<=0 && !codeRef.equals("2")) {
					return "L\u00ednea "+line.getLine()+" no puede tener cantidad 0. \n";
				}
			}
		}
		return null;
	}
	
	public String wrongAffectsLines(MInvoice inv, MDocType dt) {
		// For a tax-exempt document type, any line whose tax is not exempt fails the check.
		boolean taxExempt = dt.get_ValueAsBoolean("IsTaxExempt");
		if (taxExempt) {
			MInvoiceLine[] lines = inv.getLines();
			for (MInvoiceLine line : lines) {
				if(!line.getC_Tax().isTaxExempt()) {
					return "L\u00ednea "+line.getLine()+" no puede ser afecta en documento exento. \n";
				}
			}
		}
		return null;
	}

	public String wrongExemptLines(MInvoice inv, MDocType dt) {
		// This is the mirror of wrongAffectsLines: on a non-exempt document type, any exempt line
		// fails.
		boolean taxExempt = dt.get_ValueAsBoolean("IsTaxExempt");
		if (!taxExempt) {
			MInvoiceLine[] lines = inv.getLines();
			for (MInvoiceLine line : lines) {
				if(line.getC_Tax().isTaxExempt()) {
					return "L\u00ednea "+line.getLine()+" no puede ser exenta en documento afecto. \n";
				}
			}
		}
		return null;
	}

	
	// Solo se permiten las monedas C_Currency_ID 228 y 100
	public String validCurrency(MInvoice inv) {
		// Any currency ID other than these two is rejected, and the message names the currency by
		// its ISO code.
		if(!(inv.getC_Currency_ID() == 228 || inv.getC_Currency_ID() == 100)
				) {
			return "El documento no se puede completar con moneda "+ inv.getC_Currency().getISO_Code() + ". \n";
		}
		return null;
	}
	
	public String validPOReferenceChar(MInvoice inv) {
		// A missing reference passes; only a slash in the text is rejected.
		if(inv.getPOReference()==null) return null;
		if(inv.getPOReference().contains("/")) {
			return "El Documento Ref no puede llevar el caracter /";
		}
		return null;
	}
	
	public void dateAcctOnComplete(MInvoice inv) {
		// The date is left alone when the order's document subtype is WR or WI, or when the
		// document type name contains "boleta" in any case.
		if(inv.getC_Order()!=null) {
			if(inv.getC_Order().getC_DocType().getDocSubTypeSO()!=null) {
				if(inv.getC_Order().getC_DocType().getDocSubTypeSO().equals("WR") ||
						inv.getC_Order().getC_DocType().getDocSubTypeSO().equals("WI")	) return;
			}
		}
		if(inv.getC_DocType()!=null) {
			if(inv.getC_DocType().getName().toLowerCase().contains("boleta")) {
				return;
			}
		}	
		// Completing at 15:42 sets DateAcct to today at 00:00:00 in the JVM's default time zone.
		Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());

		// Obtener la fecha actual sin hora
		LocalDate localDate = currentTimestamp.toLocalDateTime().toLocalDate();

		// Convertir la fecha local a Timestamp con la hora puesta a 00:00:00
		Timestamp dateOnlyTimestamp = Timestamp.valueOf(localDate.atStartOfDay());

		inv.setDateAcct(dateOnlyTimestamp);
		// The result of save() is not checked here.
		inv.save();
	}
	
	public void PaymentRuleAcctCom(MInvoice inv) {
		// Only the first line's order line decides which order is read, and saveEx throws if the
		// save fails.
		if(inv.isSOTrx()) return;
		MInvoiceLine[] lines = inv.getLines();
		if(lines.length>0) {
			MInvoiceLine line = lines[0]; 
			if(line.getC_OrderLine_ID()<=0) {
				return;
			}
			MOrderLine oLine = new MOrderLine(inv.getCtx(), line.getC_OrderLine_ID(), inv.get_TrxName());
			MOrder order = oLine.getParent();
			if(order==null) return;
			
			if(order.getPaymentRule()!=null) {
				inv.setPaymentRule(order.getPaymentRule());
				inv.setC_PaymentTerm_ID(order.getC_PaymentTerm_ID());
				inv.saveEx();
			}
		}
	}
	
	
	@Override
	public int getAD_Client_ID() {
		
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		
		// No login-time checks are done.
		return null;
	}

}
