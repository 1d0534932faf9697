/*
 * After a new business partner is inserted, assigns it the sales and purchase price lists found by
 * name for its client and saves the partner again. It registers only for model changes on the
 * business partner table; docValidate and login do nothing.
 */
package org.telnolia.model;

import org.compiere.model.MBPartner;
import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.DB;

public class EKModelValidBPartner implements ModelValidator {

    private int m_AD_Client_ID = -1;

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null)
            m_AD_Client_ID = client.getAD_Client_ID();
        engine.addModelChange(MBPartner.Table_Name, this);
    }

    @Override
    public String modelChange(PO po, int type) throws Exception {
        // Only the after-new event acts, so the later save in updatePriceList, which is a change,
        // does not enter this branch again.
        if (type == ModelValidator.TYPE_AFTER_NEW && po instanceof MBPartner) {
            MBPartner bp = (MBPartner) po;
            updatePriceList(bp);

        }
        return null;
    }

    private void updatePriceList(MBPartner bp) {
        // COALESCE(MAX(...),0) gives 0 when no active list matches and the highest id when several
        // match; the sales pattern has no wildcard while the purchase pattern matches any name
        // starting with that text.
        String sql = "SELECT COALESCE(MAX(M_PriceList_ID),0) FROM M_PriceList WHERE IsActive='Y' AND AD_Client_ID = ? AND Name like ? ;";
        int pl_id = DB.getSQLValue(bp.get_TrxName(), sql, new Object[]{bp.getAD_Client_ID(), "Ventas Estandar"});
        int pl2_id = DB.getSQLValue(bp.get_TrxName(), sql, new Object[]{bp.getAD_Client_ID(), "Compras Estandar%"});

        // A 0 id from the query is stored as is.
        bp.setM_PriceList_ID(pl_id);
        bp.setPO_PriceList_ID(pl2_id);
        bp.saveEx();
    }

    @Override
    public String docValidate(PO po, int timing) {
        return null;
    }

    @Override
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
        return null;
    }

    @Override
    public int getAD_Client_ID() {
        return m_AD_Client_ID;
    }
}
