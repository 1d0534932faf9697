/*
 * Stops a new bank statement from being created when the same bank account already has a statement
 * in draft status. Before each insert, modelChange runs the check, and the thrown exception aborts
 * the save with a message naming the existing draft's document number.
 */
package org.telnolia.model;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MBankStatement;
import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;

public class EKModelValidBankStatement implements ModelValidator {

    private static CLogger log = CLogger.getCLogger(EKModelValidBankStatement.class);
    private int m_AD_Client_ID = -1;

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null) {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        } else {
            log.info("Initializing global validator: " + toString());
        }

        engine.addModelChange("C_BankStatement", this);
    }

    @Override
    public String modelChange(PO po, int type) throws Exception {
        // Only inserts are checked, so editing an existing statement, including a draft, is never
        // blocked by this rule.
        if (type == ModelValidator.TYPE_BEFORE_NEW && po instanceof MBankStatement) {
            MBankStatement bs = (MBankStatement) po;
            alreadyHaveBankStatement(bs);
        }
        return null;
    }

    private void alreadyHaveBankStatement(MBankStatement bs) {
        // Only a positive result counts as an existing draft, and with several drafts the highest
        // id is the one reported; the query does not filter by client or document status other
        // than draft.
        String sql = "SELECT MAX(C_BankStatement_ID) FROM C_BankStatement WHERE DocStatus='DR' AND C_BankAccount_ID=?";
        int alreadyBankStatement_id = DB.getSQLValue(bs.get_TrxName(), sql, bs.getC_BankAccount_ID());

        if (alreadyBankStatement_id > 0) {
            // The existing draft is reloaded only to read its document number for the error
            // message.
            bs = new MBankStatement(bs.getCtx(), alreadyBankStatement_id, bs.get_TrxName());
            throw new AdempiereException("Ya existe Estado de Cuenta " + bs.getDocumentNo() + " en borrador para esta cuenta bancaria.");
        }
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
