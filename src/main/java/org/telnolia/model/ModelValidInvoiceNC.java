package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Properties;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInOut;
import org.compiere.model.MInOutLine;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrder;
import org.compiere.model.MOrderLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.model.Query;
import org.compiere.process.DocAction;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class ModelValidInvoiceNC extends AbstractValidatingEKModel implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(ModelValidInvoiceNC.class);
	/**
	 * This stays -1 when the validator is registered globally, without a client.
	 */
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + this.toString());
		}

		// ModelChange de líneas y DocValidate de facturas
		engine.addModelChange(MInvoiceLine.Table_Name, this);
		engine.addDocValidate(MInvoice.Table_Name, this);

	}

	@Override
	public String modelChange(PO po, int type) throws Exception {

		String error = "";

		// Validación del ModelChange
		if (!(po instanceof MInvoiceLine))
			return null;

		MInvoiceLine il = (MInvoiceLine) po;
		// The header is reloaded in the line's transaction, so AJ_CodRef, AJ_RefDoc_ID and the
		// document type come from the saved invoice.
		MInvoice inv = new MInvoice(il.getCtx(), il.getC_Invoice_ID(), il.get_TrxName());

		// Only updates to a line are checked. New lines are checked when the document is
		// completed.
		if (type == TYPE_BEFORE_CHANGE) {
			
			if (isValidationEnabled("ValidLineProduct", po)) {
				if (this.ValidLineProduct(il, inv) != null) 
					error += this.ValidLineProduct(il, inv);
			}
			
			if (isValidationEnabled("ValidLineQty", po)) {
				if (this.ValidLineQty(il, inv) != null) 
					error += this.ValidLineQty(il, inv);
			}
			
			if (isValidationEnabled("ValidLinePrice", po)) {
				if (this.ValidLinePrice(il, inv) != null) 
					error += this.ValidLinePrice(il, inv);
			}
		}
		return error == "" ? null : error;
	}

	/** Helpers **/

	public String ValidLineProduct(MInvoiceLine il, MInvoice inv) {

		// Invoices with AJ_CodRef 2 skip this check.
		int CodRef = inv.get_ValueAsInt("AJ_CodRef");
		// 2 no se valida
		if (CodRef == 2)
			return null;


		// "Cuando se cree una NC se deben validar que el producto en la linea exista en la Factura física."
		if (!isSalesCreditMemo(inv))
			return null;

		// A value of 0 means there is no reference invoice. In that case this line check and the
		// two below all pass.
		int srcInvoiceId = getSourceInvoiceId(inv);
		if (srcInvoiceId <= 0)
			return null;

		int productId = il.getM_Product_ID();
		if (productId <= 0)
			return "La línea no tiene producto.";

		if (!existsProductInInvoice(srcInvoiceId, productId, il.get_TrxName())) {
			return "El producto de la línea no existe en la factura de referencia.";
		}
		return null;
	}

	public String ValidLineQty(MInvoiceLine il, MInvoice inv) {

		int CodRef = inv.get_ValueAsInt("AJ_CodRef");
		// 2 no se valida
		if (CodRef == 2)
			return null;

		// "No se pueden hacer notas de crédito por una cantidad mayor a la que se
		// encuentra en la factura física."
		if (!isSalesCreditMemo(inv))
			return null;

		int srcInvoiceId = getSourceInvoiceId(inv);
		if (srcInvoiceId <= 0)
			return null;

		int productId = il.getM_Product_ID();
		// This sums every source line for the product, not only the line this credit memo line
		// came from.
		BigDecimal srcTotalQty = getTotalQtyForProduct(srcInvoiceId, productId, il.get_TrxName());
		// The magnitude is compared, so a credit memo line entered as -5 against source lines of 3
		// and 4 (total 7) passes.
		BigDecimal cnQty = il.getQtyEntered() != null ? il.getQtyEntered().abs() : Env.ZERO;

		if (cnQty.compareTo(srcTotalQty) > 0) {
			return "La cantidad de la línea de la NC (" + cnQty + ") supera la cantidad de la factura (" + srcTotalQty
							+ ").";
		}

		return null;
	}

	public String ValidLinePrice(MInvoiceLine il, MInvoice inv) {
		int CodRef = inv.get_ValueAsInt("AJ_CodRef");
		// 2 no se valida
		if (CodRef == 2)
			return null;


		// "Si se va a hacer una nota de crédito el precio que se agregue a las líneas
		// no debe superar el precio de la misma en la factura física."
		if (!isSalesCreditMemo(inv))
			return null;

		int srcInvoiceId = getSourceInvoiceId(inv);
		if (srcInvoiceId <= 0)
			return null;

		int productId = il.getM_Product_ID();
		// The unit price is compared with the highest price of the product on the source invoice.
		// With source prices 10 and 12, a credit memo price of 11 passes.
		BigDecimal srcMaxPrice = getMaxPriceForProduct(srcInvoiceId, productId, il.get_TrxName());
		BigDecimal cnPrice = il.getPriceActual() != null ? il.getPriceActual() : Env.ZERO;

		// Compara precio unitario (si prefieres total de línea, usa getLineNetAmt()
		// vs TotalLines de la original)
		if (cnPrice.compareTo(srcMaxPrice) > 0) {
			return "El precio de una línea de la NC (" + cnPrice + ") supera el precio de la factura (" + srcMaxPrice
							+ ").";
		}
		return null;
	}

	private boolean isSalesCreditMemo(MInvoice inv) {
		// The target type is preferred. The actual type is used only when no target is set.
		int dtId = inv.getC_DocTypeTarget_ID() > 0 ? inv.getC_DocTypeTarget_ID() : inv.getC_DocType_ID();
		if (dtId <= 0)
			return false;
		MDocType dt = MDocType.get(inv.getCtx(), dtId);
		return inv.isSOTrx() && dt != null && MDocType.DOCBASETYPE_ARCreditMemo.equals(dt.getDocBaseType());
	}

	private int getSourceInvoiceId(MInvoice inv) {
		int ref = 0;

		try {
			// Columna custom con la factura de referencia
			int refDocId = inv.get_ValueAsInt("AJ_RefDoc_ID");
			if (refDocId > 0)
				return refDocId;
		} catch (Exception ignore) {
		}

		if (ref > 0)
			return ref;

		return 0;
	}

	private boolean existsProductInInvoice(int invoiceId, int productId, String trx) {
		int cnt = DB.getSQLValue(trx, "SELECT COUNT(*) FROM C_InvoiceLine WHERE C_Invoice_ID=? AND M_Product_ID=?",
				invoiceId, productId);
		return cnt > 0;
	}

	private BigDecimal getMaxPriceForProduct(int invoiceId, int productId, String trx) {
		BigDecimal v = DB.getSQLValueBD(trx,
				"SELECT COALESCE(MAX(PriceActual),0) FROM C_InvoiceLine WHERE C_Invoice_ID=? AND M_Product_ID=?",
				invoiceId, productId);
		return v != null ? v : Env.ZERO;
	}

	private BigDecimal getTotalQtyForProduct(int invoiceId, int productId, String trx) {
		BigDecimal v = DB.getSQLValueBD(trx,
				"SELECT COALESCE(SUM(QtyEntered),0) FROM C_InvoiceLine WHERE C_Invoice_ID=? AND M_Product_ID=?",
				invoiceId, productId);
		return v != null ? v.abs() : Env.ZERO;
	}

	// === DocValidate ===
	@Override
	public String docValidate(PO po, int timing) {
		String error = "";

		// Validación del doc validate
		if (!(po instanceof MInvoice))
			return null;

		MInvoice inv = (MInvoice) po;
		MDocType dt = new MDocType(po.getCtx(), inv.getC_DocType_ID(), po.get_TrxName());

		// Line checks run only here and on line updates. Lines saved as new are not checked until
		// the credit memo is completed.
		if (timing == TIMING_BEFORE_COMPLETE && isSalesCreditMemo(inv)) {

			MInvoiceLine[] lines = inv.getLines(false);
			for (MInvoiceLine il : lines) {
				if (isValidationEnabled("ValidLineProduct", po)) {
					if (this.ValidLineProduct(il, inv) != null) 
						error += this.ValidLineProduct(il, inv);
				}
				
				if (isValidationEnabled("ValidLineQty", po)) {
					if (this.ValidLineQty(il, inv) != null) 
						error += this.ValidLineQty(il, inv);
				}
				
				if (isValidationEnabled("ValidLinePrice", po)) {
					if (this.ValidLinePrice(il, inv) != null) 
						error += this.ValidLinePrice(il, inv);
				}
			}

		}

		// Devolucion de factura
		if (timing == TIMING_AFTER_COMPLETE) {
			if (isValidationEnabled("InvoiceReturn", po)) {
				String returnError = this.InvoiceReturn(inv, dt);
				if (returnError != null) 
					error += returnError;
			}
		}
		return error == "" ? null : error;
	}

	public String InvoiceReturn(MInvoice inv, MDocType dt) {
		try {
			// Si la NC es del tipo 'Nota De Crédito Devolución', crear
			// devolución de materiales por el total y completar
			// Solo NC de venta
			MDocType dtReal = new MDocType(inv.getCtx(), inv.getC_DocTypeTarget_ID() > 0 ? inv.getC_DocTypeTarget_ID() : inv.getC_DocType_ID(), inv.get_TrxName());
			if (!inv.isSOTrx() || !MDocType.DOCBASETYPE_ARCreditMemo.equals(dtReal.getDocBaseType()))
				return null;
			// Verificar el tipo de documento
			String targetName = "Nota De Crédito Devolución";
			// This exception is caught below and returned as the error text. Completing any sales
			// credit memo then reports an error when no type with this name exists for the client.
			int retNcDocTypeId = findDocTypeByName(targetName, inv.getAD_Org_ID(), inv.getCtx(), inv.get_TrxName(), inv.getAD_Client_ID());
			if (retNcDocTypeId <= 0) {
			    throw new AdempiereException("No existe el Tipo de Documento '" + targetName + "'");
			}
			// Only credit memos of that exact type produce a material return. Other AR credit
			// memos stop here.
			if (dtReal.getC_DocType_ID() != retNcDocTypeId)
				return null; // si no es de ese tipo, no hacemos nada

			// 2) Generar la Devolución de Materiales (completada) *solo si no existe*
			// Idempotencia por marca
			String refMark = "NC-RET:" + inv.getDocumentNo();
			int exists = DB.getSQLValue(inv.get_TrxName(),
					"SELECT COUNT(*) FROM M_InOut WHERE AD_Client_ID=? AND Description LIKE ?", inv.getAD_Client_ID(),
					"%" + refMark);
			if (exists > 0)
				return null;

			// 3) Determinar almacén (de pedido relacionado o de líneas)
			int M_Warehouse_ID = getWarehouseIdFromRelatedOrder(inv);
			if (M_Warehouse_ID <= 0) {
				// The first row is used, so the organisation's default warehouse is picked when
				// one exists.
				M_Warehouse_ID = DB.getSQLValue(inv.get_TrxName(),
						"SELECT M_Warehouse_ID FROM M_Warehouse WHERE AD_Org_ID=? AND IsActive='Y' ORDER BY IsDefault DESC",
						inv.getAD_Org_ID());
			}
			if (M_Warehouse_ID <= 0)
				throw new AdempiereException("No se pudo determinar el Almacén para la devolución.");

			// 4) Crear InOut (Ingreso por Devolución)
			MInOut io = new MInOut(inv, 0, null, M_Warehouse_ID);
			io.set_TrxName(inv.get_TrxName());
			io.setIsSOTrx(true);
			io.setMovementType(MInOut.MOVEMENTTYPE_CustomerReturns);
			// Uses the invoice's accounting date, or the current time when it is missing.
			Timestamp when = inv.getDateAcct() != null ? inv.getDateAcct() : new Timestamp(System.currentTimeMillis());
			io.setMovementDate(when);
			io.setDateAcct(when);

			// Forzar DocType 'Devolución de materiales' (MMR)
			int inoutDT = findCustomerReturnDocType(inv.getCtx(), inv.getAD_Client_ID(), inv.getAD_Org_ID(),
					inv.get_TrxName());

			if (inoutDT <= 0)
				throw new AdempiereException("No se pudo encontrar el Tipo de Documento 'Devolución de materiales'.");

			io.setC_DocType_ID(inoutDT);

			// Marcar trazabilidad
			String baseDesc = io.getDescription() == null ? "" : io.getDescription() + " ";
			io.setDescription(baseDesc + "Devolución por Nota de Crédito " + inv.getDocumentNo() + " " + refMark);
			io.saveEx();

			// 5) Copiar líneas de factura a InOut (ingreso)
			for (MInvoiceLine il : inv.getLines(false)) {
				// Lines without a product, or with zero quantity, produce no return line.
				if (il.getM_Product_ID() == 0)
					continue; // ignorar líneas de cargos

				BigDecimal qty = il.getQtyEntered();
				if (qty == null || qty.signum() == 0)
					continue;

				BigDecimal qtyToReceive = qty.abs();

				MInOutLine iol = new MInOutLine(io);
				iol.setAD_Org_ID(io.getAD_Org_ID());
				iol.setM_Product_ID(il.getM_Product_ID());
				iol.setC_UOM_ID(il.getC_UOM_ID());
				if (il.getM_AttributeSetInstance_ID() > 0)
					iol.setM_AttributeSetInstance_ID(il.getM_AttributeSetInstance_ID());

				// Locator coherente con el almacén del header
				int locatorId = getLocatorForHeaderWarehouse(il, M_Warehouse_ID, inv.get_TrxName());
				// A return line cannot be saved without a locator, so the whole return fails if
				// the warehouse has none.
				if (locatorId <= 0) {
					throw new AdempiereException(
							"No se encontró un Locator para la devolución en la bodega seleccionada.");
				}
				iol.setM_Locator_ID(locatorId);

				iol.setQty(qtyToReceive);
				iol.setMovementQty(il.getQtyInvoiced().abs());

				if (il.getC_OrderLine_ID() > 0)
					iol.setC_OrderLine_ID(il.getC_OrderLine_ID());

				if (il.getM_InOutLine_ID() > 0) {
					iol.setRef_InOutLine_ID(il.getM_InOutLine_ID());
				}

				iol.saveEx();

				// The invoice line is pointed at the new return line so it stays traceable to the
				// receipt.
				il.setM_InOutLine_ID(iol.getM_InOutLine_ID());
				il.saveEx();
			}

			// 6) Completar la devolución
			if (!io.processIt(DocAction.ACTION_Complete)) {
				throw new AdempiereException("No se pudo completar el Ingreso por Devolución: " + io.getProcessMsg());
			}

			io.saveEx();
			
			// 7) Recalcular QtyInvoiced acreditado en Pedidos
			recalcOrderQtyInvoicedFromInvoices(inv);

		} catch (Exception e) {
			log.severe("Error creando devolución por NC: " + e.getMessage());
			return e.getMessage();
		}
		return null;
	}

	// ===== Helpers =====
	private int findDocTypeByName(String name, int adOrgId, Properties ctx, String trxName, int adClientId) {
		// 1) Normaliza
		String normalized = name.toUpperCase()
		        .replace("Á","A").replace("É","E").replace("Í","I")
		        .replace("Ó","O").replace("Ú","U").replace("Ü","U");

		// 2) Filtro sobre UPPER(Name) sin acentos
		final String where =
		    "AD_Client_ID=? AND IsActive='Y' " +
		    "AND translate(upper(Name), 'ÁÉÍÓÚÜ', 'AEIOUU') LIKE ? " +
		    "AND (AD_Org_ID=? OR AD_Org_ID=0)";

		// This is a prefix match, so any type whose name starts with the target name qualifies.
		String likeParam = normalized + "%";

		// 3) Consulta en la transacción actual
		Integer id = new Query(ctx, MDocType.Table_Name, where, trxName)
		    .setParameters(adClientId, likeParam, adOrgId)
		    .setOrderBy("AD_Org_ID DESC") // prioriza local
		    .firstId();

		return (id == null ? 0 : id);
	}

	private int findCustomerReturnDocType(Properties ctx, int adClientId, int adOrgId, String trxName) {
		// ILIKE: comparación sin distinguir mayúsculas (Postgres)
		String sql = "SELECT C_DocType_ID FROM C_DocType " + "WHERE AD_Client_ID=? AND IsActive='Y' "
				+ "AND DocBaseType='MMR' " + "AND Name ILIKE '%devolucion%' "
				+ "AND (AD_Org_ID=? OR AD_Org_ID=0) " + "ORDER BY AD_Org_ID DESC, IsDefault DESC";

		Integer id = DB.getSQLValueEx(trxName, sql, adClientId, adOrgId);
		return id == null ? 0 : id;
	}

	private int getWarehouseIdFromRelatedOrder(MInvoice inv) {
		if (inv.getC_Order_ID() > 0) {
			MOrder o = (MOrder) inv.getC_Order();
			if (o != null && o.getM_Warehouse_ID() > 0)
				return o.getM_Warehouse_ID();
		}
		// fallback desde líneas
		for (org.compiere.model.MInvoiceLine il : inv.getLines()) {
			if (il.getC_OrderLine_ID() > 0) {
				org.compiere.model.MOrderLine ol = (org.compiere.model.MOrderLine) il.getC_OrderLine();
				if (ol != null && ol.getM_Warehouse_ID() > 0)
					return ol.getM_Warehouse_ID();
			}
		}
		// fallback último recurso: almacén de mayor ID de la organización
		return DB.getSQLValue(null, "SELECT COALESCE(MAX(M_Warehouse_ID),0) FROM M_Warehouse WHERE AD_Org_ID=?",
				inv.getAD_Org_ID());
	}

	private int getLocatorForHeaderWarehouse(MInvoiceLine il, int headerWarehouseId, String trxName) {
		// 1) Si la línea referencia un InOutLine, usa su locator si es de la bodega del
		// header
		if (il.getM_InOutLine_ID() > 0) {
			int loc = DB.getSQLValue(trxName, "SELECT M_Locator_ID FROM M_InOutLine WHERE M_InOutLine_ID=?",
					il.getM_InOutLine_ID());
			if (isLocatorInWarehouse(loc, headerWarehouseId, trxName))
				return loc;
		}

		// 2) Si la línea referencia una línea de pedido con bodega, se usa igualmente
		// el locator del header
		if (il.getC_OrderLine_ID() > 0) {
			Integer whOL = getWarehouseFromOrderLine(il.getC_OrderLine_ID(), trxName);
			if (whOL != null && whOL > 0) {
				// The order line's warehouse is only checked for presence. The locator always
				// comes from the header warehouse.
				int loc = getDefaultLocator(headerWarehouseId, trxName);
				if (loc > 0)
					return loc;
			}
		}

		// 3) Último recurso: primer/default locator del almacén del header
		return getDefaultLocator(headerWarehouseId, trxName);
	}

	private boolean isLocatorInWarehouse(int locatorId, int warehouseId, String trxName) {
		if (locatorId <= 0)
			return false;
		Integer wh = DB.getSQLValueEx(trxName, "SELECT M_Warehouse_ID FROM M_Locator WHERE M_Locator_ID=?", locatorId);
		// This unboxes wh after the null check, so the comparison is by value.
		return wh != null && wh == warehouseId;
	}

	private int getDefaultLocator(int warehouseId, String trxName) {
		// Default si existe; si no, el de menor ID
		int loc = DB.getSQLValue(trxName,
				"SELECT M_Locator_ID FROM M_Locator WHERE M_Warehouse_ID=? AND IsDefault='Y' ORDER BY M_Locator_ID",
				warehouseId);
		if (loc > 0)
			return loc;

		loc = DB.getSQLValue(trxName, "SELECT M_Locator_ID FROM M_Locator WHERE M_Warehouse_ID=? ORDER BY M_Locator_ID",
				warehouseId);
		return loc > 0 ? loc : 0;
	}

	private Integer getWarehouseFromOrderLine(int orderLineId, String trxName) {
		if (orderLineId <= 0)
			return null;
		// trxName correcto + manejo de Integer nullable
		return DB.getSQLValueEx(trxName, "SELECT M_Warehouse_ID FROM C_OrderLine WHERE C_OrderLine_ID=?", orderLineId);
	}
	
	// Recalcula el QtyInvoiced de las líneas de pedido a partir de todas las facturas
	private void recalcOrderQtyInvoicedFromInvoices(MInvoice inv) {
	    final String trxName = inv.get_TrxName();

	    for (MInvoiceLine il : inv.getLines(false)) {
	        int orderLineId = il.getC_OrderLine_ID();
	        if (orderLineId <= 0) continue;

	        // Recalcula desde las facturas completadas y esta NC (ARI +, ARC -)
	        BigDecimal totalInvoiced = DB.getSQLValueBD(trxName, 
	        	    "SELECT COALESCE(SUM("
	        	    + "       CASE WHEN dt.DocBaseType = 'ARC' "
	        	    + "            THEN -ABS(il.QtyInvoiced) "
	        	    + "            ELSE  ABS(il.QtyInvoiced) "
	        	    + "       END"
	        	    + "   ), 0) "
	        	    + "FROM C_InvoiceLine il "
	        	    + "JOIN C_Invoice i ON (il.C_Invoice_ID = i.C_Invoice_ID) "
	        	    + "JOIN C_DocType dt ON (i.C_DocType_ID = dt.C_DocType_ID) "
	        	    + "WHERE il.C_OrderLine_ID = ? "
	        	    + "AND (i.DocStatus IN ('CO','CL') OR i.C_Invoice_ID = ?) "
	        	    + "AND dt.DocBaseType IN ('ARI','ARC')",
	        	    orderLineId, inv.getC_Invoice_ID() );
	        
	        if (totalInvoiced == null) totalInvoiced = Env.ZERO;

	        // Actualiza el pedido
	        MOrderLine oLine = new MOrderLine(inv.getCtx(), orderLineId, trxName);
	        // This overwrites the order line's QtyInvoiced with the recalculated total instead of
	        // adjusting it by a difference.
	        oLine.setQtyInvoiced(totalInvoiced);
	        oLine.saveEx();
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
