/*
 * Checks the validators and callouts on orders, order lines and related documents. Records are
 * created through create and Launcher, then a test asserts computed fields, document status, or
 * the message of a refused save or completion. A @BeforeAll fixture builds a customer, a sales-rep
 * partner and user, and a product with cost 400 and 100 units in stock, all shared by the tests.
 * Helpers give new products sales price 1000 and purchase price 600 and add stock rows. They also
 * write completed productions and consumptions as raw SQL and build orders for warehouse 103 with
 * the fixture's rep user. Because the fixture is shared and tests reserve stock or change credit,
 * each test creates its own products and partners under distinct values.
 */
package org.telnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.compiere.model.GridTab;
import org.compiere.model.MOrder;
import org.compiere.model.PO;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.host.Launcher;

/** Orders: validators V1, V3, V7, V10, V19, V21, V22, V25 and callouts C1-C5, C7, C15, C17 on order windows */
class OrdersTest extends AdempiereTest {

	static int customer, rep, repUser, item;

	@BeforeAll
	static void data() {
		customer = customer("O-C1");
		// Flagged as sales rep and employee so it can own the commission rows in the V22 test.
		rep = create("C_BPartner", "Value", "O-REP", "Name", "Vendedor Pedidos", "IsSalesRep", "Y", "IsEmployee", "Y").get_ID();
		// User1_ID 100 is the value the V3 test expects each order to copy from its sales rep.
		repUser = create("AD_User", "Name", "Vendedor Pedidos", "C_BPartner_ID", "" + rep, "User1_ID", "100").get_ID();
		item = product("O-ITEM", 105).get_ID();
		// Cost 400 is the base of the kit, BOM and commission figures asserted below.
		cost(item, 400);
		// Attribute instance 0 means stock not tied to any lot.
		stock(item, 0, 100);
	}

	static int customer(String value, String... extra) {
		// Extra name/value pairs are added after the defaults.
		int bp = create("C_BPartner", concat(new String[] {"Value", value, "Name", "Cliente " + value, "IsCustomer", "Y", "IsVendor", "Y"}, extra)).get_ID();
		int location = create("C_Location", "Address1", "Calle 1", "City", "Santiago", "C_Country_ID", "152").get_ID();
		// One location serving as both ship-to and bill-to, so order can use it for either.
		create("C_BPartner_Location", "C_BPartner_ID", "" + bp, "C_Location_ID", "" + location, "Name", "Casa", "IsShipTo", "Y", "IsBillTo", "Y");
		return bp;
	}

	/** A product with prices on the sales (1000) and purchase (600) lists */
	static PO product(String value, int category, String... extra) {
		PO p = create("M_Product", concat(new String[] {"Value", value, "Name", "Producto " + value, "C_UOM_ID", "100",
				"M_Product_Category_ID", "" + category, "C_TaxCategory_ID", "107", "ProductType", "I"}, extra));
		// Price list version 101 gives the sales price of 1000 and 102 the purchase price of 600.
		// Every amount asserted on lines derives from these.
		create("M_ProductPrice", "M_PriceList_Version_ID", "101", "M_Product_ID", "" + p.get_ID(), "PriceList", "1000", "PriceStd", "1000");
		create("M_ProductPrice", "M_PriceList_Version_ID", "102", "M_Product_ID", "" + p.get_ID(), "PriceList", "600", "PriceStd", "600");
		return p;
	}

	/** The current cost of the product's cost row (made by ADempiere with the product) */
	static void cost(int product, int price) {
		// Only updates; if the product has no M_Cost row, nothing changes.
		sql("UPDATE M_Cost SET CurrentCostPrice=? WHERE M_Product_ID=?", price, product);
	}

	static void stock(int product, int asi, int qty) {
		// A new storage row with nothing reserved or ordered, so completions in a test reserve
		// from a known base.
		sql("INSERT INTO M_Storage (M_Storage_ID, AD_Client_ID, AD_Org_ID, M_Product_ID, M_Locator_ID, M_AttributeSetInstance_ID, QtyOnHand,"
				+ " QtyReserved, QtyOrdered) VALUES (?, 11, 11, ?, 101, ?, ?, 0, 0)", id("M_Storage"), product, asi, qty);
	}

	static int id(String table) {
		// Ids come from the client's sequence, outside any transaction.
		return DB.getNextID(Launcher.CLIENT, table, null);
	}

	/** A completed production of one kit from its components: product, qty, product, qty... */
	static int kitProduction(String docNo, int kit, int... components) {
		int production = id("M_Production");
		sql("INSERT INTO M_Production (M_Production_ID, AD_Client_ID, AD_Org_ID, DocumentNo, M_Product_ID, ProductionQty, M_Locator_ID,"
				+ " MovementDate, DocStatus, Processed, C_DocType_ID) VALUES (?, 11, 11, ?, ?, 1, 101, now(), 'CO', 'Y', 152)", production, docNo, kit);
		String prodLine = "INSERT INTO M_ProductionLine (M_ProductionLine_ID, AD_Client_ID, AD_Org_ID, M_Production_ID, Line, M_Product_ID,"
				+ " MovementQty, IsEndProduct, M_Locator_ID, Processed) VALUES (?, 11, 11, ?, ?, ?, ?, ?, 101, 'Y')";
		// The end product line is number 10, with quantity +1 and IsEndProduct Y.
		sql(prodLine, id("M_ProductionLine"), production, 10, kit, 1, "Y");
		for (int i = 0; i < components.length; i += 2)
			sql(prodLine, id("M_ProductionLine"), production, 20 + 5 * i, components[i], -components[i + 1], "N");
		return production;
	}

	/** A completed internal-use consumption of one product */
	static int kitConsumption(String docNo, int product, int qty) {
		int inventory = id("M_Inventory");
		// Written already completed, so no document processing runs. The line carries only the
		// internal-use quantity, with book and count at zero.
		sql("INSERT INTO M_Inventory (M_Inventory_ID, AD_Client_ID, AD_Org_ID, DocumentNo, M_Warehouse_ID, MovementDate, C_DocType_ID, DocStatus)"
				+ " VALUES (?, 11, 11, ?, 103, now(), 150, 'CO')", inventory, docNo);
		sql("INSERT INTO M_InventoryLine (M_InventoryLine_ID, AD_Client_ID, AD_Org_ID, M_Inventory_ID, Line, M_Product_ID, M_Locator_ID,"
				+ " QtyInternalUse, QtyBook, QtyCount) VALUES (?, 11, 11, ?, 10, ?, 101, ?, 0, 0)", id("M_InventoryLine"), inventory, product, qty);
		return inventory;
	}

	/** An order entered in the sales or purchase window, to be completed */
	static PO order(boolean so, int docType, int bp, String... extra) {
		// The location is the partner's highest-id location, which is the one customer made last.
		// Sales orders use price list 101 and purchase orders 102. DocAction CO lets doc complete
		// them.
		return create("C_Order", concat(new String[] {"IsSOTrx", so ? "Y" : "N", "C_DocTypeTarget_ID", "" + docType, "C_BPartner_ID", "" + bp,
				"C_BPartner_Location_ID", "" + DB.getSQLValue(null, "SELECT MAX(C_BPartner_Location_ID) FROM C_BPartner_Location WHERE C_BPartner_ID=?", bp),
				"M_PriceList_ID", so ? "101" : "102", "M_Warehouse_ID", "103", "SalesRep_ID", "" + repUser, "DocAction", "CO"}, extra));
	}

	static PO line(PO order, int product, int qty, String... extra) {
		// Entered and ordered quantities start equal. Extras can change QtyOrdered, as the box
		// case in the V1 test does.
		return create("C_OrderLine", concat(new String[] {"C_Order_ID", "" + order.get_ID(), "M_Product_ID", "" + product,
				"QtyEntered", "" + qty, "QtyOrdered", "" + qty}, extra));
	}

	static String refused(PO po, String action) {
		// error returns the message of whatever doc throws.
		return error(() -> doc(po, action));
	}

	static double n(PO po, String column) {
		// Returns a double so assertEquals can compare it with int literals.
		return ((BigDecimal) po.get_Value(column)).doubleValue();
	}

	static double bd(String sql, Object... params) {
		return DB.getSQLValueBD(null, sql, params).doubleValue();
	}

	// ------------------------------------------------------------------ validators

	@Test
	void purchaseLineNetAmtAddsAdjustment() {	// V1
		PO po = order(false, 121, customer);
		// Purchase price 600 × 4 + adjustment 50 = 2450.
		assertEquals(600 * 4 + 50, n(line(po, item, 4, "AJ_AdjustmentAmt", "50"), "LineNetAmt"));
		int box = create("C_UOM", "Name", "Caja 12", "X12DE355", "C12", "UOMSymbol", "C12", "StdPrecision", "0", "CostingPrecision", "0").get_ID();
		// Two boxes are entered but 24 are ordered. The expected 600 × 24 + 50 = 14450 shows the
		// amount follows QtyOrdered in the product's unit.
		assertEquals(600 * 24 + 50, n(line(po, item, 2, "QtyOrdered", "24", "C_UOM_ID", "" + box, "AJ_AdjustmentAmt", "50"), "LineNetAmt"));	// 2 boxes
		PO so = order(true, 120, customer);
		// The same adjustment on a sales line leaves 1000 × 4 = 4000.
		assertEquals(1000 * 4, n(line(so, item, 4, "AJ_AdjustmentAmt", "50"), "LineNetAmt"));	// sales lines keep ADempiere's amount
	}

	@Test
	void orderTakesUser1FromSalesRep() {	// V3
		assertEquals(100, order(true, 120, customer).get_ValueAsInt("User1_ID"));
	}

	@Test
	void customerCreditFollowsPrepareReactivateAndVoid() throws Exception {	// V7
		int bp = customer("O-CR", "SO_CreditLimit", "100000");
		String invoice = "INSERT INTO C_Invoice (C_Invoice_ID, AD_Client_ID, AD_Org_ID, C_BPartner_ID, C_DocType_ID, DocumentNo, DateInvoiced,"
				+ " C_Currency_ID, GrandTotal, IsSOTrx, IsPaid, DocStatus, Processed) VALUES (?, 11, 11, ?, 140, ?, now(), 228, ?, 'Y', 'N', 'CO', 'Y')";
		// An open, unpaid, completed invoice of 5950, written by SQL so no validator runs.
		sql(invoice, id("C_Invoice"), bp, "O-F1", 5950);
		PO first = order(true, 120, bp);
		line(first, item, 1);
		doc(first, "CO");
		PO second = order(true, 120, bp);
		line(second, item, 2);
		// Only prepared; the asserted figures show it adds to neither credit used nor open
		// balance.
		doc(second, "PR");
		String credit = "SELECT SO_CreditUsed::int || '/' || TotalOpenBalance::int FROM C_BPartner WHERE C_BPartner_ID=?";
		assertEquals("5950/7140", DB.getSQLValueString(null, credit, bp));	// open invoice / invoice + first order's 1190
		doc(first, "RE");
		assertEquals("5950/5950", DB.getSQLValueString(null, credit, bp));	// less the reactivated order's total
		sql(invoice, id("C_Invoice"), bp, "O-F2", 1190);
		doc(second, "VO");
		// Both figures now equal the two invoices, 5950 + 1190.
		assertEquals("7140/7140", DB.getSQLValueString(null, credit, bp));
		doc(first, "CO");
		String completed = DB.getSQLValueString(null, credit, bp);
		Trx trx = Trx.get(Trx.createTrxName("re"), true);	// a reactivation that a later failure undoes
		MOrder o = new MOrder(Env.getCtx(), first.get_ID(), trx.getTrxName());
		o.setDocAction("RE");
		assertTrue(o.processIt("RE"));
		// The rollback must also undo the credit change the reactivation made, so the figures
		// return to the completed state.
		trx.rollback();
		trx.close();
		assertEquals(completed, DB.getSQLValueString(null, credit, bp));
	}

	@Test
	void completedOrderOfProjectCustomerBecomesProject() throws Exception {	// V10
		// Partner group 401 is what makes this a project customer in this test.
		int bp = customer("O-PRJ", "C_BP_Group_ID", "401");
		PO o = order(true, 120, bp, "Description", "Edificio Norte");
		line(o, item, 2);
		line(o, item, 1);
		create("C_OrderLine", "C_Order_ID", "" + o.get_ID(), "C_Charge_ID", "401", "QtyEntered", "1", "QtyOrdered", "1", "PriceEntered", "5000",
				"PriceActual", "5000");
		// Completion creates the project and stores its id on the order.
		int project = doc(o, "CO").get_ValueAsInt("C_Project_ID");
		// The project name joins the document number, the partner name and the order description,
		// with status category 401 and rate 1.
		assertEquals(o.get_Value("DocumentNo") + " - Cliente O-PRJ - Edificio Norte",
				DB.getSQLValueString(null, "SELECT Name FROM C_Project WHERE C_Project_ID=? AND C_ProjectStatusCategory_ID=401 AND Rate=1", project));
		// The two item lines (2 + 1) appear as one product line and one category line of 3 units
		// at 1000, worth 3000. The charge gives its own line of 1 × 5000.
		assertEquals("Producto: Producto O-ITEM | Categoría: Standard 3 3000 | Cargo: Flete 1 5000", DB.getSQLValueString(null,
				"SELECT string_agg(Description || ' ' || PlannedQty::int || ' ' || PlannedAmt::int, ' | ' ORDER BY Line) FROM C_ProjectLine"
				+ " WHERE C_Project_ID=?", project));
		PO standard = order(true, 120, customer);
		line(standard, item, 1);
		// A customer outside that group gets no project.
		assertEquals(0, doc(standard, "CO").get_ValueAsInt("C_Project_ID"));
	}

	@Test
	void kitOrderNeedsProductionOrConsumptionWithinCost() throws Exception {	// V19
		int kit = product("O-KIT", 401).get_ID();
		stock(kit, 0, 10);
		PO o = order(true, 120, customer);
		PO kitLine = line(o, kit, 1);
		// A kit in category 401 with neither a production nor a consumption linked to its line
		// cannot be completed.
		assertEquals("El producto Producto O-KIT no tiene produccion ni consumo asociado.", refused(o, "CO"));
		Launcher.save("C_OrderLine", kitLine.get_ID(), fields("M_ProductionBatch_ID", "" + kitProduction("O-P1", kit, item, 2)));	// as P2 links it
		// Production cost 400 × 2 = 800; 30% of that is 240, within the sale price of 1000.
		assertEquals("CO", doc(o, "CO").get_Value("DocStatus"));	// 400 x 2 x 30% <= 1000
		PO consumed = order(true, 120, customer);
		PO consumedLine = line(consumed, kit, 1);
		Launcher.save("C_OrderLine", consumedLine.get_ID(), fields("M_Inventory_ID", "" + kitConsumption("O-I1", item, 10)));
		// Consuming 10 units at 400 gives 4000, and 30% is 1200. That exceeds 1000, so the same
		// 30% rule applies to consumptions.
		assertEquals("El costo del consumo no puede ser mayor a la del producto en venta (1200>1000).", refused(consumed, "CO"));
	}

	@Test
	void kitCostOfComponentsWithoutOrWithSeveralCostRows() throws Exception {	// V19
		int kit = product("O-KIT2", 401).get_ID(), several = product("O-COSTS", 105).get_ID(), none = StockTest.product("O-NOCOST");
		stock(kit, 0, 10);
		sql("INSERT INTO M_Cost (AD_Client_ID, AD_Org_ID, C_AcctSchema_ID, M_CostType_ID, M_CostElement_ID, M_Product_ID, M_AttributeSetInstance_ID,"
				+ " CurrentCostPrice) VALUES (11, 0, 101, 100, 101, ?, 0, 5000)", several);	// a Standard Costing row besides the schema's Average PO
		sql("UPDATE M_Cost SET CurrentCostPrice=100 WHERE M_Product_ID=? AND M_CostElement_ID=100", several);
		PO o = order(true, 120, customer);
		PO kitLine = line(o, kit, 1);
		Launcher.save("C_OrderLine", kitLine.get_ID(), fields("M_ProductionBatch_ID", "" + kitProduction("O-P2", kit, several, 2, none, 1)));
		// The expected 100 × 2 × 30% = 60 shows the 5000 row is ignored and the element-100 row
		// used. The product with no cost row adds 0.
		assertEquals("CO", doc(o, "CO").get_Value("DocStatus"));	// 100 x 2 x 30% + 0 <= 1000
		PO consumed = order(true, 120, customer);
		PO consumedLine = line(consumed, kit, 1);
		Launcher.save("C_OrderLine", consumedLine.get_ID(), fields("M_Inventory_ID", "" + kitConsumption("O-I2", none, 2)));
		// A consumption of only the cost-less product totals 0 and is refused on that ground.
		assertEquals("El costo del consumo no puede ser 0", refused(consumed, "CO"));
	}

	@Test
	void salesOrderCompletesAgainstStockAndReactivationReleasesReservation() throws Exception {	// V21
		int set = create("M_AttributeSet", "Name", "O-Lote RE", "IsInstanceAttribute", "Y", "IsLot", "Y").get_ID();
		int roll = product("O-ROLL-RE", 105, "M_AttributeSet_ID", "" + set).get_ID();
		int lot = create("M_AttributeSetInstance", "M_AttributeSet_ID", "" + set, "Lot", "L-RE").get_ID();
		stock(roll, lot, 10);
		PO o = order(true, 120, customer);
		PO l = line(o, roll, 3, "M_AttributeSetInstance_ID", "" + lot);
		assertEquals("CO", doc(o, "CO").get_Value("DocStatus"));
		// string_agg yields one entry per storage row. A result of just "lot:3" means the
		// reservation stayed on the lot's row and created no other row.
		String reserved = "SELECT string_agg(M_AttributeSetInstance_ID || ':' || trim_scale(QtyReserved), ',') FROM M_Storage WHERE M_Product_ID=?";
		assertEquals(lot + ":3", DB.getSQLValueString(null, reserved, roll));
		doc(o, "RE");
		assertEquals(lot + ":0", DB.getSQLValueString(null, reserved, roll));	// released on the lot's own row
		// The order line's own reservation is cleared too.
		assertEquals(0, bd("SELECT QtyReserved FROM C_OrderLine WHERE C_OrderLine_ID=?", l.get_ID()));
	}

	@Test
	void salesOrderEnteredAsPurchaseBecomesSales() {	// V21 IsSOTrx fix
		// Entered as a purchase with the sales document type 120. The validator turns it into a
		// sales order with the sales price list.
		PO o = order(false, 120, customer);
		assertTrue(o.get_ValueAsBoolean("IsSOTrx"));
		assertEquals(101, o.get_ValueAsInt("M_PriceList_ID"));
		// Exactly one issue is logged for the correction, tagged ERROR_NV and naming the order's
		// document number.
		assertEquals(1, DB.getSQLValue(null, "SELECT COUNT(*) FROM AD_Issue WHERE ReleaseTag='ERROR_NV' AND IssueSummary LIKE ?",
				"%(Order:" + o.get_Value("DocumentNo") + ")%"));
	}

	@Test
	void orderDatesAndApprovalStamp() throws Exception {	// V21 dates
		// create surfaces the refused save as an IllegalStateException carrying the validator's
		// message.
		assertTrue(assertThrows(IllegalStateException.class, () -> order(true, 120, customer, "DateOrdered", "2026-03-10",
				"DatePromised", "2026-03-01")).getMessage().contains("La Fecha Prometida no puede ser menor que la Fecha de la Orden."));
		// Setting IsReadyforApproval at creation stamps DateProcessed.
		PO o = order(true, 120, customer, "DateOrdered", "2020-01-15", "DatePromised", "2020-01-15", "IsReadyforApproval", "Y");
		Timestamp stamped = (Timestamp) o.get_Value("DateProcessed");
		assertNotNull(stamped);
		line(o, item, 1);
		// The 2020 promised date is earlier than the stamp, so completion moves it up to the
		// stamp.
		assertEquals(stamped, doc(o, "CO").get_Value("DatePromised"));	// promised no earlier than processed
	}

	@Test
	void completionRefusedForTaxesWarehouseProductionAndStock() throws Exception {	// V21 checks
		int exempt = create("C_DocType", "Name", "Orden de Venta Exenta", "PrintName", "Orden Exenta", "DocBaseType", "SOO", "DocSubTypeSO", "SO",
				"IsSOTrx", "Y", "GL_Category_ID", "108", "IsTaxExempt", "Y", "C_DocTypeShipment_ID", "130", "C_DocTypeInvoice_ID", "140").get_ID();
		PO o = order(true, exempt, customer);
		line(o, item, 1);
		// The exempt document type refuses a line that carries the item's default taxed rate.
		assertTrue(refused(o, "CO").contains("Línea 10 no puede ser afecta en documento exento."));
		o = order(true, 120, customer);
		line(o, item, 1, "C_Tax_ID", "105");
		// Tax 105 is treated as exempt, so it is refused on a taxed document.
		assertTrue(refused(o, "CO").contains("Línea 10 no puede ser exenta en documento afecto."));
		int warehouse = create("M_Warehouse", "AD_Org_ID", "0", "Value", "O-W0", "Name", "Bodega Tránsito", "C_Location_ID", "101").get_ID();
		o = order(true, 120, customer, "M_Warehouse_ID", "" + warehouse);
		create("C_OrderLine", "C_Order_ID", "" + o.get_ID(), "C_Charge_ID", "401", "QtyEntered", "1", "QtyOrdered", "1", "PriceEntered", "10");
		// A warehouse in organisation 0 triggers the message key, which is checked after trimming.
		assertEquals("WarehouseOrgConflict", refused(o, "CO").trim());
		int bom = product("O-BOM", 105, "IsBOM", "Y").get_ID();
		stock(bom, 0, 10);
		o = order(true, 120, customer);
		int l = line(o, bom, 1).get_ID();
		assertTrue(refused(o, "CO").contains("El producto Producto O-BOM no tiene una producción creada"));
		// A draft production linked to the order line produces the two messages checked below
		// instead of the one about no production.
		sql("INSERT INTO M_Production (M_Production_ID, AD_Client_ID, AD_Org_ID, DocumentNo, M_Product_ID, ProductionQty, M_Locator_ID,"
				+ " MovementDate, DocStatus, C_OrderLine_ID, C_DocType_ID) VALUES (?, 11, 11, 'O-P2', ?, 1, 101, now(), 'DR', ?, 152)",
				id("M_Production"), bom, l);
		String msg = refused(o, "CO");
		assertTrue(msg.contains("Se debe completar produccion O-P2 asociada a la linea10 producto Producto O-BOM."), msg);
		assertTrue(msg.contains("El producto Producto O-BOM tiene producciones asociadas pero ninguna está completada."), msg);
		o = order(true, 120, customer);
		line(o, item, 1000);
		// 1000 units against the fixture's 100 are refused already at prepare (PR), before
		// completion is attempted.
		assertTrue(refused(o, "PR").startsWith("No hay stock suficiente para el producto Producto O-ITEM en la línea 10 bodega Bodega."));
	}

	@Test
	void orderLineGetsCostAndCommission() {	// V22
		int commission = id("C_Commission");
		sql("INSERT INTO C_Commission (C_Commission_ID, AD_Client_ID, AD_Org_ID, Name, C_BPartner_ID, C_Currency_ID, DocBasisType, FrequencyType,"
				+ " ListDetails, IsActive) VALUES (?, 11, 0, 'Vendedor Pedidos', ?, 228, 'O', 'M', 'Y', 'Y')", commission, rep);
		// A fixed multiplier of 0.05 (IsPercentage N) for the fixture item, under a commission
		// owned by the rep partner.
		sql("INSERT INTO C_CommissionLine (C_CommissionLine_ID, AD_Client_ID, AD_Org_ID, C_Commission_ID, Line, AmtMultiplier, IsPercentage,"
				+ " M_Product_ID, IsActive) VALUES (?, 11, 0, ?, 10, 0.05, 'N', ?, 'Y')", id("C_CommissionLine"), commission, item);
		PO l = line(order(true, 120, customer), item, 2);
		// The line's cost is read from the product's M_Cost row (400).
		assertEquals(400, n(l, "CurrentCostPrice"));
		assertEquals(5, n(l, "aj_percentagefrom"));
		// The multiplier shows as 5 percent, and 2 × 1000 × 5% = 100.
		assertEquals(100, n(l, "comision"));
	}

	@Test
	void orderLineAttributesLabelCostAndChargeDelivery() throws Exception {	// V22 rules
		int set = create("M_AttributeSet", "Name", "O-Lote", "IsInstanceAttribute", "Y", "IsLot", "Y").get_ID();
		int roll = product("O-ROLL", 105, "M_AttributeSet_ID", "" + set).get_ID();
		PO o = order(true, 120, customer);
		// A product with an attribute set cannot be saved on a line without an attribute instance.
		assertTrue(assertThrows(IllegalStateException.class, () -> line(o, roll, 1)).getMessage()
				.contains("El producto 'Producto O-ROLL' requiere un conjunto de atributos. Asigne uno antes de guardar."));
		int label = product("O-LABEL", 402).get_ID();
		int bom = id("PP_Product_BOM");
		sql("INSERT INTO PP_Product_BOM (PP_Product_BOM_ID, AD_Client_ID, AD_Org_ID, M_Product_ID, Value, Name, IsActive) VALUES (?, 11, 0, ?, 'O-LABEL',"
				+ " 'Etiqueta', 'Y')", bom, label);
		sql("INSERT INTO PP_Product_BOMLine (PP_Product_BOMLine_ID, AD_Client_ID, AD_Org_ID, PP_Product_BOM_ID, Line, M_Product_ID, QtyBOM, IsActive)"
				+ " VALUES (?, 11, 0, ?, 10, ?, 0.25, 'Y')", id("PP_Product_BOMLine"), bom, item);
		stock(label, 0, 100);
		// The label's cost comes from its BOM components rather than its own cost row.
		assertEquals(100, n(line(o, label, 10), "CurrentCostPrice"));	// 0.25 x 400
		int charge = create("C_OrderLine", "C_Order_ID", "" + o.get_ID(), "C_Charge_ID", "401", "QtyEntered", "2", "QtyOrdered", "2",
				"PriceEntered", "100").get_ID();
		doc(o, "CO");
		// Consistent with the charge line counting its 2 units as delivered and reserving none.
		assertEquals(2, bd("SELECT QtyDelivered - QtyReserved FROM C_OrderLine WHERE C_OrderLine_ID=?", charge));
	}

	@Test
	void purchaseOrderWithProjectCommitsByCategory() throws Exception {	// V25
		int project = create("C_Project", "Value", "O-PRJ", "Name", "Obra Compras", "C_Currency_ID", "228").get_ID();
		PO po = order(false, 121, customer, "C_Project_ID", "" + project);
		line(po, item, 4, "AJ_AdjustmentAmt", "50");
		doc(po, "CO");
		// The line amount 600 × 4 + 50 = 2450 from V1 is committed to a phase named after the
		// product's category.
		assertEquals(2450, bd("SELECT CommittedAmt FROM C_ProjectPhase WHERE C_Project_ID=? AND Name='Compras - Standard'"
				+ " AND M_Product_Category_ID=105", project));
	}

	// ------------------------------------------------------------------ callouts

	@Test
	void attributesWrittenIntoLineDescription() {	// C1
		int set = create("M_AttributeSet", "Name", "O-Color", "IsInstanceAttribute", "Y", "IsLot", "Y").get_ID();
		int attribute = id("M_Attribute");
		sql("INSERT INTO M_Attribute (M_Attribute_ID, AD_Client_ID, AD_Org_ID, Name, AttributeValueType, IsInstanceAttribute, IsMandatory)"
				+ " VALUES (?, 11, 0, 'Color', 'S', 'Y', 'N')", attribute);
		sql("INSERT INTO M_AttributeUse (M_Attribute_ID, M_AttributeSet_ID, AD_Client_ID, AD_Org_ID, SeqNo) VALUES (?, ?, 11, 0, 10)", attribute, set);
		int asi = create("M_AttributeSetInstance", "M_AttributeSet_ID", "" + set, "Lot", "L-01").get_ID();
		sql("INSERT INTO M_AttributeInstance (M_Attribute_ID, M_AttributeSetInstance_ID, AD_Client_ID, AD_Org_ID, Value) VALUES (?, ?, 11, 0, 'Rojo')",
				attribute, asi);
		int roll = product("O-ROLL2", 105, "M_AttributeSet_ID", "" + set).get_ID();
		stock(roll, asi, 5);
		PO l = line(order(true, 120, customer), roll, 1, "Description", "Pedido urgente", "M_AttributeSetInstance_ID", "" + asi);
		// The instance's lot and attributes are appended after the existing text, separated by " |
		// ".
		assertEquals("Pedido urgente | ASI:[Lote:L-01 | Color:Rojo]", l.get_Value("Description"));
		int requisition = create("M_Requisition", "M_Warehouse_ID", "103", "AD_User_ID", "100", "DateDoc", "2026-01-10", "DateRequired",
				"2026-01-20", "PriorityRule", "5", "DocStatus", "DR", "DocAction", "CO").get_ID();
		// Requisition lines use a different format: no prefix, wider separators and a trailing
		// separator.
		assertEquals("Lote:L-01  |  Color:Rojo  |  ", create("M_RequisitionLine", "M_Requisition_ID", "" + requisition, "M_Product_ID", "" + roll,
				"Qty", "3", "M_AttributeSetInstance_ID", "" + asi).get_Value("Description"));
	}

	@Test
	void designTagInLineDescription() {	// C2
		int a = id("AJC_Designs"), b = id("AJC_Designs");
		sql("INSERT INTO AJC_Designs (AJC_Designs_ID, AD_Client_ID, Name) VALUES (?, 11, 'Guaraná'), (?, 11, 'Hoja Verde')", a, b);
		PO l = line(order(true, 120, customer), item, 1, "Description", "Pedido", "AJC_Designs_ID", "" + a);
		// The design name is appended as a tag.
		assertEquals("Pedido | Diseño: Guaraná", l.get_Value("Description"));
		// Changing the design replaces the tag instead of adding a second one.
		assertEquals("Pedido | Diseño: Hoja Verde", Launcher.save("C_OrderLine", l.get_ID(), fields("AJC_Designs_ID", "" + b)).get_Value("Description"));
		// Clearing the design removes the tag and leaves the original text.
		assertEquals("Pedido", Launcher.save("C_OrderLine", l.get_ID(), fields("AJC_Designs_ID", "null")).get_Value("Description"));
	}

	@Test
	void deliverySlotFromPartner() {	// C3
		int morning = id("AJC_ScheduleSlots"), afternoon = id("AJC_ScheduleSlots");
		sql("INSERT INTO AJC_ScheduleSlots (AJC_ScheduleSlots_ID, AD_Client_ID, Name) VALUES (?, 11, 'Mañana 9-13'), (?, 11, 'Tarde 14-18')",
				morning, afternoon);
		int bp = customer("O-SLOT");
		sql("UPDATE C_BPartner SET AJC_ScheduleSlots_ID=? WHERE C_BPartner_ID=?", morning, bp);
		PO o = order(true, 120, bp, "Description", "Portería", "DeliveryViaRule", "H");
		// With delivery rule H the order takes the partner's default slot.
		assertEquals(morning, o.get_ValueAsInt("AJC_ScheduleSlots_ID"));
		o = Launcher.save("C_Order", o.get_ID(), fields("AJC_ScheduleSlots_ID", "" + afternoon));
		// Choosing a slot appends " - " and its name to the description.
		assertEquals("Portería - Tarde 14-18", o.get_Value("Description"));
		// Switching to delivery rule P clears the slot.
		assertEquals(0, Launcher.save("C_Order", o.get_ID(), fields("DeliveryViaRule", "P")).get_ValueAsInt("AJC_ScheduleSlots_ID"));
	}

	@Test
	void adjustmentAddedToLineNetAmt() {	// C4
		PO l = line(order(true, 120, customer), item, 2);
		// Works on a GridTab so the callout runs on a field change: 2 × 1000 + 100 = 2100.
		GridTab tab = Launcher.edit("C_OrderLine", l.get_ID(), fields("AJ_AdjustmentAmt", "100"));
		assertEquals(2100, ((BigDecimal) tab.getValue("LineNetAmt")).doubleValue());
		for (Object[] again : new Object[][] {{new BigDecimal(30), 2030}, {null, 2000}}) {	// changed again, then cleared
			tab.setValue("AJ_AdjustmentAmt", again[0]);
			// setValue alone does not run callouts; processFieldChange fires them, giving 2030 for
			// 30 and 2000 for a cleared adjustment.
			tab.processFieldChange(tab.getField("AJ_AdjustmentAmt"));
			assertEquals(again[1], ((BigDecimal) tab.getValue("LineNetAmt")).intValue());
		}
	}

	@Test
	void commissionFromPercentage() {	// C5
		PO l = line(order(true, 120, customer), item, 3);
		// 3 × 1000 = 3000 at 12.5% gives a commission of 375.
		assertEquals(3000 * 0.125, n(Launcher.save("C_OrderLine", l.get_ID(), fields("aj_percentagefrom", "12.5")), "comision"));
	}

	@Test
	void lineWeightAndVolume() {	// C7
		int box = product("O-BOX", 105, "Weight", "2.5", "Volume", "0.1").get_ID();
		stock(box, 0, 10);
		PO l = line(order(true, 120, customer), box, 4);
		// Weight 2.5 × 4 = 10 and volume 0.1 × 4 = 0.4 scale with the ordered quantity.
		assertEquals(10, n(l, "Weight"));
		assertEquals(0.4, n(l, "Volume"));
	}

	@Test
	void readyForApprovalStampsDate() {	// C15
		PO o = order(true, 120, customer);
		// An order created without the flag has no stamp.
		assertNull(o.get_Value("DateProcessed"));
		// Ticking the flag in the window stamps the date.
		assertNotNull(Launcher.edit("C_Order", o.get_ID(), fields("IsReadyforApproval", "Y")).getValue("DateProcessed"));
	}

	@Test
	void projectFromSalesRep() {	// C17
		int project = create("C_Project", "Value", "O-REP", "Name", "Obra Vendedora", "C_Currency_ID", "228").get_ID();
		int seller = create("AD_User", "Name", "Vendedora Obras", "C_Project_ID", "" + project).get_ID();
		PO o = order(true, 120, customer);
		// Choosing a sales rep who has a project copies that project onto the order.
		assertEquals(project, Launcher.save("C_Order", o.get_ID(), fields("SalesRep_ID", "" + seller)).get_ValueAsInt("C_Project_ID"));
	}
}
