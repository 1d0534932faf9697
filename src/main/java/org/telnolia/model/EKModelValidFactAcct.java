/*
 * Deletes accounting fact lines whose accounted debit and credit are both zero, right after such a
 * line is inserted or changed. getAD_Client_ID always returns 0, whatever client is passed to
 * initialize.
 */
package org.telnolia.model;

import org.compiere.acct.FactLine;
import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.Env;

public class EKModelValidFactAcct implements ModelValidator {

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        engine.addModelChange(FactLine.Table_Name, this);
    }

    @Override
    public String modelChange(PO po, int type) throws Exception {
        if ((type == TYPE_AFTER_NEW || type == TYPE_AFTER_CHANGE) && po instanceof FactLine) {
            FactLine fa = (FactLine) po;
            // compareTo is used instead of equals so that zero at any scale, such as 0.00 or 0,
            // counts as zero.
            if (fa.getAmtAcctCr().compareTo(Env.ZERO) == 0 && fa.getAmtAcctDr().compareTo(Env.ZERO) == 0) {
                // The true argument forces the deletion.
                fa.delete(true);
            }
        }
        return null;
    }

    @Override
    public String docValidate(PO po, int timing) {
        return null;
    }

    @Override
    public int getAD_Client_ID() {
        return 0;
    }

    @Override
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
        return null;
    }
}
