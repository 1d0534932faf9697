/*
 * Checks and enriches sales order lines as they are saved, and adjusts charge lines when an order
 * is completed. Before a line is saved, sales lines whose product needs an attribute set instance
 * are rejected if they have none. After a line is saved, a positive CurrentCostPrice may be filled
 * in, and then the commission percentage and amount are recalculated by a database function. Those
 * values are written with direct SQL and mirrored on the in-memory line. The #AJ_UPD_COST context
 * flag is set only while a cost is being written, and both cost fillers do nothing while it is
 * "Y". Each step runs only when isValidationEnabled returns true for that step's name.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.compiere.model.MClient;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKModelValidOrderline extends AbstractValidatingEKModel implements ModelValidator {
    public EKModelValidOrderline() {
        super();
    }

    /** Logger */
    private static CLogger log = CLogger.getCLogger(EKModelValidOrderline.class);
    /** Client Info */
    private int m_AD_Client_ID = -1;
    /**
     * Context key shared by both cost fillers. It holds "Y" only during their CurrentCostPrice
     * update and is reset to "" in a finally block.
     */
    private static final String CTX_UPDATING_COST = "#AJ_UPD_COST";

    /**
     *  Inicialización.
     *  @see org.compiere.model.ModelValidator#initialize(org.compiere.model.ModelValidationEngine, org.compiere.model.MClient)
     */
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null) {
            // Stays -1 when no client is passed, which getAD_Client_ID then reports for a global
            // validator.
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        }
        else {
            log.info("Initializing global validator: " + this.toString());
        }

        // Line saves reach modelChange and order document events reach docValidate.
        engine.addModelChange("C_OrderLine", this);
        engine.addDocValidate("C_Order", this);
    }

    /**
     *  Model Change of a monitored Table.
     *  @see org.compiere.model.ModelValidator#modelChange(org.compiere.model.PO, int)
     */
    public String modelChange(PO po, int type) throws Exception {
        String error = "";
        MOrderLine line = (MOrderLine) po;
        if ((type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE)){
            // The attribute check runs only before a save, so its message can veto the new or
            // changed line.
            if (po instanceof MOrderLine && isValidationEnabled("NVOrderLineValidator", po)) {
                if (this.NVOrderLineValidator(line) != null) {
                    error += this.NVOrderLineValidator(line);
                }
            }
        }
        if ((type == TYPE_AFTER_NEW || type == TYPE_AFTER_CHANGE)) {

            boolean costChanged = false;

            if (isValidationEnabled("fillCostForEtiquetas", po)) {
                // True only when a label cost was actually written to CurrentCostPrice.
                costChanged = this.fillCostForEtiquetas(line);
            }
            if (isValidationEnabled("setOrderLineCommission", po)) {
                // Passing TYPE_AFTER_NEW makes setOrderLineCommission recalculate no matter which
                // columns the save changed, so a freshly written label cost is always priced in.
                if (costChanged) {
                    this.setOrderLineCommission(line, TYPE_AFTER_NEW);
                } else {
                    this.setOrderLineCommission(line, type);
                }
            }
        }
        // Null means no objection. Any collected text is returned as the validation error.
        return error==""?null:error.toString();
    }

    /**
     * Set Commission to Order Line
     * @param ol
     * @param type
     */
    private void setOrderLineCommission(MOrderLine ol, int type) {

        // Cost
        this.fillCostForCommission(ol);

        // A plain change with none of these columns touched, such as an edited description, skips
        // the query and leaves the stored commission as it is.
        boolean recalc = (type == ModelValidator.TYPE_AFTER_NEW)
                || ol.is_ValueChanged("M_Product_ID")
                || ol.is_ValueChanged("PriceActual")
                || ol.is_ValueChanged("QtyOrdered")
                || ol.is_ValueChanged("LineNetAmt")
                || ol.is_ValueChanged("CurrentCostPrice");

        if (!recalc) {
            return;
        }

        // Only the first row is read. A null column keeps its ZERO default.
        String q = "SELECT comision_pct, comision_monto_total " +
                "FROM adempiere.ajc_commission_from_orderline(?)";

        PreparedStatement ps = null; ResultSet rs = null;
        BigDecimal pct = Env.ZERO, amt = Env.ZERO;
        try {
            ps = DB.prepareStatement(q, ol.get_TrxName());
            ps.setInt(1, ol.getC_OrderLine_ID());
            rs = ps.executeQuery();
            if (rs.next()) {
                if (rs.getBigDecimal(1) != null) pct = rs.getBigDecimal(1);
                if (rs.getBigDecimal(2) != null) amt = rs.getBigDecimal(2);
            }
        } catch (Exception e) {
            log.warning("Order commission query failed: " + e.getMessage());
            // On failure the stored commission is left unchanged and the save is not vetoed.
            return;
        } finally {
            DB.close(rs, ps);
        }

        // Direct SQL updates the row without saving the PO again.
        DB.executeUpdateEx(
                "UPDATE C_OrderLine SET aj_percentagefrom=?, comision=? " +
                        "WHERE C_OrderLine_ID=?",
                new Object[]{pct, amt, ol.getC_OrderLine_ID()},
                ol.get_TrxName());

        // reflect in memory
        ol.set_ValueOfColumn("aj_percentagefrom", pct);
        // Keeps the in-memory line in step with the row for code that reads it after this
        // validator.
        ol.set_ValueOfColumn("comision", amt);
    }

    /**
     * Returns true only after a positive label cost has been written to a line whose product
     * category is named ETIQUETAS.
     */
    private boolean fillCostForEtiquetas(MOrderLine ol) {
        if (ol.getM_Product_ID() <= 0) return false;
        // The cost function is keyed by the line id, so a line that has never been saved cannot be
        // looked up.
        if (ol.getC_OrderLine_ID() <= 0) return false;

        if ("Y".equals(Env.getContext(ol.getCtx(), CTX_UPDATING_COST))) {
            return false;
        }

        BigDecimal cur = (BigDecimal) ol.get_Value("CurrentCostPrice");
        // An existing positive cost, such as 12.50, is kept without any lookup. A null, zero or
        // negative cost gets filled.
        if (cur != null && cur.compareTo(Env.ZERO) > 0) return false;

        String cat = DB.getSQLValueString(ol.get_TrxName(),
                "SELECT pc.Name FROM M_Product p JOIN M_Product_Category pc ON pc.M_Product_Category_ID=p.M_Product_Category_ID WHERE p.M_Product_ID=?",
                ol.getM_Product_ID());
        // The match ignores case and surrounding spaces, so " etiquetas " qualifies. A product
        // with no category name returns false.
        if (cat == null || !"ETIQUETAS".equalsIgnoreCase(cat.trim())) return false;

        BigDecimal cost = DB.getSQLValueBD(ol.get_TrxName(),
                "SELECT adempiere.getlabelcostfromorderline(?)", ol.getC_OrderLine_ID());
        if (cost == null) {
            cost = Env.ZERO;
        }
        // A null result becomes zero, and any non-positive cost is not written.
        if (cost.compareTo(Env.ZERO) <= 0) {
            return false;
        }

        Env.setContext(ol.getCtx(), CTX_UPDATING_COST, "Y");
        try {
            DB.executeUpdateEx("UPDATE C_OrderLine SET CurrentCostPrice=? WHERE C_OrderLine_ID=?",
                    new Object[]{cost, ol.getC_OrderLine_ID()}, ol.get_TrxName());
            ol.set_ValueOfColumn("CurrentCostPrice", cost);
        } finally {
            // The flag is cleared even if the update throws, so later saves in the same context
            // can fill costs again.
            Env.setContext(ol.getCtx(), CTX_UPDATING_COST, "");
        }
        return true;
    }

    /**
     * Same guards and write as fillCostForEtiquetas, but the cost comes from a function of both
     * the product and the line id, with no category filter.
     */
    private boolean fillCostForCommission(MOrderLine ol) {

        if (ol.getM_Product_ID() <= 0) return false;
        if (ol.getC_OrderLine_ID() <= 0) return false;

        if ("Y".equals(Env.getContext(ol.getCtx(), CTX_UPDATING_COST))) {
            return false;
        }

        BigDecimal cur = (BigDecimal) ol.get_Value("CurrentCostPrice");
        if (cur != null && cur.compareTo(Env.ZERO) > 0)
            return false;

        BigDecimal cost = DB.getSQLValueBD(ol.get_TrxName(),
                "SELECT adempiere.getcommissioncost_order(?,?)",
                ol.getM_Product_ID(),
                ol.getC_OrderLine_ID());

        if (cost == null) cost = Env.ZERO;
        if (cost.compareTo(Env.ZERO) <= 0) return false;

        Env.setContext(ol.getCtx(), CTX_UPDATING_COST, "Y");
        try {
            DB.executeUpdateEx("UPDATE C_OrderLine SET CurrentCostPrice=? WHERE C_OrderLine_ID=?",
                    new Object[]{cost, ol.getC_OrderLine_ID()},
                    ol.get_TrxName());
            ol.set_ValueOfColumn("CurrentCostPrice", cost);
        } finally {
            Env.setContext(ol.getCtx(), CTX_UPDATING_COST, "");
        }
        return true;
    }

    /**
     * En ordenes de venta, si el producto de la linea tiene marcado el atributo 'Manejo por Instancia'
     * (m_product.IsInstanceAttribute), la linea debe tener un conjunto de atributos asignado
     * (m_attributesetinstance_id mayor a '0').
     * @param line
     * @return Mensaje de error si falta el conjunto de atributos. Null en otro caso.
     */

    public String NVOrderLineValidator(MOrderLine line) {
        // Purchase orders are never checked.
        if(!line.getParent().isSOTrx())
            return null;
        if(line.getM_Product_ID() > 0) {
            MProduct prod = (MProduct)line.getM_Product();
            if(prod.isInstanceAttribute() && line.getM_AttributeSetInstance_ID() <= 0) {
                return "El producto '" + prod.getName() + "' requiere un conjunto de atributos. Asigne uno antes de guardar.";
            }
        }
        return null;
    }


    /**
     *  Validate Document.
     *  @see org.compiere.model.ModelValidator#docValidate(org.compiere.model.PO, int)
     */
    public String docValidate(PO po, int timing) {
        String error = "";
        MOrder order = (MOrder) po;
        // Charge lines are adjusted only just before completion, so a failed completion attempt
        // has still saved them.
        if(timing == ModelValidator.TIMING_BEFORE_COMPLETE) {
            if(isValidationEnabled("OrderLinechargeValidator", po)) {
                if(this.OrderLinechargeValidator(order) != null) {
                    error += this.OrderLinechargeValidator(order);
                }
            }
        }
        return error==""?null:error.toString();
    }


    /**
     * Al momento de completar una orden se debe cerrar automaticamente la funcionalidad
     * de Entrega para cada
     * linea de vieta que tengan relacionado un cargo. Esto se contoloa llenando el campo de
     * QtyDeliveredy con el campo
     * QtyOrdered y a QtyReserved se le asigna cero.
     *
     * @param order
     * @return Mensaje de error si es que existe. Null si no existe.
     */
    public String OrderLinechargeValidator(MOrder order) {
        for(MOrderLine line : order.getLines()) {
            // Lines with a product and no charge are left untouched.
            if(line.getC_Charge_ID() > 0) {
                BigDecimal qtyOrdered = line.getQtyOrdered();
                line.setQtyDelivered(qtyOrdered);
                line.setQtyReserved(BigDecimal.ZERO);
                // Each line is saved separately. A failing save throws, which stops the loop and
                // the completion.
                line.saveEx();
            }
        }
        return null;
    }
    /**
     *  Get Client to be monitored
     *  @see org.compiere.model.ModelValidator#getAD_Client_ID()
     */
    public int getAD_Client_ID() {
        return m_AD_Client_ID;
    }
    /**
     *  User Validation
     *  @see org.compiere.model.ModelValidator#login(int, int, int)
     */
    public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
        // No login checks are made.
        return null;
    }


}
