/*
 * Before an order or invoice is inserted or updated, fills its User1_ID from the User1_ID column
 * of the sales representative's user record. initialize registers the validator on C_Order and
 * C_Invoice, and modelChange hands each to the matching copyUser1 overload.
 */
package org.telnolia.model;

import org.compiere.model.MClient;
import org.compiere.model.MInvoice;
import org.compiere.model.MOrder;
import org.compiere.model.MUser;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;

/**
 * Model validator genérico para copiar user1 desde salesrep
 */
public class EKModelCopyUser1 implements ModelValidator {
	
	private static CLogger	log = CLogger.getCLogger(EKModelCopyUser1.class);
	private int m_AD_Client_ID = -1;
	 
	@Override
	public void initialize (ModelValidationEngine engine, MClient client) {
		if (client != null)
			m_AD_Client_ID = client.getAD_Client_ID();
		engine.addModelChange("C_Order", this);
		engine.addModelChange("C_Invoice", this);
	}
	 
	@Override
	public String modelChange (PO po, int type) throws Exception
	{
		log.config("Type=" + type);
		if (type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE)
		{
			if (po instanceof MOrder)
				copyUser1((MOrder)po);
			else if (po instanceof MInvoice) 
				copyUser1((MInvoice) po);
		}

		return null;
	}	//	modelChange
	 
	private void copyUser1 (MOrder ord)
	{
		if (ord.getSalesRep_ID() < 0) return;
		
		MUser user = MUser.get(ord.getCtx(), ord.getSalesRep_ID());
		// Copies only when the user has a positive User1_ID and the document has none yet, so a
		// value already set is never overwritten.
		if ((user.get_ValueAsInt("User1_ID")) > 0 && (ord.getUser1_ID() <= 0))
			ord.setUser1_ID(user.get_ValueAsInt("User1_ID"));
	}

	private void copyUser1 (MInvoice inv) {

		// Same rule as the order overload, applied to the invoice; nothing is saved here because
		// the triggering save writes the row.
		if (inv.getSalesRep_ID() < 0) return;
		MUser user = MUser.get(inv.getCtx(), inv.getSalesRep_ID());
		if ((user.get_ValueAsInt("User1_ID")) > 0 && (inv.getUser1_ID() <= 0))
			inv.setUser1_ID(user.get_ValueAsInt("User1_ID"));
	}
	 
	@Override
	public String docValidate(PO po, int timing) {
		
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
