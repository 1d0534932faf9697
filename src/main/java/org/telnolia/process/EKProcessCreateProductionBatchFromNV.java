/*
 * Builds one production document per finished product ordered on completed or closed sales orders
 * of one warehouse and date range, then links those order lines to it. doIt checks the parameters,
 * takes the warehouse's active locator of type 'w' and gets per-product totals from getCandidates.
 * For each product it creates a production on that locator, processes it with action PR, sets the
 * header locator on the lines again, and fills missing attribute set instances from stock in that
 * locator. It then marks the order lines and optionally completes the production. All work runs in
 * the process transaction, and the returned text gives the counts plus one detail line per
 * product.
 */
package org.telnolia.process;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.compiere.model.MProduct;
import org.compiere.model.MProduction;
import org.compiere.model.MProductionLine;
import org.compiere.process.ProcessInfoParameter;
import org.compiere.process.SvrProcess;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.TimeUtil;
import org.compiere.util.Trx;

public class EKProcessCreateProductionBatchFromNV extends SvrProcess {

	// Parámetros: M_Warehouse_ID (obligatorio), DateFrom, DateTo, MovementDate, IsComplete
	private int p_M_Warehouse_ID = 0;
	/**
	 * Inclusive lower bound on C_Order.DateOrdered; prepare defaults it to today truncated to the
	 * day.
	 */
	private Timestamp p_DateFrom;
	/**
	 * Inclusive upper bound; it defaults to DateFrom, so with no dates only orders whose
	 * DateOrdered equals that exact timestamp match.
	 */
	private Timestamp p_DateTo;
	/**
	 * Movement date of every production created; defaults to the current moment, not the day
	 * start.
	 */
	private Timestamp p_ProdDate;
	private boolean p_Complete = false; // opcional: completar la producción tras procesarla

	/**
	 * One product and its summed QtyOrdered from getCandidates; only positive totals are kept.
	 */
	private static class ProdAgg {
		int M_Product_ID;
		BigDecimal qty;

		ProdAgg(int productId, BigDecimal qty) {
			this.M_Product_ID = productId;
			this.qty = qty;
		}
	}

	@Override
	protected void prepare() {
		// Names are matched case-insensitively and unknown parameters are ignored; IsComplete is
		// true only when its value prints as "Y", so a null value leaves it false.
		for (ProcessInfoParameter p : getParameter()) {
			if ("DateFrom".equalsIgnoreCase(p.getParameterName()))
				p_DateFrom = (Timestamp) p.getParameter();
			else if ("DateTo".equalsIgnoreCase(p.getParameterName()))
				p_DateTo = (Timestamp) p.getParameter();
			else if ("MovementDate".equalsIgnoreCase(p.getParameterName()))
				p_ProdDate = (Timestamp) p.getParameter();
			else if ("M_Warehouse_ID".equalsIgnoreCase(p.getParameterName()))
				p_M_Warehouse_ID = p.getParameterAsInt();
			else if ("IsComplete".equalsIgnoreCase(p.getParameterName()))
				p_Complete = "Y".equalsIgnoreCase(String.valueOf(p.getParameter()));
		}

		// Defaults de fecha
		if (p_DateFrom == null)
			p_DateFrom = TimeUtil.getDay(System.currentTimeMillis());
		if (p_DateTo == null)
			p_DateTo = p_DateFrom;
		if (p_ProdDate == null)
			p_ProdDate = new Timestamp(System.currentTimeMillis());
	}

	@Override
	protected String doIt() throws Exception {
		if (p_M_Warehouse_ID <= 0)
			throw new IllegalArgumentException("Falta parámetro M_Warehouse_ID");
		if (p_DateFrom == null || p_DateTo == null)
			throw new IllegalArgumentException("Falta rango de fechas");

		// The header locator for every production in this run; without one, no work is attempted.
		int locatorW = getAnyLocatorTypeW(p_M_Warehouse_ID);
		if (locatorW <= 0)
			return "La bodega no tiene locator AJ_LocatorType='w'. No hay candidatos.";

		List<ProdAgg> aggs = getCandidates();
		if (aggs.isEmpty())
			return "No se encontraron líneas candidatas (según filtros).";

		int created = 0;
		int completed = 0;
		int marked = 0;

		final String NL = "<br>";
		StringBuilder detalle = new StringBuilder();
		detalle.append(NL).append("=========== DETALLE ===========").append(NL);

		for (ProdAgg a : aggs) {

			MProduct product = MProduct.get(getCtx(), a.M_Product_ID);
			String prodName = product.getValue() + " - " + product.getName();

			detalle.append(NL).append("Producto: ").append(prodName)
					.append(" | Qty NV: ").append(a.qty);

			// A savepoint per product lets the catch below undo this product's production, lines
			// and order line marks while keeping earlier products' work.
			Savepoint sp = Trx.get(get_TrxName(), false).setSavepoint(null);
			try {
				int M_Production_ID = createProduction(a.M_Product_ID, a.qty, locatorW);

				MProduction prod = new MProduction(getCtx(), M_Production_ID, get_TrxName());
				String docNo = prod.getDocumentNo();

				// 1) Procesar (PR) la cabecera
				boolean processedOk = processProductionToProcessed(M_Production_ID);

				// 2) Corregir locators: DESPUÉS de PR, forzar cabecera a todas las líneas
				forceHeaderLocatorOnAllLines(M_Production_ID);

				// 3) Asignar ASI a líneas que lo requieran (mejor stock en el locator)
				assignBestASIToAllLines(M_Production_ID);

				// Marcar las líneas de pedido con la producción creada
				int markedNow = markOrderLines(a.M_Product_ID, M_Production_ID);
				// Counts order lines updated, which can exceed the number of productions.
				marked += markedNow;

				detalle.append(" | Producción: ").append(docNo)
						.append(" | Líneas NV: ").append(markedNow);
				// Counted once creation and marking succeed, even if processing then fails.
				created++;

				// A production that failed PR keeps its lines and marked order lines but skips
				// completion.
				if (!processedOk) {
					detalle.append(" | Estado: ERROR AL PROCESAR");
					continue;
				}

				// 4) Completar opcional
				if (p_Complete) {
					if (completeProduction(M_Production_ID)) {
						completed++;
						detalle.append(" | Estado: COMPLETADA");
					} else {
						detalle.append(" | Estado: ERROR AL COMPLETAR");
					}
				} else {
					detalle.append(" | Estado: PROCESADA");
				}

			} catch (Exception e) {
				// Processing and completion catch their own errors and return false, so exceptions
				// here come from steps before created++ and the counters stay consistent with what
				// the rollback keeps.
				Trx.get(get_TrxName(), false).rollback(sp);
				detalle.append(" | ERROR: ").append(e.getMessage());
			}
		}

		return "OK. Producciones creadas=" + created
				+ ", completadas=" + completed
				+ ", líneas marcadas=" + marked
				+ NL + detalle.toString();
	}

	/**
	 * Picks the lowest-ID active 'w' locator so reruns choose the same one; with no row
	 * getSQLValueEx returns -1, which doIt treats as missing.
	 */
	private int getAnyLocatorTypeW(int M_Warehouse_ID) {
		// Toma cualquier locator cuyo AJ_LocatorType sea 'w' y esté activo
		// Si existen varios, toma el de menor ID para consistencia.
		final String sql = "SELECT M_Locator_ID FROM M_Locator WHERE M_Warehouse_ID=? AND AJ_LocatorType='w' AND IsActive='Y' ORDER BY M_Locator_ID FETCH FIRST 1 ROWS ONLY";
		return DB.getSQLValueEx(get_TrxName(), sql, M_Warehouse_ID);
	}

	/**
	 * Candidatos:
	 * - OrderLine SO + DocStatus CO/CL
	 * - Warehouse de cabecera = p_M_Warehouse_ID
	 * - Rango de DateOrdered
	 * - Sin M_ProductionBatch_ID asignado
	 * - El producto SÍ tiene BOM (IsBOM='Y' y PP_Product_BOM activa)
	 */
	private List<ProdAgg> getCandidates() throws Exception {

		// Orders from several sales orders add up per product: lines of 3 and 5 units of one
		// product give a single entry of 8.
		List<ProdAgg> list = new ArrayList<>();

		final String sql = "SELECT ol.M_Product_ID, SUM(ol.QtyOrdered) AS QtyTotal " +
				"FROM C_Order o " +
				"JOIN C_OrderLine ol ON ol.C_Order_ID=o.C_Order_ID " +
				"JOIN M_Product p ON p.M_Product_ID = ol.M_Product_ID " +
				"WHERE o.IsSOTrx='Y' " +
				"  AND o.DocStatus IN ('CO','CL') " +
				"  AND o.M_Warehouse_ID=? " +
				"  AND o.DateOrdered >= ? " +
				"  AND o.DateOrdered <= ? " +
				"  AND ol.IsActive='Y' " +
				"  AND COALESCE(ol.M_ProductionBatch_ID,0)=0 " +

				// SOLO productos con BOM
				"  AND p.IsBOM='Y' " +
				"  AND EXISTS ( " +
				"      SELECT 1 " +
				"      FROM PP_Product_BOM b " +
				"      WHERE b.M_Product_ID=ol.M_Product_ID " +
				"        AND b.IsActive='Y' " +
				"  ) " +

				"GROUP BY ol.M_Product_ID";

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = DB.prepareStatement(sql, get_TrxName());
			// The counter keeps the bind order equal to the placeholders: warehouse, then
			// DateFrom, then DateTo.
			int i = 1;
			pstmt.setInt(i++, p_M_Warehouse_ID);
			pstmt.setTimestamp(i++, p_DateFrom);
			pstmt.setTimestamp(i++, p_DateTo);

			rs = pstmt.executeQuery();
			while (rs.next()) {
				int productId = rs.getInt("M_Product_ID");
				BigDecimal qty = rs.getBigDecimal("QtyTotal");
				// A null sum becomes zero, and zero or negative totals (lines of 4 and -6 give -2)
				// are dropped.
				if (qty == null)
					qty = Env.ZERO;
				if (qty.signum() > 0)
					list.add(new ProdAgg(productId, qty));
			}
		} finally {
			DB.close(rs, pstmt);
		}

		return list;
	}

	/**
	 * Creates and saves the header, generates its lines, and returns the new id; it throws when no
	 * document type, no BOM or a createLines error occurs, which doIt's catch rolls back to the
	 * savepoint.
	 */
	private int createProduction(int M_Product_ID, BigDecimal qty, int M_Locator_ID) {

		int AD_Client_ID = Env.getAD_Client_ID(getCtx());
		int AD_Org_ID = Env.getAD_Org_ID(getCtx());

		MProduction prod = new MProduction(getCtx(), 0, get_TrxName());
		prod.setAD_Org_ID(AD_Org_ID);

		// Doc Type: primero el org-specifico, luego *

		final String sqlPick = "SELECT C_DocType_ID " +
				"FROM C_DocType " +
				"WHERE IsActive='Y'   AND AD_Client_ID=?   AND AD_Org_ID IN (0, ?)   AND UPPER(Name) LIKE 'PRODUC%' AND DocBaseType='MMP' " +
				"ORDER BY AD_Org_ID DESC, C_DocType_ID DESC " + // AD_Org_ID=? (org específica) gana sobre 0
				"FETCH FIRST 1 ROWS ONLY";

		// If both the login org (say 5) and org 0 have a matching type, AD_Org_ID DESC picks org
		// 5; ties go to the highest C_DocType_ID.
		int C_DocTypeTarget_ID = DB.getSQLValueEx(get_TrxName(), sqlPick, AD_Client_ID, AD_Org_ID);

		if (C_DocTypeTarget_ID <= 0)
			throw new IllegalArgumentException("No encontré DocType de Producción para el cliente/org");

		prod.setC_DocType_ID(C_DocTypeTarget_ID);

		// IMPORTANTE: locator header = AJ_LocatorType 'w'
		prod.setM_Locator_ID(M_Locator_ID);
		prod.setM_Product_ID(M_Product_ID);
		prod.setProductionQty(qty);
		prod.setMovementDate(p_ProdDate);
		prod.setDescription("Auto desde NV (Proceso)- Producto=" + M_Product_ID + " Qty=" + qty);

		// BOM correcta
		int bomId = getBestBOM_ID(M_Product_ID);
		if (bomId <= 0) {
			MProduct p = MProduct.get(getCtx(), M_Product_ID);
			throw new IllegalArgumentException("Producto sin BOM usable: " + p.getValue() + " - " + p.getName());
		}
		prod.setPP_Product_BOM_ID(bomId);

		// Saved first so the header has an M_Production_ID before createLines and the locator fix
		// load its lines.
		prod.saveEx();

		// Generar las líneas de la producción
		String err = prod.createLines(true);
		// A null or blank message means success; anything else aborts this product.
		if (err != null && err.trim().length() > 0) {
			throw new IllegalStateException("Error createLines() en " + prod.getDocumentNo() + ": " + err);
		}

		// Forzar cabecera en todas las líneas generadas
		forceHeaderLocatorOnAllLines(prod.getM_Production_ID());

		return prod.getM_Production_ID();
	}

	/**
	 * Marca líneas de pedido para que NO se consideren candidatas en próximas
	 * corridas.
	 * Ojo: depende de que OrderLine tenga la columna M_ProductionBatch_ID.
	 */
	private int markOrderLines(int M_Product_ID, int M_Production_ID) {
		// Sets M_ProductionBatch_ID to the production id on unmarked active lines of this product
		// in completed or closed sales orders of the warehouse and range whose product has an
		// active BOM; getCandidates then skips them on later runs. Uses PostgreSQL UPDATE ... FROM
		// syntax and returns the row count.
		final String sql = "UPDATE C_OrderLine ol " +
				"SET M_ProductionBatch_ID=? " +
				"FROM C_Order o " +
				"WHERE o.C_Order_ID=ol.C_Order_ID " +
				"  AND o.IsSOTrx='Y' " +
				"  AND o.DocStatus IN ('CO','CL') " +
				"  AND o.M_Warehouse_ID=? " +
				"  AND o.DateOrdered >= ? " +
				"  AND o.DateOrdered <= ? " +
				"  AND ol.M_Product_ID=? " +
				"  AND ol.IsActive='Y' " +
				"  AND COALESCE(ol.M_ProductionBatch_ID,0)=0 " +
				"  AND EXISTS ( " +
				"      SELECT 1 FROM PP_Product_BOM b " +
				"       WHERE b.M_Product_ID=ol.M_Product_ID " +
				"         AND b.IsActive='Y' " +
				")";

		// The production id comes first because the SET placeholder precedes the WHERE
		// placeholders.
		Object[] params = new Object[] {
				M_Production_ID,
				p_M_Warehouse_ID,
				p_DateFrom,
				p_DateTo,
				M_Product_ID
		};
		return DB.executeUpdateEx(sql, params, get_TrxName());
	}

	/** Completa la producción (si se puede). */
	private boolean completeProduction(int M_Production_ID) {

		// Reloads by id in the process transaction; an id that loads as zero returns false without
		// trying.
		MProduction prod = new MProduction(getCtx(), M_Production_ID, get_TrxName());
		if (prod.getM_Production_ID() <= 0)
			return false;

		try {
			// A false result is turned into an exception so the same catch logs the process
			// message and returns false; saveEx stores the new status.
			if (!prod.processIt("CO"))
				throw new IllegalStateException(prod.getProcessMsg());
			prod.saveEx();
			return true;
		} catch (Exception ex) {
			log.warning("No se pudo completar producción " + M_Production_ID + ": " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Result row of the stock lookup; the caller only uses asiId.
	 */
	private static class BestStock {
		int locatorId;
		int asiId;
		BigDecimal qtyOnHand;

		BestStock(int locatorId, int asiId, BigDecimal qtyOnHand) {
			this.locatorId = locatorId;
			this.asiId = asiId;
			this.qtyOnHand = qtyOnHand;
		}
	}

	/**
	 * Only rows with a real ASI count. Positive stock comes first, largest first, then zero, then
	 * negatives closest to zero, with the higher ASI id breaking ties. Stock 5 (ASI 10), 12 (ASI
	 * 7) and 0 (ASI 20) yields ASI 7; only 0 (ASI 20) and -3 (ASI 30) yields ASI 20. SQL errors
	 * are logged and give null, like no rows.
	 */
	private BestStock getBestASIInLocator_BestRule(int M_Product_ID, int M_Locator_ID) {

		final String sql = "SELECT s.M_Locator_ID, s.M_AttributeSetInstance_ID, s.QtyOnHand "
				+ "FROM M_Storage s "
				+ "WHERE s.M_Product_ID=? "
				+ "  AND s.M_Locator_ID=? "
				+ "  AND s.M_AttributeSetInstance_ID > 0 "
				+ "ORDER BY "
				+ "  CASE "
				+ "    WHEN s.QtyOnHand > 0 THEN 0 "
				+ "    WHEN s.QtyOnHand = 0 THEN 1 "
				+ "    ELSE 2 "
				+ "  END, "
				+ "  CASE WHEN s.QtyOnHand > 0 THEN s.QtyOnHand END DESC, "
				+ "  CASE WHEN s.QtyOnHand < 0 THEN s.QtyOnHand END DESC, "
				+ "  s.M_AttributeSetInstance_ID DESC ";

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = DB.prepareStatement(sql, get_TrxName());
			pstmt.setInt(1, M_Product_ID);
			pstmt.setInt(2, M_Locator_ID);
			rs = pstmt.executeQuery();
			if (!rs.next())
				return null;
			return new BestStock(rs.getInt(1), rs.getInt(2), rs.getBigDecimal(3));
		} catch (Exception e) {
			log.warning("getBestASIInLocator_BestRule error: " + e.getMessage());
			return null;
		} finally {
			DB.close(rs, pstmt);
		}
	}

	/**
	 * Same pattern as completeProduction but with action PR; failures are logged and return false
	 * instead of throwing.
	 */
	private boolean processProductionToProcessed(int M_Production_ID) {
		MProduction prod = new MProduction(getCtx(), M_Production_ID, get_TrxName());
		if (prod.getM_Production_ID() <= 0)
			return false;

		try {
			if (!prod.processIt("PR"))
				throw new IllegalStateException(prod.getProcessMsg());
			prod.saveEx();
			return true;
		} catch (Exception ex) {
			log.warning("No se pudo procesar producción " + M_Production_ID + ": " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Reloads the production so it sees the lines as saved by the earlier steps, and reads the
	 * header locator there.
	 */
	private void assignBestASIToAllLines(int M_Production_ID) {
		MProduction prod = new MProduction(getCtx(), M_Production_ID, get_TrxName());

		int headerLocatorId = prod.getM_Locator_ID();

		MProductionLine[] lines = prod.getLines();
		if (lines == null || lines.length == 0)
			return;

		for (MProductionLine line : lines) {
			int M_Product_ID = line.getM_Product_ID();
			if (M_Product_ID <= 0)
				continue;

			MProduct p = MProduct.get(getCtx(), M_Product_ID);

			// Solo productos con atributos de instancia y líneas sin ASI
			if (!p.isInstanceAttribute())
				continue;
			// Lines that already have an ASI keep it; only empty ones are filled.
			if (line.getM_AttributeSetInstance_ID() > 0)
				continue;

			// Mejor stock en el locator de cabecera
			BestStock best = getBestASIInLocator_BestRule(M_Product_ID, headerLocatorId);
			// Without stock rows for the product in the header locator the line is left without an
			// ASI.
			if (best == null)
				continue;

			line.setM_AttributeSetInstance_ID(best.asiId);
			line.saveEx();
		}
	}

	/**
	 * Devuelve el mejor PP_Product_BOM_ID para un producto.
	 * Solo BOM activas. Prioridad:
	 * 1) DocumentNo "desempaquetado"
	 * 2) IsDefault=Y
	 * 3) ValidFrom más reciente
	 * 4) Mayor PP_Product_BOM_ID como último criterio estable
	 */
	private int getBestBOM_ID(int M_Product_ID) {

		// IsDefault DESC puts 'Y' before 'N'. With no active BOM getSQLValueEx returns -1, and
		// createProduction then throws.
		final String sql = "SELECT b.PP_Product_BOM_ID " +
				"FROM PP_Product_BOM b " +
				"WHERE b.M_Product_ID=? " +
				"  AND b.IsActive='Y' " +

				// PRIORIDAD: "desempaquetado" primero
				"ORDER BY " +
				"  CASE WHEN LOWER(COALESCE(b.DocumentNo,''))='desempaquetado' THEN 0 ELSE 1 END, " +

				// Luego default, fecha de validez e ID
				"  b.IsDefault DESC, " +
				"  b.ValidFrom DESC NULLS LAST, " +
				"  b.PP_Product_BOM_ID DESC " +
				"FETCH FIRST 1 ROWS ONLY";

		return DB.getSQLValueEx(get_TrxName(), sql, M_Product_ID);
	}

	/**
	 * Copies the header locator onto each line that differs and saves only those lines; it runs
	 * right after createLines and again in doIt after the PR step.
	 */
	private void forceHeaderLocatorOnAllLines(int M_Production_ID) {
		MProduction prod = new MProduction(getCtx(), M_Production_ID, get_TrxName());
		int headerLocatorId = prod.getM_Locator_ID();

		for (MProductionLine line : prod.getLines()) {
			if (line.getM_Locator_ID() != headerLocatorId) {
				line.setM_Locator_ID(headerLocatorId);
				line.saveEx();
			}
		}
	}

}
