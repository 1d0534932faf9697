/*
 * Runs the Shopify order import (ImportShopifyOrdersPOS) from start to finish. Each test first
 * fills the Shopify.orders collection through order() and may seed products, prices, stock or
 * AD_SysConfig settings. It then runs the process through importOrders() and checks the HTML
 * summary and the C_Order and C_OrderLine rows written. Orders are matched by their name, which
 * becomes the DocumentNo, so each test uses its own name prefix. orderLines() renders an order's
 * lines as one string for comparison.
 */
package org.telnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.junit.jupiter.api.Test;
import org.telnolia.host.Launcher;
import org.telnolia.host.Shopify;

import com.google.gson.JsonParser;

/** P17: Shopify orders imported as sales orders, from the Shopify stand-in */
class ShopifyTest extends AdempiereTest {

	/** Adds an order to the store; a line is "SKU qty price" */
	static void order(String name, String created, String status, String email, String extra, String... lines) {
		// Collects the lineItems edges, with a comma before every element but the first.
		StringBuilder items = new StringBuilder();
		for (String l : lines) {
			// Each line must have exactly three space-separated tokens, SKU, quantity and price;
			// with fewer, p[2] throws. For example, "P001 2 1000" becomes quantity 2, sku P001 and
			// amount "1000".
			String[] p = l.split(" ");
			// The quantity is written as a bare number and the amount as a string; the single
			// quotes become double quotes at the end of order().
			items.append(items.length() == 0 ? "" : ",").append(String.format("{'node':{'quantity':%s,'sku':'%s','originalUnitPriceSet':{'shopMoney':{'amount':'%s'}}}}", p[1], p[0], p[2]));
		}
		Shopify.orders.add(JsonParser.parseString(String.format("{'id':'gid://shopify/Order/%s','name':'%s','createdAt':'%sZ','displayFinancialStatus':'%s',"
				+ "'customer':{'email':'%s','displayName':'%s'},'lineItems':{'edges':[%s]},'transactions':[{'paymentId':'pay-%s'}]%s}",
				name.substring(1), name, created, status, email, email.replaceAll("@.*", "").replace('.', ' ').toUpperCase(), items, name, extra).replace('\'', '"')));
	}

	/**
	 * Fixes the document type (120), price list (101) and warehouse (103); any extra name/value
	 * pairs in params are appended after these.
	 */
	static ProcessInfo importOrders(String from, String to, String... params) {
		return Launcher.process("ImportShopifyOrdersPOS", null, 0, fields(concat(new String[] {"Date", from, "Date_To", to,
				"C_DocTypeTarget_ID", "120", "M_PriceList_ID", "101", "M_Warehouse_ID", "103"}, params)));
	}

	/**
	 * Gives "Value Qty Price[ Description]" per line, joined by '|' in Line order. ' ' || NULL is
	 * NULL, so COALESCE drops the part when there is no description.
	 */
	static String orderLines(String documentNo) {
		return DB.getSQLValueString(null, "SELECT string_agg(p.Value || ' ' || l.QtyOrdered || ' ' || l.PriceActual || COALESCE(' ' || l.Description, ''), '|' ORDER BY l.Line)"
				+ " FROM C_OrderLine l JOIN C_Order o ON (o.C_Order_ID=l.C_Order_ID) JOIN M_Product p ON (p.M_Product_ID=l.M_Product_ID) WHERE o.DocumentNo=?", documentNo);
	}

	@Test
	void importsOrdersOfSeveralPages() {	// P17
		// A known partner whose Value is the email that later orders use.
		PO known = create("C_BPartner", "Value", "cliente@uno.cl", "Name", "Cliente Uno", "IsCustomer", "Y");
		PO address = create("C_Location", "C_Country_ID", "152", "Address1", "Av. Uno 1");
		create("C_BPartner_Location", "C_BPartner_ID", "" + known.get_ID(), "C_Location_ID", "" + address.get_ID());
		// A new customer's order with shipping and a discount code. The expected shipping line
		// uses the discounted 3990, not the original 4990. The discount becomes a line of -450,
		// and SKU ETQ-100 ends up as product E100.
		order("#A101", "2026-01-05T10:00:00", "PAID", "nuevo.cliente@uno.cl", ",'shippingLines':{'edges':[{'node':{'title':'Starken','originalPriceSet':{'shopMoney':{'amount':'4990'}},"
				+ "'discountedPriceSet':{'shopMoney':{'amount':'3990'}}}}]},'discountCode':'VERANO','totalDiscountsSet':{'shopMoney':{'amount':'450'}}", "P001 2 1000", "ETQ-100 1 2500");
		// The email differs in case and the SKU is lower case, yet the order is still counted for
		// the known partner and gets product P001.
		order("#A102", "2026-01-06T10:00:00", "PARTIALLY_REFUNDED", "Cliente@Uno.cl", "", "p001 3 1000");
		// XYZ-999 has no product, so this is the one order not imported; #A104 (PENDING) and #A105
		// (VOIDED) are left out without being counted, and #A106 falls after DateTo.
		order("#A103", "2026-01-06T11:00:00", "PAID", "cliente@uno.cl", "", "P001 1 1000", "XYZ-999 1 9900");
		order("#A104", "2026-01-07T10:00:00", "PENDING", "cliente@uno.cl", "", "P001 1 1000");
		order("#A105", "2026-01-07T11:00:00", "VOIDED", "cliente@uno.cl", "", "P001 1 1000");
		order("#A106", "2026-02-07T10:00:00", "PAID", "cliente@uno.cl", "", "P001 1 1000");
		// Fifty more orders dated from January 10 to 24, enough to fill several pages. With #A101
		// and #A102 they make 52 created, 51 of them for the known partner.
		for (int i = 110; i < 160; i++)
			order("#A" + i, String.format("2026-01-%02dT10:%02d:00", 10 + i % 15, i % 60), "PAID", "cliente@uno.cl", "", "P001 1 1000");
		// The range ends on February 1, which excludes #A106 on February 7.
		ProcessInfo pi = importOrders("2026-01-01", "2026-02-01");
		assertFalse(pi.isError(), pi.getSummary());
		assertTrue(pi.getSummary().contains("Órdenes creadas: 52</span><span class=\"chip skip\">⚠ Omitidas (duplicadas): 0</span><span class=\"chip err\">❌ No importadas: 1<"), pi.getSummary());
		assertTrue(pi.getSummary().contains("#A103 | SKU faltantes: XYZ-999"), pi.getSummary());
		assertEquals(52, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_Order WHERE DocumentNo LIKE '#A1%' AND DocStatus='DR' AND C_DocTypeTarget_ID=120"));
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_Order WHERE DocumentNo IN ('#A103', '#A104', '#A105', '#A106')"));
		assertEquals("P001 2 1000|E100 1 2500|DESPACHO 1 3990 Shipping (Shopify) - Starken|DESCUENTO 1 -450 Descuento - VERANO", orderLines("#A101"));
		assertEquals("nuevo.cliente@uno.cl Nuevo Cliente Prospecto pay-#A101 PAID 2026-01-05", DB.getSQLValueString(null, "SELECT bp.Value || ' ' || bp.Name || ' ' || g.Value"
				+ " || ' ' || o.AJC_ShopifyPayment || ' ' || o.AJC_ShopifyFinancialStatus || ' ' || to_char(o.DateOrdered, 'YYYY-MM-DD') FROM C_Order o"
				+ " JOIN C_BPartner bp ON (bp.C_BPartner_ID=o.C_BPartner_ID) JOIN C_BP_Group g ON (g.C_BP_Group_ID=bp.C_BP_Group_ID) WHERE o.DocumentNo='#A101'"));
		assertEquals("P001 3 1000", orderLines("#A102"));
		assertEquals(51, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_Order WHERE C_BPartner_ID=?", known.get_ID()));
		// The same range run again finds the 52 orders already stored and reports them as
		// duplicates.
		pi = importOrders("2026-01-01", "2026-02-01");
		assertTrue(pi.getSummary().contains("Órdenes creadas: 0</span><span class=\"chip skip\">⚠ Omitidas (duplicadas): 52<"), pi.getSummary());
	}

	@Test
	void completesWhenAsked() {	// P17 IsComplete: an order without stock is reported and not kept
		// The SKU (CINTA-B) differs from the Value (B-CINTA); the order lines give the SKU.
		PO tape = create("M_Product", "Value", "B-CINTA", "Name", "Cinta Shopify", "SKU", "CINTA-B", "C_UOM_ID", "100", "M_Product_Category_ID", "105",
				"C_TaxCategory_ID", "107", "ProductType", "I");
		create("M_ProductPrice", "M_PriceList_Version_ID", "101", "M_Product_ID", "" + tape.get_ID(), "PriceList", "500", "PriceStd", "500", "PriceLimit", "0");
		// With 5 on hand, #B201 for 2 completes and #B202 for 4 then fails.
		DB.executeUpdateEx("INSERT INTO M_Storage (M_Storage_ID, AD_Client_ID, AD_Org_ID, M_Product_ID, M_Locator_ID, M_AttributeSetInstance_ID, QtyOnHand,"
				+ " QtyReserved, QtyOrdered) VALUES (1099, 11, 11, ?, 101, 0, 5, 0, 0)", new Object[] {tape.get_ID()}, null);	// nothing cached: no cache reset
		order("#B201", "2026-03-02T10:00:00", "PAID", "cliente.b@uno.cl", "", "CINTA-B 2 500");
		order("#B202", "2026-03-03T10:00:00", "PAID", "cliente.b@uno.cl", "", "CINTA-B 4 500");
		ProcessInfo pi = importOrders("2026-03-01", "2026-04-01", "IsComplete", "Y");
		assertTrue(pi.getSummary().contains("Órdenes creadas: 1<"), pi.getSummary());
		assertTrue(pi.getSummary().contains("#B202 | Falló completar: No hay stock suficiente para el producto Cinta Shopify"), pi.getSummary());
		assertEquals("CO", DB.getSQLValueString(null, "SELECT DocStatus FROM C_Order WHERE DocumentNo='#B201'"));
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_Order WHERE DocumentNo='#B202'"));
	}

	@Test
	void productsWithoutPriceAreRefusedUnlessAddedToThePriceList() {	// P17 AutoAddToPriceList
		PO label = create("M_Product", "Value", "C-ETQ", "Name", "Etiqueta sin precio", "C_UOM_ID", "100", "M_Product_Category_ID", "105",
				"C_TaxCategory_ID", "107", "ProductType", "S");
		// The product has no SKU; the lower-case "c-etq" still resolves to Value C-ETQ, but the
		// product has no price on list version 101.
		order("#C301", "2026-04-02T10:00:00", "PAID", "cliente.c@uno.cl", "", "c-etq 2 700");
		ProcessInfo pi = importOrders("2026-04-01", "2026-05-01");
		assertTrue(pi.getSummary().contains("#C301 | Productos que no están en lista de precio: C-ETQ"), pi.getSummary());
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_Order WHERE DocumentNo='#C301'"));
		// The refused order was not stored, so the second run is not a duplicate. With
		// AutoAddToPriceList the Shopify price 700 is added as PriceStd.
		pi = importOrders("2026-04-01", "2026-05-01", "AutoAddToPriceList", "Y");
		assertTrue(pi.getSummary().contains("Órdenes creadas: 1<"), pi.getSummary());
		assertEquals("C-ETQ 2 700", orderLines("#C301"));
		assertEquals(700, DB.getSQLValue(null, "SELECT PriceStd FROM M_ProductPrice WHERE M_PriceList_Version_ID=101 AND M_Product_ID=?", label.get_ID()));
	}

	@Test
	void importsTheOrdersOfTheLastDay() {	// P17: DateTo is a whole day
		// DateTo counts to the end of its day, so 18:00 on July 31 is inside a range ending on
		// 2026-07-31.
		order("#D401", "2026-07-31T18:00:00", "PAID", "cliente.d@uno.cl", "", "P001 1 1000");
		assertTrue(importOrders("2026-07-01", "2026-07-31").getSummary().contains("Órdenes creadas: 1<"));
		assertEquals("P001 1 1000", orderLines("#D401"));
	}

	@Test
	void anOrderWhoseNameIsInsideAnotherIsNotADuplicate() {	// P17: duplicates by the whole name
		// If duplicates were found by substring, #E501 would be skipped because #E5010 already
		// contains it.
		order("#E5010", "2026-08-02T10:00:00", "PAID", "cliente.e@uno.cl", "", "P001 1 1000");
		order("#E501", "2026-08-03T10:00:00", "PAID", "cliente.e@uno.cl", "", "P001 2 1000");
		ProcessInfo pi = importOrders("2026-08-01", "2026-08-31");
		assertTrue(pi.getSummary().contains("Órdenes creadas: 2<"), pi.getSummary());
		assertEquals("P001 2 1000", orderLines("#E501"));
	}

	/** Changes the shop's settings */
	static void setting(String sql) {
		DB.executeUpdateEx(sql, null);
		// Clears the cached AD_SysConfig values so the next run reads the updated row.
		CacheMgt.get().reset("AD_SysConfig");
	}

	@Test
	void refusesIncompleteSettingsAndParameters() {	// P17: token, dates, shipping product
		// The finally block restores the token and the shipping product setting, so the other
		// tests still run with a valid configuration.
		try {
			setting("UPDATE AD_SysConfig SET Value='shpat_vencido' WHERE Name='SHOPIFY_ACCESS_TOKEN'");
			ProcessInfo pi = importOrders("2026-05-01", "2026-06-01");
			assertTrue(pi.isError());
			// The HTTP status and body of the refused GraphQL call become the summary.
			assertEquals("Shopify GraphQL HTTP=401 {\"errors\":\"Invalid API key or access token\"}", pi.getSummary());
			setting("UPDATE AD_SysConfig SET IsActive='N' WHERE Name='SHOPIFY_SHIPPING_PRODUCT_ID'");
			// The token is still the refused one here, so the shipping product check runs before
			// any call is made.
			assertEquals("No se ha Parametrizado ID de producto Flete (SHOPIFY_SHIPPING_PRODUCT_ID).", importOrders("2026-05-01", "2026-06-01").getSummary());
		} finally {
			setting("UPDATE AD_SysConfig SET Value='shpat_telnolia' WHERE Name='SHOPIFY_ACCESS_TOKEN'");
			setting("UPDATE AD_SysConfig SET IsActive='Y' WHERE Name='SHOPIFY_SHIPPING_PRODUCT_ID'");
		}
		// Date_To is left out, so the process refuses to run.
		assertEquals("Debe indicar DateFrom y DateTo", Launcher.process("ImportShopifyOrdersPOS", null, 0, fields("Date", "2026-05-01", "C_DocTypeTarget_ID", "120",
				"M_PriceList_ID", "101", "M_Warehouse_ID", "103")).getSummary());
	}
}
