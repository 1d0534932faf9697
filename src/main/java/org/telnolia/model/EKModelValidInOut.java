/*
 * Hooks material receipts and shipments into the model validation engine and runs a set of checks
 * on them, each only when isValidationEnabled returns true for that check's name. When a new sales
 * shipment is created, it may switch the shipment's document type to one taken from the order's
 * document type. Before a receipt line is saved, it rejects a lot that is already stocked under
 * another attribute set instance for the same product. Before a sales shipment completes, it sets
 * the dates to the current time and then checks locator stock, quantities against the order lines,
 * and the accounting month against the linked invoice. Each check returns null to pass or a
 * message; the messages are concatenated, and a non-null result is what the engine treats as a
 * refusal.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.compiere.model.MAttributeSetInstance;
import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MLocator;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.MProduct;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKModelValidInOut extends AbstractValidatingEKModel implements ModelValidator {
	private static CLogger log = CLogger.getCLogger(EKModelValidInOut.class);
	/**
	 * Stays -1 when initialize receives no client, and getAD_Client_ID reports it as is.
	 */
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) m_AD_Client_ID = client.getAD_Client_ID();
		// Document events are registered for the header only, while change events cover both
		// header and line tables, so line checks run on plain line saves.
		engine.addDocValidate(MInOut.Table_Name, this);
		engine.addModelChange(MInOut.Table_Name, this);
		engine.addModelChange(MInOutLine.Table_Name, this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		String error = "";

		// Only fires after a sales-side header is first inserted.
		if (type == TYPE_AFTER_NEW && po instanceof MInOut) {
			MInOut io = (MInOut) po;
			if (io.isSOTrx()) {
				if (isValidationEnabled("dteDocumentTypeSet", po) && dteDocumentTypeSet(io) != null) error += dteDocumentTypeSet(io);
			}
		}
		// Lines are checked before both insert and update, so an edited lot is validated as well
		// as a new one.
		if (po instanceof MInOutLine && ((type == TYPE_BEFORE_NEW) || (type == TYPE_BEFORE_CHANGE))) {
			MInOutLine line = (MInOutLine) po;
			if (isValidationEnabled("ValidASILote", po) && ValidASILote(line, po) != null) error += ValidASILote(line, po);
		}
		// The identity test with the literal works because error is only replaced when a message
		// is appended; an untouched error returns null, meaning no objection.
		return ((error == "") ? null : error);
	}

	/**
	 * Acts only on shipments linked to an order whose partner location differs from its bill-to
	 * location, where the C_DocTypeShipmentDTE_ID column of the order's document type gives the
	 * shipment's document type. For example, ship-to 1001 and bill-to 1002 with that column set to
	 * 550 makes the shipment type 550 and saves it. Equal locations leave the document unchanged.
	 */
	private String dteDocumentTypeSet(MInOut io) {
		if (io.getC_Order_ID() <= 0) return null;
		MOrder nv = new MOrder(io.getCtx(), io.getC_Order_ID(), io.get_TrxName());
		if (nv.getC_BPartner_Location_ID() != nv.getBill_Location_ID()) {
			MDocType dt = MDocType.get(io.getCtx(), nv.getC_DocType_ID());
			int newDt_id = dt.get_ValueAsInt("C_DocTypeShipmentDTE_ID");
			// get_ValueAsInt gives 0 for an unset column, so this test covers both empty and zero
			// and refuses the creation.
			if (newDt_id <= 0) return "Tipo de Documento DTE para la Entrega no seteado (C_DocTypeShipmentDTE_ID=null).";
			io.setC_DocType_ID(dt.get_ValueAsInt("C_DocTypeShipmentDTE_ID"));
			// saveEx throws instead of returning a message, so a failed save leaves modelChange as
			// an exception.
			io.saveEx();
		}
		return null;
	}

	/**
	 * Applies only to receipt lines (isSOTrx false) that carry an attribute set instance with a
	 * non-blank lot. Lines without either pass untouched.
	 */
	public String ValidASILote(MInOutLine line, PO po) {
		MInOut io = line.getParent();
		if (io == null) return null;

		// Solo aplicar en IN (recepción)
		if (io.isSOTrx()) return null;

		// Validar si la línea tiene un ASI asignado
		int asiId = line.getM_AttributeSetInstance_ID();
		if (asiId <= 0) return null; // si no tiene ASI, no aplicamos esta validación

		MAttributeSetInstance asi = new MAttributeSetInstance(po.getCtx(), asiId, po.get_TrxName());
		String lot = asi.getLot();
		if (lot == null || lot.trim().isEmpty()) return null;

		int adClientId = line.getAD_Client_ID();
		int productId = line.getM_Product_ID();

		// Buscar otro ASI que:
		// - tenga el mismo Lot
		// - sea distinto al actual
		// - tenga stock del mismo producto
		final String sql = "SELECT 1 " + "FROM M_AttributeSetInstance asi " + "WHERE asi.AD_Client_ID=? " + "  AND UPPER(asi.Lot)=UPPER(?) " + "  AND asi.M_AttributeSetInstance_ID<>? "
				+ "  AND EXISTS ( " + "      SELECT 1 " + "      FROM M_Storage s " + "      WHERE s.M_AttributeSetInstance_ID = asi.M_AttributeSetInstance_ID "
				+ "        AND s.M_Product_ID = ? " + "  )";

		// Existe otro ASI con el mismo lote y stock del mismo producto dentro del mismo cliente
		int exists = DB.getSQLValue(po.get_TrxName(), sql, adClientId, lot.trim(), asiId, productId);

		// The query yields a positive value only when some other instance of the same client has
		// the lot, compared upper-cased, and any M_Storage row for this product, whatever its
		// quantity. For example, lot "l-07" on instance 310 is refused if instance 300 holds
		// "L-07" with a storage row for the same product.
		if (exists > 0) {
			return "No se puede usar el lote '" + lot + "' porque ya existe para este producto.";
		}

		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		String error = "";
		// Only the before-complete moment of sales shipments is checked.
		if (timing == ModelValidator.TIMING_BEFORE_COMPLETE && po instanceof MInOut) {
			MInOut io = (MInOut) po;
			if (io.isSOTrx()) {
				// The date update runs first, so the later stock and period checks read the new
				// movement and accounting dates.
				if (isValidationEnabled("movementDateOnComplete", po) && movementDateOnComplete(io) != null) error += movementDateOnComplete(io);
				if (isValidationEnabled("ValidInOutStock", po) && ValidInOutStock(io, timing) != null) error += ValidInOutStock(io, timing);
				if (isValidationEnabled("ShipmentQtyValidator", po) && ShipmentQtyValidator(io) != null) error += ShipmentQtyValidator(io);
				if (isValidationEnabled("ShipmentInvoicePeriodValidator", po) && ShipmentInvoicePeriodValidator(io, po) != null) error += ShipmentInvoicePeriodValidator(io, po);
			}
		}

		return ((error == "") ? null : error);
	}

	/**
	 * Limited to customer shipments. It finds the invoice through invoice lines that point at this
	 * shipment's lines and takes the single value the query returns.
	 */
	private String ShipmentInvoicePeriodValidator(MInOut io, PO po) {

	    // Este validador es solo para entregas reales
	    if (!MInOut.MOVEMENTTYPE_CustomerShipment.equals(io.getMovementType()))
	        return null;

	    String trxName = po.get_TrxName();

	    // 1) Obtener factura desde las líneas de la entrega
	    int invoiceId = DB.getSQLValue(
	            trxName,
	            "SELECT DISTINCT il.C_Invoice_ID " +
	            "FROM C_InvoiceLine il " +
	            "JOIN M_InOutLine iol ON il.M_InOutLine_ID = iol.M_InOutLine_ID " +
	            "WHERE iol.M_InOut_ID = ?",
	            io.getM_InOut_ID()
	    );

	    // A shipment not yet invoiced passes.
	    if (invoiceId <= 0)
	        return null; // no hay factura → no validar

	    MInvoice inv = new MInvoice(io.getCtx(), invoiceId, trxName);

	    // Solo validar si la factura es CxC
	    if (!inv.isSOTrx())
	        return null;

	    // 2) Comparar fechas contables
	    Timestamp dateAcctInv = inv.getDateAcct();
	    Timestamp dateAcctIO  = io.getDateAcct();

	    // A missing accounting date on either side passes.
	    if (dateAcctInv == null || dateAcctIO == null)
	        return null;

	    // 3) Comparar año-mes
	    Calendar cInv = Calendar.getInstance();
	    cInv.setTime(dateAcctInv);

	    Calendar cIO = Calendar.getInstance();
	    cIO.setTime(dateAcctIO);

	    // Both year and month must match, so the last day of one month against the first of the
	    // next fails. The same month in different years also fails. Any two days of one month
	    // pass.
	    boolean mismoMes =
	            (cInv.get(Calendar.YEAR)  == cIO.get(Calendar.YEAR)) &&
	            (cInv.get(Calendar.MONTH) == cIO.get(Calendar.MONTH));

	    if (!mismoMes) {
	        return "No se puede completar la Guía de Entrega.\n\n" +
	           "La fecha contable de la Guía (" + dateAcctIO + ") " +
	           "debe estar en el mismo período que la factura de origen (" + dateAcctInv + ").";
	    }

	    return null;
	}

	/**
	 * Guards against delivering more than ordered per order line and product, summing this
	 * document's lines and the net of other completed shipments and returns.
	 */
	private String ShipmentQtyValidator(MInOut io) {
	    Properties ctx = io.getCtx();
	    String trxName = io.get_TrxName();

	    if (io.isReversal()) return null;
	    if (!io.isSOTrx()) return null;

	    // Entrega real
	    if (!MInOut.MOVEMENTTYPE_CustomerShipment.equals(io.getMovementType())) return null;

	    // Clave compuesta (C_OrderLine_ID, M_Product_ID)
	    final class Key {
	        final int cOrderLineId;
	        final int mProductId;
	        Key(int cOrderLineId, int mProductId) {
	            this.cOrderLineId = cOrderLineId;
	            this.mProductId = mProductId;
	        }
	        @Override public boolean equals(Object o) {
	            if (this == o) return true;
	            if (!(o instanceof Key)) return false;
	            Key k = (Key) o;
	            return cOrderLineId == k.cOrderLineId && mProductId == k.mProductId;
	        }
	        @Override public int hashCode() {
	            // Matches equals, so two lines with the same order line and product land in one
	            // map entry.
	            return 31 * cOrderLineId + mProductId;
	        }
	    }

	    // 1) Acumular cantidades del documento actual por (C_OrderLine_ID, M_Product_ID)
	    Map<Key, BigDecimal> thisDocByKey = new HashMap<Key, BigDecimal>();

	    // Passing false lets MInOut return its already loaded lines instead of re-reading them.
	    MInOutLine[] lines = io.getLines(false);
	    for (MInOutLine line : lines) {
	        int orderLineId = line.getC_OrderLine_ID();
	        // Lines not tied to an order line have no ordered quantity to compare and are skipped.
	        if (orderLineId <= 0) continue;

	        int productId = line.getM_Product_ID();
	        BigDecimal qty = (line.getMovementQty() != null) ? line.getMovementQty() : BigDecimal.ZERO;

	        Key key = new Key(orderLineId, productId);
	        thisDocByKey.merge(key, qty, BigDecimal::add);
	    }

	    // 2) Validar control por cada (OrderLine, Product)
	    for (Map.Entry<Key, BigDecimal> e : thisDocByKey.entrySet()) {
	        int orderLineId = e.getKey().cOrderLineId;
	        int productId = e.getKey().mProductId;

	        // Cantidad pedida SOLO desde OrderLine
	        MOrderLine oLine = new MOrderLine(ctx, orderLineId, trxName);
	        BigDecimal qtyOrdered = oLine.getQtyOrdered();
	        if (qtyOrdered == null) qtyOrdered = BigDecimal.ZERO;

	        // 3) Ya entregado en otros documentos (excluyendo reversas)
	        BigDecimal alreadyDelivered = DB.getSQLValueBD(trxName,
	                "SELECT COALESCE(SUM( "
	                        + "   CASE "
	                        + "     WHEN i.MovementType = 'C-' THEN l.MovementQty " // entrega cliente
	                        + "     WHEN i.MovementType = 'C+' THEN -l.MovementQty " // devolución cliente
	                        + "     ELSE 0 "
	                        + "   END "
	                        + "), 0) "
	                        + "FROM M_InOutLine l "
	                        + "INNER JOIN M_InOut i ON (i.M_InOut_ID = l.M_InOut_ID) "
	                        + "WHERE l.C_OrderLine_ID=? "
	                        + "  AND l.M_Product_ID=? "
	                        + "  AND i.DocStatus IN ('CO','CL') "
	                        + "  AND i.Reversal_ID IS NULL "
	                        + "  AND i.M_InOut_ID <> ?",
	                new Object[] { orderLineId, productId, io.getM_InOut_ID() });

	        // The query counts C- shipments positively and C+ returns negatively. It includes only
	        // completed or closed documents without Reversal_ID and excludes this document, so it
	        // is not counted twice.
	        if (alreadyDelivered == null) alreadyDelivered = BigDecimal.ZERO;

	        // 4) Lo que se entrega en ESTE documento (sumado por key)
	        BigDecimal thisDocDelivered = (e.getValue() != null) ? e.getValue() : BigDecimal.ZERO;

	        BigDecimal totalDelivered = alreadyDelivered.add(thisDocDelivered);

	        // For example, 10 ordered, 6 shipped and 1 returned elsewhere gives 5 already
	        // delivered. This document's 7 makes 12, which exceeds 10 and is refused, while
	        // exactly 10 passes. The first offending key ends the loop, and HashMap order decides
	        // which product is named.
	        if (totalDelivered.compareTo(qtyOrdered) > 0) {
	            // nombre producto
	            String product;
	            if (productId > 0) {
	                MProduct p = MProduct.get(ctx, productId);
	                product = (p != null) ? (p.getValue() + " - " + p.getName()) : ("M_Product_ID=" + productId);
	            } else {
	                product = "(sin producto)";
	            }

	            return "No se puede entregar más cantidad que la Nota de Venta.\n"
	                    + "Producto: " + product + "\n"
	                    + "Cantidad Pedida: " + qtyOrdered + "\n"
	                    + "Ya Entregado (otras entregas): " + alreadyDelivered + "\n"
	                    + "Esta Entrega (acumulada en este documento): " + thisDocDelivered + "\n"
	                    + "Total Entregado: " + totalDelivered;
	        }
	    }

	    return null;
	}

	/**
	 * Overwrites both movement and accounting date with the current time and saves. save returns
	 * false on failure, and the message then comes from getProcessMsg.
	 */
	private String movementDateOnComplete(MInOut io) {
		io.setMovementDate(new java.sql.Timestamp(System.currentTimeMillis()));
		io.setDateAcct(new java.sql.Timestamp(System.currentTimeMillis()));

		if (!io.save()) {
			return "Error al tratar guardar:" + io.getProcessMsg();
		}
		return null;
	}

	/**
	 * Checks only documents whose base type is material delivery. It skips reversals and shipments
	 * from WR-subtype sales orders. Stock is compared per product, locator and attribute set
	 * instance, summing demand across lines.
	 */
	public String ValidInOutStock(MInOut io, int timing) {
		String trxName = io.get_TrxName();

		MDocType dt = MDocType.get(io.getCtx(), io.getC_DocType_ID());
		if (dt == null) return null;
		if (!MDocType.DOCBASETYPE_MaterialDelivery.equals(dt.getDocBaseType())) return null;
		if (io.isReversal()) return null;
		// Omitir validación cuando la entrega proviene de una orden de venta de subtipo WR
		if (isFromWROrder(io)) return null;

		Timestamp movementDate = io.getMovementDate();
		// Without a movement date, the guarantee filter is evaluated against the current time.
		if (movementDate == null) movementDate = new Timestamp(System.currentTimeMillis());

		try {
			MInOutLine[] lines = io.getLines();
			if (lines == null || lines.length == 0) return null;

			// Lo que consumen las líneas, acumulado por Producto / Locator / ASI
			Map<String, BigDecimal> demand = new HashMap<String, BigDecimal>();
			for (MInOutLine l : lines) {
				if (l.getM_Product_ID() <= 0) continue;
				if (l.getM_Locator_ID() <= 0) continue;
				MProduct prodCheck = MProduct.get(io.getCtx(), l.getM_Product_ID());
				// Service products hold no stock and are ignored.
				if (MProduct.PRODUCTTYPE_Service.equals(prodCheck.getProductType())) continue;
				BigDecimal qty = l.getMovementQty();
				if (qty == null || qty.signum() == 0) continue;

				// merge returns the running total for the key, and abs counts negative quantities
				// as consumption too. For example, two lines of 4 and 3 on product 5, locator 7,
				// instance 0 reach 7 at the second line, and on-hand 6 is then refused.
				BigDecimal consume = demand.merge(l.getM_Product_ID() + "_" + l.getM_Locator_ID() + "_" + l.getM_AttributeSetInstance_ID(), qty.abs(), BigDecimal::add);

				int productId = l.getM_Product_ID();
				int locatorId = l.getM_Locator_ID();
				int asiId = l.getM_AttributeSetInstance_ID();

				BigDecimal onHand = getQtyOnHandInLocator(productId, asiId, locatorId, movementDate);
				if (onHand == null) onHand = Env.ZERO;

				if (onHand.compareTo(consume) < 0) {
					MProduct prod = MProduct.get(io.getCtx(), productId);
					MLocator loc = new MLocator(io.getCtx(), locatorId, trxName);

					return "No se puede completar la Entrega porque quedaría stock negativo.\n" + "Producto: " + prod.getValue() + " - " + prod.getName() + "\n" + "Locator: "
							+ (loc != null ? loc.getValue() : ("ID=" + locatorId)) + "\n" + "Stock disponible: " + onHand + "\n" + "Requerido: " + consume;
				}
			}

			return null;

		} catch (Exception ex) {
			// Any exception while reading lines or products becomes a refusal message instead of
			// propagating.
			return "Error validando stock en M_InOut: " + ex.getMessage();
		}
	}

	/**
	 * Sums QtyOnHand for the product in one locator, counting only stock whose instance has no
	 * guarantee date or one on or after the movement date. Instance 0 adds no instance filter, so
	 * every instance in the locator is summed.
	 */
	private BigDecimal getQtyOnHandInLocator(int M_Product_ID, int M_ASI_ID, int M_Locator_ID, Timestamp movementDate) {
		StringBuilder sql = new StringBuilder().append("SELECT COALESCE(SUM(s.QtyOnHand),0) ").append("FROM M_Storage s ").append("LEFT JOIN M_AttributeSetInstance asi ")
				.append("  ON (s.M_AttributeSetInstance_ID = asi.M_AttributeSetInstance_ID) ").append("WHERE s.M_Product_ID=? ").append("  AND s.M_Locator_ID=? ");

		if (M_ASI_ID > 0) sql.append("  AND s.M_AttributeSetInstance_ID=? ");

		// Sin fecha de garantía o con garantía vigente a la fecha del movimiento
		sql.append("  AND (asi.GuaranteeDate IS NULL OR asi.GuaranteeDate >= ?) ");

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Prepared with a null transaction name, so the read is made outside the document's
			// transaction.
			ps = DB.prepareStatement(sql.toString(), null);
			// The running index keeps parameters aligned with the optional instance clause: the
			// timestamp is the third parameter without an instance and the fourth with one.
			int i = 1;
			ps.setInt(i++, M_Product_ID);
			ps.setInt(i++, M_Locator_ID);
			if (M_ASI_ID > 0) ps.setInt(i++, M_ASI_ID);
			ps.setTimestamp(i++, movementDate);

			rs = ps.executeQuery();
			// The aggregate with COALESCE always returns one non-null row.
			if (rs.next()) return rs.getBigDecimal(1);
		} catch (Exception e) {
			// Errors are logged and zero is returned, so the caller then refuses any positive
			// demand.
			log.warning("getQtyOnHandInLocator error: " + e.getMessage());
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception ignored) {}
			try {
				if (ps != null) ps.close();
			} catch (Exception ignored) {}
		}
		return Env.ZERO;
	}

	/**
	 * Retorna true si el InOut pertenece a una orden de venta de subtipo WR.
	 */
	private boolean isFromWROrder(MInOut io) {
		// With a header order, it checks that order, using its target document type when set, and
		// requires a sales order of base type SOO and subtype WR. Otherwise it accepts the
		// shipment if any line's order meets the same rule.
		String trx = io.get_TrxName();
		if (io.getC_Order_ID() > 0) {
			String sqlHdr = "SELECT CASE " +
					"         WHEN o.IsSOTrx='Y' " +
					"          AND dt.DocBaseType='SOO' " +
					"          AND COALESCE(dt.DocSubTypeSO,'')='WR' " +
					"         THEN 1 ELSE 0 END " +
					"FROM C_Order o " +
					"JOIN C_DocType dt ON dt.C_DocType_ID = COALESCE(o.C_DocTypeTarget_ID, o.C_DocType_ID) " +
					"WHERE o.C_Order_ID=?";
			// An order with no matching row yields a value other than 1 and counts as not WR.
			return DB.getSQLValueEx(trx, sqlHdr, io.getC_Order_ID()) == 1;
		}
		// One qualifying line is enough, so the query stops at the first row.
		String sqlLines = "SELECT 1 FROM M_InOutLine iol " +
				"JOIN C_OrderLine ol ON (ol.C_OrderLine_ID = iol.C_OrderLine_ID) " +
				"JOIN C_Order o      ON (o.C_Order_ID = ol.C_Order_ID) " +
				"JOIN C_DocType dt   ON (dt.C_DocType_ID = COALESCE(o.C_DocTypeTarget_ID, o.C_DocType_ID)) " +
				"WHERE iol.M_InOut_ID=? " +
				"  AND o.IsSOTrx='Y' " +
				"  AND dt.DocBaseType='SOO' " +
				"  AND COALESCE(dt.DocSubTypeSO,'')='WR' " +
				"FETCH FIRST 1 ROWS ONLY";
		return DB.getSQLValueEx(trx, sqlLines, io.getM_InOut_ID()) == 1;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		// No login-time checks are made.
		return null;
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}
}
