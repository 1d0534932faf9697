/*
 * Tests of sales and purchase invoices and credit notes, driven through the launcher the way a
 * user works. Documents, lines and units are entered through their windows with create, while
 * orders, shipments, projects, users and commissions are written straight into the database by SQL
 * with ids drawn from seq. Documents are then completed or voided through document actions or
 * named processes, and the outcome is read back with reload, amt or SQL. Every test shares the
 * partner, location and box unit that customer prepares once, and each test builds its own
 * documents, so they do not depend on the order the tests run in.
 */
package org.telnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Stream;

import org.compiere.model.MInvoice;
import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.compiere.util.Trx;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.host.Launcher;
import org.telnolia.process.CreditNoteFromInvoice;

/** Invoices and credit notes: V1-V5, V16-V18, V25, V27, P4-P6, P15, C6, C12 */
class InvoicesTest extends AdempiereTest {

	static final int ARI = 140, API = 141, ARC = 142, ARC_RETURN = 501;
	/**
	 * seq is the id counter for rows inserted by SQL, shared by every test and pre-incremented on
	 * each use so no two rows collide. bp, loc and box are filled once by customer and reused by
	 * all tests.
	 */
	static int seq = 5_500_000, bp, loc, box;

	/**
	 * JUnit runs this after the superclass boot, so ADempiere is up before the partner, its
	 * location and the box unit are created.
	 */
	@BeforeAll
	static void customer() {
		// Marked as both customer and vendor, so the same partner serves the sales (ARI, ARC) and
		// purchase (API) documents built below.
		bp = create("C_BPartner", "Value", "I5", "Name", "Cliente Facturas", "IsCustomer", "Y", "IsVendor", "Y").get_ID();
		loc = ++seq;
		// The location is inserted by SQL instead of through a window, with fixed client, location
		// and city ids, and flagged as bill-to and ship-to so invoices can use it.
		sql("INSERT INTO C_BPartner_Location (C_BPartner_Location_ID, AD_Client_ID, AD_Org_ID, C_BPartner_ID, C_Location_ID, Name, IsBillTo,"
				+ " IsShipTo, IsPayFrom, IsRemitTo, C_City_ID) VALUES (?, 11, 0, ?, 101, 'Casa Matriz', 'Y', 'Y', 'Y', 'Y', 1215429)", loc, bp);
		// A unit with precision 0, used where a line of boxes must be converted to units (2 boxes
		// invoiced as 24 units in the adjustment and return tests).
		box = create("C_UOM", "Name", "Caja 12 F", "X12DE355", "C12F", "UOMSymbol", "C12", "StdPrecision", "0", "CostingPrecision", "0").get_ID();
	}

	/** A draft invoice of the document type through its window (purchase window for API) */
	static PO invoice(int docType, String... more) {
		// The header fields go first in the map and the extra fields after them, so callouts on
		// partner and document type run before the caller's values. IsSOTrx is N only for API,
		// which opens the purchase window.
		return create("C_Invoice", concat(new String[] {"IsSOTrx", docType == API ? "N" : "Y", "C_BPartner_ID", "" + bp,
				"C_BPartner_Location_ID", "" + loc, "C_DocTypeTarget_ID", "" + docType}, more));
	}

	/** A product line of qty through the invoice line window */
	static PO line(PO invoice, int qty, String... more) {
		// QtyEntered and QtyInvoiced are set to the same qty. Callers can override either of them,
		// or the UOM, through more, since later keys replace earlier ones in the map.
		return create("C_InvoiceLine", concat(new String[] {"C_Invoice_ID", "" + invoice.get_ID(), "M_Product_ID", "120",
				"QtyEntered", "" + qty, "QtyInvoiced", "" + qty}, more));
	}

	/**
	 * Runs the CO action; any refusal surfaces as an exception carrying the user's error text.
	 */
	static PO complete(PO doc) throws Exception {
		return doc(doc, "CO");
	}

	/**
	 * Returns the error message of a completion that is expected to fail; the assertion inside
	 * error fails the test if completion succeeds.
	 */
	static String refused(PO doc) {
		return error(() -> complete(doc));
	}

	/**
	 * Reads a fresh copy by table and id outside any transaction, so values written later by
	 * processes, callouts or document actions are seen rather than the stale object.
	 */
	static PO reload(PO po) {
		return org.compiere.model.MTable.get(Env.getCtx(), po.get_TableName()).getPO(po.get_ID(), null);
	}

	/**
	 * compareTo is used instead of equals so that scale is ignored: "3050" matches a stored
	 * 3050.00. The column and actual value go into the failure message.
	 */
	static void amt(String expected, PO po, String column) {
		BigDecimal v = (BigDecimal) po.get_Value(column);
		assertEquals(0, new BigDecimal(expected).compareTo(v), column + "=" + v);
	}

	static BigDecimal num(String sql, Object... params) {
		return DB.getSQLValueBD(null, sql, params);
	}

	/** A completed order with one line of qty x price (product 120, cost 400), prepared by SQL; returns the line */
	static int orderLine(boolean so, int qty, int price, String cols, Object... vals) {
		// Both ids come from seq; the line's id is returned and the order is reached through
		// orderOf.
		int order = ++seq, line = ++seq;
		// The document type, price list, payment rule and payment term differ between sales and
		// purchase: a purchase order gets rule S and term 106, which V16 expects the purchase
		// invoice to take over on completion.
		sql("INSERT INTO C_Order (C_Order_ID, AD_Client_ID, AD_Org_ID, DocumentNo, C_DocType_ID, C_DocTypeTarget_ID, IsSOTrx, DocStatus,"
				+ " DocAction, Processed, IsActive, C_BPartner_ID, C_BPartner_Location_ID, Bill_BPartner_ID, Bill_Location_ID, M_Warehouse_ID,"
				+ " M_PriceList_ID, C_Currency_ID, SalesRep_ID, DateOrdered, DateAcct, PaymentRule, C_PaymentTerm_ID) VALUES (?, 11, 11, ?, ?, ?, ?,"
				+ " 'CO', 'CL', 'Y', 'Y', ?, ?, ?, ?, 103, ?, 228, 100, now()::date, now()::date, ?, ?)", order, "O" + order, so ? 120 : 121,
				so ? 120 : 121, so ? "Y" : "N", bp, loc, bp, loc, so ? 101 : 102, so ? "P" : "S", so ? 105 : 106);
		// The parameter order follows the column list: line, order, partner, then qty twice
		// (QtyEntered, QtyOrdered), price three times (PriceEntered, PriceActual, PriceList) and
		// qty × price as LineNetAmt, followed by vals. For 5 × 1000 that gives a LineNetAmt of
		// 5000.
		Object[] p = Stream.concat(Stream.of(line, order, bp, qty, qty, price, price, price, qty * price), Stream.of(vals)).toArray();
		// cols must start with a comma and name exactly one column per value in vals, since one ",
		// ?" is appended per value. QtyInvoiced and QtyDelivered start at 0 and the cost price at
		// 400.
		sql("INSERT INTO C_OrderLine (C_OrderLine_ID, C_Order_ID, C_BPartner_ID, AD_Client_ID, AD_Org_ID, Line, M_Product_ID, C_UOM_ID, C_Tax_ID, M_Warehouse_ID,"
				+ " C_Currency_ID, IsActive, Processed, DateOrdered, QtyInvoiced, QtyDelivered, CurrentCostPrice, QtyEntered, QtyOrdered,"
				+ " PriceEntered, PriceActual, PriceList, LineNetAmt" + cols + ") VALUES (?, ?, ?, 11, 11, 10, 120, 100, 104, 103, 228, 'Y', 'Y',"
				+ " now()::date, 0, 0, 400, ?, ?, ?, ?, ?, ?" + ", ?".repeat(vals.length) + ")", p);
		return line;
	}

	static int orderOf(int orderLine) {
		return DB.getSQLValue(null, "SELECT C_Order_ID FROM C_OrderLine WHERE C_OrderLine_ID=?", orderLine);
	}

	/** A project with a planned line of the product, prepared by SQL; returns the project, its line is the next id */
	static int project(int plannedQty) {
		// The project takes the next id and its line the one after it, so callers address the line
		// as project + 1; nothing else may draw from seq in between.
		int project = ++seq;
		sql("INSERT INTO C_Project (C_Project_ID, AD_Client_ID, AD_Org_ID, Value, Name, C_Currency_ID, IsActive, IsSummary, ProjectCategory,"
				+ " ProjectLineLevel, Processed) VALUES (?, 11, 11, ?, 'Obra', 228, 'Y', 'N', 'N', 'P', 'N')", project, "PJ" + project);
		// PlannedQty comes from the caller, and the planned price is 600, the same price the
		// purchase lines in V25 use.
		sql("INSERT INTO C_ProjectLine (C_ProjectLine_ID, AD_Client_ID, AD_Org_ID, C_Project_ID, Line, M_Product_ID, PlannedQty, PlannedPrice,"
				+ " PlannedAmt, IsActive, Processed, IsPrinted) VALUES (?, 11, 11, ?, 10, 120, ?, 600, 0, 'Y', 'N', 'Y')", ++seq, project, plannedQty);
		return project;
	}

	/** A completed sales invoice of two lines (3 with an adjustment of 50, and 2) at 1000 */
	static PO completedInvoice() throws Exception {
		// Worked totals: 3 × 1000 + 50 = 3050 and 2 × 1000 = 2000, so TotalLines is 5050. The
		// tests expect a GrandTotal of 6010, which means 960 of tax.
		PO inv = invoice(ARI);
		line(inv, 3, "AJ_AdjustmentAmt", "50");
		line(inv, 2);
		return complete(inv);
	}

	static PO creditNote(PO inv, String... more) {
		// A credit note that points back to inv and carries both a reference code and a reason,
		// the two things V5 shows completion insists on.
		return invoice(ARC, concat(new String[] {"AJ_RefDoc_ID", "" + inv.get_ID(), "AJ_CodRef", "1", "AJ_ReasonRef", "Anula"}, more));
	}

	static ProcessInfo process(String value, PO record, String... params) {
		// Runs the process named by value on the record, with params passed in entry order like
		// window fields. The returned ProcessInfo holds the summary and error flag.
		return Launcher.process(value, record.get_TableName(), record.get_ID(), fields(params));
	}

	@Test
	void lineNetAmtAddsTheAdjustment() throws Exception {	// V1
		// Each line below checks net = qty × price + adjustment.
		PO sale = invoice(ARI);
		// 3 × 1000 + 50 = 3050.
		PO adjusted = line(sale, 3, "AJ_AdjustmentAmt", "50");
		amt("3050", adjusted, "LineNetAmt");
		// 3050 × 0.19 = 579.5, stored as 580.
		amt("580", adjusted, "TaxAmt");	// IVA on the adjusted net
		// 3050 + 580 = 3630.
		amt("3630", adjusted, "LineTotalAmt");
		// The order line carries an adjustment of 100, which the invoice line must copy when it is
		// linked to the order.
		int ol = orderLine(true, 5, 1000, ", AJ_AdjustmentAmt", 100);
		PO fromOrder = line(sale, 2, "C_OrderLine_ID", "" + ol);
		amt("100", fromOrder, "AJ_AdjustmentAmt");
		// 2 × 1000 + 100 = 2100.
		amt("2100", fromOrder, "LineNetAmt");
		// 3050 + 2100 = 5150, the sum over both lines of the header.
		amt("5150", reload(sale), "TotalLines");
		PO purchase = invoice(API);
		// 2 × 600 + 100 = 1300.
		amt("1300", line(purchase, 2, "PriceEntered", "600", "PriceActual", "600", "AJ_AdjustmentAmt", "100"), "LineNetAmt");
		// 1300 + 247 of tax = 1547.
		amt("1547", reload(purchase), "GrandTotal");
		// The price applies to the 24 units, not to the 2 boxes: 24 × 1000 + 100 = 24100.
		amt("24100", line(invoice(ARI), 2, "QtyInvoiced", "24", "C_UOM_ID", "" + box, "AJ_AdjustmentAmt", "100"), "LineNetAmt");	// 2 boxes
	}

	@Test
	void salesLineTakesAttributesAndDescriptionFromShipmentElseOrder() {	// V2
		// The order line carries its own attribute set instance and description, so the test can
		// tell which source each invoice line copied.
		int ol = orderLine(true, 5, 1000, ", M_AttributeSetInstance_ID, Description", 7001, "Diseño: Logo azul");
		int io = ++seq, iol = ++seq;
		// A completed customer shipment of the order, with one line of 2 whose attribute instance
		// and description differ from the order's.
		sql("INSERT INTO M_InOut (M_InOut_ID, AD_Client_ID, AD_Org_ID, DocumentNo, C_DocType_ID, MovementType, IsSOTrx, DocStatus, Processed,"
				+ " C_BPartner_ID, C_BPartner_Location_ID, M_Warehouse_ID, MovementDate, DateAcct, C_Order_ID, IsActive) VALUES (?, 11, 11, 'GD',"
				+ " 130, 'C-', 'Y', 'CO', 'Y', ?, ?, 103, now()::date, now()::date, ?, 'Y')", io, bp, loc, orderOf(ol));
		sql("INSERT INTO M_InOutLine (M_InOutLine_ID, AD_Client_ID, AD_Org_ID, M_InOut_ID, Line, M_Product_ID, C_UOM_ID, M_Locator_ID, MovementQty,"
				+ " QtyEntered, C_OrderLine_ID, M_AttributeSetInstance_ID, Description, IsActive, Processed) VALUES (?, 11, 11, ?, 10, 120, 100,"
				+ " 101, 2, 2, ?, 7002, 'Lote L-7', 'Y', 'Y')", iol, io, ol);
		PO sale = invoice(ARI);
		// When both a shipment line and an order line are given, the shipment's values win.
		PO shipped = line(sale, 2, "C_OrderLine_ID", "" + ol, "M_InOutLine_ID", "" + iol);
		assertEquals(7002, shipped.get_ValueAsInt("M_AttributeSetInstance_ID"));
		assertEquals("Lote L-7", shipped.get_Value("Description"));
		// With only the order line, the order's values are taken.
		PO ordered = line(sale, 1, "C_OrderLine_ID", "" + ol);
		assertEquals(7001, ordered.get_ValueAsInt("M_AttributeSetInstance_ID"));
		assertEquals("Diseño: Logo azul", ordered.get_Value("Description"));
		// A description typed by the user is kept and not overwritten from the order.
		PO ownText = line(sale, 1, "C_OrderLine_ID", "" + ol, "Description", "Texto propio");
		assertEquals("Texto propio", ownText.get_Value("Description"));
		// The copying applies to sales only: a purchase line linked to the same order gets no
		// attribute instance.
		PO purchase = line(invoice(API), 1, "C_OrderLine_ID", "" + ol);
		assertEquals(0, purchase.get_ValueAsInt("M_AttributeSetInstance_ID"));
	}

	@Test
	void invoiceTakesUser1FromItsSalesRep() {	// V3
		int rep = ++seq, plain = ++seq;
		// One user has User1_ID 100 and the other none, so the invoice must copy the value from
		// the sales rep or leave 0.
		sql("INSERT INTO AD_User (AD_User_ID, AD_Client_ID, AD_Org_ID, Name, Value, IsActive, User1_ID) VALUES (?, 11, 0, 'Vendedor', ?, 'Y', 100),"
				+ " (?, 11, 0, 'Sin centro', ?, 'Y', NULL)", rep, "v" + rep, plain, "v" + plain);
		assertEquals(100, invoice(ARI, "SalesRep_ID", "" + rep).get_ValueAsInt("User1_ID"));
		assertEquals(0, invoice(ARI, "SalesRep_ID", "" + plain).get_ValueAsInt("User1_ID"));
	}

	@Test
	void creditNoteCompletesOnCredit() throws Exception {	// V4
		// The credit note is entered with payment rule S, and completing it must switch the rule
		// to P.
		PO nc = creditNote(completedInvoice(), "PaymentRule", "S");
		line(nc, 1);
		assertEquals("P", complete(nc).get_Value("PaymentRule"));
	}

	@Test
	void creditNoteNeedsItsReferenceAndIsAllocatedAgainstTheInvoice() throws Exception {	// V5
		PO inv = completedInvoice();
		PO nc = creditNote(inv);
		line(nc, 1);
		complete(nc);
		// Completing the credit note must create a completed allocation with one line for the
		// invoice and one for the credit note.
		assertEquals(2, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_AllocationLine l JOIN C_AllocationHdr h USING (C_AllocationHdr_ID)"
				+ " WHERE h.DocStatus='CO' AND l.C_Invoice_ID IN (?, ?)", inv.get_ID(), nc.get_ID()));
		// The credit note of 1 × 1000 totals 1190 with tax.
		assertEquals(0, new BigDecimal("4820").compareTo(((MInvoice) reload(inv)).getOpenAmt()));	// 6010 - 1190
		assertTrue(reload(nc).get_ValueAsBoolean("IsPaid"));
		// Without AJ_RefDoc_ID or C_Order_ID the credit note is refused.
		PO noReference = invoice(ARC);
		line(noReference, 1);
		assertTrue(refused(noReference).contains("Debe indicar una referencia: Factura (AJ_RefDoc_ID) o Nota de Venta/Pedido (C_Order_ID)."));
		// A reference alone is not enough: the code and the reason are also required.
		PO noCode = invoice(ARC, "AJ_RefDoc_ID", "" + inv.get_ID());
		line(noCode, 1);
		assertTrue(refused(noCode).contains("Debe indicar el Tipo de referencia (AJ_CodRef) y el Motivo (AJ_ReasonRef)."));
		// An order can stand in for the invoice reference.
		PO byOrder = invoice(ARC, "C_Order_ID", "" + orderOf(orderLine(true, 1, 1000, "")), "AJ_CodRef", "1", "AJ_ReasonRef", "Anula");
		line(byOrder, 1);
		assertEquals("CO", complete(byOrder).get_Value("DocStatus"));	// an order as its only reference
	}

	@Test
	void salesInvoiceCompletionRulesAndPurchasePaymentFromOrder() throws Exception {	// V16
		int exemptType = ++seq;
		// Clones document type 140 row by row through jsonb, replacing only the id, name,
		// tax-exempt flag and default flag, so every other column stays as in the original and the
		// copy does not become a default.
		sql("INSERT INTO C_DocType SELECT (jsonb_populate_record(d, jsonb_build_object('c_doctype_id', " + exemptType + ", 'name', 'Factura Exenta',"
				+ " 'istaxexempt', 'Y', 'isdefault', 'N'))).* FROM C_DocType d WHERE C_DocType_ID=140");
		// One invoice breaks four rules at once: a slash in POReference, currency 102, a zero
		// quantity and tax 105 on a taxable document. The loop checks that all four messages come
		// back in a single error.
		PO wrong = invoice(ARI, "POReference", "OC/55", "C_Currency_ID", "102");
		line(wrong, 0, "C_Tax_ID", "105");
		String error = refused(wrong);
		for (String e : new String[] {"Línea 10 no puede tener cantidad 0.", "Línea 10 no puede ser exenta en documento afecto.",
				"El documento no se puede completar con moneda EUR.", "El Documento Ref no puede llevar el caracter /"})
			assertTrue(error.contains(e), error);
		PO exempt = invoice(exemptType);
		line(exempt, 1);
		assertTrue(refused(exempt).contains("Línea 10 no puede ser afecta en documento exento."));
		// The accounting date given is expected to be replaced by today on completion.
		PO past = invoice(ARI, "DateInvoiced", "2026-11-15", "DateAcct", "2026-11-15", "POReference", "OC-55");
		line(past, 1);
		assertEquals(Timestamp.valueOf(LocalDate.now().atStartOfDay()), complete(past).get_Value("DateAcct"));
		// A purchase order line of 10 × 600, whose payment rule S and term 106 the purchase
		// invoice should adopt.
		int pol = orderLine(false, 10, 600, "");
		int project = project(10);
		// A purchase invoice needs a project and a sub-project to complete, as the next test
		// shows, so both are given here.
		PO purchase = invoice(API, "C_Project_ID", "" + project, "C_ProjectLine_ID", "" + (project + 1));
		assertEquals("P", purchase.get_Value("PaymentRule"));
		line(purchase, 4, "C_OrderLine_ID", "" + pol);
		PO done = complete(purchase);
		// The invoice starts with rule P and ends with the order's rule and term after completion.
		assertEquals("S", done.get_Value("PaymentRule"));
		assertEquals(106, done.get_ValueAsInt("C_PaymentTerm_ID"));
	}

	@Test
	void salesInvoiceDescriptionAndLineCommission() throws Exception {	// V17
		// The order line carries a percentage of 5 and a commission of 255, copied as they stand
		// to a line linked to that order.
		int ol = orderLine(true, 5, 1000, ", aj_percentagefrom, comision", 5, 255);
		int rep = ++seq, commission = ++seq;
		// The rep is linked to the invoice partner, and the commission and its line are attached
		// to that partner: 2.5 percent on product category 105.
		sql("INSERT INTO AD_User (AD_User_ID, AD_Client_ID, AD_Org_ID, Name, Value, IsActive, C_BPartner_ID) VALUES (?, 11, 0, 'Ana', ?, 'Y', ?)",
				rep, "a" + rep, bp);
		sql("INSERT INTO C_Commission (C_Commission_ID, AD_Client_ID, AD_Org_ID, Name, C_BPartner_ID, C_Currency_ID, IsActive) VALUES (?, 11, 0,"
				+ " 'Comisión Ana', ?, 228, 'Y')", commission, bp);
		sql("INSERT INTO C_CommissionLine (C_CommissionLine_ID, AD_Client_ID, AD_Org_ID, C_Commission_ID, Line, AmtMultiplier, IsPercentage,"
				+ " IsActive, M_Product_Category_ID) VALUES (?, 11, 0, ?, 10, 2.5, 'Y', 'Y', 105)", ++seq, commission);
		PO sale = invoice(ARI, "C_Order_ID", "" + orderOf(ol), "SalesRep_ID", "" + rep);
		// The description is built from the order's delivery and billing communes and its contact.
		assertEquals("Comuna despacho: Santiago\nComuna facturación: Santiago\nContacto cliente: SuperUser", sale.get_Value("Description"));
		PO fromOrder = line(sale, 2, "C_OrderLine_ID", "" + ol);
		amt("5", fromOrder, "aj_percentagefrom");
		amt("255", fromOrder, "comision");
		amt("400", fromOrder, "CurrentCostPrice");
		PO own = line(sale, 2);
		// A line not linked to an order takes the commission line's 2.5 percent: 2 × 1000 × 2.5% =
		// 50.
		amt("2.5", own, "aj_percentagefrom");
		amt("50", own, "comision");
		// On a credit note the same commission comes out negative.
		amt("-50", line(invoice(ARC, "SalesRep_ID", "" + rep), 2), "comision");
		// Without an order the invoice gets no description.
		assertEquals(null, invoice(ARI, "SalesRep_ID", "" + rep).get_Value("Description"));
	}

	@Test
	void invoiceRefusedOnceSentOrWithoutProjectOverLimitOrOverOrdered() throws Exception {	// V17
		PO sent = completedInvoice();
		// Setting EK_DescriptionFEL marks the invoice as sent, after which its dates can no longer
		// be edited.
		sql("UPDATE C_Invoice SET EK_DescriptionFEL='DTE Enviado OK' WHERE C_Invoice_ID=?", sent.get_ID());
		assertTrue(assertThrows(Exception.class, () -> Launcher.save("C_Invoice", sent.get_ID(), fields("DateAcct", "2026-11-30")))
				.getMessage().contains("No se puede modificar la Fecha de Facturación ni la Fecha Contable porque el documento ya fue enviado al SII."));
		PO noProject = invoice(API);
		line(noProject, 1);
		assertTrue(refused(noProject).contains("No se puede completar la factura: debe tener asignados un Proyecto y un SubProyecto."));
		// 50000 units at the dollar list's price of 10 give 500000, plus tax 595000.00, which is
		// over the allowed maximum.
		PO dollars = invoice(ARI, "M_PriceList_ID", "501", "C_Currency_ID", "100");
		line(dollars, 50000);
		assertTrue(refused(dollars).contains("No se puede completar la factura.\nEl total (595000.00) supera el máximo permitido"));
		// An order line of 2, against which an invoice line of 3 is then refused.
		int ol = orderLine(true, 2, 1000, "");
		PO over = invoice(ARI);
		line(over, 3, "C_OrderLine_ID", "" + ol);
		assertTrue(refused(over).contains("No se puede completar la factura. La línea del producto 'Producto Estandar' supera la cantidad ordenada."));
	}

	@Test
	void salesInvoiceRefusedOverTheOrderedQty() throws Exception {	// V18
		// Ordered 5; the invoiced total counts completed invoices minus completed credit notes on
		// the same order line.
		int ol = orderLine(true, 5, 1000, "");
		PO first = invoice(ARI);
		line(first, 3, "C_OrderLine_ID", "" + ol);
		complete(first);
		PO nc = creditNote(first);
		line(nc, 3, "C_OrderLine_ID", "" + ol);
		assertEquals("CO", complete(nc).get_Value("DocStatus"));	// a credit note invoices nothing
		PO again = invoice(ARI);
		line(again, 5, "C_OrderLine_ID", "" + ol);
		assertEquals("CO", complete(again).get_Value("DocStatus"));	// 3 - 3 + 5 of 5
		int charge = orderLine(true, 1, 5000, "");
		// Turns the order line into a charge line, so the quantity check is tested for charges as
		// well as products.
		sql("UPDATE C_OrderLine SET M_Product_ID=NULL, C_Charge_ID=501 WHERE C_OrderLine_ID=?", charge);
		PO freight = invoice(ARI);
		line(freight, 2, "C_Charge_ID", "501", "C_OrderLine_ID", "" + charge, "PriceEntered", "5000", "PriceActual", "5000");
		// The message lists the ordered, already invoiced and to-invoice quantities: 1 ordered, 0
		// invoiced, 2 to invoice.
		assertTrue(refused(freight).contains("Cantidad a facturar supera la cantidad ordenada.(Ordenada=1 || Ya Facturada=0 || Por Facturar=2 || Total=2)."));
		PO boxes = invoice(ARI);	// a box of 12 against 5 ordered
		// The comparison is in units: 12 units against 5 ordered is refused, even though 1 box was
		// entered.
		line(boxes, 1, "QtyInvoiced", "12", "C_UOM_ID", "" + box, "C_OrderLine_ID", "" + orderLine(true, 5, 1000, ""));
		assertTrue(refused(boxes).contains("supera la cantidad ordenada"));
	}

	@Test
	void purchaseInvoiceWithProjectBooksInvoicedAmountPerCategory() throws Exception {	// V25
		int project = project(10);
		// Two purchase invoices of 4 and 2 at 600 against the same project line.
		for (int qty : new int[] {4, 2}) {
			PO purchase = invoice(API, "C_Project_ID", "" + project, "C_ProjectLine_ID", "" + (project + 1));
			line(purchase, qty, "PriceEntered", "600", "PriceActual", "600");
			complete(purchase);
		}
		assertEquals("Compras - Standard", DB.getSQLValueString(null, "SELECT Name FROM C_ProjectPhase WHERE C_Project_ID=?", project));
		// 4 × 600 + 2 × 600 = 3600, all booked in one phase for category 105.
		assertEquals(0, new BigDecimal("3600").compareTo(num("SELECT SUM(InvoicedAmt) FROM C_ProjectPhase WHERE C_Project_ID=?"
				+ " AND M_Product_Category_ID=105", project)));
		// The second invoice adds to the existing phase instead of creating another.
		assertEquals(1, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_ProjectPhase WHERE C_Project_ID=?", project));
	}

	@Test
	void returnCreditNoteStaysWithinTheInvoiceAndReceivesTheMaterial() throws Exception {	// V27
		int ol = orderLine(true, 5, 1000, "");
		PO inv = invoice(ARI);
		line(inv, 4, "C_OrderLine_ID", "" + ol);
		complete(inv);
		// EK_ReturnMaterial=Y makes the credit note receive the goods back; the credit note is
		// found by its reference to the invoice and the return document type.
		ProcessInfo pi = process("EKProcessCreditNoteFromInvoice", inv, "AJ_CodRef", "1", "AJ_ReasonRef", "Devolución", "EK_ReturnMaterial", "Y");
		assertFalse(pi.isError(), pi.getSummary());
		int nc = DB.getSQLValue(null, "SELECT C_Invoice_ID FROM C_Invoice WHERE AJ_RefDoc_ID=? AND C_DocTypeTarget_ID=?", inv.get_ID(), ARC_RETURN);
		int ncLine = DB.getSQLValue(null, "SELECT C_InvoiceLine_ID FROM C_InvoiceLine WHERE C_Invoice_ID=?", nc);
		// An invoice of 4 allows a credit note line of at most 4, so 5 is refused on save.
		assertTrue(assertThrows(Exception.class, () -> Launcher.save("C_InvoiceLine", ncLine, fields("QtyEntered", "5", "QtyInvoiced", "5")))
				.getMessage().contains("La cantidad de la línea de la NC (5) supera la cantidad de la factura (4)."));
		// Likewise a price of 1200 is refused against the invoice's 1000.
		assertTrue(assertThrows(Exception.class, () -> Launcher.save("C_InvoiceLine", ncLine, fields("PriceEntered", "1200", "PriceActual", "1200")))
				.getMessage().contains("El precio de una línea de la NC (1200) supera el precio de la factura (1000)."));
		// Reduced to 2, the line saves.
		Launcher.save("C_InvoiceLine", ncLine, fields("QtyEntered", "2", "QtyInvoiced", "2"));
		PO prepared = invoice(ARI);	// an invoice in progress invoices nothing yet
		line(prepared, 1, "C_OrderLine_ID", "" + ol);
		// PR only prepares the document, so this invoice of 1 is not counted as invoiced on the
		// order line.
		doc(prepared, "PR");
		assertEquals("CO", Launcher.docAction("C_Invoice", nc, "CO").get_Value("DocStatus"));
		// Completion creates a completed receipt of 2 (movement type C+, document type 502)
		// against the order line.
		assertEquals(0, new BigDecimal(2).compareTo(num("SELECT l.MovementQty FROM M_InOutLine l JOIN M_InOut io USING (M_InOut_ID)"
				+ " WHERE io.DocStatus='CO' AND io.MovementType='C+' AND io.C_DocType_ID=502 AND l.C_OrderLine_ID=?", ol)));
		// The order line's invoiced quantity falls from 4 to 4 − 2 = 2; the prepared invoice of 1
		// adds nothing.
		assertEquals(0, new BigDecimal(2).compareTo(num("SELECT QtyInvoiced FROM C_OrderLine WHERE C_OrderLine_ID=?", ol)));
		int boxes = orderLine(true, 24, 1000, "");	// 2 boxes of 12, all returned: 24 units come back
		// The order line is switched to the box unit with 2 entered, while the ordered quantity
		// stays 24 units.
		sql("UPDATE C_OrderLine SET C_UOM_ID=?, QtyEntered=2 WHERE C_OrderLine_ID=?", box, boxes);
		PO sold = invoice(ARI);
		line(sold, 2, "QtyInvoiced", "24", "C_UOM_ID", "" + box, "C_OrderLine_ID", "" + boxes);
		process("EKProcessCreditNoteFromInvoice", complete(sold), "AJ_CodRef", "1", "AJ_ReasonRef", "Devolución", "EK_ReturnMaterial", "Y");
		// The process only creates the credit note; it is completed here, reached through the
		// invoice's AJ_RefDoc_ID.
		complete(new MInvoice(Env.getCtx(), reload(sold).get_ValueAsInt("AJ_RefDoc_ID"), null));
		// The receipt counts units: 2 boxes come back as 24.
		assertEquals(0, new BigDecimal(24).compareTo(num("SELECT MovementQty FROM M_InOutLine WHERE C_OrderLine_ID=?", boxes)));
	}

	@Test
	void creditNoteFromCompletedInvoice() throws Exception {	// P4
		PO inv = completedInvoice();
		ProcessInfo pi = process("EKProcessCreditNoteFromInvoice", inv, "AJ_CodRef", "1", "AJ_ReasonRef", "Anula documento");
		// The process writes the new credit note's id into the invoice's AJ_RefDoc_ID, which is
		// how the test finds it.
		PO nc = new MInvoice(Env.getCtx(), reload(inv).get_ValueAsInt("AJ_RefDoc_ID"), null);
		assertEquals("Se genera Nota de Crédito N°" + nc.get_Value("DocumentNo"), pi.getSummary());
		assertEquals(ARC, nc.get_ValueAsInt("C_DocTypeTarget_ID"));
		assertEquals(inv.get_ID(), nc.get_ValueAsInt("AJ_RefDoc_ID"));
		// Code 1 copies both lines in full, so the credit note equals the invoice's 6010.
		amt("6010", nc, "GrandTotal");
		assertEquals(2, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_InvoiceLine WHERE C_Invoice_ID=?", nc.get_ID()));
		// Code 2 instead makes a credit note of a single charge line: charge 501, quantity 1.
		process("EKProcessCreditNoteFromInvoice", inv, "AJ_CodRef", "2", "AJ_ReasonRef", "Corrige giro");
		int fix = reload(inv).get_ValueAsInt("AJ_RefDoc_ID");
		assertEquals("501 1", DB.getSQLValueString(null, "SELECT string_agg(C_Charge_ID || ' ' || QtyInvoiced, ',') FROM C_InvoiceLine"
				+ " WHERE C_Invoice_ID=?", fix));
		// On a draft invoice the process gives this summary instead of a credit note.
		assertEquals("Documento debe estar completo para crear NC", process("EKProcessCreditNoteFromInvoice", invoice(ARI)).getSummary());
	}

	@Test
	void creditNoteWithSelectedLinesQtyAndPrice() throws Exception {	// P5
		MInvoice inv = (MInvoice) completedInvoice();
		// The second line of completedInvoice: 2 × 1000 with no adjustment.
		int second = DB.getSQLValue(null, "SELECT C_InvoiceLine_ID FROM C_InvoiceLine WHERE C_Invoice_ID=? AND Line=20", inv.get_ID());
		// The credit note is built in its own transaction, committed and closed before the checks,
		// so the SQL below, which reads outside any transaction, sees the rows.
		Trx trx = Trx.get(Trx.createTrxName("nc"), true);
		MInvoice nc = CreditNoteFromInvoice.createCreditNoteWithLines(Env.getCtx(), new MInvoice(Env.getCtx(), inv.get_ID(), trx.getTrxName()),
				"3", "Rebaja", false, trx.getTrxName(), 11, List.of(new CreditNoteFromInvoice.SelectedLine(second, BigDecimal.ONE, new BigDecimal(800))));
		trx.commit();
		trx.close();
		assertEquals("20 1 800 800", DB.getSQLValueString(null, "SELECT string_agg(Line || ' ' || QtyInvoiced || ' ' || PriceActual || ' '"
				+ " || LineNetAmt, ',') FROM C_InvoiceLine WHERE C_Invoice_ID=?", nc.get_ID()));
		// 800 + 152 of tax = 952.
		amt("952", reload(nc), "GrandTotal");
		assertEquals(nc.get_ID(), reload(inv).get_ValueAsInt("AJ_RefDoc_ID"));
		// Called directly on a draft invoice, the method throws with the same message the process
		// returns as a summary.
		assertEquals("Documento debe estar completo para crear NC", assertThrows(Exception.class, () -> CreditNoteFromInvoice
				.createCreditNoteWithLines(Env.getCtx(), (MInvoice) invoice(ARI), "1", "x", false, null, 11, null)).getMessage());
	}

	@Test
	void dollarInvoiceConvertedToPesos() throws Exception {	// P6
		PO inv = invoice(ARI, "M_PriceList_ID", "501", "C_Currency_ID", "100");
		line(inv, 3);
		line(inv, 1, "PriceEntered", "12.55", "PriceActual", "12.55");
		// A rate of 0 is refused and the process reports it in the summary.
		assertTrue(process("EKProcessCurrencyConvertion", inv, "Rate", "0").getSummary().contains("No se puede colocar tasa de conversion menor o igual a 0"));
		assertEquals("Procesado (Lista de Precios CLP: 101)", process("EKProcessCurrencyConvertion", inv, "Rate", "950.5").getSummary());
		PO clp = reload(inv);
		assertEquals(228, clp.get_ValueAsInt("C_Currency_ID"));
		// 3 × 10 = 30 dollars × 950.5 = 28515, and 12.55 × 950.5 = 11928.775, shown as 11929.
		amt("40444", clp, "TotalLines");	// 28515 + 11929
		// The tax is converted from the dollar tax of each line rather than recomputed on the
		// converted net: 40444 + 8.08 × 950.5 = 48124.04.
		amt("48124.04", clp, "GrandTotal");	// the lines' IVA in dollars, converted: (5.70 + 2.38) x 950.5
	}

	@Test
	void refusedConversionLeavesTheInvoiceInDollars() throws Exception {	// P6: header and lines change together or not at all
		PO inv = invoice(ARI, "M_PriceList_ID", "501", "C_Currency_ID", "100");
		line(inv, 2, "PriceEntered", "12.55", "PriceActual", "12.55");
		PO nc = creditNote(inv, "M_PriceList_ID", "501", "C_Currency_ID", "100");
		line(nc, 1, "PriceEntered", "10", "PriceActual", "10");
		ProcessInfo pi = process("EKProcessCurrencyConvertion", nc, "Rate", "950");
		// After conversion the credit note line would cost 10 × 950 = 9500, above the referenced
		// invoice's dollar price, so the line check fails.
		assertTrue(pi.isError() && pi.getSummary().contains("El precio de una línea de la NC (9500) supera el precio de la factura"), pi.getSummary());
		PO kept = reload(nc);
		assertEquals(100, kept.get_ValueAsInt("C_Currency_ID"));
		// The header kept its currency and its dollar total of 10 + 1.90, so no part of the
		// conversion stayed.
		amt("11.90", kept, "GrandTotal");
	}

	@Test
	void voidDraftAndCompletedInvoices() throws Exception {	// P15
		PO draft = invoice(ARI);
		line(draft, 1);
		// A draft is voided in place and its document number gets the suffix shown.
		assertEquals("Documento anulado", process("EKProcessVoidInvoice", draft).getSummary());
		assertEquals(draft.get_Value("DocumentNo") + "-VOID-0", reload(draft).get_Value("DocumentNo"));
		assertEquals("VO", reload(draft).get_Value("DocStatus"));
		PO inv = completedInvoice();
		PO nc = creditNote(inv);
		line(nc, 2);
		complete(nc);
		assertTrue(reload(nc).get_ValueAsBoolean("IsPaid"));
		// A paid credit note can be voided as well.
		assertEquals("Documento anulado", process("EKProcessVoidInvoice", nc).getSummary());
		PO voided = reload(nc);
		assertEquals("VO", voided.get_Value("DocStatus"));
		// Voiding zeroes the total, removes the credit note's completed allocation and restores
		// the invoice's full open amount of 6010.
		amt("0", voided, "GrandTotal");
		assertEquals(0, new BigDecimal("6010").compareTo(((MInvoice) reload(inv)).getOpenAmt()));
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_AllocationLine l JOIN C_AllocationHdr h USING (C_AllocationHdr_ID)"
				+ " WHERE h.DocStatus='CO' AND l.C_Invoice_ID=?", nc.get_ID()));
		// A second void is reported as already void.
		assertEquals("Documento ya nulo", process("EKProcessVoidInvoice", nc).getSummary());
	}

	@Test
	void closedInvoiceIsNotVoided() throws Exception {	// P15: a void the document refuses is reported, nothing renamed or zeroed
		// A closed invoice cannot be voided by the document.
		PO closed = doc(completedInvoice(), "CL");
		ProcessInfo pi = process("EKProcessVoidInvoice", closed);
		assertTrue(pi.isError(), pi.getSummary());
		assertEquals("No se pudo anular el documento en estado CL", pi.getSummary());
		assertEquals(closed.get_Value("DocumentNo"), reload(closed).get_Value("DocumentNo"));
		// The tax of 960 is still there, so nothing was zeroed.
		assertEquals(0, new BigDecimal(960).compareTo(num("SELECT SUM(TaxAmt) FROM C_InvoiceTax WHERE C_Invoice_ID=?", closed.get_ID())));
	}

	@Test
	void lineQtyFromAPercentOfThePlannedQty() {	// C6
		PO planned = invoice(ARI, "C_Project_ID", "" + project(40));
		// With no quantity given, the callout applies the percent to the project's planned
		// quantity: 25% of 40 = 10.
		PO quarter = create("C_InvoiceLine", "C_Invoice_ID", "" + planned.get_ID(), "M_Product_ID", "120", "AJ_ApplyPercent", "25");
		amt("10", quarter, "QtyEntered");
		amt("10", quarter, "QtyInvoiced");
		// When a quantity is entered, the percent applies to it instead: 50% of 8 = 4.
		PO half = create("C_InvoiceLine", "C_Invoice_ID", "" + invoice(ARI).get_ID(), "M_Product_ID", "120", "QtyEntered", "8",
				"AJ_ApplyPercent", "50");
		amt("4", half, "QtyInvoiced");
		// A negative percent is reported by the callout through printed output rather than by
		// refusing the save.
		assertTrue(printed(() -> create("C_InvoiceLine", "C_Invoice_ID", "" + planned.get_ID(), "M_Product_ID", "120", "AJ_ApplyPercent", "-5"))
				.contains("callout AJ_ApplyPercent: El porcentaje no puede ser negativo."));
	}

	@Test
	void accountingDateFollowsTheInvoiceDateAndMovesThePosting() throws Exception {	// C12
		// On a purchase invoice the accounting date follows the invoice date; on a sales invoice
		// it stays today.
		assertEquals(Timestamp.valueOf("2026-11-15 00:00:00"), invoice(API, "DateInvoiced", "2026-11-15").get_Value("DateAcct"));
		assertEquals(LocalDate.now(), ((Timestamp) invoice(ARI, "DateInvoiced", "2026-11-15").get_Value("DateAcct")).toLocalDateTime().toLocalDate());
		PO posted = completedInvoice();
		// Two posting rows are written for the completed invoice, one debit and one credit of
		// 6010, taking the ids seq and seq − 1 after seq is raised by 2.
		sql("INSERT INTO Fact_Acct (Fact_Acct_ID, AD_Client_ID, AD_Org_ID, C_AcctSchema_ID, Account_ID, DateTrx, DateAcct, C_Period_ID, AD_Table_ID,"
				+ " Record_ID, PostingType, AmtSourceDr, AmtSourceCr, AmtAcctDr, AmtAcctCr, C_Currency_ID, IsActive) SELECT ? - n, 11, 11, 101, 100,"
				+ " now()::date, now()::date, 0, ?, ?, 'A', 6010 * (1 - n), 6010 * n, 6010 * (1 - n), 6010 * n, 228, 'Y' FROM generate_series(0, 1) n",
				seq += 2, MInvoice.Table_ID, posted.get_ID());
		// Moving the accounting date of the posted invoice must move its postings to that date and
		// its period.
		Launcher.save("C_Invoice", posted.get_ID(), fields("DateAcct", "2026-11-20"));
		assertEquals("2026-11-20 2026-11", DB.getSQLValueString(null, "SELECT DISTINCT to_char(f.DateAcct, 'YYYY-MM-DD') || ' ' || p.Name"
				+ " FROM Fact_Acct f JOIN C_Period p USING (C_Period_ID) WHERE f.AD_Table_ID=? AND f.Record_ID=?", MInvoice.Table_ID, posted.get_ID()));
	}
}
