// Stand-in for ADempiere's seed database, which no registry serves. It starts the real
// PostgreSQL (Debian's) in a data folder of the project's, and builds the database:
// one table with its AD_Table / AD_Column / AD_Element / AD_Sequence rows for every
// org.adempiere.core.domains.models.I_* interface of ADempiere's base jar (by reflection),
// then stubs/seed.sql (seed rows and database functions), then the plug-in's own schema
// (org/telnolia/schema.sql), then a window, tab and fields per table.
// A built database is kept as a template and copied for each run.
package org.telnolia.host;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Database {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = Integer.parseInt(env("TELNOLIA_PGPORT", "55432"));
	public static final String USER = "adempiere";
	public static final String PASSWORD = "adempiere";
	static final File WORK = new File(System.getProperty("user.dir"), "work");
	static final String MODELS = "org/adempiere/core/domains/models/I_";

	static String env(String name, String def) {
		String v = System.getenv(name);
		return v == null || v.isEmpty() ? def : v;
	}

	/** Starts PostgreSQL if it is not running, and makes sure database <code>name</code> exists;
	 *  fresh = true copies it anew from the template. */
	public static void prepare(String name, boolean fresh) throws Exception {
		startServer();
		String template = "telnolia_" + version();
		try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
			if (!exists(s, template)) {
				for (String old : list(s, "SELECT datname FROM pg_database WHERE datname LIKE 'telnolia\\_%'"))
					s.execute("DROP DATABASE " + old);
				s.execute("CREATE DATABASE " + template + "_tmp OWNER " + USER + " ENCODING 'UTF8' LC_CTYPE 'C.UTF-8' TEMPLATE template0");
				build(template + "_tmp");
				s.execute("ALTER DATABASE " + template + "_tmp RENAME TO " + template);
			}
			if (fresh || !exists(s, name)) {
				s.execute("DROP DATABASE IF EXISTS " + name);
				s.execute("CREATE DATABASE " + name + " OWNER " + USER + " TEMPLATE " + template);
			}
		}
	}

	/** Version of the build: changes with the generator, the seed and the plug-in schema */
	static String version() throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		for (String r : new String[] {"/org/telnolia/host/seed.sql", "/org/telnolia/schema.sql", "/org/telnolia/host/Database.class"})
			try (InputStream in = Database.class.getResourceAsStream(r)) {
				md.update(in.readAllBytes());
			}
		byte[] digest = md.digest();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 6; i++)
			sb.append(String.format("%02x", digest[i]));
		return sb.toString();
	}

	static boolean exists(Statement s, String db) throws SQLException {
		return !list(s, "SELECT datname FROM pg_database WHERE datname='" + db + "'").isEmpty();
	}

	static List<String> list(Statement s, String sql) throws SQLException {
		List<String> l = new ArrayList<>();
		try (ResultSet rs = s.executeQuery(sql)) {
			while (rs.next())
				l.add(rs.getString(1));
		}
		return l;
	}

	public static Connection connect(String db) throws SQLException {
		return DriverManager.getConnection("jdbc:postgresql://" + HOST + ":" + PORT + "/" + db,
				"postgres".equals(db) ? "postgres" : USER, PASSWORD);
	}

	// ---------------------------------------------------------------- server

	static void startServer() throws Exception {
		if (run(false, bin("pg_isready"), "-q", "-h", HOST, "-p", "" + PORT) == 0)
			return;
		File data = new File(WORK, "pgdata");
		WORK.mkdirs();
		boolean root = "root".equals(System.getProperty("user.name"));
		if (root && run(false, "runuser", "-u", "postgres", "--", "test", "-x", WORK.getAbsolutePath()) != 0)
			data = new File(System.getProperty("java.io.tmpdir"), "telnolia-pgdata-" + PORT);	// postgres cannot reach the project folder
		if (!new File(data, "PG_VERSION").exists()) {
			data.mkdirs();
			if (root)
				run(true, "chown", "-R", "postgres", data.getAbsolutePath());
			run(true, root, bin("initdb"), "-D", data.getAbsolutePath(), "-U", "postgres", "-A", "trust", "-E", "UTF8", "--locale=C");
		}
		run(true, root, bin("pg_ctl"), "-D", data.getAbsolutePath(), "-l", new File(data, "server.log").getAbsolutePath(), "-w",
				"-o", "-p " + PORT + " -c listen_addresses=" + HOST + " -k " + data.getAbsolutePath()
				+ " -c fsync=off -c log_min_error_statement=error", "start");
		try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
			if (list(s, "SELECT 1 FROM pg_roles WHERE rolname='" + USER + "'").isEmpty())
			{
				s.execute("CREATE ROLE " + USER + " SUPERUSER LOGIN PASSWORD '" + PASSWORD + "'");
				s.execute("ALTER ROLE " + USER + " SET search_path TO adempiere, public");
			}
		}
	}

	static String bin(String tool) {
		File[] versions = new File("/usr/lib/postgresql").listFiles();
		if (versions != null)
			for (File v : versions)
				if (new File(v, "bin/" + tool).exists())
					return new File(v, "bin/" + tool).getAbsolutePath();
		return tool;
	}

	static int run(boolean check, boolean asPostgres, String... cmd) throws Exception {
		List<String> l = new ArrayList<>();
		if (asPostgres)
			Collections.addAll(l, "runuser", "-u", "postgres", "--");
		Collections.addAll(l, cmd);
		return run(check, l.toArray(new String[0]));
	}

	static int run(boolean check, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		int rc = p.waitFor();
		if (check && rc != 0)
			throw new IllegalStateException(String.join(" ", cmd) + " failed: " + out);
		return rc;
	}

	// ---------------------------------------------------------------- build

	static void build(String db) throws Exception {
		try (Connection c = connect(db); Statement s = c.createStatement()) {
			s.execute("CREATE SCHEMA adempiere");
			s.execute("SET search_path TO adempiere, public");
			generate(c);
			s.execute(resource("/org/telnolia/host/seed.sql"));
			s.execute(resource("/org/telnolia/schema.sql"));
			s.execute("SELECT ad_generate_windows()");
		}
	}

	static String resource(String name) throws Exception {
		try (InputStream in = Database.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Tables, AD_Table, AD_Element, AD_Column and AD_Sequence from the I_* interfaces */
	static void generate(Connection c) throws Exception {
		List<String[]> columns = new ArrayList<>();	// table, column, sql type, reference, key, parent
		List<String> tables = new ArrayList<>();
		String jar = Class.forName("org.compiere.model.PO", false, Database.class.getClassLoader())
				.getProtectionDomain().getCodeSource().getLocation().getPath();
		try (JarFile jf = new JarFile(jar)) {
			for (JarEntry e : Collections.list(jf.entries())) {
				String n = e.getName();
				if (n.startsWith(MODELS) && n.endsWith(".class") && !n.contains("$"))
					scan(Class.forName(n.replace('/', '.').substring(0, n.length() - 6), false, Database.class.getClassLoader()),
							tables, columns);
			}
		}
		Set<String> names = new HashSet<>();
		for (String t : tables)
			names.add(t.toLowerCase());
		Map<String, List<String[]>> byTable = new HashMap<>();
		for (String[] col : columns) {
			// an *_ID that names no table is a plain number (e.g. SalesRep_ID)
			if ("19".equals(col[3]) && !names.contains(col[1].substring(0, col[1].length() - 3).toLowerCase()))
				col[3] = "11";
			byTable.computeIfAbsent(col[0], k -> new ArrayList<>()).add(col);
		}
		try (Statement s = c.createStatement()) {
			Set<String> reserved = new HashSet<>(list(s, "SELECT word FROM pg_get_keywords() WHERE catcode = 'R'"));
			for (String t : tables) {
				StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(t).append(" (");
				String key = null;
				for (String[] col : byTable.get(t)) {
					ddl.append(reserved.contains(col[1].toLowerCase()) ? '"' + col[1].toLowerCase() + '"' : col[1]).append(' ').append(col[2]).append(defaultOf(col[1])).append(", ");
					if ("Y".equals(col[4]))
						key = col[1];
				}
				ddl.setLength(ddl.length() - 2);
				if (key != null)
					ddl.append(", PRIMARY KEY (").append(key).append(")");
				s.addBatch(ddl.append(")").toString());
			}
			s.addBatch("CREATE VIEW dual AS SELECT 'X'::char(1) AS dummy");
			s.executeBatch();
		}
		int tableId = 100, elementId = 100, columnId = 100;
		Map<String, Integer> elements = new HashMap<>();
		try (PreparedStatement pt = c.prepareStatement("INSERT INTO AD_Table (AD_Table_ID, TableName, Name, AccessLevel, EntityType,"
				+ " IsView, IsDeleteable, IsHighVolume, IsChangeLog, IsSecurityEnabled, ReplicationType, LoadSeq) VALUES (?,?,?,'7',?,'N','Y','N','N','N','L',0)");
			 PreparedStatement pe = c.prepareStatement("INSERT INTO AD_Element (AD_Element_ID, ColumnName, Name, PrintName, EntityType) VALUES (?,?,?,?,'D')");
			 PreparedStatement pc = c.prepareStatement("INSERT INTO AD_Column (AD_Column_ID, AD_Table_ID, AD_Element_ID, ColumnName, Name,"
				+ " AD_Reference_ID, FieldLength, IsKey, IsParent, IsMandatory, IsUpdateable, IsIdentifier, SeqNo, IsTranslated, IsEncrypted,"
				+ " IsAllowLogging, IsAllowCopy, IsAlwaysUpdateable, IsSelectionColumn, IsSyncDatabase, Version, EntityType)"
				+ " VALUES (?,?,?,?,?,?,?,?,?,'N',?,?,?,'N','N','Y','Y','N','N','N',0,'D')");
			 PreparedStatement ps = c.prepareStatement("INSERT INTO AD_Sequence (AD_Sequence_ID, Name, Description, IsTableID, IsAutoSequence,"
				+ " IncrementNo, StartNo, CurrentNext, CurrentNextSys, IsAudited) VALUES (?,?,?,'Y','Y',1,1000000,1000000,50000,'N')")) {
			for (String t : tables) {
				tableId++;
				// Every AD_Table row gets AccessLevel 7, and IDs are numbered from 101 in the
				// order the jar lists the interfaces. ADempiere's dictionary instead gives each
				// table its own fixed AD_Table_ID and its own access level.
				pt.setInt(1, tableId); pt.setString(2, t); pt.setString(3, t);
				pt.setString(4, t.equals("PP_Product_BOMLine") ? "EE01" : "D");
				pt.addBatch();
				ps.setInt(1, tableId); ps.setString(2, t); ps.setString(3, "Table " + t);
				ps.addBatch();
				for (String[] col : byTable.get(t)) {
					Integer el = elements.get(col[1].toLowerCase());
					if (el == null) {
						elements.put(col[1].toLowerCase(), el = ++elementId);
						pe.setInt(1, el); pe.setString(2, col[1]); pe.setString(3, col[1]); pe.setString(4, col[1]);
						pe.addBatch();
					}
					int ref = Integer.parseInt(col[3]);
					int identifier = "Name".equals(col[1]) ? 1 : "Value".equals(col[1]) ? 2 : "DocumentNo".equals(col[1]) ? 3 : 0;
					pc.setInt(1, ++columnId); pc.setInt(2, tableId); pc.setInt(3, el); pc.setString(4, col[1]); pc.setString(5, col[1]);
					// FieldLength is only 4000, 1 or 22, chosen by reference, whereas ADempiere's
					// dictionary gives each column its own length.
					pc.setInt(6, ref); pc.setInt(7, ref == 10 ? 4000 : ref == 20 ? 1 : 22);
					pc.setString(8, col[4]); pc.setString(9, col[5]);
					pc.setString(10, "Y".equals(col[4]) || col[1].equalsIgnoreCase("AD_Client_ID") ? "N" : "Y");
					pc.setString(11, identifier > 0 ? "Y" : "N"); pc.setInt(12, identifier);
					pc.addBatch();
				}
			}
			pt.executeBatch(); pe.executeBatch(); pc.executeBatch(); ps.executeBatch();
		}
	}

	static String defaultOf(String column) {
		switch (column.toLowerCase()) {
		case "ad_client_id": case "ad_org_id": case "createdby": case "updatedby": return " DEFAULT 0";
		case "isactive": return " DEFAULT 'Y'";
		case "created": case "updated": return " DEFAULT now()";
		default: return "";
		}
	}

	static void scan(Class<?> c, List<String> tables, List<String[]> columns) {
		String table = c.getSimpleName().substring(2);
		List<String[]> cols = new ArrayList<>();
		boolean hasKey = false;
		for (java.lang.reflect.Field f : c.getDeclaredFields()) {
			if (!f.getName().startsWith("COLUMNNAME_"))
				continue;
			String col = f.getName().substring(11);
			Class<?> type = null;
			for (Method m : c.getMethods())
				if (m.getName().equals("set" + col) && m.getParameterCount() == 1)
					type = m.getParameterTypes()[0];
			if (type == null)
				for (Method m : c.getMethods())
					if ((m.getName().equals("get" + col) || type == null && m.getName().equals("is" + col)) && m.getParameterCount() == 0)
						type = m.getReturnType();
			String tc = table + "." + col;
			if (tc.equals("C_BPartner.AD_OrgBP_ID") || tc.equals("C_Project.C_ProjectType_ID") || tc.startsWith("I_Movement.User"))
				type = int.class;
			boolean key = col.equalsIgnoreCase(table + "_ID");
			hasKey |= key;
			String sql, ref;
			if (type == int.class || type == Integer.class) {
				sql = "numeric(10)";
				ref = key ? "13" : col.endsWith("_Acct") ? "25" : col.endsWith("_ID") ? "19" : "11";
			} else if (type == java.math.BigDecimal.class) {
				sql = "numeric";
				ref = col.endsWith("Amt") ? "12" : col.startsWith("Qty") || col.endsWith("Qty") ? "29" : "22";
			} else if (type == java.sql.Timestamp.class) {
				sql = "timestamp"; ref = "16";
			} else if (type == boolean.class || type == Boolean.class) {
				sql = "char(1)"; ref = "20";
			} else if (type == byte[].class) {
				sql = "bytea"; ref = "23";
			} else {
				sql = "varchar"; ref = "10";
			}
			cols.add(new String[] {table, col, sql, ref, key ? "Y" : "N", "N"});
		}
		if (!hasKey)	// no single key: the record is found by its parent links
			for (String[] col : cols)
				if (col[1].endsWith("_ID") && col[2].startsWith("numeric") && !col[1].equalsIgnoreCase("AD_Client_ID"))
					col[5] = "Y";
		tables.add(table);
		columns.addAll(cols);
	}
}
