/*
 * Checks three behaviours by creating records through the shared helpers and reading results back
 * with plain SQL. A new customer must get two price lists, which are looked up by name. An item
 * product must come out stocked and a service must not. One run of the scheduler process must move
 * scheduler dates to the time of day of AJ_DateNextRun, and must leave a scheduler without that
 * value unchanged.
 */
package org.telnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.host.Launcher;

/** The first jobs, through the launcher's own paths: V11, C10, P14 */
class StartTest extends AdempiereTest {

	@Test
	void newBusinessPartnerGetsStandardPriceLists() {	// V11
		PO bp = create("C_BPartner", "Value", "V11", "Name", "Cliente V11", "IsCustomer", "Y");
		// The expected ids are read by price list name at run time, so the test holds whatever ids
		// the database gave those lists.
		assertEquals(DB.getSQLValue(null, "SELECT M_PriceList_ID FROM M_PriceList WHERE Name='Ventas Estandar'"), bp.get_ValueAsInt("M_PriceList_ID"));
		assertEquals(DB.getSQLValue(null, "SELECT M_PriceList_ID FROM M_PriceList WHERE Name='Compras Estandar'"), bp.get_ValueAsInt("PO_PriceList_ID"));
	}

	@Test
	void itemProductBecomesStocked() {	// C10
		PO item = create("M_Product", "Value", "C10-I", "Name", "Cinta", "C_UOM_ID", "100", "M_Product_Category_ID", "105",
				"C_TaxCategory_ID", "107", "ProductType", "I");
		assertTrue(item.get_ValueAsBoolean("IsStocked"));
		PO service = create("M_Product", "Value", "C10-S", "Name", "Diseño", "C_UOM_ID", "100", "M_Product_Category_ID", "105",
				"C_TaxCategory_ID", "107", "ProductType", "S");
		assertFalse(service.get_ValueAsBoolean("IsStocked"));
	}

	@Test
	void schedulerRunsTakeTheTimeOfDayOfAJDateNextRun() {	// P14
		// Worked case: AJ_DateNextRun carries 06:30, so DateNextRun 2026-12-11 00:00 must become
		// 06:30 that day and DateLastRun 2026-12-10 03:15 must become 06:30 that day; its 2020
		// date part is not used.
		PO withTime = create("AD_Scheduler", "Name", "P14 con hora", "AD_Process_ID", "2000010", "FrequencyType", "D", "Frequency", "1",
				"DateNextRun", "2026-12-11 00:00:00", "DateLastRun", "2026-12-10 03:15:00", "AJ_DateNextRun", "2020-01-01 06:30:00");
		PO without = create("AD_Scheduler", "Name", "P14 sin hora", "AD_Process_ID", "2000010", "FrequencyType", "D", "Frequency", "1",
				"DateNextRun", "2026-12-11 00:00:00");
		ProcessInfo pi = Launcher.process("EKProcessUpdateSchedulerDateNextRun", null, 0, fields());
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals(Timestamp.valueOf("2026-12-11 06:30:00"), DB.getSQLValueTS(null, "SELECT DateNextRun FROM AD_Scheduler WHERE AD_Scheduler_ID=?", withTime.get_ID()));
		assertEquals(Timestamp.valueOf("2026-12-10 06:30:00"), DB.getSQLValueTS(null, "SELECT DateLastRun FROM AD_Scheduler WHERE AD_Scheduler_ID=?", withTime.get_ID()));
		// The second scheduler has no AJ_DateNextRun, so its midnight DateNextRun must stay as
		// created.
		assertEquals(Timestamp.valueOf("2026-12-11 00:00:00"), DB.getSQLValueTS(null, "SELECT DateNextRun FROM AD_Scheduler WHERE AD_Scheduler_ID=?", without.get_ID()));
	}
}
