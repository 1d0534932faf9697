/*
 * When a sales order is completed and its business partner's group has priority base "H", this
 * creates a project for the order and fills it with planned lines that summarize the order.
 * initialize registers only for document events on C_Order, so docValidate is the only working
 * path. It checks the order, then builds and saves the project with its name, an optional status
 * category and a conversion rate to currency 228. It links the order back to the project, totals
 * the order lines per product and per charge, and writes one project line for each total.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.compiere.model.MCharge;
import org.compiere.model.MClient;
import org.compiere.model.MConversionRate;
import org.compiere.model.MCurrency;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.MProductCategory;
import org.compiere.model.MProject;
import org.compiere.model.MProjectLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKModelProyectOrderGenerate implements ModelValidator {

    private static CLogger log = CLogger.getCLogger(EKModelProyectOrderGenerate.class);
    /**
     * Stays -1 when the validator is registered globally (null client), and getAD_Client_ID
     * reports that value.
     */
    private int m_AD_Client_ID = -1;

    /**
     * Only document validation is registered, so this registration never calls modelChange.
     */
    @Override
    public void initialize(ModelValidationEngine engine, MClient client) {
        if (client != null) {
            m_AD_Client_ID = client.getAD_Client_ID();
            log.info(client.toString());
        } else {
            log.info("Initializing global validator: " + toString());
        }

        // Usar el callback correcto de tipo Doc
        engine.addDocValidate("C_Order", this);
    }

    @Override
    public String modelChange(PO po, int type) throws Exception {
        return null;
    }

    /**
     * Returns null to let the document proceed, or an error message when project generation fails.
     */
    @Override
    public String docValidate(PO po, int timing) {
        // Solo al completar
        if (timing != ModelValidator.TIMING_AFTER_COMPLETE || !(po instanceof MOrder))
            return null;

        try {
            MOrder ord = (MOrder) po;

            // Solo órdenes de venta

            if (!ord.isSOTrx())

                return null;

            // Validación de la prioridad base del grupo del Socio de Negocio
            String pb = ord.getC_BPartner().getC_BP_Group().getPriorityBase();

            // Only an exact "H" continues; a null or any other priority base leaves the order
            // untouched.
            if(pb==null || !pb.equals("H"))
            	return null;

            // Si ya tiene proyecto, salir (evita duplicados si re-ejecuta)
            if (ord.getC_Project_ID() > 0)
                return null;

            // Context and transaction come from the order, so the project and its lines are saved
            // in the same transaction as the completed order.
            Properties ctx = po.getCtx();
            String trxName = po.get_TrxName();

            // ===== 1) CREAR EL PROYECTO =====
            MProject proj = new MProject(ctx, 0, trxName);

            // Vincular con el BP de la orden
            proj.setC_BPartner_ID(ord.getC_BPartner_ID());

            // Captured once and reused for the project currency and for the planned price
            // precision.
            final int ORDER_CURRENCY_ID = ord.getC_Currency_ID();

            // Respetar la misma moneda de la orden
            proj.setC_Currency_ID(ORDER_CURRENCY_ID);

            // Nombre descriptivo
            String projectName = (ord.getDocumentNo() != null ? ord.getDocumentNo() : "ORD-" + ord.getC_Order_ID())
                    + " - "
                    + (ord.getC_BPartner() != null && ord.getC_BPartner().getName() != null ? ord.getC_BPartner().getName() : "Sin BP")
                    + ((ord.getDescription() != null && !ord.getDescription().isBlank())
                            ? " - " + ord.getDescription().replace("\n", " ")
                            : "");
            // Limitar longitud si es necesario
            if (projectName.length() > 60) {
                // Keeps only the first 60 characters; for example, a 75-character name loses its
                // last 15, which may cut the description or partner name mid-word.
                projectName = projectName.substring(0, 60);
            }
            proj.setName(projectName);

            // (Opcional) Estado del proyecto si tu instancia tiene esta columna
            // Si no existe, esta llamada se ignora sin romper la ejecución.
            try {
                // This lookup runs with a null transaction, outside the order's transaction, and
                // returns a non-positive value when nothing matches, so the column is set only for
                // a found id.
                int statusCatId = findProjectStatusCategoryEnProceso(ctx, null, ord.getAD_Client_ID());
                if (statusCatId > 0) {

                    proj.set_ValueOfColumn("C_ProjectStatusCategory_ID", statusCatId);
                }
            } catch (Exception e) {

                // Columna inexistente o estado no seteable: no interrumpe
                log.fine("Columna C_ProjectStatusCategory_ID no disponible o no seteable: " + e.getMessage());
            }

            // 'Rate': tasa de conversión de la moneda de la orden a la moneda 228; 1 si no hay conversión
            try {
                // Rate starts at one and stays one when the order is already in currency 228 or
                // when the lookup gives no positive rate.
                BigDecimal rate = Env.ONE;
                if (ord.getC_Currency_ID() != 228) // Si la moneda no es la 228
                {
                    // The rate is taken for the order date, conversion type, client and
                    // organization of the order.
                    BigDecimal convRate = MConversionRate.getRate(ord.getC_Currency_ID(), 228, ord.getDateOrdered(), ord.getC_ConversionType_ID(), ord.getAD_Client_ID(), ord.getAD_Org_ID());
                    if (convRate != null && convRate.signum() > 0) {
                        rate = convRate;
                    } else {
                        log.fine("No existe conversión para moneda " + ord.getC_Currency_ID() + ", se usa Rate=1");
                    }
                }
                proj.set_ValueOfColumn("Rate", rate);
            } catch (Exception e) {
                // Any exception while looking up or setting the rate falls back to one, so a
                // missing rate never stops project creation.
                proj.set_ValueOfColumn("Rate", Env.ONE);
                log.fine("Error al calcular Rate, se fuerza a 1: " + e.getMessage());
            }

            // The project must be saved first so that it has an id to link the order and lines to.
            proj.saveEx(); // Guardar el proyecto

            // ===== 2) VINCULAR LA ORDEN AL PROYECTO =====
            ord.setC_Project_ID(proj.getC_Project_ID());
            // Saving the project id on the order also makes the earlier C_Project_ID check skip
            // this order if the callback runs again.
            ord.saveEx();

            // ===== 3) AGRUPAR LÍNEAS DE LA ORDEN =====
            // Acumuladores en memoria
            // Producto -> acumulado
            // Cargo -> acumulado
            Map<Integer, BigDecimal> prodAmtMap = new HashMap<>();
            // Each quantity map has the same keys as its amount map, because both are merged
            // together for every line.
            Map<Integer, BigDecimal> prodQtyMap = new HashMap<>();
            Map<Integer, BigDecimal> chargeAmtMap = new HashMap<>();
            Map<Integer, BigDecimal> chargeQtyMap = new HashMap<>();

            // Precisión decimal a partir de la moneda
            final int priceScale = Math.max(2, MCurrency.getStdPrecision(ctx, ORDER_CURRENCY_ID));

            // Lines are reloaded from the database (requery true) with the default ordering.
            MOrderLine[] lines = ord.getLines(true, null);
            if (lines != null) {

                for (MOrderLine line : lines) {
                    // Skipped lines and null amounts or quantities add nothing, because nulls are
                    // treated as zero.
                    if (line == null) continue;

                    BigDecimal lineAmt = line.getLineNetAmt();
                    if (lineAmt == null) lineAmt = Env.ZERO;

                    BigDecimal lineQty = line.getQtyOrdered();
                    if (lineQty == null) lineQty = Env.ZERO;

                    int productID = line.getM_Product_ID();
                    int chargeID = line.getC_Charge_ID();

                    // A line with both a product and a charge counts only under the product; a
                    // line with neither is only logged.
                    if (productID > 0) {
                        // merge sums per key: two lines of the same product with amounts 100 and
                        // 50 and quantities 2 and 1 give 150 and 3.
                        prodAmtMap.merge(productID, lineAmt, BigDecimal::add);
                        prodQtyMap.merge(productID, lineQty, BigDecimal::add);
                    } else if (chargeID > 0) {
                        chargeAmtMap.merge(chargeID, lineAmt, BigDecimal::add);
                        chargeQtyMap.merge(chargeID, lineQty, BigDecimal::add);
                    } else {
                        log.fine("Línea sin producto ni cargo, C_OrderLine_ID=" + line.getC_OrderLine_ID());
                    }
                }
            }

            // ===== 4) CREAR LÍNEAS EN EL PROYECTO: PRODUCTOS =====
            // Sin crear tareas (C_ProjectTask_ID queda NULL)
            for (Map.Entry<Integer, BigDecimal> entry : prodAmtMap.entrySet()) {
                // Yields one project line per distinct product; HashMap iteration means the lines
                // are not created in order-line sequence.
                int prodId = entry.getKey();
                BigDecimal totalAmt = entry.getValue();
                BigDecimal totalQty = prodQtyMap.getOrDefault(prodId, Env.ZERO);

                // Obtener producto y categoría para reflejarlos en la Descripción
                String productName = "Sin producto";
                int categoryId = 0;
                String categoryName = "Sin categoría";

                if (prodId > 0) {
                    // Product and category are loaded in the order's transaction, and the default
                    // names remain when either record or name is missing.
                    MProduct prod = new MProduct(ctx, prodId, trxName);
                    if (prod.get_ID() > 0) {
                        if (prod.getName() != null) productName = prod.getName();
                        categoryId = prod.getM_Product_Category_ID();
                        if (categoryId > 0) {
                            MProductCategory cat = new MProductCategory(ctx, categoryId, trxName);
                            if (cat.get_ID() > 0 && cat.getName() != null) categoryName = cat.getName();
                        }
                    }
                }

                // The constructor ties the line to the project, and the organization is copied
                // from the project.
                MProjectLine pLine = new MProjectLine(proj);
                pLine.setAD_Org_ID(proj.getAD_Org_ID());

                // Vincular producto
                if (prodId > 0)
                    pLine.setM_Product_ID(prodId);

                // Si existe la columna, asignamos también el ID de categoría
                try {
                    if (categoryId > 0)
                        {
                            // The category column may not exist in every database; a failure to
                            // set it is swallowed and the line is still saved.
                            pLine.set_ValueOfColumn("M_Product_Category_ID", Integer.valueOf(categoryId));
                        }
                } catch (Exception ignore) {
                    /* columna no existe en esta instancia */ }

                // Descripción legible del mapeo producto -> categoría
                pLine.setDescription("Producto: " + productName + " | Categoría: " + categoryName);

                pLine.setPlannedQty(totalQty != null ? totalQty : Env.ZERO);
                pLine.setPlannedAmt(totalAmt != null ? totalAmt : Env.ZERO);

                // setPlannedPrice
                BigDecimal plannedPrice = Env.ZERO;
                // Price is amount divided by quantity at priceScale, rounded half-up: 150/3 gives
                // 50.00 and 100/3 gives 33.33; a zero quantity leaves the price at zero and avoids
                // dividing by zero.
                if (totalQty != null && totalQty.signum() != 0)
                    plannedPrice = totalAmt.divide(totalQty, priceScale, RoundingMode.HALF_UP);
                pLine.setPlannedPrice(plannedPrice);

                pLine.saveEx();

            }

            // ===== 5) CREAR LÍNEAS EN EL PROYECTO: CARGOS =====
            for (Map.Entry<Integer, BigDecimal> entry : chargeAmtMap.entrySet()) {
                // Charges follow the same steps as products, but without a category, and the
                // charge is set through its column name.
                int chargeId = entry.getKey();
                BigDecimal totalAmt = entry.getValue();
                BigDecimal totalQty = chargeQtyMap.getOrDefault(chargeId, Env.ZERO);

                String chargeName = "Cargo";
                if (chargeId > 0) {
                    // The charge is loaded in the order's transaction; if the record or its name
                    // is missing, the description keeps the generic "Cargo".
                    MCharge ch = new MCharge(ctx, chargeId, trxName);
                    if (ch.get_ID() > 0 && ch.getName() != null)
                        chargeName = ch.getName();
                }

                MProjectLine pLine = new MProjectLine(proj);
                pLine.setAD_Org_ID(proj.getAD_Org_ID());

                // Vincular Cargo
                if (chargeId > 0)
                    pLine.set_ValueOfColumn("C_Charge_ID", chargeId);

                // Descripción amigable del Cargo
                pLine.setDescription("Cargo: " + chargeName);

                pLine.setPlannedQty(totalQty != null ? totalQty : Env.ZERO);
                pLine.setPlannedAmt(totalAmt != null ? totalAmt : Env.ZERO);

                BigDecimal plannedPrice = Env.ZERO;
                // Same rounding as for products: an amount of 200 over a quantity of 3 gives 66.67
                // at scale 2.
                if (totalQty != null && totalQty.signum() != 0)
                    plannedPrice = totalAmt.divide(totalQty, priceScale, RoundingMode.HALF_UP);
                pLine.setPlannedPrice(plannedPrice);

                pLine.saveEx();
            }

            log.info("Proyecto creado y vinculado: C_Project_ID=" + proj.getC_Project_ID());

        } catch (Exception ex) {
            // An exception in any step is logged and its message is returned as the validation
            // error instead of being rethrown.
            log.log(Level.SEVERE, "Error en EKModelProyectOrderGenerate", ex);
            return "Error al generar el proyecto de la orden: " + ex.getMessage();
        }

        return null;
    }

    /**
     * Busca una categoría de ESTADO de proyecto cuyo nombre contenga 'En Proceso'. Respeta compañía actual y compañía 0 (System).
     *
     * @return C_ProjectStatusCategory_ID o -1 si no encuentra.
     */
    private int findProjectStatusCategoryEnProceso(Properties ctx, String trxName, int clientId) {
        // Matches active categories of this client or of client 0 whose name contains "En Proceso"
        // regardless of case; the ordering prefers the client's own rows over system rows, then
        // defaults ('Y' sorts before 'N' descending), then the lowest id, and the first row's id
        // is returned.
        final String sql = "SELECT C_ProjectStatusCategory_ID "
                + "FROM C_ProjectStatusCategory "
                + "WHERE IsActive='Y' AND AD_Client_ID IN (?,0) AND Name ILIKE '%En Proceso%' "
                + "ORDER BY AD_Client_ID DESC, IsDefault DESC, C_ProjectStatusCategory_ID";
        return DB.getSQLValueEx(trxName, sql, clientId);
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
