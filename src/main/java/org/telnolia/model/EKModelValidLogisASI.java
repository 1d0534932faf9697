/*
 * Blocks completion of shipments and receipts, inventories, movements and productions when a
 * line's product has an attribute set but its attribute set instance is missing or incomplete.
 * initialize registers the class for document validation on those four tables, and docValidate
 * acts only at before-complete time, sending each document type to its own validate method behind
 * isValidationEnabled switches. Each line that has a product with an attribute set goes through
 * checkASIComplete, which appends readable messages to a shared issue list. aggregateIssues turns
 * that list into one error text, or null when it is empty, and a non-null result stops the
 * document from completing.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInventory;
import org.compiere.model.MInventoryLine;
import org.compiere.model.MMovement;
import org.compiere.model.MMovementLine;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.model.MSysConfig;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Util;

public class EKModelValidLogisASI extends AbstractValidatingEKModel implements ModelValidator {

	private static final CLogger log = CLogger.getCLogger(EKModelValidLogisASI.class);

	/**
	 * Stays -1 when the validator is registered globally with a null client; getAD_Client_ID
	 * reports this value.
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

		// Only document events are registered, so modelChange is never used for table changes and
		// simply returns null.
		engine.addDocValidate(MInOut.Table_Name, this);
		engine.addDocValidate(MInventory.Table_Name, this);
		engine.addDocValidate(MMovement.Table_Name, this);
		engine.addDocValidate(MProduction.Table_Name, this);
	}

	@Override
	public String modelChange(PO po, int type) {
		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		// Solo BEFORE COMPLETE
		if (timing != ModelValidator.TIMING_BEFORE_COMPLETE)
			return null;
		// Each validation is behind a named switch checked through isValidationEnabled: first the
		// whole validator, then one switch per document type.
		if (!isValidationEnabled("doDocValidate", po))
			return null;

		try {
			// Any exception from the queries becomes an error text rather than being swallowed, so
			// a failed check also blocks completion. Util.isEmpty with trim true means a
			// whitespace-only result counts as no error.
			String err = doDocValidate(po);
			return Util.isEmpty(err, true) ? null : err;
		} catch (Exception ex) {
			log.severe("ASI validation error: " + ex.getMessage());
			return "Error validando Atributos: " + ex.getMessage();
		}
	}

	private String doDocValidate(PO po) throws Exception {
		if (po instanceof MInOut) {
			if (!isValidationEnabled("validateInOut", po))
				return null;
			MInOut io = (MInOut) po;
			// Omitir si proviene de un pedido de venta con subtipo WR
			if (isValidationEnabled("skipPOS_WR", io) && io.isSOTrx() && isFromWROrder(io)) {
				log.fine("Skip ASI validation on MInOut because source Sales Order DocSubTypeSO=WR");
				return null;
			}
			return validateInOut(io);
		} else if (po instanceof MInventory) {
			if (!isValidationEnabled("validateInventory", po))
				return null;
			return validateInventory((MInventory) po);
		} else if (po instanceof MMovement) {
			if (!isValidationEnabled("validateMovement", po))
				return null;
			return validateMovement((MMovement) po);
		} else if (po instanceof MProduction) {
			if (!isValidationEnabled("validateProduction", po))
				return null;
			return validateProduction((MProduction) po);
		}
		return null;
	}

	private String validateInOut(MInOut io) throws Exception {
		List<String> issues = new ArrayList<String>();
		// getLines(true) requeries the lines inside the document's transaction, so unsaved edits
		// elsewhere are not seen. Lines without a product, or whose product has no attribute set,
		// are skipped.
		for (MInOutLine line : io.getLines(true)) {
			int productId = line.getM_Product_ID();
			if (productId <= 0)
				continue;

			int attributeSetId = getProductAttributeSetId(productId, io.get_TrxName());
			if (attributeSetId <= 0)
				continue; // producto sin ASI-set

			int asiId = line.getM_AttributeSetInstance_ID(); // ASI en la línea
			checkASIComplete(io.getCtx(), productId, attributeSetId, asiId, issues, io.get_TrxName(), "Entrega/Recepción",
					line.getLine());
		}
		return aggregateIssues(issues);
	}

	private String validateInventory(MInventory inv) throws Exception {
		List<String> issues = new ArrayList<String>();

		// Detección del tipo de documento por su nombre
		MDocType dt = MDocType.get(inv.getCtx(), inv.getC_DocType_ID());
		// The document type is chosen by name: a name such as "Inventario Físico" becomes upper
		// case and contains INVENTARIO, so lines with zero or null QtyCount are skipped. Any other
		// name, or a missing type, checks every line that has a product with an attribute set.
		String dtName = (dt != null && dt.getName() != null) ? dt.getName().toUpperCase() : "";
		boolean isInventoryDoc = dtName.contains("INVENTARIO");

		for (MInventoryLine line : inv.getLines(true)) {
			int productId = line.getM_Product_ID();
			if (productId <= 0)
				continue;

			int attributeSetId = getProductAttributeSetId(productId, inv.get_TrxName());
			if (attributeSetId <= 0)
				continue;

			// Si es Doc. Inventario, solo exigir ASI en líneas con QtyCount != 0
			if (isInventoryDoc) {
				BigDecimal qtyCount = line.getQtyCount();
				if (qtyCount == null || qtyCount.signum() == 0)
					continue;
			}

			int asiId = line.getM_AttributeSetInstance_ID(); // ASI en la línea
			checkASIComplete(inv.getCtx(), productId, attributeSetId, asiId, issues, inv.get_TrxName(),
					"Inventario/Consumo", line.getLine());
		}
		return aggregateIssues(issues);
	}

	/** Movimientos de inventario (traspasos de bodega) */
	private String validateMovement(MMovement mv) throws Exception {
		List<String> issues = new ArrayList<String>();

		for (MMovementLine line : mv.getLines(true)) {
			int productId = line.getM_Product_ID();
			if (productId <= 0)
				continue;

			int attributeSetId = getProductAttributeSetId(productId, mv.get_TrxName());
			if (attributeSetId <= 0)
				continue;

			// ASI “origen” de la línea
			int asiFromId = line.getM_AttributeSetInstance_ID();

			// 1) Validación estándar sobre la ASI de origen
			checkASIComplete(mv.getCtx(), productId, attributeSetId, asiFromId, issues, mv.get_TrxName(),
					"Movimiento (Origen)", line.getLine());

			// 2) Chequeo opcional sobre ASI destino
			if (isValidationEnabled("requireMovementDestASI", mv)) {
				// si MMovementLine tiene getM_AttributeSetInstanceTo_ID(), se revisa
				int asiToId = getSafe(line, "M_AttributeSetInstanceTo_ID");
				checkASIComplete(mv.getCtx(), productId, attributeSetId, asiToId, issues, mv.get_TrxName(),
						"Movimiento (Destino)", line.getLine());
			}
		}
		return aggregateIssues(issues);
	}

	/** Líneas de producción (producto final; componentes solo con flag) */
	private String validateProduction(MProduction prd) throws Exception {
		List<String> issues = new ArrayList<String>();

		// Flag de cliente; si no existe → false
		final boolean validateComponents = MSysConfig.getBooleanValue("VALIDATE_PROD_ASI_COMPONENTS",
				false, prd.getAD_Client_ID());

		for (MProductionLine line : prd.getLines()) {
			// detectar línea de producto final
			boolean isEndProduct = isEndProductLine(line);
			if (!isEndProduct && !validateComponents)
				continue;

			BigDecimal qty = line.getMovementQty();
			// Lines with a null or zero movement quantity need no instance and are skipped before
			// any database lookup.
			if (qty == null || qty.signum() == 0)
				continue;

			int productId = line.getM_Product_ID();
			if (productId <= 0)
				continue;

			int attributeSetId = getProductAttributeSetId(productId, prd.get_TrxName());
			if (attributeSetId <= 0)
				continue;

			int asiId = line.getM_AttributeSetInstance_ID();
			checkASIComplete(prd.getCtx(), productId, attributeSetId, asiId, issues, prd.get_TrxName(), "Producción",
					line.getLine());
		}
		return aggregateIssues(issues);
	}

	// ===== Helpers genéricos =====

	private void checkASIComplete(Properties ctx, int productId, int attributeSetId, int asiId, List<String> issues,
			String trxName, String docLabel, int lineNo) throws Exception {

		String productName = getProductName(productId, trxName);
		// A missing instance adds one issue and returns at once, so lot, serial, guarantee date
		// and mandatory attribute checks run only when an instance exists. With an instance, each
		// check is independent, and one line can add several issues.
		if (asiId <= 0) {
			issues.add(msg(docLabel, lineNo, productName, "FALTA seleccionar Lote/Serie (ASI no ingresado)"));
			return;
		}

		AttributeSetFlags flags = getAttributeSetFlags(attributeSetId, trxName);

		if (flags.requiresLot) {
			String lot = getASIField(asiId, "Lot", trxName);
			if (Util.isEmpty(lot, true))
				issues.add(msg(docLabel, lineNo, productName, "Falta Lote"));
		}
		if (flags.requiresSerNo) {
			String ser = getASIField(asiId, "SerNo", trxName);
			if (Util.isEmpty(ser, true))
				issues.add(msg(docLabel, lineNo, productName, "Falta N° de Serie"));
		}
		if (flags.requiresGuaranteeDate) {
			Timestamp gdate = getASIDate(asiId, "GuaranteeDate", trxName);
			if (gdate == null)
				issues.add(msg(docLabel, lineNo, productName, "Falta Fecha de Garantía"));
		}

		// Atributos obligatorios del ASI-Set
		List<MandatoryAttr> mandatoryAttrs = getMandatoryAttributes(attributeSetId, trxName);
		for (MandatoryAttr ma : mandatoryAttrs) {
			// A mandatory attribute counts as present when any M_AttributeInstance row exists for
			// it; the stored value itself is not inspected.
			if (!hasAttrInstance(asiId, ma.attributeId, trxName)) {
				issues.add(msg(docLabel, lineNo, productName, "Falta atributo obligatorio: " + ma.name));
			}
		}
	}

	/**
	 * Returns null for an empty list so docValidate lets completion go ahead. Otherwise it returns
	 * a header followed by one " - " line per issue, in the order the issues were added.
	 */
	private String aggregateIssues(List<String> issues) {
		if (issues.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder();
		sb.append("No es posible completar. Debe ingresar ASI completo en las líneas:\n");
		for (String i : issues)
			sb.append(" - ").append(i).append("\n");
		return sb.toString();
	}

	private static String msg(String doc, int line, String prod, String detail) {
		// For example, msg("Producción", 10, "Widget", "Falta Lote") gives "Producción | Línea 10
		// | Producto: Widget → Falta Lote".
		return doc + " | Línea " + line + " | Producto: " + prod + " → " + detail;
	}

	private int getProductAttributeSetId(int productId, String trxName) {
		String sql = "SELECT M_AttributeSet_ID FROM M_Product WHERE M_Product_ID=?";
		return DB.getSQLValueEx(trxName, sql, productId);
	}

	private String getProductName(int productId, String trxName) {
		String sql = "SELECT Name FROM M_Product WHERE M_Product_ID=?";
		String v = DB.getSQLValueStringEx(trxName, sql, productId);
		// When the name query returns null, the text falls back to the id, for example
		// "M_Product_ID=123".
		return v != null ? v : ("M_Product_ID=" + productId);
	}

	private static class AttributeSetFlags {
		boolean requiresLot;
		boolean requiresSerNo;
		boolean requiresGuaranteeDate;
	}

	/**
	 * Flags start as false. If no row is found or the query throws, the error is only logged and
	 * no lot, serial or guarantee date requirement is applied.
	 */
	private AttributeSetFlags getAttributeSetFlags(int attributeSetId, String trxName) {
		AttributeSetFlags f = new AttributeSetFlags();
		String sql = "SELECT COALESCE(IsLot,'N'), COALESCE(IsSerNo,'N'), COALESCE(IsGuaranteeDate,'N') "
				+ "FROM M_AttributeSet WHERE M_AttributeSet_ID=?";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, attributeSetId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					f.requiresLot = "Y".equalsIgnoreCase(rs.getString(1));
					f.requiresSerNo = "Y".equalsIgnoreCase(rs.getString(2));
					f.requiresGuaranteeDate = "Y".equalsIgnoreCase(rs.getString(3));
				}
			}
		} catch (Exception e) {
			log.severe("Error leyendo M_AttributeSet: " + e.getMessage());
		}
		return f;
	}

	private String getASIField(int asiId, String column, String trxName) {
		// The column name is joined into the SQL text, so callers pass only the fixed names Lot,
		// SerNo and GuaranteeDate.
		String sql = "SELECT " + column + " FROM M_AttributeSetInstance WHERE M_AttributeSetInstance_ID=?";
		return DB.getSQLValueStringEx(trxName, sql, asiId);
	}

	private Timestamp getASIDate(int asiId, String column, String trxName) {
		String sql = "SELECT " + column + " FROM M_AttributeSetInstance WHERE M_AttributeSetInstance_ID=?";
		return DB.getSQLValueTSEx(trxName, sql, asiId);
	}

	private static class MandatoryAttr {
		int attributeId;
		String name;
	}

	/**
	 * Only attributes flagged mandatory and used actively in the set are returned. If the query
	 * fails, the error is logged and the rows read so far are returned, possibly none, so fewer
	 * mandatory checks are made.
	 */
	private List<MandatoryAttr> getMandatoryAttributes(int attributeSetId, String trxName) {
		List<MandatoryAttr> list = new ArrayList<MandatoryAttr>();
		String sql = "SELECT au.M_Attribute_ID, a.Name " + "FROM M_AttributeUse au "
				+ "JOIN M_Attribute a ON (a.M_Attribute_ID=au.M_Attribute_ID) "
				+ "WHERE au.M_AttributeSet_ID=? AND a.IsMandatory='Y' AND au.IsActive='Y'";
		try (PreparedStatement ps = DB.prepareStatement(sql, trxName)) {
			ps.setInt(1, attributeSetId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					MandatoryAttr m = new MandatoryAttr();
					m.attributeId = rs.getInt(1);
					m.name = rs.getString(2);
					list.add(m);
				}
			}
		} catch (Exception e) {
			log.severe("Error leyendo atributos obligatorios: " + e.getMessage());
		}
		return list;
	}

	private boolean hasAttrInstance(int asiId, int attributeId, String trxName) {
		String sql = "SELECT COUNT(*) FROM M_AttributeInstance "
				+ "WHERE M_AttributeSetInstance_ID=? AND M_Attribute_ID=?";
		BigDecimal cnt = DB.getSQLValueBDEx(trxName, sql, asiId, attributeId);
		// COUNT(*) always returns a row. The method is true only for a positive count, and a null
		// result counts as absent.
		return cnt != null && cnt.signum() > 0;
	}

	/**
	 * Indica si el albarán proviene de un Pedido de VENTA cuyo tipo de
	 * documento tiene subtipo 'WR'.
	 */
	private boolean isFromWROrder(MInOut io) {
		final String trx = io.get_TrxName();

		// Caso 1: el header tiene C_Order_ID
		if (io.getC_Order_ID() > 0) {
			String sqlHdr = "SELECT CASE " + "         WHEN o.IsSOTrx='Y' "
					+ "          AND dt.DocBaseType='SOO' " + "          AND COALESCE(dt.DocSubTypeSO,'')='WR' "
					+ "         THEN 1 ELSE 0 END " + "FROM C_Order o "
					+ "JOIN C_DocType dt ON dt.C_DocType_ID = COALESCE(o.C_DocTypeTarget_ID, o.C_DocType_ID) "
					+ "WHERE o.C_Order_ID=?";
			return DB.getSQLValueEx(trx, sqlHdr, io.getC_Order_ID()) == 1;
		}

		// Caso 2: el pedido viene por líneas
		String sqlLines = "SELECT 1 " + "FROM M_InOutLine iol "
				+ "JOIN C_OrderLine ol ON (ol.C_OrderLine_ID = iol.C_OrderLine_ID) "
				+ "JOIN C_Order o      ON (o.C_Order_ID = ol.C_Order_ID) "
				+ "JOIN C_DocType dt   ON (dt.C_DocType_ID = COALESCE(o.C_DocTypeTarget_ID, o.C_DocType_ID)) "
				+ "WHERE iol.M_InOut_ID=? " + "  AND o.IsSOTrx='Y' " + "  AND dt.DocBaseType='SOO' "
				+ "  AND COALESCE(dt.DocSubTypeSO,'')='WR' " + "FETCH FIRST 1 ROWS ONLY";
		return DB.getSQLValueEx(trx, sqlLines, io.getM_InOut_ID()) == 1;
	}

	/** Intenta usar isEndProduct(); si falla, lee la columna IsEndProduct. */
	private boolean isEndProductLine(MProductionLine line) {
		// Throwable is caught so that a failing isEndProduct call falls back to reading the column
		// directly. A missing column or a second failure treats the line as a component, not an
		// end product.
		try {
			return line.isEndProduct();
		} catch (Throwable t) {
			try {
				// fallback por columna
				int idx = line.get_ColumnIndex("IsEndProduct");
				if (idx < 0)
					return false;
				return line.get_ValueAsBoolean("IsEndProduct");
			} catch (Throwable t2) {
				return false;
			}
		}
	}

	/** Lee un valor entero vía getter por reflexión; 0 si no existe. */
	private int getSafe(Object bean, String field) {
		try {
			// Only the first character is upper-cased. For "M_AttributeSetInstanceTo_ID" the name
			// stays the same apart from the "get" prefix.
			String getter = "get" + field.substring(0, 1).toUpperCase() + field.substring(1);
			java.lang.reflect.Method m = bean.getClass().getMethod(getter);
			Object val = m.invoke(bean);
			if (val instanceof Integer)
				return ((Integer) val).intValue();
			return 0;
		} catch (Exception e) {
			return 0;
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
