/*
 * Recalculates a business partner's credit figures around sales order processing. When the order's
 * partner has a positive credit limit and the order is a sales transaction, docValidate runs an
 * UPDATE before prepare and after void. That UPDATE copies the used credit and open balance from
 * the rjc_creditused view. After reactivation the order's grand total is subtracted from the
 * partner's open balance instead.
 */
package org.telnolia.model;

import java.math.BigDecimal;

import org.adempiere.exceptions.DBException;
import org.compiere.model.MBPartner;
import org.compiere.model.MClient;
import org.compiere.model.MOrder;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

@Deprecated
public class EKModelOrderCreditUsed  implements ModelValidator {

    public static CLogger log = CLogger.getCLogger(EKModelOrderCreditUsed.class);
    /**
     * Remains -1 unless initialize receives a client.
     */
    private int m_AD_Client_ID = -1;

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null)
            m_AD_Client_ID = client.getAD_Client_ID();
        engine.addDocValidate(MOrder.Table_Name, this);

    }

    @Override
    public String modelChange(PO po, int type) throws Exception {
        return null;
    }

    @Override
    public String docValidate(PO po, int timing) {

        if ((po instanceof MOrder)) {
            MOrder ord = (MOrder) po;

            // Partners with no credit limit or a limit of zero or less are skipped before the
            // sales check.
            if (ord.getC_BPartner().getSO_CreditLimit()==null || ord.getC_BPartner().getSO_CreditLimit().compareTo(Env.ZERO) <= 0)
                return null;
            if (!ord.isSOTrx()) {

                return null;
            }
            if (timing == TIMING_BEFORE_PREPARE || timing == TIMING_AFTER_VOID)
            {
                // Recomputing from the view before prepare and after void keeps the stored totals
                // in line with the orders and invoices the view sums.
                updateCreditUsed(ord.getC_BPartner_ID(),po);
            }
            if (timing == TIMING_AFTER_REACTIVATE) {
                MBPartner bp = new MBPartner(po.getCtx(), ord.getC_BPartner_ID(), po.get_TrxName());
                BigDecimal totalOpenBalance = bp.getTotalOpenBalance();
                // Example: open balance 1000 and grand total 250 give 750, saved in the order's
                // transaction.
                bp.setTotalOpenBalance(totalOpenBalance.subtract(ord.getGrandTotal()));
                bp.saveEx();
            }



        }

        return null;
    }

    private void updateCreditUsed(int bp_id,PO po) {
        try {
            // The join updates only the row whose id matches both the view and the parameter; a
            // partner absent from the view is left unchanged.
            String sql = "UPDATE c_bpartner bp SET so_creditused = facturas_pendientes, totalopenbalance = ordenes_sin_facturar + facturas_pendientes + cheq_no_concil_asignados + cheques_protestados - cheq_concil_sin_asignar - pagos_no_asignados - notas_credito_sin_asignar FROM rjc_creditused v WHERE bp.c_bpartner_id = v.c_bpartner_id AND v.c_bpartner_id=?";

            DB.executeUpdate(sql,bp_id,po.get_TrxName());
        }
        catch (Exception e ) {
            // The wrapped exception is not caught in docValidate, so it propagates to the caller.
            throw new DBException("Error al actualizar crédito: "+e);
        }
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
