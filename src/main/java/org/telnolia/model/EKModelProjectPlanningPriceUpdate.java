/*
 * Recomputes the total amount of a project planning record whenever its quantity is changed. The
 * calculation runs in modelChange before the change is saved. The total is Amt × Qty, multiplied
 * by Factor only when Factor is positive.
 */
package org.telnolia.model;

import java.math.BigDecimal;

import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.X_AJP_ProjectPlanning;
import org.compiere.util.Env;

public class EKModelProjectPlanningPriceUpdate implements ModelValidator {

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        engine.addModelChange("AJP_ProjectPlanning", this);
    }

    @Override
    public int getAD_Client_ID() {
        // Returning 0 here does not tie the validator to any single tenant.
        return 0;
    }

    @Override
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
        return null;
    }

    @Override
    public String modelChange(PO po, int type) throws Exception {
        if (type != TYPE_BEFORE_CHANGE || !(po instanceof X_AJP_ProjectPlanning)) {
            return null;
        }

        X_AJP_ProjectPlanning ap = (X_AJP_ProjectPlanning) po;
        int productId = ap.get_ValueAsInt("m_product_id");
        BigDecimal price = ap.getAmt();
        BigDecimal qty = ap.getQty();
        BigDecimal factor = ap.getFactor();

        // Only a Qty change triggers the update; changing Amt or Factor alone leaves TotalAmt as
        // it was.
        if (ap.is_ValueChanged("Qty")) {
            // Null values default to Qty 0, Factor 1 and Amt 0, so the multiplication never meets
            // null.
            if (qty == null) qty = Env.ZERO;
            if (factor == null) factor = Env.ONE;
            if (price == null) price = Env.ZERO;
            
            BigDecimal totalAmt;
            // Example: Amt 10, Qty 3, Factor 1.5 give 45; with Factor 0 or negative the total is
            // 30.
            if (factor.compareTo(Env.ZERO)>0) {
                totalAmt = price.multiply(qty).multiply(factor);
            }
            else {
                totalAmt = price.multiply(qty);
            }

            ap.setTotalAmt(totalAmt);
        System.out.println("Precio final del producto (M_Product_ID=" + productId + "): " + price
                + " Cantidad: " + qty + " Total: " + totalAmt + " Factor: " + factor);
        }

        return null;
    }


    @Override
    public String docValidate(PO po, int timing) {
        return null;
    }
}
