package org.telnolia;

import java.util.LinkedHashMap;
import java.util.Map;

import org.compiere.model.PO;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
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
		for (int i = 0; i < nameValues.length; i += 2)
			m.put(nameValues[i], nameValues[i + 1]);
		return m;
	}

	/** Creates a record through its window, as a user does */
	protected static PO create(String table, String... nameValues) {
		return Launcher.save(table, 0, fields(nameValues));
	}

	/** Runs SQL to prepare data, then drops ADempiere's caches so that the new rows are seen */
	protected static void sql(String sql, Object... params) {
		DB.executeUpdateEx(sql, params, null);
		CacheMgt.get().reset();
	}
}
