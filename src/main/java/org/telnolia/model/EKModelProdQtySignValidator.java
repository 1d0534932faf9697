/*
 * Enforces sign rules on production line quantities. modelChange checks each new line, and each
 * changed line whose quantity or end-product flag changed, against its production's document type.
 * Document types whose name contains "desempaque" in any case invert the rule. docValidate sets
 * the context flag EK.SkipProdQtySign to "Y" before void and reversal and to "N" afterwards. Line
 * saves made through the same context in that window therefore skip the sign check.
 */
package org.telnolia.model;

import java.math.BigDecimal;

import org.compiere.model.MClient;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.Env;

public class EKModelProdQtySignValidator implements ModelValidator {
    private static CLogger log = CLogger.getCLogger(EKModelProdQtySignValidator.class);
    private int m_AD_Client_ID = -1;

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null) {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        } else {
            log.info("Initializing global validator: " + toString());
        }
        engine.addModelChange(MProductionLine.Table_Name, this);
        engine.addDocValidate(MProduction.Table_Name, this);
    }

    @Override
    public int getAD_Client_ID() {
        return m_AD_Client_ID;
    }

    @Override
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
        return null;
    }

    @Override
    public String modelChange(PO po, int type) throws Exception {
        if (!(po instanceof MProductionLine)) return null;
        // Only before-save events are checked, so a wrong sign is rejected before it is stored.
        if (type != TYPE_BEFORE_NEW && type != TYPE_BEFORE_CHANGE) return null;
        if (type == TYPE_BEFORE_CHANGE
            && !po.is_ValueChanged("MovementQty")
            && !po.is_ValueChanged("IsEndProduct"))
            return null;

        // The flag is read from the PO's context, so it affects every line saved with that context
        // while it is "Y".
        if ("Y".equals(Env.getContext(po.getCtx(), "EK.SkipProdQtySign"))) return null;

        MProductionLine line = (MProductionLine) po;

        int productionId = line.getM_Production_ID();
        // Lines not yet tied to a production cannot resolve a document type and are accepted.
        if (productionId <= 0) return null;

        BigDecimal qty = line.getMovementQty() != null ? line.getMovementQty() : Env.ZERO;
        if (qty.signum() == 0) return null; // no controlamos 0

        boolean isEndProduct = line.isEndProduct();
        String productionTypeName = line.getM_Production().getC_DocType().getName();
        // Reglas:
        //  - Producción normal: el End Product debe tener qty > 0, las demás líneas qty < 0
        //  - "Desempaque": el End Product debe tener qty < 0, las demás líneas qty > 0
        if (!line.getM_Production().getC_DocType().getName().toLowerCase().contains("desempaque")) {
            // Normal production: an end product of +10 passes; a component of +2 returns an error;
            // a component of -2 passes.
            if (qty.signum() > 0 && !isEndProduct) {
                return "Solo el 'Producto final' puede tener cantidad positiva en " + productionTypeName;
            }
            if (qty.signum() < 0 && isEndProduct) {
                return "El 'Producto final' debe tener cantidad positiva en " + productionTypeName;
            }
        }
        else {

        // Unpacking: an end product of -1 passes; a component of +4 passes; an end product of +1
        // returns an error.
        if (qty.signum() > 0 && isEndProduct) {
            return "El 'Producto final' debe tener cantidad negativa en " + productionTypeName;
        }
        if (qty.signum() < 0 && !isEndProduct) {
            return "Solo el 'Producto final' puede tener cantidad negativa en " + productionTypeName;
        }
        }

        return null; // OK

    }

    @Override
    public String docValidate(PO po, int timing) {
        if (!(po instanceof MProduction))
            return null;
        // Enciendo flag antes de anular / revertir
        if (timing == TIMING_BEFORE_VOID
                || timing == TIMING_BEFORE_REVERSEACCRUAL
                || timing == TIMING_BEFORE_REVERSECORRECT)
        {
            // Set before the void or reversal action so the line changes it makes are not
            // rejected.
            Env.setContext(po.getCtx(), "EK.SkipProdQtySign", "Y");
            log.info("EK.SkipProdQtySign=Y (timing=" + timing + ") for M_Production_ID=" + po.get_ID());
        }

        // Apago flag después de anular / revertir
        if (timing == TIMING_AFTER_VOID
                || timing == TIMING_AFTER_REVERSEACCRUAL
                || timing == TIMING_AFTER_REVERSECORRECT)
        {
            // Resetting to "N" after the action re-enables the check for later edits.
            Env.setContext(po.getCtx(), "EK.SkipProdQtySign", "N");
        }
        return null;
    }

    }
