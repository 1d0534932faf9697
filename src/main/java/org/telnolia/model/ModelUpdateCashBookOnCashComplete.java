package org.telnolia.model;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.compiere.model.MCash;
import org.compiere.model.MCashBook;
import org.compiere.model.MClient;
import org.compiere.model.MRefList;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.Env;

/**
 * Reglas:
 * 1) No permitir crear otro C_Cash si ya existe uno en DR/IP para la misma Caja Menor (permitir 1 solo en borrador a la vez).
 * 2) Al COMPLETAR C_Cash, actualizar C_CashBook.EndingBalance (campo custom) con Cash.EndingBalance.
 * 3) Al CREAR C_Cash, precargar BeginningBalance desde el último C_CashBook.EndingBalance.
 */
public class ModelUpdateCashBookOnCashComplete implements ModelValidator {

	private static CLogger log = CLogger.getCLogger(ModelUpdateCashBookOnCashComplete.class);
	private int m_AD_Client_ID = -1;

	@Override
	public void initialize(ModelValidationEngine engine, MClient client) {
		if (client != null) {
			m_AD_Client_ID = client.getAD_Client_ID();
			log.info(client.toString());
		} else {
			log.info("Initializing global validator: " + toString());
		}

		// Rules 1 and 3 run before save; rule 2 runs after completion.
		engine.addModelChange(MCash.Table_Name, this);
		engine.addDocValidate(MCash.Table_Name, this);
	}

	@Override
	public String modelChange(PO po, int type) throws Exception {
		if (!(po instanceof MCash))
			return null;

		MCash cash = (MCash) po;
		Properties ctx = cash.getCtx();
		String trxName = cash.get_TrxName();

		// ---------------------------------------------------------------------
		// REGLA 1) Bloquear si ya existe otro CashJournal en DR/IP para la misma CashBook
		// Se evalúa tanto al CREAR como al GUARDAR
		// ---------------------------------------------------------------------
		if (type == TYPE_BEFORE_NEW || type == TYPE_BEFORE_CHANGE) {

			int cashBookId = cash.getC_CashBook_ID();
			if (cashBookId > 0) {
				String st = cash.getDocStatus();
				// A record with no status yet counts as draft, so new journals are checked too.
				if (st == null || st.isEmpty())
					st = MCash.DOCSTATUS_Drafted; // por defecto DR

				// Si la caja actual quedará DR/IP, validamos duplicado
				if (MCash.DOCSTATUS_Drafted.equals(st) || MCash.DOCSTATUS_InProgress.equals(st)) {

					// OJO: "Entre ellos" (In Progress y Drafted) significa que NO puede haber más de 1
					// entre DR e IP para la misma C_CashBook_ID.
					// Con esta query agarramos el último registro que ya esté DR/IP.
					String sql = "SELECT C_Cash_ID, Name, DocStatus "
							+ "FROM C_Cash "
							+ "WHERE AD_Client_ID=? AND IsActive='Y' "
							+ "AND C_CashBook_ID=? "
							+ "AND DocStatus IN ('DR','IP') "
							+ "AND C_Cash_ID<>? "
							+ "ORDER BY Updated DESC FETCH FIRST 1 ROWS ONLY";

					PreparedStatement ps = null;
					ResultSet rs = null;
					try {
						ps = DB.prepareStatement(sql, trxName);
						ps.setInt(1, cash.getAD_Client_ID());
						ps.setInt(2, cashBookId);
						// Excludes the record itself so re-saving the open journal does not block
						// it. A new record's ID is 0 and excludes nothing.
						ps.setInt(3, cash.getC_Cash_ID()); // en NEW es 0

						rs = ps.executeQuery();

						// Only the most recently updated conflicting journal is reported.
						if (rs.next()) {
							int otherId = rs.getInt(1);
							String namedoc = rs.getString(2);
							String otherStatus = rs.getString(3);

							// Traducimos el status a texto
							String statusName = MRefList.getListName(ctx, MCash.DOCSTATUS_AD_Reference_ID, otherStatus);

							// A non-null message aborts the save.
							return "Ya existe una caja en estado " + statusName
									+ " para esta Caja Menor (Nombre=" + namedoc + ", C_Cash_ID=" + otherId + ")."
									+ " Debe completar/cerrar o revertir esa caja antes de crear otra.";
						}

					} finally {
						DB.close(rs, ps);
					}
				}
			}
		}

		// ---------------------------------------------------------------------
		// REGLA 3) Al CREAR, cargar Beginning con el Ending anterior de esa Caja Menor
		// ---------------------------------------------------------------------
		if (type == TYPE_BEFORE_NEW) {

			if (cash.getC_CashBook_ID() > 0) {

				// EndingBalance de la CashBook (campo custom), actualizado al completar una Cash.
				MCashBook cb = new MCashBook(po.getCtx(), cash.getC_CashBook_ID(), trxName);
				// When the cash book has no EndingBalance value, the new journal starts at zero.
				java.math.BigDecimal end = (java.math.BigDecimal) cb.get_Value("EndingBalance");

				// Poner Beginning del nuevo = Ending anterior
				cash.setBeginningBalance(end != null ? end : org.compiere.util.Env.ZERO);
				// Keeps the ending consistent with the preloaded beginning: a beginning of 500
				// with a difference of -120 gives 380.
				cash.setEndingBalance(cash.getBeginningBalance().add(cash.getStatementDifference()));

				log.fine("Init BeginningBalance (NEW) desde CashBook.EndingBalance: " + cash.getBeginningBalance());
			}

			return null;
		}

		return null;
	}

	@Override
	public String docValidate(PO po, int timing) {
		if (!(po instanceof MCash))
			return null;

		// ---------------------------------------------------------------------
		// REGLA 2) Al COMPLETAR: sincronizar C_CashBook.EndingBalance (custom) con Cash.EndingBalance
		// ---------------------------------------------------------------------
		if (timing != TIMING_AFTER_COMPLETE)
			return null;

		MCash cash = (MCash) po;
		String trxName = cash.get_TrxName();

		int cashBookId = cash.getC_CashBook_ID();
		if (cashBookId <= 0)
			return null;

		// Each completion overwrites the cash book value rather than adding to it, so the last
		// completed journal wins.
		java.math.BigDecimal ending = cash.getEndingBalance();
		if (ending == null)
			ending = Env.ZERO;

		MCashBook cb = new MCashBook(cash.getCtx(), cashBookId, trxName);

		// Columna custom EndingBalance
		cb.set_ValueOfColumn("EndingBalance", ending);
		// Saved in the journal's transaction, so a failed completion leaves the cash book
		// unchanged.
		cb.saveEx(trxName);

		log.fine("C_Cash completed -> C_CashBook_ID=" + cashBookId + " EndingBalance=" + ending);
		return null;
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
