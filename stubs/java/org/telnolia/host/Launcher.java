// The start: does ADempiere's part and no more. It boots ADempiere (the real library) on the
// stand-in database with this plug-in registered, and runs one user action:
//   new <Table> Col=Value ...          create a record field by field in its window (callouts fire), then save (validators)
//   set <Table> <ID> Col=Value ...     change a record the same way
//   doc <Table> <ID> <DocAction>       run a document action (CO, PR, VO, RE, ...) through processIt
//   process <Value> [<Table> <ID>] [Para=Value ...]   run a process (Para_To=Value for a range's upper end)
//   sql "<SELECT ...>"                 print the rows of a query
// and prints what came back.
package org.telnolia.host;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.adempiere.util.ProcessUtil;
import org.compiere.Adempiere;
import org.compiere.db.CConnection;
import org.compiere.model.GridField;
import org.compiere.model.GridTab;
import org.compiere.model.GridWindow;
import org.compiere.model.GridWindowVO;
import org.compiere.model.MPInstance;
import org.compiere.model.MProcess;
import org.compiere.model.MQuery;
import org.compiere.model.MTable;
import org.compiere.model.PO;
import org.compiere.process.DocAction;
import org.compiere.process.ProcessInfo;
import org.compiere.process.ProcessInfoLog;
import org.compiere.util.CLogger;
import org.compiere.util.DB;
import org.compiere.util.DisplayType;
import org.compiere.util.Env;
import org.compiere.util.Ini;
import org.compiere.util.KeyNamePair;
import org.compiere.util.Login;
import org.compiere.util.Trx;
import org.compiere.util.ValueNamePair;

public class Launcher {

	public static final int CLIENT = 11, ORG = 11, ROLE = 102, USER = 100, WAREHOUSE = 103;
	static boolean started;

	static final String USAGE = "usage: new <Table> Col=Value ... | set <Table> <ID> Col=Value ... | doc <Table> <ID> <Action>"
			+ " | process <Value> [<Table> <ID>] [Para=Value ...] | sql \"SELECT ...\"";

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println(USAGE);
			System.exit(2);
		}
		int rc = 0;
		try {
			boot(Database.env("TELNOLIA_DB", "adempiere"), false);
			switch (args[0]) {
			case "new": print(save(args[1], 0, pairs(args, 2))); break;
			case "set": print(save(args[1], Integer.parseInt(args[2]), pairs(args, 3))); break;
			case "doc": print(docAction(args[1], Integer.parseInt(args[2]), args[3])); break;
			case "process": {
				boolean record = args.length > 3 && !args[2].contains("=");
				ProcessInfo pi = process(args[1], record ? args[2] : null, record ? Integer.parseInt(args[3]) : 0, pairs(args, record ? 4 : 2));
				System.out.println((pi.isError() ? "ERROR: " : "OK: ") + pi.getSummary());
				for (ProcessInfoLog l : pi.getLogs() == null ? new ProcessInfoLog[0] : pi.getLogs())
					System.out.println("  " + (l.getP_Msg() == null ? "" : l.getP_Msg()) + (l.getP_ID() > 0 ? " [" + l.getP_ID() + "]" : ""));
				rc = pi.isError() ? 1 : 0;
				break;
			}
			case "sql": query(args[1]); break;
			default: throw new IllegalArgumentException("unknown action " + args[0]);
			}
		} catch (IndexOutOfBoundsException e) {	// a malformed line: a value without its name, an action without its record
			System.out.println(USAGE);
			rc = 2;
		} catch (Exception e) {
			System.out.println("ERROR: " + e.getMessage());
			rc = 1;
		}
		System.exit(rc);
	}

	static Map<String, String> pairs(String[] args, int from) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = from; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			m.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		return m;
	}

	/** Boots ADempiere on database <code>db</code> (built on first use; fresh: copied anew) and logs in */
	public static synchronized void boot(String db, boolean fresh) throws Exception {
		if (started)
			return;
		Database.prepare(db, fresh);
		java.io.File work = Database.WORK;
		work.mkdirs();
		System.setProperty("PropertyFile", new java.io.File(work, "Adempiere.properties").getAbsolutePath());
		System.setProperty(Ini.ADEMPIERE_HOME, work.getAbsolutePath());
		Ini.setProperty(Ini.P_CONNECTION, CConnection.get("PostgreSQL", Database.HOST, Database.PORT,
				db + "?preferQueryMode=simple&ignored=", Database.USER, Database.PASSWORD).toStringLong());
		// ADempiere's start-up logs its JNDI look-ups as errors: kept out of the output unless it fails
		java.io.PrintStream out = System.out, err = System.err;
		java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(log, true));
		System.setErr(System.out);
		boolean ok;
		try {
			ok = Adempiere.startupEnvironment(false);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		if (!ok)
			throw new IllegalStateException("ADempiere did not start:\n" + log);
		Properties ctx = Env.getCtx();
		Env.setContext(ctx, "#AD_Client_ID", CLIENT);
		Env.setContext(ctx, "#AD_Role_ID", ROLE);
		Env.setContext(ctx, "#AD_User_ID", USER);
		Env.setContext(ctx, "#SalesRep_ID", USER);
		Env.setContext(ctx, "#AD_Language", "en_US");
		new Login(ctx).loadPreferences(new KeyNamePair(ORG, "Telnolia"), new KeyNamePair(WAREHOUSE, "Bodega"), null, null);
		Services.start();
		started = true;
	}

	/** Creates (id 0) or changes a record through its window, field by field; returns the saved record */
	public static PO save(String table, int id, Map<String, String> values) {
		GridTab tab = edit(table, id, values);
		if (!tab.dataSave(true)) {
			ValueNamePair vp = CLogger.retrieveError();
			if (vp == null)
				vp = CLogger.retrieveWarning();	// the window's data status (GridTable) keeps the save error as a warning
			String msg = vp == null ? "not saved" : vp.getValue() + " " + (vp.getName() == null ? "" : vp.getName());
			tab.dataIgnore();
			throw new IllegalStateException(msg.trim());
		}
		int saved = tab.getRecord_ID();
		return MTable.get(Env.getCtx(), tab.getAD_Table_ID()).getPO(saved, null);
	}

	/** The record's window tab (a new record for id 0) after the user's field changes, not saved */
	public static GridTab edit(String table, int id, Map<String, String> values) {
		int windowNo = Env.createWindowNo(null);
		int windowId = DB.getSQLValue(null, "SELECT t.AD_Window_ID FROM AD_Tab t INNER JOIN AD_Table tt ON (t.AD_Table_ID=tt.AD_Table_ID)"
				+ " WHERE UPPER(tt.TableName)=UPPER(?)", table);
		GridWindow window = new GridWindow(GridWindowVO.create(Env.getCtx(), windowNo, windowId), true);
		// the sales or the purchase window of the document, as the user's menu choice sets it
		Env.setContext(Env.getCtx(), windowNo, "IsSOTrx", !"N".equals(values.get("IsSOTrx")));
		window.initTab(0);
		GridTab tab = window.getTab(0);
		MQuery query = new MQuery(tab.getTableName());
		query.addRestriction(tab.getKeyColumnName(), MQuery.EQUAL, id);
		tab.setQuery(query);
		tab.query(false);
		if (id == 0)
			tab.dataNew(false);
		else if (tab.getRowCount() != 1)
			throw new IllegalArgumentException(table + " " + id + " not found");
		for (Map.Entry<String, String> e : values.entrySet()) {
			GridField field = tab.getField(e.getKey());
			if (field == null)
				throw new IllegalArgumentException("no field " + e.getKey() + " in " + table);
			tab.setValue(field, value(field.getDisplayType(), e.getValue()));
			String error = tab.processFieldChange(field);
			if (error != null && error.length() > 0)
				System.out.println("callout " + e.getKey() + ": " + error);
		}
		return tab;
	}

	static Object value(int displayType, String s) {
		if (s == null || s.isEmpty() || s.equals("null"))
			return null;
		if (displayType == DisplayType.YesNo)
			return "Y".equals(s) || "true".equals(s);
		if (DisplayType.isID(displayType) || displayType == DisplayType.Integer)
			return Integer.valueOf(s);
		if (DisplayType.isNumeric(displayType))
			return new BigDecimal(s);
		if (DisplayType.isDate(displayType))
			return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
		return s;
	}

	/** Runs a document action on a record; returns the record */
	public static PO docAction(String table, int id, String action) throws Exception {
		Trx trx = Trx.get(Trx.createTrxName("doc"), true);
		try {
			PO po = MTable.get(Env.getCtx(), table).getPO(id, trx.getTrxName());
			DocAction doc = (DocAction) po;
			po.set_ValueOfColumn("DocAction", action);	// the action chosen in the document action dialog
			if (!doc.processIt(action))
				throw new IllegalStateException(doc.getProcessMsg());
			po.saveEx();
			trx.commit(true);
			System.out.println(doc.getDocumentNo() + " " + doc.getDocStatus() + (doc.getProcessMsg() == null ? "" : " " + doc.getProcessMsg()));
			return MTable.get(Env.getCtx(), table).getPO(id, null);
		} finally {
			trx.rollback();	// a validator's error is thrown, not returned: keep nothing of a failed action
			trx.close();
		}
	}

	/** Runs a process (by AD_Process.Value) on a record with parameters, as the process dialog does */
	public static ProcessInfo process(String value, String table, int recordId, Map<String, String> params) {
		Properties ctx = Env.getCtx();
		int processId = DB.getSQLValue(null, "SELECT AD_Process_ID FROM AD_Process WHERE Value=?", value);
		if (processId <= 0)
			throw new IllegalArgumentException("no process " + value);
		MProcess process = MProcess.get(ctx, processId);
		MPInstance instance = new MPInstance(ctx, processId, recordId);
		instance.saveEx();
		int seq = 10;
		for (Map.Entry<String, String> e : params.entrySet()) {
			String name = e.getKey().replaceAll("_To$", "");
			org.compiere.model.MProcessPara para = process.getParameter(name);
			if (para == null)
				throw new IllegalArgumentException("no parameter " + name + " in " + value);
			instance.createParameter(seq += 10, e.getKey(), value(para.getAD_Reference_ID(), e.getValue()));
		}
		ProcessInfo pi = new ProcessInfo(process.getName(), processId, table == null ? 0 : MTable.getTable_ID(table), recordId);
		pi.setAD_PInstance_ID(instance.getAD_PInstance_ID());
		pi.setClassName(process.getClassname());
		pi.setAD_Client_ID(Env.getAD_Client_ID(ctx));
		pi.setAD_User_ID(Env.getAD_User_ID(ctx));
		ProcessUtil.startJavaProcess(ctx, pi, Trx.get(Trx.createTrxName("process"), true), true);
		return pi;
	}

	public static List<Map<String, Object>> query(String sql) throws Exception {
		List<Map<String, Object>> rows = new ArrayList<>();
		try (java.sql.PreparedStatement ps = DB.prepareStatement(sql, null); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++)
					row.put(md.getColumnName(i), rs.getObject(i));
				rows.add(row);
				System.out.println(row);
			}
		}
		return rows;
	}

	static void print(PO po) {
		StringBuilder sb = new StringBuilder(po.get_TableName()).append(' ').append(po.get_ID()).append(':');
		for (int i = 0; i < po.get_ColumnCount(); i++) {
			String col = po.get_ColumnName(i);
			Object v = po.get_Value(i);
			if (v != null && !col.matches("(?i)Created|Updated|CreatedBy|UpdatedBy|UUID|AD_Client_ID"))
				sb.append(' ').append(col).append('=').append(v);
		}
		System.out.println(sb);
	}
}
