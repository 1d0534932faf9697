/*
 * Keeps purchase totals on a project's phases in step with purchase orders and vendor invoices,
 * with one phase per product category. When a purchase order or vendor invoice linked to a project
 * completes, docValidate first creates a phase for each product category on the document's lines
 * that the project still lacks. It then recomputes the committed amount (orders) or the invoiced
 * amount (invoices) for every phase of that project. Every query and save runs in the document's
 * own transaction, so the new phases and totals commit or roll back together with the completion.
 */
package org.telnolia.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.adempiere.exceptions.AdempiereException;
import org.compiere.model.MClient;
import org.compiere.model.MInvoice;
import org.compiere.model.MOrder;
import org.compiere.model.MProjectPhase;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

public class MVProjectBudgetByCategory implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(MVProjectBudgetByCategory.class);
	/**
	 * Stays -1 when initialize gets no client, which makes this a global validator.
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

		// Only document events for orders and invoices are registered. No model-change hook is
		// added.
		engine.addDocValidate(MOrder.Table_Name, this);
		engine.addDocValidate(MInvoice.Table_Name, this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		// Only the after-complete timing acts. All other document actions pass through without
		// touching any phase.
		if (timing != TIMING_AFTER_COMPLETE) {
			return null;
		}

		String trxName = po.get_TrxName();

		if (po instanceof MOrder) {
			MOrder o = (MOrder) po;
			// Sales documents are skipped, so only purchasing counts toward the phase totals.
			if (o.isSOTrx())
				return null;

			int C_Project_ID = o.getC_Project_ID();
			if (C_Project_ID <= 0)
				return null;

			// The phases must exist first, because the later UPDATE only changes existing phase
			// rows. A category with no phase would get no total.
			ensureProjectPhasesForOrder(o, trxName);
			updateCommitted(C_Project_ID, o.getC_Order_ID(), trxName);
			return null;
		}

		if (po instanceof MInvoice) {
			MInvoice i = (MInvoice) po;
			if (i.isSOTrx())
				return null;

			int C_Project_ID = i.getC_Project_ID();
			if (C_Project_ID <= 0)
				return null;

			ensureProjectPhasesForInvoice(i, trxName);
			updateInvoiced(C_Project_ID, i.getC_Invoice_ID(), trxName);
			return null;
		}

		return null;
	}

	private void ensureProjectPhasesForOrder(MOrder o, String trxName) {
		int C_Project_ID = o.getC_Project_ID();
		if (C_Project_ID <= 0)
			return;

		// Detecta categorías usadas en la OC y que todavía no exista fase con esa categoría
		String sqlMissingCats = "SELECT DISTINCT p.M_Product_Category_ID, pc.Name "
				+ "FROM C_OrderLine ol "
				+ "JOIN M_Product p ON p.M_Product_ID=ol.M_Product_ID "
				+ "JOIN M_Product_Category pc ON pc.M_Product_Category_ID=p.M_Product_Category_ID "
				+ "WHERE ol.C_Order_ID=? "
				+ "AND p.M_Product_Category_ID IS NOT NULL "
				+ "AND NOT EXISTS ( "
				+ "    SELECT 1 FROM C_ProjectPhase pp "
				+ "    WHERE pp.C_Project_ID=? "
				+ "    AND pp.M_Product_Category_ID=p.M_Product_Category_ID "
				+ ")";

		// DISTINCT gives one row per category even when several lines share it. Lines without a
		// product or category are dropped by the inner joins.
		try (java.sql.PreparedStatement pstmt = DB.prepareStatement(sqlMissingCats, trxName)) {
			pstmt.setInt(1, o.getC_Order_ID());
			pstmt.setInt(2, C_Project_ID);

			try (java.sql.ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					int M_Product_Category_ID = rs.getInt(1);
					String catName = rs.getString(2);

					insertProjectPhase(o.getAD_Client_ID(), o.getAD_Org_ID(), o.getUpdatedBy(),
							C_Project_ID, M_Product_Category_ID, catName, trxName);
				}
			}
		} catch (Exception e) {
			// A failure is thrown as AdempiereException out of docValidate, rather than being
			// returned as an error string.
			throw new AdempiereException("Error creando fases faltantes (OC): " + e.getMessage(), e);
		}
	}

	private void ensureProjectPhasesForInvoice(MInvoice i, String trxName) {
		int C_Project_ID = i.getC_Project_ID();
		if (C_Project_ID <= 0)
			return;

		String sqlMissingCats = "SELECT DISTINCT p.M_Product_Category_ID, pc.Name "
				+ "FROM C_InvoiceLine il "
				+ "JOIN M_Product p ON p.M_Product_ID=il.M_Product_ID "
				+ "JOIN M_Product_Category pc ON pc.M_Product_Category_ID=p.M_Product_Category_ID "
				+ "WHERE il.C_Invoice_ID=? "
				+ "AND p.M_Product_Category_ID IS NOT NULL "
				+ "AND NOT EXISTS ( "
				+ "    SELECT 1 FROM C_ProjectPhase pp "
				+ "    WHERE pp.C_Project_ID=? "
				+ "    AND pp.M_Product_Category_ID=p.M_Product_Category_ID "
				+ ")";

		try (java.sql.PreparedStatement pstmt = DB.prepareStatement(sqlMissingCats, trxName)) {
			pstmt.setInt(1, i.getC_Invoice_ID());
			pstmt.setInt(2, C_Project_ID);

			try (java.sql.ResultSet rs = pstmt.executeQuery()) {
				while (rs.next()) {
					int M_Product_Category_ID = rs.getInt(1);
					String catName = rs.getString(2);

					insertProjectPhase(i.getAD_Client_ID(), i.getAD_Org_ID(), i.getUpdatedBy(),
							C_Project_ID, M_Product_Category_ID, catName, trxName);
				}
			}
		} catch (Exception e) {
			throw new AdempiereException("Error creando fases faltantes (Factura): " + e.getMessage(), e);
		}
	}

	/**
	 * The COUNT check makes a repeat call for the same project and category a no-op, on top of the
	 * NOT EXISTS filter the callers already apply.
	 */
	private void insertProjectPhase(int AD_Client_ID, int AD_Org_ID, int UpdatedBy,
			int C_Project_ID, int M_Product_Category_ID, String categoryName, String trxName) {

		// Verificar si ya existe
		int exists = DB.getSQLValueEx(
				trxName,
				"SELECT COUNT(1) FROM C_ProjectPhase WHERE C_Project_ID=? AND M_Product_Category_ID=?",
				C_Project_ID, M_Product_Category_ID);

		// Worked example: with existing phases at SeqNo 10 and 20, the new phase gets 30. The
		// first phase of a project gets COALESCE(NULL,0)+10 = 10.
		if (exists > 0)
			return;

		// SeqNo siguiente dentro del proyecto
		int nextSeqNo = DB.getSQLValueEx(
				trxName,
				"SELECT COALESCE(MAX(SeqNo),0)+10 FROM C_ProjectPhase WHERE C_Project_ID=?",
				C_Project_ID);

		// Nombre de fase
		String name = "Compras - " + (categoryName != null ? categoryName : "Cat " + M_Product_Category_ID);

		// Crear fase
		MProjectPhase pp = new MProjectPhase(Env.getCtx(), 0, trxName);

		pp.setAD_Org_ID(AD_Org_ID);

		pp.setC_Project_ID(C_Project_ID);
		pp.setName(name);
		pp.setSeqNo(nextSeqNo);

		// The category and the invoiced amount are written by column name through
		// set_ValueOfColumn, not through typed setters.
		pp.set_ValueOfColumn("M_Product_Category_ID", M_Product_Category_ID);

		// Both totals start at zero. The recompute that runs after phase creation fills in the
		// real sums.
		pp.setCommittedAmt(Env.ZERO);
		pp.set_ValueOfColumn("InvoicedAmt", Env.ZERO);

		pp.saveEx();
	}

	/**
	 * Every phase of the project is recomputed, not only the categories on this order. Each phase
	 * gets the summed line net amount for its category over purchase orders of the project. Phases
	 * with no matching lines become 0. Example: completed lines of 100 and 50 in a category, plus
	 * this order's 30 line, give 180.
	 */
	private void updateCommitted(int C_Project_ID, int C_Order_ID, String trxName) {
		// Committed = SUM(ol.LineNetAmt) por categoría, con doc actual forzado si no está CO/CL
		String sql = "UPDATE C_ProjectPhase pp "
				+ "SET CommittedAmt = COALESCE(( "
				+ "  SELECT SUM(ol.LineNetAmt) "
				+ "  FROM C_Order o "
				+ "  JOIN C_OrderLine ol ON ol.C_Order_ID=o.C_Order_ID "
				+ "  JOIN M_Product p ON p.M_Product_ID=ol.M_Product_ID "
				+ "  WHERE o.IsSOTrx='N' "
				+ "    AND (o.DocStatus IN ('CO','CL') OR o.C_Order_ID=?) "
				+ "    AND o.C_Project_ID=pp.C_Project_ID "
				+ "    AND p.M_Product_Category_ID=pp.M_Product_Category_ID "
				+ "),0) "
				+ "WHERE pp.C_Project_ID=?";

		// The parameters follow the placeholder order: the order id goes to the subquery and the
		// project id to the outer WHERE.
		DB.executeUpdateEx(sql, new Object[] { C_Order_ID, C_Project_ID }, trxName);
	}

	/**
	 * This mirrors updateCommitted, but sums vendor invoice lines into InvoicedAmt.
	 */
	private void updateInvoiced(int C_Project_ID, int C_Invoice_ID, String trxName) {
		// Invoiced = SUM(il.LineNetAmt) por categoría, con doc actual forzado si no está CO/CL
		String sql = "UPDATE C_ProjectPhase pp "
				+ "SET InvoicedAmt = COALESCE(( "
				+ "  SELECT SUM(il.LineNetAmt) "
				+ "  FROM C_Invoice i "
				+ "  JOIN C_InvoiceLine il ON il.C_Invoice_ID=i.C_Invoice_ID "
				+ "  JOIN M_Product p2 ON p2.M_Product_ID=il.M_Product_ID "
				+ "  WHERE i.IsSOTrx='N' "
				+ "    AND (i.DocStatus IN ('CO','CL') OR i.C_Invoice_ID=?) "
				+ "    AND i.C_Project_ID=pp.C_Project_ID "
				+ "    AND p2.M_Product_Category_ID=pp.M_Product_Category_ID "
				+ "),0) "
				+ "WHERE pp.C_Project_ID=?";

		DB.executeUpdateEx(sql, new Object[] { C_Invoice_ID, C_Project_ID }, trxName);
	}

	@Override
	public int getAD_Client_ID() {
		return m_AD_Client_ID;
	}

	@Override
	public String login(int AD_Org_ID, int AD_Role_ID, int AD_User_ID) {
		// Accepts every login without any check.
		return null;
	}
}
