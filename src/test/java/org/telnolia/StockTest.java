/*
 * Exercises the stock checks on movements, shipments, receipts, inventories and consumptions.
 * Fixtures are built with raw SQL inserts, then documents are created and completed through
 * Launcher, and the test matches the refusal messages or the stored quantities. Fixtures bypass
 * the model, while the documents under test go through create, save and docAction. The customer
 * and its two addresses are cached in static fields on first use and shared by every later test in
 * the run. shipment and orderLine read those fields directly, so order or customer must have run
 * first.
 */
package org.telnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.compiere.model.MClient;
import org.compiere.model.ModelValidationEngine;
import org.compiere.model.ModelValidator;
import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.host.Launcher;
import org.telnolia.model.EKModelCopyAttributeInvoice;
import org.telnolia.model.EKModelMovementValidator;
import org.telnolia.model.EKModelProdQtySignValidator;
import org.telnolia.model.EKModelValidInOut;
import org.telnolia.model.EKModelValidInventory;
import org.telnolia.model.EKModelValidKitRaptor;
import org.telnolia.model.EKModelValidLogisASI;
import org.telnolia.model.EKModelValidProduction;
import org.telnolia.model.ModelUpdateCashBookOnCashComplete;

/** Stock: V6 movements, V14 shipments, V15 inventories, V20 complete ASI, C16 line cost, P1 consumption from an order line */
class StockTest extends AdempiereTest {

	/**
	 * Locator id kept as a string, the form create and fields take; stock, qtyOnHand and locator's
	 * callers convert with Integer.valueOf where an int is needed.
	 */
	static final String LOCATOR = "101";
	/**
	 * Set together by customer() on its first call and kept for the rest of the run; zero means
	 * not created yet.
	 */
	static int customer, shipTo, billTo;

	// ---------------------------------------------------------------- data (also used by ProductionTest)

	/** Inserts a row of client 11, org 11 with the table's next id; later column/value pairs win */
	static int row(String table, Object... cv) {
		// The LinkedHashMap keeps column order so keySet and values line up in the INSERT; a
		// repeated key overwrites the value but keeps its first position, which is how caller
		// pairs replace defaults.
		Map<String, Object> m = new LinkedHashMap<>();
		// The key is drawn with DB.getNextID for the table, and the row is written by plain SQL,
		// so no PO save logic runs for it.
		m.put(table + "_ID", DB.getNextID(Launcher.CLIENT, table, null));
		m.put("AD_Client_ID", Launcher.CLIENT);
		m.put("AD_Org_ID", Launcher.ORG);
		// cv must hold name/value pairs; an odd length throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < cv.length; i += 2)
			m.put((String) cv[i], cv[i + 1]);
		// One placeholder per column: with one caller pair the keys are the id, AD_Client_ID,
		// AD_Org_ID and that column, giving four question marks.
		sql("INSERT INTO " + table + " (" + String.join(", ", m.keySet()) + ") VALUES (" + "?, ".repeat(m.size() - 1) + "?)", m.values().toArray());
		return (Integer) m.get(table + "_ID");
	}

	static int product(String value, Object... cv) {
		// Defaults come first and the caller's pairs are appended, so a test can override, for
		// example, IsBOM or M_AttributeSet_ID; Value and Name both take the given value.
		return row("M_Product", Stream.concat(Stream.of("Value", value, "Name", value, "C_UOM_ID", 100, "M_Product_Category_ID", 105,
				"C_TaxCategory_ID", 107, "ProductType", "I", "IsStocked", "Y", "IsSold", "Y", "IsPurchased", "Y", "IsBOM", "N", "IsSummary", "N",
				"M_AttributeSetInstance_ID", 0), Arrays.stream(cv)).toArray());
	}

	/** A BOM with its component / quantity pairs */
	static int bom(int product, String value, String documentNo, int... componentQty) {
		// ValidFrom ten years back (-3650 days) keeps the BOM and its lines valid on today's date.
		int bom = row("PP_Product_BOM", "M_Product_ID", product, "Value", value, "Name", value, "DocumentNo", documentNo, "BOMType", "A",
				"BOMUse", "A", "IsDefault", "Y", "C_UOM_ID", 100, "ValidFrom", date(-3650));
		for (int i = 0; i < componentQty.length; i += 2)
			row("PP_Product_BOMLine", "PP_Product_BOM_ID", bom, "Line", 10 + 10 * i, "M_Product_ID", componentQty[i], "QtyBOM", componentQty[i + 1],
					"QtyBatch", 0, "IsQtyPercentage", "N", "Scrap", 0, "C_UOM_ID", 100, "ComponentType", "CO", "IssueMethod", "1",
					"ValidFrom", date(-3650), "IsCritical", "N");
		return bom;
	}

	static void stock(int product, String locator, int asi, int qty) {
		// Storage is written directly with nothing ordered or reserved, giving the validators a
		// known on-hand quantity for one locator and attribute instance.
		row("M_Storage", "M_Product_ID", product, "M_Locator_ID", Integer.valueOf(locator), "M_AttributeSetInstance_ID", asi, "QtyOnHand", qty,
				"QtyOrdered", 0, "QtyReserved", 0);
	}

	static int qtyOnHand(int product, String locator) {
		// Sums every attribute instance at the locator; COALESCE turns no rows into 0 instead of
		// null, and intValue drops any fraction.
		return DB.getSQLValueBD(null, "SELECT COALESCE(SUM(QtyOnHand), 0) FROM M_Storage WHERE M_Product_ID=? AND M_Locator_ID=?",
				product, Integer.valueOf(locator)).intValue();
	}

	static String locator(String value, int warehouse) {
		// Returns the new id as a string so it can go straight into create; X carries the value, Y
		// and Z are zero.
		return "" + row("M_Locator", "M_Warehouse_ID", warehouse, "Value", value, "X", value, "Y", "0", "Z", "0", "PriorityNo", 50, "IsDefault", "N");
	}

	static Timestamp date(int days) {
		// Midnight of today shifted by the given days; negative values give past dates, so -62
		// lands about two months back.
		return Timestamp.valueOf(LocalDate.now().plusDays(days).atStartOfDay());
	}

	/** An attribute instance with a lot and, for a mandatory attribute, its value */
	static int asi(int attributeSet, String lot, int attribute, String value) {
		int asi = row("M_AttributeSetInstance", "M_AttributeSet_ID", attributeSet, "Lot", lot, "Description", lot);
		// A non-positive attribute leaves the instance with only its lot; otherwise one attribute
		// value row is added under organisation 0.
		if (attribute > 0)
			sql("INSERT INTO M_AttributeInstance (M_AttributeSetInstance_ID, M_Attribute_ID, AD_Client_ID, AD_Org_ID, Value) VALUES (?, ?, 11, 0, ?)",
					asi, attribute, value);
		return asi;
	}

	/** A customer with separate ship-to and bill-to addresses */
	static int customer() {
		// Created once per run; later calls return the cached partner, and shipTo and billTo stay
		// as first set.
		if (customer == 0) {
			customer = row("C_BPartner", "Value", "I6-CLI", "Name", "Cliente Stock", "C_BP_Group_ID", 103, "IsCustomer", "Y", "IsVendor", "N",
					"IsSummary", "N", "M_PriceList_ID", 101, "C_PaymentTerm_ID", 105, "SO_CreditLimit", 0);
			shipTo = row("C_BPartner_Location", "C_BPartner_ID", customer, "C_Location_ID", 101, "Name", "Despacho", "IsShipTo", "Y", "IsBillTo", "N");
			billTo = row("C_BPartner_Location", "C_BPartner_ID", customer, "C_Location_ID", 101, "Name", "Factura", "IsShipTo", "N", "IsBillTo", "Y");
		}
		return customer;
	}

	static int order(String docStatus, Timestamp date, int warehouse) {
		// A CO status fills in the actual doc type, DocAction CL, Processed and IsApproved as on a
		// completed order; any other status leaves the actual doc type 0 and the action CO.
		boolean co = "CO".equals(docStatus);
		// Arguments are evaluated left to right, so customer() runs before shipTo and billTo are
		// read later in this same call; moving those pairs ahead of it would insert zero on the
		// first call.
		return row("C_Order", "DocumentNo", "NV-I6", "C_DocType_ID", co ? 120 : 0, "C_DocTypeTarget_ID", 120, "IsSOTrx", "Y",
				"DocStatus", docStatus, "DocAction", co ? "CL" : "CO", "Processed", co ? "Y" : "N", "C_BPartner_ID", customer(),
				"C_BPartner_Location_ID", shipTo, "Bill_BPartner_ID", customer, "Bill_Location_ID", billTo, "M_Warehouse_ID", warehouse,
				"M_PriceList_ID", 101, "C_Currency_ID", 228, "C_PaymentTerm_ID", 105, "DateOrdered", date, "DatePromised", date, "DateAcct", date,
				"SalesRep_ID", 100, "DeliveryRule", "A", "DeliveryViaRule", "P", "InvoiceRule", "I", "FreightCostRule", "I", "PaymentRule", "P",
				"PriorityRule", "5", "IsApproved", co ? "Y" : "N", "IsSelfService", "N", "IsDropShip", "N", "Posted", "N");
	}

	static int orderLine(int order, int product, int qty, int asi) {
		// Reads customer and shipTo directly, so an order must already exist; LineNetAmt is 1000
		// per unit, 3000 for a quantity of 3, and the warehouse is copied from the order.
		return row("C_OrderLine", "C_Order_ID", order, "Line", 10, "C_BPartner_ID", customer, "C_BPartner_Location_ID", shipTo, "M_Product_ID", product,
				"C_UOM_ID", 100, "C_Tax_ID", 104, "C_Currency_ID", 228, "QtyEntered", qty, "QtyOrdered", qty, "QtyReserved", 0, "QtyDelivered", 0,
				"QtyInvoiced", 0, "PriceEntered", 1000, "PriceActual", 1000, "PriceList", 1000, "LineNetAmt", 1000 * qty, "IsDescription", "N",
				"M_AttributeSetInstance_ID", asi, "CurrentCostPrice", 500, "Description", "Pedido especial",
				"M_Warehouse_ID", DB.getSQLValue(null, "SELECT M_Warehouse_ID FROM C_Order WHERE C_Order_ID=?", order));
	}

	/** A check of the plug-in turned off (AbstractValidatingEKModel) or a setting, for client 11; null value removes it */
	static void setting(String name, String value) {
		// Deleting first keeps at most one client-level row per name, so a second call replaces
		// the value.
		sql("DELETE FROM AD_SysConfig WHERE Name=? AND AD_Client_ID=11", name);
		if (value != null)
			row("AD_SysConfig", "AD_Org_ID", 0, "Name", name, "Value", value, "ConfigurationLevel", "C", "EntityType", "U");
	}

	static String status(String table, int id) {
		// The key column is built as the table name plus _ID, so it only fits tables named that
		// way.
		return DB.getSQLValueString(null, "SELECT DocStatus FROM " + table + " WHERE " + table + "_ID=?", id);
	}

	// ---------------------------------------------------------------- V6

	@Test
	void movementKeepsTheSourceStock() throws Exception {	// V6
		int p = product("V6-P");
		stock(p, LOCATOR, 0, 3);
		String to = locator("V6-B", 103);
		PO mov = create("M_Movement", "C_DocType_ID", "151");
		PO line = create("M_MovementLine", "M_Movement_ID", "" + mov.get_ID(), "M_Product_ID", "" + p, "M_Locator_ID", LOCATOR,
				"M_LocatorTo_ID", to, "MovementQty", "5");
		// Moving 5 from a locator holding 3 must be refused, and the message must report both
		// numbers.
		String e = error(() -> Launcher.docAction("M_Movement", mov.get_ID(), "CO"));
		assertTrue(e.contains("quedaría stock negativo en el origen") && e.contains("Disponible en origen: 3") && e.contains("Requerido para mover: 5"), e);
		Launcher.save("M_MovementLine", line.get_ID(), fields("MovementQty", "2"));
		// With 2 moved the movement completes, leaving 2 at the target and 1 at the source;
		// voiding must then put all 3 back at the source.
		assertEquals("CO", Launcher.docAction("M_Movement", mov.get_ID(), "CO").get_Value("DocStatus"));
		assertEquals(2, qtyOnHand(p, to));
		assertEquals(1, qtyOnHand(p, LOCATOR));
		assertEquals("VO", Launcher.docAction("M_Movement", mov.get_ID(), "VO").get_Value("DocStatus"));	// the stock goes back
		assertEquals(0, qtyOnHand(p, to));
		assertEquals(3, qtyOnHand(p, LOCATOR));
	}

	// ---------------------------------------------------------------- V14

	static PO shipment(int order) {
		// Reads the cached customer and ship-to address, so order() must run first; MovementDate
		// is yesterday, and completion is expected to move it to today.
		return create("M_InOut", "C_DocType_ID", "130", "C_BPartner_ID", "" + customer, "C_BPartner_Location_ID", "" + shipTo,
				"M_Warehouse_ID", "103", "C_Order_ID", "" + order, "MovementType", "C-", "MovementDate", "" + date(-1));
	}

	@Test
	void shipmentTakesTheDteTypeAndStaysWithinStockAndOrder() throws Exception {	// V14
		int p = product("V14-P");
		stock(p, LOCATOR, 0, 4);
		int order = order("CO", date(0), 103);
		int ol = orderLine(order, p, 5, 0);
		// While the order's doc type 120 has no shipment DTE type, creating the shipment itself is
		// refused.
		assertTrue(error(() -> shipment(order)).contains("Tipo de Documento DTE para la Entrega no seteado"));
		// The doc type row is shared with other tests, so the finally block sets the column back
		// to NULL whatever the outcome.
		sql("UPDATE C_DocType SET C_DocTypeShipmentDTE_ID=172 WHERE C_DocType_ID=120");
		try {
			PO io = shipment(order);
			// The shipment asked for doc type 130 but is saved with 172, the DTE type just set on
			// the order's doc type.
			assertEquals(172, io.get_ValueAsInt("C_DocType_ID"));
			PO line = create("M_InOutLine", "M_InOut_ID", "" + io.get_ID(), "C_OrderLine_ID", "" + ol, "M_Product_ID", "" + p, "M_Locator_ID", LOCATOR,
					"C_UOM_ID", "100", "QtyEntered", "6", "MovementQty", "6");
			// Shipping 6 exceeds both the stock of 4 and the ordered 5, so the message must name
			// both limits.
			String e = error(() -> Launcher.docAction("M_InOut", io.get_ID(), "CO"));
			assertTrue(e.contains("quedaría stock negativo.") && e.contains("Stock disponible: 4") && e.contains("Cantidad Pedida: 5")
					&& e.contains("No se puede entregar más cantidad que la Nota de Venta"), e);
			Launcher.save("M_InOutLine", line.get_ID(), fields("QtyEntered", "4", "MovementQty", "4"));
			PO done = Launcher.docAction("M_InOut", io.get_ID(), "CO");
			assertEquals("CO", done.get_Value("DocStatus"));
			// Created with yesterday's date, the completed shipment must carry today's
			// MovementDate.
			assertEquals(LocalDate.now(), ((Timestamp) done.get_Value("MovementDate")).toLocalDateTime().toLocalDate());
			assertEquals(0, qtyOnHand(p, LOCATOR));
		} finally {
			sql("UPDATE C_DocType SET C_DocTypeShipmentDTE_ID=NULL WHERE C_DocType_ID=120");
		}
	}

	@Test
	void shipmentStockCountsItsLinesTogetherInTheStockUom() throws Exception {	// V14
		int p = product("V14-S"), box = product("V14-B");
		// The conversion applies to the box product only, from UOM 100 to 101 with DivideRate 12.
		row("C_UOM_Conversion", "M_Product_ID", box, "C_UOM_ID", 100, "C_UOM_To_ID", 101, "MultiplyRate", new BigDecimal("0.083333333333"),
				"DivideRate", 12);	// a box of 12
		stock(p, LOCATOR, 0, 4);
		stock(box, LOCATOR, 0, 4);
		int order = order("CO", date(0), 103);
		sql("UPDATE C_Order SET Bill_Location_ID=C_BPartner_Location_ID WHERE C_Order_ID=?", order);	// no DTE shipment type needed
		PO io = shipment(order);
		// Two lines of 3 for the same product each fit the stock of 4 alone, so an error showing 6
		// required proves the lines are summed.
		for (int i = 0; i < 2; i++)
			create("M_InOutLine", "M_InOut_ID", "" + io.get_ID(), "C_OrderLine_ID", "" + orderLine(order, p, 3, 0), "M_Product_ID", "" + p,
					"M_Locator_ID", LOCATOR, "C_UOM_ID", "100", "QtyEntered", "3", "MovementQty", "3");
		String e = error(() -> Launcher.docAction("M_InOut", io.get_ID(), "CO"));
		assertTrue(e.contains("quedaría stock negativo.") && e.contains("Stock disponible: 4") && e.contains("Requerido: 6"), e);
		PO boxes = shipment(order);
		// One unit entered in UOM 101 is 12 in MovementQty, and 12 is what the error must show, so
		// the check counts the stock quantity, not QtyEntered.
		create("M_InOutLine", "M_InOut_ID", "" + boxes.get_ID(), "C_OrderLine_ID", "" + orderLine(order, box, 12, 0), "M_Product_ID", "" + box,
				"M_Locator_ID", LOCATOR, "C_UOM_ID", "101", "QtyEntered", "1", "MovementQty", "12");
		e = error(() -> Launcher.docAction("M_InOut", boxes.get_ID(), "CO"));
		assertTrue(e.contains("Stock disponible: 4") && e.contains("Requerido: 12"), e);
	}

	/** The validators registered for one client answer that client, not the user's */
	@Test
	void validatorsRegisteredForTheirClient() {	// V20, V6, V14, V15, V19, V24, V8, V26, V2
		// Each validator is initialised for client 1000 and must then report that client; the
		// class name labels whichever assertion fails.
		MClient other = MClient.get(Env.getCtx(), 1000);
		for (ModelValidator v : new ModelValidator[] {new EKModelValidLogisASI(), new EKModelMovementValidator(), new EKModelValidInOut(),
				new EKModelValidInventory(), new EKModelValidKitRaptor(), new EKModelValidProduction(), new EKModelProdQtySignValidator(),
				new ModelUpdateCashBookOnCashComplete(), new EKModelCopyAttributeInvoice()}) {
			v.initialize(ModelValidationEngine.get(), other);
			assertEquals(1000, v.getAD_Client_ID(), v.getClass().getSimpleName());
		}
	}

	@Test
	void receiptLotAndInvoicePeriod() throws Exception {	// V14: a lot in stock is not received again; a shipment stays in its invoice's period
		int set = row("M_AttributeSet", "Name", "V14-S", "IsLot", "Y", "IsSerNo", "N", "IsGuaranteeDate", "N", "IsInstanceAttribute", "Y", "MandatoryType", "N");
		int p = product("V14-L", "M_AttributeSet_ID", set);
		stock(p, LOCATOR, asi(set, "V14-L1", 0, null), 2);
		PO receipt = create("M_InOut", "IsSOTrx", "N", "C_DocType_ID", "131", "C_BPartner_ID", "" + customer(), "C_BPartner_Location_ID", "" + shipTo,
				"M_Warehouse_ID", "103", "MovementType", "V+");
		// The stocked lot is V14-L1 and this instance uses v14-l1, so the refusal shows the lot
		// match ignores letter case.
		assertTrue(error(() -> create("M_InOutLine", "M_InOut_ID", "" + receipt.get_ID(), "M_Product_ID", "" + p, "M_Locator_ID", LOCATOR,
				"C_UOM_ID", "100", "QtyEntered", "1", "MovementQty", "1", "M_AttributeSetInstance_ID", "" + asi(set, "v14-l1", 0, null)))
				.contains("No se puede usar el lote 'v14-l1' porque ya existe para este producto."));

		int q = product("V14-Q");
		stock(q, LOCATOR, 0, 1);
		int order = order("CO", date(0), 103);
		sql("UPDATE C_Order SET Bill_Location_ID=C_BPartner_Location_ID WHERE C_Order_ID=?", order);	// no DTE shipment type needed
		PO io = shipment(order);
		PO line = create("M_InOutLine", "M_InOut_ID", "" + io.get_ID(), "C_OrderLine_ID", "" + orderLine(order, q, 1, 0), "M_Product_ID", "" + q,
				"M_Locator_ID", LOCATOR, "C_UOM_ID", "100", "QtyEntered", "1", "MovementQty", "1");
		// The completed invoice is dated 62 days back and tied to the shipment line through
		// M_InOutLine_ID, so it cannot share the shipment's current month.
		int invoice = row("C_Invoice", "IsSOTrx", "Y", "DocStatus", "CO", "C_DocType_ID", 140, "C_BPartner_ID", customer, "DateInvoiced", date(-62),
				"DateAcct", date(-62));
		row("C_InvoiceLine", "C_Invoice_ID", invoice, "M_InOutLine_ID", line.get_ID(), "M_Product_ID", q, "QtyInvoiced", 1);
		assertTrue(error(() -> Launcher.docAction("M_InOut", io.get_ID(), "CO")).contains("debe estar en el mismo período que la factura de origen"));
	}

	// ---------------------------------------------------------------- V15, C16

	static PO consumption(Object project, Object projectLine) {
		// The ids are concatenated into strings, so passing an empty string leaves the project or
		// project line unset.
		return create("M_Inventory", "C_DocType_ID", "170", "M_Warehouse_ID", "103", "C_Project_ID", "" + project, "C_ProjectLine_ID", "" + projectLine);
	}

	@Test
	void consumptionNeedsProjectQtyAndStock() throws Exception {	// V15
		int p = product("V15-P");
		stock(p, LOCATOR, 0, 10);
		int project = row("C_Project", "Value", "V15", "Name", "V15", "C_Currency_ID", 228, "IsSummary", "N", "IsCommitment", "N",
				"IsCommitCeiling", "N", "Processed", "N", "ProjectCategory", "N", "ProjectLineLevel", "P", "ProjInvoiceRule", "-");
		int projectLine = row("C_ProjectLine", "C_Project_ID", project, "Line", 10, "PlannedQty", 1, "IsPrinted", "Y", "Processed", "N", "DoPricing", "N");
		// The header is refused first for the missing project and then, with the project given,
		// for the missing project line.
		assertTrue(error(() -> consumption("", "")).contains("No se puede guardar el consumo: debe tener un Proyecto asociado."));
		assertTrue(error(() -> consumption(project, "")).contains("No se puede guardar el consumo: debe tener un Subproyecto asociado."));
		PO inv = consumption(project, projectLine);
		// A zero QtyInternalUse is refused when the line is saved, not at completion.
		assertTrue(error(() -> create("M_InventoryLine", "M_Inventory_ID", "" + inv.get_ID(), "M_Locator_ID", LOCATOR, "M_Product_ID", "" + p,
				"QtyInternalUse", "0", "C_Charge_ID", "110")).contains("No se puede guardar la línea: la cantidad debe ser mayor a 0."));
		PO line = create("M_InventoryLine", "M_Inventory_ID", "" + inv.get_ID(), "M_Locator_ID", LOCATOR, "M_Product_ID", "" + p,
				"QtyInternalUse", "12", "C_Charge_ID", "110");
		// Consuming 12 of 10 is refused at completion; lowering it to 7 then completes and leaves
		// 3.
		String e = error(() -> Launcher.docAction("M_Inventory", inv.get_ID(), "CO"));
		assertTrue(e.contains("Disponible: 10") && e.contains("Intento de consumo: 12") && e.contains("dejaría el stock negativo"), e);
		Launcher.save("M_InventoryLine", line.get_ID(), fields("QtyInternalUse", "7"));
		assertEquals("CO", Launcher.docAction("M_Inventory", inv.get_ID(), "CO").get_Value("DocStatus"));
		assertEquals(3, qtyOnHand(p, LOCATOR));
	}

	@Test
	void inventoryLotAndWarehouse() throws Exception {	// V15: a lot in stock is not counted again; every line in the header's warehouse
		int set = row("M_AttributeSet", "Name", "V15-S", "IsLot", "Y", "IsSerNo", "N", "IsGuaranteeDate", "N", "IsInstanceAttribute", "Y", "MandatoryType", "N");
		int p = product("V15-L", "M_AttributeSet_ID", set);
		stock(p, LOCATOR, asi(set, "V15-L1", 0, null), 2);
		PO inv = create("M_Inventory", "C_DocType_ID", "150", "M_Warehouse_ID", "103");
		// The lot text matches the stocked instance exactly, so the count line is refused on save.
		assertTrue(error(() -> create("M_InventoryLine", "M_Inventory_ID", "" + inv.get_ID(), "M_Locator_ID", LOCATOR, "M_Product_ID", "" + p,
				"QtyCount", "1", "M_AttributeSetInstance_ID", "" + asi(set, "V15-L1", 0, null))).contains("No se puede usar el lote 'V15-L1'"));
		int warehouse = row("M_Warehouse", "Value", "V15-W", "Name", "Bodega V15", "C_Location_ID", 101, "Separator", "*", "IsInTransit", "N");
		// This line's locator belongs to a newly inserted warehouse, not the header's 103; the
		// line saves, but completion is refused.
		create("M_InventoryLine", "M_Inventory_ID", "" + inv.get_ID(), "M_Locator_ID", locator("V15-X", warehouse), "M_Product_ID", "" + product("V15-P2"),
				"QtyCount", "1");
		assertTrue(error(() -> Launcher.docAction("M_Inventory", inv.get_ID(), "CO"))
				.contains("Existen líneas con ubicación vacía o pertenecientes a otra bodega distinta a la cabecera."));
	}

	@Test
	void inventoryLineCostFromTheProduct() throws Exception {	// C16
		int p = product("C16-P", "CurrentCostPrice", 350);
		PO inv = create("M_Inventory", "C_DocType_ID", "150", "M_Warehouse_ID", "103");
		String cost = "SELECT COALESCE(CurrentCostPrice, 0) FROM M_InventoryLine WHERE M_InventoryLine_ID=?";
		// Without the setting the line's cost stays empty, read as 0 through COALESCE.
		assertEquals(0, DB.getSQLValue(null, cost, create("M_InventoryLine", "M_Inventory_ID", "" + inv.get_ID(), "M_Locator_ID", LOCATOR,
				"M_Product_ID", "" + p).get_ID()));
		// The setting is a client-level AD_SysConfig row; finally removes it so other tests see
		// the default.
		setting("INVLINE_SET_COST_FROM_PRODUCT", "Y");
		try {
			assertEquals(350, DB.getSQLValue(null, cost, create("M_InventoryLine", "M_Inventory_ID", "" + inv.get_ID(), "M_Locator_ID", LOCATOR,
					"M_Product_ID", "" + p).get_ID()));
		} finally {
			setting("INVLINE_SET_COST_FROM_PRODUCT", null);
		}
	}

	// ---------------------------------------------------------------- V20

	@Test
	void documentsNeedACompleteAttributeInstance() throws Exception {	// V20
		int set = row("M_AttributeSet", "Name", "V20-S", "IsLot", "Y", "IsSerNo", "N", "IsGuaranteeDate", "N", "IsInstanceAttribute", "Y", "MandatoryType", "N");
		// A mandatory instance attribute joined to the set through M_AttributeUse; noColor below
		// lacks its value and full has it.
		int color = row("M_Attribute", "Name", "Color", "AttributeValueType", "S", "IsInstanceAttribute", "Y", "IsMandatory", "Y");
		sql("INSERT INTO M_AttributeUse (M_AttributeSet_ID, M_Attribute_ID, AD_Client_ID, AD_Org_ID, SeqNo) VALUES (?, ?, 11, 0, 10)", set, color);
		int p = product("V20-P", "M_AttributeSet_ID", set);
		int noColor = asi(set, "V20-A", 0, null), full = asi(set, "V20-B", color, "Rojo");
		stock(p, LOCATOR, noColor, 5);
		stock(p, LOCATOR, full, 5);
		PO mov = create("M_Movement", "C_DocType_ID", "151");
		PO line = create("M_MovementLine", "M_Movement_ID", "" + mov.get_ID(), "M_Product_ID", "" + p, "M_Locator_ID", LOCATOR,
				"M_LocatorTo_ID", locator("V20-B", 103), "MovementQty", "1");
		// A line with no instance at all is listed by document, line and product.
		String e = error(() -> Launcher.docAction("M_Movement", mov.get_ID(), "CO"));
		assertTrue(e.startsWith("No es posible completar. Debe ingresar ASI completo en las líneas:")
				&& e.contains("Movimiento (Origen) | Línea 10 | Producto: V20-P → FALTA seleccionar Lote/Serie (ASI no ingresado)"), e);
		Launcher.save("M_MovementLine", line.get_ID(), fields("M_AttributeSetInstance_ID", "" + noColor));
		// An instance that has the lot but not the mandatory Color is refused, and the message
		// names the attribute.
		assertTrue(error(() -> Launcher.docAction("M_Movement", mov.get_ID(), "CO")).contains("Falta atributo obligatorio: Color"));
		// Both the source and target instance are set to the complete one before the movement
		// completes.
		Launcher.save("M_MovementLine", line.get_ID(), fields("M_AttributeSetInstance_ID", "" + full, "M_AttributeSetInstanceTo_ID", "" + full));
		assertEquals("CO", Launcher.docAction("M_Movement", mov.get_ID(), "CO").get_Value("DocStatus"));

		// an inventory count asks it only of the lines counted
		PO inv = create("M_Inventory", "C_DocType_ID", "150", "M_Warehouse_ID", "103");
		// The line counts 0 and carries no attribute instance.
		create("M_InventoryLine", "M_Inventory_ID", "" + inv.get_ID(), "M_Locator_ID", LOCATOR, "M_Product_ID", "" + p, "QtyCount", "0");
		assertEquals("CO", Launcher.docAction("M_Inventory", inv.get_ID(), "CO").get_Value("DocStatus"));
	}

	// ---------------------------------------------------------------- P1

	@Test
	void consumptionFromAnOrderLineBom() throws Exception {	// P1
		// The kit uses a×2 and b×1, so an order line of 3 kits must consume 6 of a and 3 of b,
		// each with charge 110 at locator 101.
		int a = product("P1-A"), b = product("P1-B"), kit = product("P1-K", "IsBOM", "Y");
		bom(kit, "P1-K", "P1-K", a, 2, b, 1);
		int ol = orderLine(order("CO", date(0), 103), kit, 3, 0);
		ProcessInfo pi = Launcher.process("EKProcessCreateInventoryFromOrderline", null, 0, fields("C_OrderLine_ID", "" + ol));
		assertTrue(pi.getSummary().startsWith("Se creo consumo: "), pi.getSummary());
		int inv = DB.getSQLValue(null, "SELECT M_Inventory_ID FROM C_OrderLine WHERE C_OrderLine_ID=?", ol);
		// The consumption is linked both ways: the order line points at the inventory, and the
		// inventory of doc type 170 points back at the line.
		assertEquals(ol, DB.getSQLValue(null, "SELECT C_OrderLine_ID FROM M_Inventory WHERE M_Inventory_ID=? AND C_DocType_ID=170", inv));
		// The aggregate orders by product id and a was created before b, so a's line is expected
		// first.
		assertEquals(a + ":6:110:101," + b + ":3:110:101", DB.getSQLValueString(null, "SELECT string_agg(M_Product_ID || ':' || QtyInternalUse || ':'"
				+ " || C_Charge_ID || ':' || M_Locator_ID, ',' ORDER BY M_Product_ID) FROM M_InventoryLine WHERE M_Inventory_ID=?", inv));
		// A second run for the same line is refused instead of producing a second consumption.
		pi = Launcher.process("EKProcessCreateInventoryFromOrderline", null, 0, fields("C_OrderLine_ID", "" + ol));
		assertTrue(pi.isError() && pi.getSummary().contains("Ya existe un consumo interno para esta linea."), pi.getSummary());
	}

	@Test
	void consumptionFromTheActiveBomLines() throws Exception {	// P1: a replaced BOM and a removed component are not consumed
		int a = product("P1B-A"), b = product("P1B-B"), kit = product("P1B-K", "IsBOM", "Y");
		// The older BOM, which would consume b×5, is deactivated before the current one is
		// created.
		sql("UPDATE PP_Product_BOM SET IsActive='N' WHERE PP_Product_BOM_ID=?", bom(kit, "P1B-K0", "P1B-K0", b, 5));
		int active = bom(kit, "P1B-K", "P1B-K", a, 2, b, 1);
		// Deactivating b's line in the current BOM leaves only a, so 3 kits must consume a:6 and
		// nothing else.
		sql("UPDATE PP_Product_BOMLine SET IsActive='N' WHERE PP_Product_BOM_ID=? AND M_Product_ID=?", active, b);
		int ol = orderLine(order("CO", date(0), 103), kit, 3, 0);
		Launcher.process("EKProcessCreateInventoryFromOrderline", null, 0, fields("C_OrderLine_ID", "" + ol));
		assertEquals(a + ":6", DB.getSQLValueString(null, "SELECT string_agg(il.M_Product_ID || ':' || il.QtyInternalUse, ',') FROM M_InventoryLine il"
				+ " JOIN C_OrderLine ol ON ol.M_Inventory_ID=il.M_Inventory_ID WHERE ol.C_OrderLine_ID=?", ol));
	}

	@Test
	void noConsumptionForALineThatCannotBeLinked() throws Exception {	// P1: the line is refused by the shop's check, so no unlinked consumption stays
		int set = row("M_AttributeSet", "Name", "P1L-S", "IsLot", "Y", "IsSerNo", "N", "IsGuaranteeDate", "N", "IsInstanceAttribute", "Y", "MandatoryType", "N");
		int kit = product("P1L-K", "IsBOM", "Y", "M_AttributeSet_ID", set);
		bom(kit, "P1L-K", "P1L-K", product("P1L-A"), 1);
		int ol = orderLine(order("CO", date(0), 103), kit, 3, 0);	// taken before the kit was put under lot control
		// The kit now has an attribute set but the order line has instance 0, so the process must
		// fail with the attribute-set message.
		ProcessInfo pi = Launcher.process("EKProcessCreateInventoryFromOrderline", null, 0, fields("C_OrderLine_ID", "" + ol));
		assertTrue(pi.isError() && pi.getSummary().contains("requiere un conjunto de atributos"), pi.getSummary());
		// No inventory may remain linked to the line after the failure.
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM M_Inventory WHERE C_OrderLine_ID=?", ol));
	}
}
