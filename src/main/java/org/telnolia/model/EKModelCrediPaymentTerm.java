/*
 * At the before-complete step of a C_Invoice whose target document type has base type ARC, sets
 * the payment rule to "P" and saves the invoice in its own transaction. The rule is set when the
 * invoice has no order, or when its order's target document type has base type SOO. A credit note
 * linked to an order of any other base type is left as it is. modelChange does nothing, since only
 * document validation is registered.
 */
package org.telnolia.model;

import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MOrder;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;

public class EKModelCrediPaymentTerm extends AbstractValidatingEKModel implements ModelValidator {

	private static CLogger	log = CLogger.getCLogger(EKModelCrediPaymentTerm.class);
	private int m_AD_Client_ID = -1;
	
	@Override
	public void initialize (ModelValidationEngine engine, MClient client)
	{
		if (client != null) {	
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		}
		else  {
			log.info("Initializing global validator: "+this.toString());
		}
		engine.addDocValidate("C_Invoice", this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		
		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		
		if (!(po instanceof MInvoice))
			return null;
		
		MInvoice invoice = (MInvoice) po;
		
		if(timing == ModelValidator.TIMING_BEFORE_COMPLETE)	{
			// Caso: Nota de Crédito (ARC) que proviene de una Nota de Venta (SOO)
			MDocType docType = MDocType.get(invoice.getCtx(), invoice.getC_DocTypeTarget_ID());
			if ("ARC".equals(docType.getDocBaseType()))
			{
				if (invoice.getC_Order_ID() > 0) 
				{
					// Obtener la orden origen
					MOrder order = new MOrder(invoice.getCtx(), invoice.getC_Order_ID(), invoice.get_TrxName());
					MDocType orderDocType = MDocType.get(order.getCtx(), order.getC_DocTypeTarget_ID());
					
					if ("SOO".equals(orderDocType.getDocBaseType()))
					{
						String paymentRule = "P";
						
						// Saves only when the rule differs, so a credit note already on "P" causes
						// no extra write.
						if (!paymentRule.equals(invoice.getPaymentRule()))
						{
							log.info("Corrigiendo término de pago en Nota de Crédito generada desde nota de venta: " 
									+ invoice.getDocumentNo());
							
							invoice.setPaymentRule(paymentRule);
							// saveEx throws if the save fails, so the error reaches the caller as
							// an exception rather than as a returned message.
							invoice.saveEx();
						}
					}
				}
				else 
				{
					// Nota de crédito sin orden de referencia
					// Por defecto, se coloca la regla de pago P
					String paymentRule = "P";
					if (!paymentRule.equals(invoice.getPaymentRule()))
					{
						log.info("Corrigiendo término de pago en Nota de Crédito sin orden asociada: " 
								+ invoice.getDocumentNo());
						
						invoice.setPaymentRule(paymentRule);
						invoice.saveEx();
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
