/*
 * Checks production documents: the signs of line quantities, lot, stock and date checks on
 * completion, completion of a linked sales order, and batch values passed to productions. It also
 * covers callout warnings, plus the processes that build productions from sales orders or
 * movements and that swap or add materials by width. Fixtures come from the StockTest helpers, and
 * both production and batchProduction end by preparing the document, which creates its lines from
 * the BOM. lines() renders those lines as product:qty for exact comparison. Direct SQL puts
 * records into states the window would refuse, and shared settings and document-type changes are
 * restored in finally blocks.
 */
package org.telnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnolia.StockTest.LOCATOR;
import static org.telnolia.StockTest.asi;
import static org.telnolia.StockTest.bom;
import static org.telnolia.StockTest.date;
import static org.telnolia.StockTest.locator;
import static org.telnolia.StockTest.order;
import static org.telnolia.StockTest.orderLine;
import static org.telnolia.StockTest.product;
import static org.telnolia.StockTest.row;
import static org.telnolia.StockTest.setting;
import static org.telnolia.StockTest.status;
import static org.telnolia.StockTest.stock;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Stream;

import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.Test;
import org.telnolia.host.Launcher;
import org.telnolia.process.ProductionMaterialAdjuster;

/** Productions: V8 quantity signs, V24 lots / dates / stock / linked order, P2, P3, P12, P13, C8, C9, C18 */
class ProductionTest extends AdempiereTest {

	/**
	 * Fixed product ids that the width switch and the adjuster add as lines; tests use them to
	 * spell out the expected lines.
	 */
	static final int INK = 1053205, BOX = 1053233, CONE = 1053240;

	/** A production entered in its window and prepared (lines from the BOM) */
	static int production(String docType, int product, int bom, int qty, String... more) throws Exception {
		// Defaults come first, then the caller's pairs; qty may be negative, as for an unpacking.
		PO p = create("M_Production", Stream.concat(Stream.of("C_DocType_ID", docType, "M_Product_ID", "" + product,
				"PP_Product_BOM_ID", "" + bom, "M_Locator_ID", LOCATOR, "ProductionQty", "" + qty, "MovementDate", "" + date(0)), Arrays.stream(more)).toArray(String[]::new));
		// Preparing fills the lines from the BOM, so callers can read them as soon as this
		// returns.
		Launcher.docAction("M_Production", p.get_ID(), "PR");
		return p.get_ID();
	}

	/** A production of a batch (ADempiere 3.9.4 moves stock, and lets line quantities change, only for those), prepared */
	static int batchProduction(int product, int bom, int qty, String batchStatus, int orderLine) throws Exception {
		// A completed batch is stored processed with DocAction CL; any other status gets DocAction
		// CO and Processed N.
		boolean co = "CO".equals(batchStatus);
		int batch = row("M_ProductionBatch", "DocumentNo", "LP-I6", "C_DocType_ID", 152, "M_Product_ID", product, "M_Locator_ID", 101, "TargetQty", qty,
				"QtyCompleted", 0, "QtyOrdered", 0, "QtyReserved", 0, "CountOrder", 0, "MovementDate", date(0), "DocStatus", batchStatus,
				"DocAction", co ? "CL" : "CO", "Processed", co ? "Y" : "N", "Posted", "N", "PP_Product_BOM_ID", bom);
		// With no order line, C_OrderLine_ID is passed as an empty string; product and BOM are not
		// given here, so the production gets them from the batch.
		PO p = create("M_Production", "C_DocType_ID", "152", "M_ProductionBatch_ID", "" + batch, "C_OrderLine_ID", orderLine > 0 ? "" + orderLine : "");
		Launcher.docAction("M_Production", p.get_ID(), "PR");
		return p.get_ID();
	}

	/** The production's lines as product:qty, in the order they were made */
	static String lines(int production) {
		// trim_scale drops trailing zeros so a quantity prints as 3 or -115.2, and ordering by
		// line id puts the end product, made first, ahead of its components; inactive lines are
		// left out.
		return DB.getSQLValueString(null, "SELECT string_agg(M_Product_ID || ':' || trim_scale(MovementQty), ',' ORDER BY M_ProductionLine_ID)"
				+ " FROM M_ProductionLine WHERE M_Production_ID=? AND IsActive='Y'", production);
	}

	static int line(int production, int product) {
		// Expects a single line for the product in that production.
		return DB.getSQLValue(null, "SELECT M_ProductionLine_ID FROM M_ProductionLine WHERE M_Production_ID=? AND M_Product_ID=?", production, product);
	}

	// ---------------------------------------------------------------- V8

	@Test
	void onlyTheEndProductIsPositive() throws Exception {	// V8
		// Each kit takes 2 of the component.
		int comp = product("V8-C"), kit = product("V8-K", "IsBOM", "Y"), bom = bom(kit, "V8-K", "V8-K", comp, 2);
		int prod = production("152", kit, bom, 3);
		// 3 kits consume 3 × 2 = 6 components, the only negative line.
		assertEquals(kit + ":3," + comp + ":-6", lines(prod));
		// A component line with a positive quantity is refused in a production.
		assertTrue(error(() -> create("M_ProductionLine", "M_Production_ID", "" + prod, "M_Product_ID", "" + comp, "M_Locator_ID", LOCATOR,
				"MovementQty", "1")).contains("Solo el 'Producto final' puede tener cantidad positiva en Producción"));
		int unpack = production("171", kit, bom, -1);	// Desempaque: the end product goes out, its components come in
		// One kit out returns 1 × 2 = 2 components.
		assertEquals(kit + ":-1," + comp + ":2", lines(unpack));
		// The reverse rule holds here: a negative component line is refused.
		assertTrue(error(() -> create("M_ProductionLine", "M_Production_ID", "" + unpack, "M_Product_ID", "" + comp, "M_Locator_ID", LOCATOR,
				"MovementQty", "-1")).contains("Solo el 'Producto final' puede tener cantidad negativa en Desempaque"));
	}

	// ---------------------------------------------------------------- V24, C18

	@Test
	void productionCompletesItsSalesOrder() throws Exception {	// V24
		int set = row("M_AttributeSet", "Name", "V24-S", "IsLot", "Y", "IsSerNo", "N", "IsGuaranteeDate", "N", "IsInstanceAttribute", "Y", "MandatoryType", "N");
		int comp = product("V24-C", "M_AttributeSet_ID", set), kit = product("V24-K", "IsBOM", "Y", "M_AttributeSet_ID", set);
		int bom = bom(kit, "V24-K", "V24-K", comp, 1);
		// Three lots: one to hold a single unit, one to hold five, and one for the kit being made.
		int used = asi(set, "V24-L1", 0, null), inStock = asi(set, "V24-L2", 0, null), made = asi(set, "V24-N", 0, null);
		stock(comp, LOCATOR, used, 1);
		stock(comp, LOCATOR, inStock, 5);
		// A draft order with one line for 2 kits, which the batch production is linked to.
		int order = order("DR", date(0), 103), ol = orderLine(order, kit, 2, 0);
		int prod = batchProduction(kit, bom, 2, "CO", ol), compLine = line(prod, comp);
		// A new instance whose lot differs from V24-L1 only in case is refused as already used in
		// production for this product.
		assertTrue(error(() -> Launcher.save("M_ProductionLine", compLine, fields("M_AttributeSetInstance_ID", "" + asi(set, "v24-l1", 0, null))))
				.contains("No se puede usar el lote 'v24-l1' porque ya fue utilizado en producción para este producto."));
		// The kit's new lot has no stock at the line's locator, so it cannot be consumed.
		assertTrue(error(() -> Launcher.save("M_ProductionLine", compLine, fields("M_AttributeSetInstance_ID", "" + made)))
				.contains("Este lote no esta en la ubicacion seleccionada"));
		// The lot holding 5 units is accepted for the component.
		Launcher.save("M_ProductionLine", compLine, fields("M_AttributeSetInstance_ID", "" + inStock));
		// The end product's lot is set through AJ_AttributeSetInstance_ID.
		Launcher.save("M_ProductionLine", line(prod, kit), fields("AJ_AttributeSetInstance_ID", "" + made));
		// the order's own checks (V21) see its production completed
		assertEquals("CO", Launcher.docAction("M_Production", prod, "CO").get_Value("DocStatus"));
		// Completing the production also completes the draft order.
		assertEquals("CO", status("C_Order", order));
		// The order line takes the lot that was produced.
		assertEquals(made, DB.getSQLValue(null, "SELECT M_AttributeSetInstance_ID FROM C_OrderLine WHERE C_OrderLine_ID=?", ol));
		// The produced lot is added to the order line's description.
		assertEquals("Pedido especial\nLote:V24-N |", DB.getSQLValueString(null, "SELECT Description FROM C_OrderLine WHERE C_OrderLine_ID=?", ol));
	}

	@Test
	void productionDateWindowAndStock() throws Exception {	// V24
		int comp = product("V24S-C"), kit = product("V24S-K", "IsBOM", "Y"), bom = bom(kit, "V24S-K", "V24S-K", comp, 1);
		stock(comp, LOCATOR, 0, 1);
		// 2 kits need 2 components while only 1 is stocked, with MustBeStocked on.
		int prod = production("152", kit, bom, 2, "MustBeStocked", "Y");
		// Completion is refused, and the message gives the amounts needed and on hand, 2 and 1.
		assertTrue(error(() -> Launcher.docAction("M_Production", prod, "CO"))
				.contains("Stock insuficiente para el componente V24S-C - V24S-C en la ubicación de la Linea. Necesita 2 y solo hay 1."));
		// SQL turns the stock check off and dates the production 10 days back, so only the date
		// rule can fail.
		sql("UPDATE M_Production SET MustBeStocked='N', MovementDate=? WHERE M_Production_ID=?", date(-10), prod);
		assertTrue(error(() -> Launcher.docAction("M_Production", prod, "CO")).contains("Solo se pueden completar Producciones de hace 7 días hasta hoy."));
		sql("UPDATE M_Production SET MovementDate=? WHERE M_Production_ID=?", date(0), prod);
		// Back inside the window, completion passes even though stock is short, because the check
		// is now off.
		assertEquals("CO", Launcher.docAction("M_Production", prod, "CO").get_Value("DocStatus"));
		sql("UPDATE M_Production SET MovementDate=? WHERE M_Production_ID=?", date(-10), prod);
		// A completed production dated 10 days back cannot be voided either.
		assertTrue(error(() -> Launcher.docAction("M_Production", prod, "VO")).contains("No se pueden anular Producciones completadas con más de 7 días."));
	}

	@Test
	void attributeInstanceCopiedIntoTheLine() throws Exception {	// C18
		int comp = product("C18-C"), kit = product("C18-K", "IsBOM", "Y"), prod = production("152", kit, bom(kit, "C18-K", "C18-K", comp, 1), 1);
		// An instance with no attribute set and only a lot.
		int asi = asi(0, "C18-L", 0, null);
		// Saving AJ_AttributeSetInstance_ID on the end product line copies the same id into
		// M_AttributeSetInstance_ID.
		assertEquals(asi, Launcher.save("M_ProductionLine", line(prod, kit), fields("AJ_AttributeSetInstance_ID", "" + asi))
				.get_ValueAsInt("M_AttributeSetInstance_ID"));
	}

	// ---------------------------------------------------------------- C8, C9

	@Test
	void mustBeStockedPassesToTheBatchProductions() throws Exception {	// C8
		int comp = product("C8-C"), kit = product("C8-K", "IsBOM", "Y");
		int prod = batchProduction(kit, bom(kit, "C8-K", "C8-K", comp, 1), 4, "DR", 0);
		int batch = DB.getSQLValue(null, "SELECT M_ProductionBatch_ID FROM M_Production WHERE M_Production_ID=?", prod);
		// A second production on the same batch shows the value reaches every production, not only
		// the first.
		int second = create("M_Production", "C_DocType_ID", "152", "M_ProductionBatch_ID", "" + batch).get_ID();
		// Saving the flag on the batch passes it to its productions.
		Launcher.save("M_ProductionBatch", batch, fields("MustBeStocked", "Y"));
		assertEquals("Y", DB.getSQLValueString(null, "SELECT MustBeStocked FROM M_Production WHERE M_Production_ID=?", prod));
		String both = "SELECT string_agg(MustBeStocked, '') FROM M_Production WHERE M_Production_ID IN (?, ?)";
		assertEquals("YY", DB.getSQLValueString(null, both, prod, second));
		Launcher.save("M_ProductionBatch", batch, fields("MustBeStocked", "N"));	// unchecked
		// Clearing it on the batch clears it on both.
		assertEquals("NN", DB.getSQLValueString(null, both, prod, second));
	}

	/** What the callouts answered while the fields were changed */
	static String calloutMessages(String table, int id, String... nameValues) {
		// Returns what printed captured while the save ran, which includes the callout messages.
		return printed(() -> Launcher.save(table, id, fields(nameValues)));
	}

	@Test
	void componentQtyWithinTheBomTolerance() throws Exception {	// C9
		int comp = product("C9-C"), kit = product("C9-K", "IsBOM", "Y");
		// 2 components per kit and 10 kits make an expected -20.
		int prod = batchProduction(kit, bom(kit, "C9-K", "C9-K", comp, 2), 10, "DR", 0), compLine = line(prod, comp);
		// Without the tolerance setting, even -30, which is 50% over, gives no warning.
		assertFalse(calloutMessages("M_ProductionLine", compLine, "MovementQty", "-30").contains("receta"));
		setting("EK_LDM_QTY_TOLERANCE_PCT", "10");
		try {
			// -23 is 15% above 20 and gets the warning.
			assertTrue(calloutMessages("M_ProductionLine", compLine, "MovementQty", "-23").contains("La cantidad que quiere modificar es superior al 10%"
					+ " definido en su receta (LDM), por favor revise que la cantidad a consumir sea la correcta."));
			// -22 is exactly 10% above 20 and passes, so only a quantity beyond the percentage
			// warns.
			assertFalse(calloutMessages("M_ProductionLine", compLine, "MovementQty", "-22").contains("receta"));
		} finally {
			// Cleared in finally so a failed assertion cannot leave the tolerance set for later
			// tests.
			setting("EK_LDM_QTY_TOLERANCE_PCT", null);
		}
	}

	// ---------------------------------------------------------------- P2

	@Test
	void productionsFromSalesOrders() throws Exception {	// P2
		int comp = product("P2-C"), kit = product("P2-K", "IsBOM", "Y");
		bom(kit, "P2-K", "P2-K", comp, 2);
		int warehouse = row("M_Warehouse", "Value", "P2-W", "Name", "Bodega P2", "C_Location_ID", 101, "Separator", "*", "IsInTransit", "N");
		String w = locator("P2-W", warehouse);
		int ol1 = orderLine(order("CO", date(-400), warehouse), kit, 2, 0), ol2 = orderLine(order("CO", date(-399), warehouse), kit, 3, 0);
		String[] para = {"DateFrom", "" + date(-401), "DateTo", "" + date(-398), "M_Warehouse_ID", "" + warehouse};
		// Candidates come only from locators with AJ_LocatorType 'w', and the new warehouse has
		// none yet.
		assertEquals("La bodega no tiene locator AJ_LocatorType='w'. No hay candidatos.",
				Launcher.process("EKProcessCreateProductionBatchFromNV", null, 0, fields(para)).getSummary());
		// Marks the locator so both order lines qualify; locator returns the id as a String.
		sql("UPDATE M_Locator SET AJ_LocatorType='w' WHERE M_Locator_ID=?", Integer.valueOf(w));
		String summary = Launcher.process("EKProcessCreateProductionBatchFromNV", null, 0, fields(para)).getSummary();
		// One production serves both order lines, and without IsComplete none is completed.
		assertTrue(summary.startsWith("OK. Producciones creadas=1, completadas=0, líneas marcadas=2"), summary);
		int prod = DB.getSQLValue(null, "SELECT M_ProductionBatch_ID FROM C_OrderLine WHERE C_OrderLine_ID=?", ol1);
		assertEquals(prod, DB.getSQLValue(null, "SELECT M_ProductionBatch_ID FROM C_OrderLine WHERE C_OrderLine_ID=?", ol2));
		assertEquals("IP", status("M_Production", prod));
		// 2 + 3 = 5 kits need 5 × 2 = 10 components.
		assertEquals(kit + ":5," + comp + ":-10", lines(prod));
		// Every line is on the marked locator.
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM M_ProductionLine WHERE M_Production_ID=? AND M_Locator_ID<>?", prod, Integer.valueOf(w)));
		// A rerun finds no candidates because both lines are already marked.
		assertEquals("No se encontraron líneas candidatas (según filtros).",
				Launcher.process("EKProcessCreateProductionBatchFromNV", null, 0, fields(para)).getSummary());
	}

	@Test
	void productionsFromSalesOrdersKeepOnlyWhatWasMade() throws Exception {	// P2: what failed is reported and undone, every made line marked
		int comp = product("P2F-C"), set = row("M_AttributeSet", "Name", "P2F-S", "IsLot", "Y", "IsSerNo", "N", "IsGuaranteeDate", "N",
				"IsInstanceAttribute", "Y", "MandatoryType", "N"), lotComp = product("P2F-L", "M_AttributeSet_ID", set);
		// Three kits: one whose BOM is named as unpacking, one whose BOM key differs from its
		// product, and one whose component is lot-tracked.
		int unpack = product("P2F-D", "IsBOM", "Y"), otherKey = product("P2F-A", "IsBOM", "Y"), lotKit = product("P2F-E", "IsBOM", "Y");
		bom(unpack, "P2F-D", "desempaquetado", comp, 1);
		bom(otherKey, "LDM-P2F-A", "P2F-A", comp, 1);	// ADempiere prepares a production only from the BOM keyed as its product
		bom(lotKit, "P2F-E", "P2F-E", lotComp, 1);
		int warehouse = row("M_Warehouse", "Value", "P2F-W", "Name", "Bodega P2F", "C_Location_ID", 101, "Separator", "*", "IsInTransit", "N");
		String w = locator("P2F-W", warehouse);
		sql("UPDATE M_Locator SET AJ_LocatorType='w' WHERE M_Locator_ID=?", Integer.valueOf(w));
		// The lot exists at the marked locator with 0 on hand.
		stock(lotComp, w, asi(set, "P2F-L1", 0, null), 0);	// a lot used up there
		row("C_DocType", "Name", "Productos en tránsito", "DocBaseType", "MMM", "IsDefault", "N");
		int order = order("CO", date(-500), warehouse), unpackLine = orderLine(order, unpack, 2, 0), lotLine = orderLine(order, lotKit, 2, 0);
		orderLine(order, otherKey, 2, 0);
		String s = Launcher.process("EKProcessCreateProductionBatchFromNV", null, 0, fields("DateFrom", "" + date(-501), "DateTo", "" + date(-499),
				"M_Warehouse_ID", "" + warehouse, "IsComplete", "Y")).getSummary();
		// Two productions are made (unpack and otherKey) and one is completed, with two order
		// lines marked; the lot kit's attempt is not counted.
		assertTrue(s.startsWith("OK. Producciones creadas=2, completadas=1, líneas marcadas=2"), s);
		// The mismatched-key kit gets a production that fails to process, reported with its id.
		assertTrue(s.matches("(?s).*Producto: P2F-A - P2F-A \\| Qty NV: 2 \\| Producción: \\d+ \\| Líneas NV: 1 \\| Estado: ERROR AL PROCESAR.*"), s);
		// The lot kit's error is reported with no production id.
		assertTrue(s.contains("Producto: P2F-E - P2F-E | Qty NV: 2 | ERROR: Este lote no esta en la ubicacion seleccionada"), s);
		// The lot kit's production does not remain.
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM M_Production WHERE M_Product_ID=?", lotKit));
		// Its order line stays unmarked.
		assertEquals(0, DB.getSQLValue(null, "SELECT COALESCE(M_ProductionBatch_ID, 0) FROM C_OrderLine WHERE C_OrderLine_ID=?", lotLine));
		int prod = DB.getSQLValue(null, "SELECT M_ProductionBatch_ID FROM C_OrderLine WHERE C_OrderLine_ID=?", unpackLine);
		assertEquals("CO", status("M_Production", prod));
		// Both made productions use doc type 152, even the one whose BOM is named as unpacking.
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM M_Production WHERE M_Product_ID IN (?, ?) AND C_DocType_ID<>152", unpack, otherKey));
	}

	// ---------------------------------------------------------------- P3

	@Test
	void unpackingProductionsFromAMovement() throws Exception {	// P3
		int a = product("P3-A"), b = product("P3-B"), kit = product("P3-K", "IsBOM", "Y"), plain = product("P3-X");
		bom(kit, "P3-K", "P3-K", a, 1);
		// The unpacking BOM takes 2 of a per kit, plus b at 50% of the kit quantity.
		int unpackBom = bom(kit, "P3-KD", "desempaque P3-K", a, 2);
		row("PP_Product_BOMLine", "PP_Product_BOM_ID", unpackBom, "Line", 20, "M_Product_ID", b, "QtyBOM", 0, "QtyBatch", 50, "IsQtyPercentage", "Y",
				"Scrap", 0, "C_UOM_ID", 100, "ComponentType", "CO", "IssueMethod", "1", "ValidFrom", date(-3650), "IsCritical", "N");
		// Stock to move: 5 kits and 5 plain at the source locator.
		stock(kit, LOCATOR, 0, 5);
		stock(plain, LOCATOR, 0, 5);
		String to = locator("P3-D", 103);
		PO mov = create("M_Movement", "C_DocType_ID", "151");
		int kitLine = create("M_MovementLine", "M_Movement_ID", "" + mov.get_ID(), "M_Product_ID", "" + kit, "M_Locator_ID", LOCATOR,
				"M_LocatorTo_ID", to, "MovementQty", "2").get_ID();
		create("M_MovementLine", "M_Movement_ID", "" + mov.get_ID(), "M_Product_ID", "" + plain, "M_Locator_ID", LOCATOR, "M_LocatorTo_ID", to,
				"MovementQty", "1");
		ProcessInfo pi = Launcher.process("EKProcessCreateProductionMovement", "M_Movement", mov.get_ID(), fields("AutoComplete", "Y"));
		// The movement is still a draft, so the process refuses.
		assertTrue(pi.isError() && pi.getSummary().contains("El Movimiento debe estar COMPLETO para generar producción."), pi.getSummary());
		Launcher.docAction("M_Movement", mov.get_ID(), "CO");
		// After completion, one production is made for the kit, while the plain product has no BOM
		// and is only counted.
		assertEquals("Producciones creadas: 1 | Productos sin LdM: 1",
				Launcher.process("EKProcessCreateProductionMovement", "M_Movement", mov.get_ID(), fields("AutoComplete", "Y")).getSummary());
		int prod = DB.getSQLValue(null, "SELECT M_Production_ID FROM M_MovementLine WHERE M_MovementLine_ID=?", kitLine);
		assertEquals("CO", status("M_Production", prod));
		// The production gets doc type 171, the same type used for unpacking in
		// onlyTheEndProductIsPositive.
		assertEquals(171, DB.getSQLValue(null, "SELECT C_DocType_ID FROM M_Production WHERE M_Production_ID=?", prod));
		// 2 kits go out, and 2 × 2 = 4 of a plus 50% of 2 = 1 of b come in, so the unpacking BOM
		// is used, not P3-K.
		assertEquals(kit + ":-2," + a + ":4," + b + ":1", lines(prod));
		// All lines sit at the movement's destination locator.
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM M_ProductionLine WHERE M_Production_ID=? AND M_Locator_ID<>?", prod, Integer.valueOf(to)));
		// The kit's movement line already has its production, so a rerun makes none.
		assertEquals("Producciones creadas: 0 | Líneas ya vinculadas a producción: 1 | Productos sin LdM: 1",
				Launcher.process("EKProcessCreateProductionMovement", "M_Movement", mov.get_ID(), fields()).getSummary());
	}

	@Test
	void unpackingTakesAnUnpackingTypeAndActiveBomLines() throws Exception {	// P3: a movement type that names unpacking; a BOM whose lines are inactive
		int a = product("P3T-A"), kit = product("P3T-K", "IsBOM", "Y"), empty = product("P3T-V", "IsBOM", "Y");
		// The kit's only BOM is named as unpacking, with 3 of a per kit.
		bom(kit, "P3T-K", "desempaque P3T-K", a, 3);
		// A BOM whose lines are all inactive.
		sql("UPDATE PP_Product_BOMLine SET IsActive='N' WHERE PP_Product_BOM_ID=?", bom(empty, "P3T-V", "desempaque P3T-V", a, 1));
		stock(kit, LOCATOR, 0, 2);
		stock(empty, LOCATOR, 0, 2);
		String to = locator("P3T-D", 103);
		PO mov = create("M_Movement", "C_DocType_ID", "151");
		for (int p : new int[] {kit, empty})
			create("M_MovementLine", "M_Movement_ID", "" + mov.get_ID(), "M_Product_ID", "" + p, "M_Locator_ID", LOCATOR, "M_LocatorTo_ID", to, "MovementQty", "1");
		Launcher.docAction("M_Movement", mov.get_ID(), "CO");
		// The movement's document type gets a description naming unpacking, and finally resets it
		// because the type is shared.
		sql("UPDATE C_DocType SET Description='Traslado a bodega de desempaque' WHERE C_DocType_ID=151");
		try {
			// The BOM with only inactive lines counts as no BOM, so only the kit gets a
			// production.
			assertEquals("Producciones creadas: 1 | Productos sin LdM: 1",
					Launcher.process("EKProcessCreateProductionMovement", "M_Movement", mov.get_ID(), fields("AutoComplete", "Y")).getSummary());
		} finally {
			sql("UPDATE C_DocType SET Description=NULL WHERE C_DocType_ID=151");
		}
		int prod = DB.getSQLValue(null, "SELECT M_Production_ID FROM M_Production WHERE M_Product_ID=?", kit);
		assertEquals(171, DB.getSQLValue(null, "SELECT C_DocType_ID FROM M_Production WHERE M_Production_ID=?", prod));
		// 1 kit out and 3 of a in.
		assertEquals(kit + ":-1," + a + ":3", lines(prod));
	}

	// ---------------------------------------------------------------- P12, P13

	/** A printed tape (a cone of one width in its BOM, 4.8 m² per roll, 12 per box) made for an order line asking for another width */
	static int[] tapeProduction(String prefix, int width, int orderedWidth) throws Exception {
		int tape = product(prefix + "-T", "IsBOM", "Y", "M_Product_Category_ID", 1000696, "UnitsPerPack", 12);
		// The two cones share DocumentNote and differ only in ShelfWidth: the BOM's width and the
		// ordered one.
		int cone48 = product(prefix + "-C1", "DocumentNote", "Cambiar Cono", "ShelfWidth", width);
		int cone72 = product(prefix + "-C2", "DocumentNote", "Cambiar Cono", "ShelfWidth", orderedWidth);
		int film = product(prefix + "-F", "C_UOM_ID", 101);
		// Converting the tape from UOM 100 to 101 multiplies by 4.8, and 0.208333 is about 1 /
		// 4.8.
		row("C_UOM_Conversion", "M_Product_ID", tape, "C_UOM_ID", 100, "C_UOM_To_ID", 101, "MultiplyRate", new BigDecimal("4.8"),
				"DivideRate", new BigDecimal("0.208333"));
		// An instance whose value for attribute 1000036 is the ordered width.
		int widthAsi = asi(0, null, 1000036, "" + orderedWidth);
		int ol = orderLine(order("CO", date(0), 103), tape, 24, widthAsi);
		// The BOM takes 1 cone and 5 film per tape, for 24 tapes.
		int prod = batchProduction(tape, bom(tape, prefix + "-T", prefix + "-T", cone48, 1, film, 5), 24, "DR", ol);
		// 24 tapes consume 24 cones and 24 × 5 = 120 film.
		assertEquals(tape + ":24," + cone48 + ":-24," + film + ":-120", lines(prod));
		return new int[] {prod, tape, cone72, film};
	}

	@Test
	void switchByWidthAndAddPrintMaterialInkAndBoxes() throws Exception {	// P12
		int[] t = tapeProduction("P12", 48, 72);
		ProcessInfo pi = Launcher.process("EKProcessSwitchProductionProductByWidth", "M_Production", t[0], fields());
		assertTrue(pi.getSummary().startsWith("Líneas revisadas=1, reemplazadas=1, omitidas=0."), pi.getSummary());
		// The cone becomes the ordered-width one, film becomes 24 × 4.8 = 115.2, and boxes come to
		// 24 / 12 per pack = 2.
		assertEquals(t[1] + ":24," + t[2] + ":-24," + t[3] + ":-115.2," + INK + ":-0.4608," + BOX + ":-2", lines(t[0]));
		// Marks the production completed directly in SQL.
		sql("UPDATE M_Production SET DocStatus='CO' WHERE M_Production_ID=?", t[0]);
		pi = Launcher.process("EKProcessSwitchProductionProductByWidth", "M_Production", t[0], fields());
		// The process refuses a completed production.
		assertTrue(pi.isError() && pi.getSummary().contains("No se realizan cambios ya que la Produccion esta COMPLETA"), pi.getSummary());
	}

	@Test
	void conesForLabelsAndFilm() throws Exception {	// P12: labels by labels per roll; the '-15' film takes its own cone and box
		int comp = product("P12E-C"), labels = product("P12-E", "IsBOM", "Y", "M_Product_Category_ID", 1000685);
		int prod = production("152", labels, bom(labels, "P12-E", "P12-E", comp, 1), 1000);
		// The labels line gets an instance whose attribute 1000041 value is 300.
		sql("UPDATE M_ProductionLine SET M_AttributeSetInstance_ID=? WHERE M_ProductionLine_ID=?", asi(0, null, 1000041, "300"), line(prod, labels));
		Launcher.process("EKProcessSwitchProductionProductByWidth", "M_Production", prod, fields());
		// 1000 labels at 300 per roll give 1000 / 300 = 3.33, rounded up to 4 cones.
		assertEquals(labels + ":1000," + comp + ":-1000," + CONE + ":-4", lines(prod));

		// A film whose value ends in -15, 6 per pack.
		int film = product("P12-FILM-15", "IsBOM", "Y", "M_Product_Category_ID", 1000664, "UnitsPerPack", 6);
		prod = production("152", film, bom(film, "P12-FILM-15", "P12-FILM-15", comp, 1), 6);
		Launcher.process("EKProcessSwitchProductionProductByWidth", "M_Production", prod, fields());
		// Six rolls take six of one added product and one of another, one per pack of 6.
		assertEquals(film + ":6," + comp + ":-6,1053243:-6,1054032:-1", lines(prod));
	}

	@Test
	void labelConesOnlyOutOfADryRunAndWithALocator() throws Exception {	// P12
		int comp = product("P12D-C"), labels = product("P12D-E", "IsBOM", "Y", "M_Product_Category_ID", 1000685);
		int prod = batchProduction(labels, bom(labels, "P12D-E", "P12D-E", comp, 1), 600, "CO", 0);
		sql("UPDATE M_ProductionLine SET M_AttributeSetInstance_ID=? WHERE M_ProductionLine_ID=?", asi(0, null, 1000041, "300"), line(prod, labels));
		// A dry run leaves the lines unchanged.
		Launcher.process("EKProcessSwitchProductionProductByWidth", "M_Production", prod, fields("DryRun", "Y"));
		assertEquals(labels + ":600," + comp + ":-600", lines(prod));
		Launcher.process("EKProcessSwitchProductionProductByWidth", "M_Production", prod, fields());
		// The real run adds 600 / 300 = 2 cones.
		assertEquals(labels + ":600," + comp + ":-600," + CONE + ":-2", lines(prod));
		// The production still completes with the added cone line.
		assertEquals("CO", Launcher.docAction("M_Production", prod, "CO").get_Value("DocStatus"));
	}

	@Test
	void adjusterReportsAStageThatFailed() throws Exception {	// P13: cones refused in an unpacking of labels
		int comp = product("P13E-C"), labels = product("P13E-E", "IsBOM", "Y", "M_Product_Category_ID", 1000685);
		// An unpacking of 1000 labels, with quantity -1000.
		int prod = production("171", labels, bom(labels, "P13E-E", "P13E-E", comp, 1), -1000);
		sql("UPDATE M_ProductionLine SET M_AttributeSetInstance_ID=? WHERE M_ProductionLine_ID=?", asi(0, null, 1000041, "300"), line(prod, labels));
		// The cone stage's line breaks the unpacking sign rule, and the message names that stage
		// before the rule's text.
		assertTrue(error(() -> ProductionMaterialAdjuster.apply(Env.getCtx(), prod, null, "Cambiar Cono", 1000036, BigDecimal.ZERO, false))
				.contains("Error en conos: Solo el 'Producto final' puede tener cantidad negativa en Desempaque"));
	}

	@Test
	void adjusterAppliesTheSameMaterials() throws Exception {	// P13
		int[] t = tapeProduction("P13", 50, 75);
		// The dry run reports 3 materials and 3 adjustments.
		String dry = ProductionMaterialAdjuster.apply(Env.getCtx(), t[0], null, "Cambiar Cono", 1000036, BigDecimal.ZERO, true);
		assertEquals("Orden de Producción generada correctamente.\n\nMateriales calculados: 3.\nAjustes aplicados: 3.", dry);
		String before = lines(t[0]);
		// The film is still -120 after the dry run.
		assertTrue(before.endsWith(":-120"), before);
		// The real run returns the same report.
		assertEquals(dry, ProductionMaterialAdjuster.apply(Env.getCtx(), t[0], null, "Cambiar Cono", 1000036, BigDecimal.ZERO, false));
		// The lines match what the width-switch process gives.
		assertEquals(t[1] + ":24," + t[2] + ":-24," + t[3] + ":-115.2," + INK + ":-0.4608," + BOX + ":-2", lines(t[0]));
		// The added ink line is stored with ComponentType X.
		assertEquals("X", DB.getSQLValueString(null, "SELECT ComponentType FROM M_ProductionLine WHERE M_ProductionLine_ID=?", line(t[0], INK)));
	}
}
