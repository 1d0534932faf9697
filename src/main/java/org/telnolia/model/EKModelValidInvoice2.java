/*
 * Hooks into the model validation engine to fill in and check invoices and their lines. When a new
 * invoice is saved, the description gets the shipping city, billing city and sales rep name from
 * the linked order. When an invoice changes, edits to its dates are blocked. When a line is
 * created, the commission percent, commission amount and cost are copied onto it. Before an
 * invoice completes, three checks run: project and subproject, a total cap, and ordered quantity.
 * Each step runs only if isValidationEnabled allows its name, and the messages from failed steps
 * are joined into one text; if no step adds a message, null is returned.
 */
package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.compiere.model.MClient;
import org.compiere.model.MDocType;
import org.compiere.model.MInvoice;
import org.compiere.model.MInvoiceLine;
import org.compiere.model.MOrderLine;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class EKModelValidInvoice2 extends AbstractValidatingEKModel implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(EKModelValidInvoice2.class);
	/**
	 * Stays -1 when initialize gets no client, so getAD_Client_ID then reports a global validator.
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

		// Invoice lines must be registered separately, otherwise modelChange would never receive
		// the line events handled below.
		engine.addDocValidate(MInvoice.Table_Name, this);
		engine.addModelChange(MInvoice.Table_Name, this);
		engine.addModelChange(MInvoiceLine.Table_Name, this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		String error = "";

		if (type == ModelValidator.TYPE_BEFORE_NEW && po instanceof MInvoice) {
			MInvoice invoice = (MInvoice) po;
			if (isValidationEnabled("InvoiceDescriptionAppender", po)) {

				// InvoiceDescriptionAppender always returns null, so only this call runs; its
				// effect is the description it sets before the row is inserted.
				if (InvoiceDescriptionAppender(invoice, po) != null) {
					error += InvoiceDescriptionAppender(invoice, po);
				}

			}
		}

		if (type == ModelValidator.TYPE_BEFORE_CHANGE && po instanceof MInvoice) {
			MInvoice invoice = (MInvoice) po;
			if (isValidationEnabled("ValiDate", po)) {
				// ValiDate only reads values, so calling it a second time to collect the message
				// gives the same text.
				if (ValiDate(invoice) != null) {
					error += ValiDate(invoice);
				}
			}
		}

		// ===== LÍNEAS: recalcular % y comisión al crear línea =====
		if (po instanceof MInvoiceLine) {
			MInvoiceLine il = (MInvoiceLine) po;

			// After insert the line already has its C_InvoiceLine_ID, which the SQL updates and
			// the commission function below need as their key.
			if (type == ModelValidator.TYPE_AFTER_NEW) {
				if (isValidationEnabled("CommissionSetterLine", po)) {
					CommissionSetterLine(il, type);
				}
			}
		}

		return error == "" ? null : error;
	}

	/**
	 * Rejects the change only when all three hold: it is a sales invoice, EK_DescriptionFEL is not
	 * blank, and DateInvoiced or DateAcct changed in this save. For example, a purchase invoice or
	 * a blank FEL description lets any date edit through.
	 */
	private String ValiDate(MInvoice inv) {
		if (!inv.isSOTrx())
			return null; // solo ventas
		String felDesc = inv.get_ValueAsString("EK_DescriptionFEL");
		if (felDesc == null || felDesc.trim().isEmpty())
			return null; // no enviado a FEL
		if (!inv.is_ValueChanged("DateInvoiced") && !inv.is_ValueChanged("DateAcct"))
			return null;
		return "No se puede modificar la Fecha de Facturación ni la Fecha Contable porque el documento ya fue enviado al SII.";
	}

	/**
	 * Recalcula:
	 *  - aj_percentagefrom
	 *  - comision (monto de la comisión, con signo según tipo de documento)
	 * y además:
	 *  - si hay línea de orden con CurrentCostPrice mayor a cero, lo copia a la línea
	 *    (y persiste por SQL).
	 */
	private void CommissionSetterLine(MInvoiceLine il, int type) {
		// recalcula en create o si cambió producto/precio/cantidad/neto
		boolean recalc = (type == ModelValidator.TYPE_AFTER_NEW)
				|| il.is_ValueChanged("M_Product_ID")
				|| il.is_ValueChanged("PriceActual")
				|| il.is_ValueChanged("QtyInvoiced")
				|| il.is_ValueChanged("LineNetAmt");

		// Under AFTER_NEW recalc is always true; the changed-column tests only matter for other
		// timings.
		if (!recalc)
			return;

		// These zeros are what gets stored when neither the order line nor the database function
		// supplies a value.
		BigDecimal pct = Env.ZERO; // % comisión (ej. 2.5000)
		BigDecimal amt = Env.ZERO; // monto comisión (valor, no %)

		// ===== 1) % y monto =====
		int orderLineId = il.getC_OrderLine_ID();
		// A line linked to an order line takes its values from that order line; an unlinked line
		// asks the database function instead.
		if (orderLineId > 0) {
			// Hay vínculo con orden: tomar % y monto de la orden
			MOrderLine ol = new MOrderLine(il.getCtx(), orderLineId, il.get_TrxName());
			BigDecimal pctOL = (BigDecimal) ol.get_Value("aj_percentagefrom");
			BigDecimal amtOL = (BigDecimal) ol.get_Value("comision");

			// copiar CurrentCostPrice desde la línea de orden
			BigDecimal costOL = (BigDecimal) ol.get_Value("CurrentCostPrice");
			// A null column on the order line keeps the zero default instead of writing null.
			if (pctOL != null)
				pct = pctOL;
			if (amtOL != null)
				amt = amtOL;

			// Only a positive cost is copied; zero, negative or null leaves the line's cost
			// unchanged. The row was already inserted, so setting the value in memory alone would
			// not reach the database, hence the SQL update.
			if (costOL != null && costOL.compareTo(Env.ZERO) > 0) {
				// asigno y persisto por SQL
				il.set_ValueOfColumn("CurrentCostPrice", costOL);
				DB.executeUpdateEx(
						"UPDATE C_InvoiceLine SET CurrentCostPrice=? WHERE C_InvoiceLine_ID=?",
						new Object[] { costOL, il.getC_InvoiceLine_ID() },
						il.get_TrxName());
			}
		} else {
			// Sin vínculo con orden: obtener % y monto desde función SQL
			String sql = "SELECT comision_pct, comision_monto_total "
					+ "FROM adempiere.ajc_commission_from_invoiceline(?)";
			java.sql.PreparedStatement ps = null;
			java.sql.ResultSet rs = null;
			try {
				ps = DB.prepareStatement(sql, il.get_TrxName());
				ps.setInt(1, il.getC_InvoiceLine_ID());
				rs = ps.executeQuery();
				// Only the first row is read; no row leaves both values at zero.
				if (rs.next()) {
					BigDecimal pctDB = rs.getBigDecimal(1); // porcentaje
					BigDecimal amtDB = rs.getBigDecimal(2); // monto total
					if (pctDB != null)
						pct = pctDB;
					if (amtDB != null)
						amt = amtDB;
				}
			} catch (Exception e) {
				log.warning("CommissionSetterLine query failed: " + e.getMessage());
				// Returning here skips the sign step and persistence, so nothing is written for
				// this line when the query fails.
				return;
			} finally {
				// Runs on every path, including the early return from the catch block.
				DB.close(rs, ps);
			}
		}

		// ===== 1.1) Signo según tipo de documento =====
		{
			String trxName = il.get_TrxName();
			org.compiere.model.MInvoice inv = new org.compiere.model.MInvoice(il.getCtx(), il.getC_Invoice_ID(), trxName);
			// The target document type wins when it is set; otherwise the current C_DocType_ID is
			// used.
			int docTypeId = (inv.getC_DocTypeTarget_ID() > 0) ? inv.getC_DocTypeTarget_ID() : inv.getC_DocType_ID();

			org.compiere.model.MDocType dt = org.compiere.model.MDocType.get(il.getCtx(), docTypeId);
			String docBaseType = (dt != null ? dt.getDocBaseType() : null);

			// A missing document type leaves docBaseType null, which counts as not a credit memo.
			boolean isCredit = "ARC".equals(docBaseType); // Nota de crédito

			// Forces the sign from the document type: on an ARC document 1500 becomes -1500, on
			// any other type -200 becomes 200, and zero is left as it is.
			if (isCredit && amt.signum() > 0)
				amt = amt.negate(); // NC → negativo
			else if (!isCredit && amt.signum() < 0)
				amt = amt.negate(); // FA/ND → positivo
		}

		// ===== 2) Persistir % y comisión (new/update) =====
		if (type == ModelValidator.TYPE_AFTER_NEW || type == ModelValidator.TYPE_AFTER_CHANGE) {
			// The row is already stored, so the values go in by SQL; the set_ValueOfColumn calls
			// below keep the in-memory line matching the row.
			DB.executeUpdateEx(
					"UPDATE C_InvoiceLine SET aj_percentagefrom=?, comision=? WHERE C_InvoiceLine_ID=?",
					new Object[] { pct, amt, il.getC_InvoiceLine_ID() },
					il.get_TrxName());
			il.set_ValueOfColumn("aj_percentagefrom", pct);
			il.set_ValueOfColumn("comision", amt);
		}
	}

	@Override
	public String docValidate(PO po, int timing) {
		String error = "";
		// initialize registers docValidate only for the invoice table, so po is an MInvoice here.
		MInvoice invoice = (MInvoice) po;
		if (po.get_TableName().equals(MInvoice.Table_Name)
				&& (timing == ModelValidator.TIMING_BEFORE_COMPLETE)) {
			if (isValidationEnabled("ValidOrderProject", po)) {
				if (ValidOrderProject(invoice) != null) {
					error += ValidOrderProject(invoice);
				}
			}
			if (isValidationEnabled("InvoiceAmountCLPValidator", po)) {
				if (InvoiceAmountCLPValidator(invoice) != null) {
					error += InvoiceAmountCLPValidator(invoice);
				}
			}
			// The quantity check runs only for sales invoices whose C_DocType (not the target
			// type) is not an AR credit memo.
			if (invoice.isSOTrx() && !MDocType.DOCBASETYPE_ARCreditMemo.equals(invoice.getC_DocType().getDocBaseType())) {
				if (isValidationEnabled("wrongcomplete", po)) {
					if (wrongcomplete(invoice) != null) {
						error += wrongcomplete(invoice);
					}
				}
			}
		}

		return error == "" ? null : error;
	}

	/**
	 * Invoices in the currency with ID 228 skip the cap. In any other currency a grand total of
	 * 600000 fails, while exactly 500000 passes because the test is strictly greater.
	 */
	public String InvoiceAmountCLPValidator(MInvoice invoice) {
		// CLP
		int CLP = 228;
		if (invoice.getC_Currency_ID() == CLP) {
			return null; // No hacer nada si la moneda es CLP
		}
		BigDecimal maximo = new BigDecimal("500000");

		BigDecimal total = invoice.getGrandTotal();
		if (total != null && total.compareTo(maximo) > 0) {
			// Devolver error para evitar que se complete la factura
			return "No se puede completar la factura.\nEl total (" + total + ") supera el máximo permitido ";
		}
		return null;
	}

	/**
	 * Applies only to purchase invoices; a null invoice or a sales invoice passes. For example,
	 * project 10 with C_ProjectLine_ID 0 is rejected.
	 */
	public String ValidOrderProject(MInvoice invoice) {
		if (invoice != null && !invoice.isSOTrx()) {
			int project = invoice.getC_Project_ID();
			int subproject = invoice.get_ValueAsInt("C_ProjectLine_ID");

			if (project <= 0 || subproject <= 0) {
				return "No se puede completar la factura: debe tener asignados un Proyecto y un SubProyecto.";
			}
		}
		return null;
	}

	public String wrongcomplete(MInvoice invoice) {
		MInvoiceLine[] lines = invoice.getLines(false);

		for (MInvoiceLine invLine : lines) {
			// Solo validar si tiene orden de venta y producto
			if (invLine.getC_OrderLine_ID() > 0 && invLine.getM_Product_ID() > 0) {
				MOrderLine orderLine = new MOrderLine(invLine.getCtx(), invLine.getC_OrderLine_ID(),
						invLine.get_TrxName());

				BigDecimal yaFacturado = orderLine.getQtyInvoiced(); // ya facturado
				BigDecimal cantidadNueva = invLine.getQtyInvoiced(); // está por facturarse
				BigDecimal totalFacturado = yaFacturado.add(cantidadNueva);

				BigDecimal cantidadOrdenada = orderLine.getQtyOrdered(); // lo comprado originalmente

				if (totalFacturado.compareTo(cantidadOrdenada) > 0) {
					return "No se puede completar la factura. "
							+ "La línea del producto '" + invLine.getProduct().getName() + "' "
							+ "supera la cantidad ordenada.";
				}
			}
		}
		// Si todo bien, no hay error
		return null;
	}

	/**
	 * Both conditions are needed: a sales transaction and a target document type of base ARI.
	 */
	private boolean isOnlySalesInvoice(MInvoice inv) {
		String docBaseType = inv.getC_DocTypeTarget().getDocBaseType();
		return inv.isSOTrx() && MDocType.DOCBASETYPE_ARInvoice.equals(docBaseType);
	}

	/**
	 * Starts from the existing description plus a newline and appends one labelled line for each
	 * value that is found. Each query returns null when nothing matches, for example when the
	 * invoice has no order, and that label is then left out. The final trim drops the trailing
	 * newline, so with no description and only the shipping city the result is just "Comuna
	 * despacho: X".
	 */
	public String InvoiceDescriptionAppender(MInvoice invoice, PO po) {
		// filtro: solo facturas de venta (docbase = ARI)
		if (!isOnlySalesInvoice(invoice)) {
			return null;
		}

		// partimos de la descripción actual (si tiene algo, se mantiene)
		String desc = (invoice.getDescription() != null ? invoice.getDescription() + "\n" : "");

		// ===== 1. Comuna despacho (Location del Order) =====
		String comunaDespacho = DB.getSQLValueString(
				po.get_TrxName(),
				"SELECT cc.Name " +
						"FROM C_Order co " +
						"join C_BPartner_Location cb " +
						"on co.C_BPartner_Location_ID=cb.C_BPartner_Location_ID " +
						"join C_City cc on cb.C_City_ID=cc.C_City_ID " +
						"where C_Order_ID = ?",
				invoice.getC_Order_ID());

		// ===== 2. Comuna facturación (Bill_Location del Order) =====
		String comunaFacturacion = DB.getSQLValueString(
				po.get_TrxName(),
				"SELECT cc.Name " +
						"FROM C_Order co " +
						"join C_BPartner_Location cb " +
						"on co.Bill_Location_ID=cb.C_BPartner_Location_ID " +
						"join C_City cc on cb.C_City_ID=cc.C_City_ID " +
						"where C_Order_ID = ?",
				invoice.getC_Order_ID());

		if (comunaDespacho != null) {
			desc += "Comuna despacho: " + comunaDespacho + "\n";
		}

		if (comunaFacturacion != null) {
			desc += "Comuna facturación: " + comunaFacturacion + "\n";
		}

		// ===== 3. Contacto ligado al SalesRep del pedido =====
		if (invoice.getC_Order_ID() > 0) {
			// Queried only when an order is linked, because the contact comes from the order's
			// SalesRep_ID.
			String contacto = DB.getSQLValueString(
					po.get_TrxName(),
					"SELECT c.Name "
							+ "FROM AD_User c "
							+ "JOIN C_Order o ON o.SalesRep_ID = c.AD_User_ID "
							+ "WHERE o.C_Order_ID = ?",
					invoice.getC_Order_ID());
			if (contacto != null) {
				desc += "Contacto cliente: " + contacto + "\n";
			}
		}

		// asignar descripción final a la factura
		invoice.setDescription(desc.trim());

		// no devuelve error
		return null;
	}

	@Override
	public int getAD_Client_ID() {
		// Returns the client set in initialize, or -1 for a global validator.
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		return null;
	}
}
