package org.telnolia;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.compiere.model.PO;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;
import org.telnolia.host.Launcher;

/** Shared setup: ADempiere booted once per run, through the launcher, on a fresh copy of the stand-in database. */
public abstract class AdempiereTest {

	@BeforeAll
	static void boot() throws Exception {
		Launcher.boot("adempiere_test", true);
	}

	/** Field values in the order a user enters them: name, value, name, value... */
	protected static Map<String, String> fields(String... nameValues) {
		Map<String, String> m = new LinkedHashMap<>();
		// Pairs are read two at a time, so an odd count makes the last name read past the end and
		// throw. A repeated name keeps its first position but takes the later value.
		for (int i = 0; i < nameValues.length; i += 2)
			m.put(nameValues[i], nameValues[i + 1]);
		return m;
	}

	/** Creates a record through its window, as a user does */
	protected static PO create(String table, String... nameValues) {
		// Record id 0, as usual in ADempiere, asks for a new record rather than an existing one.
		return Launcher.save(table, 0, fields(nameValues));
	}

	/** The first fields, then more */
	protected static String[] concat(String[] a, String... b) {
		// For example, a = {"A","1"} and b = "B","2" give {"A","1","B","2"}. Neither input array
		// is changed.
		String[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** A document action through processIt, as the document action dialog runs it */
	protected static PO doc(PO po, String action) throws Exception {
		return Launcher.docAction(po.get_TableName(), po.get_ID(), action);
	}

	/** The message of the error the user sees */
	protected static String error(Executable e) {
		// Any Exception subclass passes. The test fails if nothing is thrown.
		return assertThrows(Exception.class, e).getMessage();
	}

	/** What the launcher prints meanwhile (callout messages) */
	protected static String printed(Runnable r) {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Autoflush writes each println into the buffer as it happens.
		System.setOut(new PrintStream(b, true));
		try {
			r.run();
		} finally {
			// Restored in finally, so a failing run still leaves System.out as it was.
			System.setOut(out);
		}
		return b.toString();
	}

	/** Runs SQL to prepare data, then drops ADempiere's caches so that the new rows are seen */
	protected static void sql(String sql, Object... params) {
		DB.executeUpdateEx(sql, params, null);
		// Cached objects would otherwise keep the values from before the update.
		CacheMgt.get().reset();
	}
}
