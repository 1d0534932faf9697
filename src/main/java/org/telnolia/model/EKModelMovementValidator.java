/*
 * Blocks completion of an inventory movement when its lines would take more stock out of a locator
 * than that locator holds. The validation engine calls docValidate, which calls ValidMovStock.
 * ValidMovStock sums the quantity each line removes per product, source locator and attribute set
 * instance, using Key as the map key. It then compares each sum with the QtyOnHand total that
 * getQtyOnHandInLocator reads from M_Storage.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.compiere.model.MClient;
import org.compiere.model.MLocator;
import org.compiere.model.MMovement;
import org.compiere.model.MMovementLine;
import org.compiere.model.MProduct;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKModelMovementValidator extends AbstractValidatingEKModel implements ModelValidator {

    private static CLogger log = CLogger.getCLogger(EKModelMovementValidator.class);
    /**
     * Stays -1 when the validator is registered globally with a null client; otherwise it holds
     * the client passed to initialize.
     */
    private int m_AD_Client_ID = -1;

    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null) {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        } else {
            log.info("Initializing global validator: " + toString());
        }
        engine.addDocValidate("M_Movement", this);
    }

    @Override
    public String modelChange(PO po, int type) throws Exception {
        return null;
    }

    @Override
    public String docValidate(PO po, int timing) {
        String error = "";
        if (!(po instanceof MMovement))
            return null;

        MMovement mov = (MMovement) po;

        // The stock check runs only just before completion, and only when the inherited
        // isValidationEnabled check allows "ValidMovStock" for this record.
        if (timing == TIMING_BEFORE_COMPLETE
            && isValidationEnabled("ValidMovStock",po)) {
            if(ValidMovStock(mov)!=null) {
                error = error + ValidMovStock(mov);
            }

        }
        // An empty message becomes null so the document proceeds; any non-null text stops
        // completion and is shown to the user.
        return error == "" ? null : error;
    }

    public String ValidMovStock(MMovement mov) {
        final String trxName = mov.get_TrxName();

        try {
            MMovementLine[] lines = mov.getLines(false);
            if (lines == null || lines.length == 0)
                return null;

            // Agrupa todo lo que el movimiento va a consumir por Producto / Locator de ORIGEN
            Map<Key, BigDecimal> demand = new LinkedHashMap<>();

            // Lines without a product or source locator, service products and zero quantities add
            // no demand.
            for (MMovementLine l : lines) {
                // saltar líneas inválidas
                if (l.getM_Product_ID() <= 0 || l.getM_Locator_ID() <= 0)
                    continue;

                // Solo validar NO-servicios
                MProduct prodCheck = MProduct.get(mov.getCtx(), l.getM_Product_ID());
                if ("S".equals(prodCheck.getProductType()))
                    continue;

                // Se consume el valor absoluto de MovementQty (negativa, p.ej. el reverso de una anulación: desde el locator destino)
                BigDecimal qty = l.getMovementQty();
                if (qty == null || qty.signum() == 0)
                    continue;

                BigDecimal consume = qty.abs();
                // A positive quantity removes stock from the line's locator and ASI; a negative
                // one removes it from the destination pair, e.g. qty -5 from A to B adds 5 of
                // demand at B.
                Key k = qty.signum() > 0 ? new Key(l.getM_Product_ID(), l.getM_Locator_ID(), l.getM_AttributeSetInstance_ID())
                    : new Key(l.getM_Product_ID(), l.getM_LocatorTo_ID(), l.getM_AttributeSetInstanceTo_ID());
                // Lines sharing a key add up, e.g. 3 and 4 of the same product, locator and ASI
                // give one demand of 7.
                demand.merge(k, consume, BigDecimal::add);
            }

            if (demand.isEmpty())
                return null; // nada que validar

            // Valida contra disponibilidad en el locator ORIGEN
            for (Map.Entry<Key,BigDecimal> e : demand.entrySet()) {
                final Key k = e.getKey();
                final BigDecimal toConsume = e.getValue();

                BigDecimal onHand = getQtyOnHandInLocator(k.M_Product_ID, k.M_Locator_ID, k.M_ASI_ID);
                if (onHand == null) onHand = Env.ZERO;

                // With onHand 5 and toConsume 7 the check fails; equal values pass, so stock may
                // reach exactly zero.
                if (onHand.compareTo(toConsume) < 0) {
                    MProduct prod = MProduct.get(mov.getCtx(), k.M_Product_ID);
                    MLocator loc  = new MLocator(mov.getCtx(), k.M_Locator_ID, trxName);

                    // toPlainString/strip para evitar notación científica
                    String msg = "No es posible completar el Movimiento porque quedaría stock negativo en el origen.\n"
                        + "Producto: " + prod.getValue() + " - " + prod.getName() + "\n"
                        + "Locator origen: " + (loc != null ? loc.getValue() : ("ID:" + k.M_Locator_ID)) + "\n"
                        + "Disponible en origen: " + onHand.stripTrailingZeros().toPlainString() + "\n"
                        + "Requerido para mover: " + toConsume.stripTrailingZeros().toPlainString();
                    // Only the first short key is reported; later keys are not checked.
                    return msg;
                }
            }

            return null; // ok

        } catch (Exception ex) {
            // Any exception becomes a blocking message rather than letting the movement complete
            // unchecked.
            return "Error validando stock: " + ex.getMessage();
        }
    }

    /** Llave específica del locator ORIGEN. */
    private static final class Key {
        /**
         * Key needs equals and hashCode so the LinkedHashMap merges lines with the same triple;
         * insertion order keeps messages in line order.
         */
        final int M_Product_ID, M_Locator_ID, M_ASI_ID;
        Key(int p, int l, int a) { M_Product_ID = p; M_Locator_ID = l; M_ASI_ID = a; }
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;
            Key k = (Key) o;
            return M_Product_ID == k.M_Product_ID
                && M_Locator_ID == k.M_Locator_ID
                && M_ASI_ID == k.M_ASI_ID;
        }
        @Override public int hashCode() { return Objects.hash(M_Product_ID, M_Locator_ID, M_ASI_ID); }
    }

    /** Stock físico (QtyOnHand) en un locator específico; soporta M_ASI = 0 o >0. */
    private BigDecimal getQtyOnHandInLocator(int M_Product_ID, int M_Locator_ID, int M_ASI_ID) {
        // COALESCE yields 0 when no storage rows match, so a locator with no records counts as
        // empty.
        StringBuilder sql = new StringBuilder()
            .append("SELECT COALESCE(SUM(s.QtyOnHand),0) ")
            .append("FROM M_Storage s ")
            .append("WHERE s.M_Product_ID=? AND s.M_Locator_ID=? ");
        // With ASI 0 the sum covers every attribute set instance of the product in that locator;
        // with ASI 12 only rows for instance 12 count.
        if (M_ASI_ID > 0) sql.append("AND s.M_AttributeSetInstance_ID=? ");

        try (PreparedStatement ps = DB.prepareStatement(sql.toString(), null)) {
            int i = 1;
            ps.setInt(i++, M_Product_ID);
            ps.setInt(i++, M_Locator_ID);
            if (M_ASI_ID > 0) ps.setInt(i++, M_ASI_ID);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getBigDecimal(1);
            }
        } catch (Exception e) {
            // A query failure is only logged and reads as zero stock, which makes any positive
            // demand fail the check.
            log.warning("getQtyOnHandInLocator error: " + e.getMessage());
        }
        return Env.ZERO;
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
