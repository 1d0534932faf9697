/*
 * Checks payment, bank statement, cash journal, journal posting and print-format copying by
 * driving records through the save, document-action and process entry points, then reading the
 * stored outcome back with SQL. Records are made with create, changed with Launcher.save and moved
 * between statuses with doc. Processes run through Launcher.process, and their summary text is
 * compared exactly. One business partner is made before all tests and shared by payment() and the
 * SiiTest invoice helpers. Amounts are compared with BigDecimal.compareTo, so a stored scale such
 * as 12000.00 still equals 12000.
 */
package org.telnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.host.Launcher;

/** Payments, cash, bank, accounting: V9, V12, V13, V23, V26, P16, P21, C11-C14 */
class PaymentsTest extends AdempiereTest {

	/**
	 * Partner created once for the class; only element 0, the partner id, is read here, while the
	 * SiiTest helpers take the whole array.
	 */
	static int[] customer;

	@BeforeAll
	static void customer() {
		customer = SiiTest.customer("15.432.100-K", "Pagos Varios Ltda", 103, 152);
	}

	/** A receipt by check through the payment window, with other fields after */
	static PO payment(String... more) {
		// Base pairs come first and the caller's pairs are appended after them; tests that pass
		// C_DocType_ID, TenderType or IsReceipt again expect the later value to take effect, e.g.
		// C_DocType_ID 161 with IsReceipt N.
		return create("C_Payment", concat(new String[] {"C_DocType_ID", "160", "C_BPartner_ID", "" + customer[0], "C_BankAccount_ID",
				"1080", "DateTrx", SiiTest.TODAY, "TenderType", "K", "C_Currency_ID", "228"}, more));
	}

	static BigDecimal amt(String sql, int id) {
		return DB.getSQLValueBD(null, sql, id);
	}

	/**
	 * Reads OpenAmt from the table rather than from the PO, so it sees what another document's
	 * completion or void did after this PO was loaded.
	 */
	static BigDecimal openAmt(PO payment) {
		return amt("SELECT OpenAmt FROM C_Payment WHERE C_Payment_ID=?", payment.get_ID());
	}

	@Test
	void planningTotalFollowsQty() {	// V9
		// Starts with Amt 1500, Factor 2 and Qty 3.
		PO p = create("AJP_ProjectPlanning", "M_Product_ID", "120", "Amt", "1500", "Factor", "2", "Qty", "3");
		// Saving Qty 4 recomputes TotalAmt as 1500 × 2 × 4 = 12000.
		assertEquals(0, new BigDecimal(12000).compareTo((BigDecimal) Launcher.save("AJP_ProjectPlanning", p.get_ID(), fields("Qty", "4")).get_Value("TotalAmt")));
		// Saving only Amt=10 leaves TotalAmt at 12000, so a change to Amt alone does not recompute
		// the total.
		assertEquals(0, new BigDecimal(12000).compareTo((BigDecimal) Launcher.save("AJP_ProjectPlanning", p.get_ID(), fields("Amt", "10")).get_Value("TotalAmt")));
		PO noFactor = create("AJP_ProjectPlanning", "M_Product_ID", "120", "Amt", "1500", "Qty", "3");
		// With no Factor the total is Amt × Qty, 1500 × 5 = 7500, so a missing factor counts as 1.
		assertEquals(0, new BigDecimal(7500).compareTo((BigDecimal) Launcher.save("AJP_ProjectPlanning", noFactor.get_ID(), fields("Qty", "5")).get_Value("TotalAmt")));
	}

	@Test
	void oneDraftStatementPerAccount() {	// V12
		PO first = create("C_BankStatement", "C_BankAccount_ID", "1080", "Name", "Marzo", "StatementDate", SiiTest.TODAY);
		// A second draft statement on the same bank account is refused while the first is still a
		// draft, and the message names the first one's DocumentNo.
		Exception e = assertThrows(IllegalStateException.class,
				() -> create("C_BankStatement", "C_BankAccount_ID", "1080", "Name", "Abril", "StatementDate", SiiTest.TODAY));
		assertEquals("Error Ya existe Estado de Cuenta " + first.get_Value("DocumentNo") + " en borrador para esta cuenta bancaria.", e.getMessage());
		// Another bank account has no draft yet, so this create must pass; an exception here fails
		// the test.
		create("C_BankStatement", "C_BankAccount_ID", "1081", "Name", "Transbank", "StatementDate", SiiTest.TODAY);
	}

	@Test
	void postingDropsFactLinesWithoutAmounts() throws Exception {	// V13
		PO journal = create("GL_Journal", "C_AcctSchema_ID", "101", "C_DocType_ID", "165", "GL_Category_ID", "108", "PostingType", "A",
				"C_Currency_ID", "228", "C_ConversionType_ID", "114", "CurrencyRate", "1", "DateDoc", "2026-03-04", "DateAcct", "2026-03-04",
				"C_Period_ID", "1075");
		// Three lines: a 1000 debit, a 1000 credit, and one that carries only Qty 5 and no
		// amounts.
		for (String[] amounts : new String[][] {{"AmtSourceDr", "1000"}, {"AmtSourceCr", "1000"}, {"Qty", "5"}})
			create("GL_JournalLine", "GL_Journal_ID", "" + journal.get_ID(), "C_ValidCombination_ID", "100", "CurrencyRate", "1",
					"DateAcct", "2026-03-04", amounts[0], amounts[1]);
		doc(journal, "CO");
		assertTrue(doc(journal, "PO").get_ValueAsBoolean("Posted"));
		// Ordered by credit, the debit fact comes first; only two facts exist, so the amount-less
		// Qty line added none, where it would have shown as 0/0.
		assertEquals("1000/0 0/1000", DB.getSQLValueString(null, "SELECT string_agg(AmtAcctDr || '/' || AmtAcctCr, ' ' ORDER BY AmtAcctCr)"
				+ " FROM Fact_Acct WHERE AD_Table_ID=? AND Record_ID=?", journal.get_Table_ID(), journal.get_ID()));
	}

	@Test
	void allocationRowsMakeThePaymentAmounts() throws Exception {	// V23 C_PaymentAllocate
		// Invoice a has 2 units at 1000 and b has one; the allocation rows below state their
		// totals as 2380 and 1190.
		int a = SiiTest.invoice(701, customer, new String[][] {{"120", "0", "2", "1000", "104", ""}}), b = SiiTest.invoice(701, customer,
				new String[][] {{"120", "0", "1", "1000", "104", ""}});
		SiiTest.complete(a);
		SiiTest.complete(b);
		// PayAmt starts at 0; completion derives it from the allocation rows.
		PO pay = payment("PayAmt", "0");
		// 2000 paid plus a 380 discount covers a's 2380 in full.
		create("C_PaymentAllocate", "C_Payment_ID", "" + pay.get_ID(), "C_Invoice_ID", "" + a, "InvoiceAmt", "2380", "Amount", "2000", "DiscountAmt", "380");
		// 1000 paid with 190 as over/under against b's 1190.
		create("C_PaymentAllocate", "C_Payment_ID", "" + pay.get_ID(), "C_Invoice_ID", "" + b, "InvoiceAmt", "1190", "Amount", "1000", "OverUnderAmt", "190");
		pay = doc(pay, "CO");
		// Each total is summed from the rows: PayAmt 2000 + 1000 = 3000, discount 380, over/under
		// 190.
		assertEquals("3000 380 190", pay.get_Value("PayAmt") + " " + pay.get_Value("DiscountAmt") + " " + pay.get_Value("OverUnderAmt"));
		// Ordered by invoice id, a, created first, is paid while b, with its over/under amount,
		// stays unpaid.
		assertEquals("YN", DB.getSQLValueString(null, "SELECT string_agg(IsPaid, '' ORDER BY C_Invoice_ID) FROM C_Invoice WHERE C_Invoice_ID IN (?, ?)", a, b));
	}

	@Test
	void paymentsOfPaymentsUseTheirOpenAmounts() throws Exception {	// V23 AJF_PaymentAllocation, C13
		// Two completed receipts whose open amounts, 10000 and 5000, feed the allocation rows
		// below.
		PO check1 = doc(payment("PayAmt", "10000"), "CO"), check2 = doc(payment("PayAmt", "5000"), "CO");
		PO pay = payment("C_DocType_ID", "161", "IsReceipt", "N", "PayAmt", "0");
		// The row names only a referenced payment, and Amt is filled on save with that payment's
		// open amount.
		PO row = create("AJF_PaymentAllocation", "C_Payment_ID", "" + pay.get_ID(), "Ref_Payment_ID", "" + check1.get_ID());
		assertEquals(0, new BigDecimal(10000).compareTo((BigDecimal) row.get_Value("Amt")));	// C13: the check's open amount
		// Saving the row also writes the new payment's id into the referenced check's
		// Ref_Payment_ID.
		assertEquals(pay.get_ID(), DB.getSQLValue(null, "SELECT Ref_Payment_ID FROM C_Payment WHERE C_Payment_ID=?", check1.get_ID()));
		// 12000 is above check1's 10000 open amount, so the save fails and the message quotes that
		// open amount.
		Exception e = assertThrows(IllegalStateException.class, () -> Launcher.save("AJF_PaymentAllocation", row.get_ID(), fields("Amt", "12000")));
		assertEquals("Error El monto no puede ser mayor al saldo abierto del pago.(Monto abierto:10000)", e.getMessage());
		Launcher.save("AJF_PaymentAllocation", row.get_ID(), fields("Amt", "6000"));
		create("AJF_PaymentAllocation", "C_Payment_ID", "" + pay.get_ID(), "Ref_Payment_ID", "" + check2.get_ID());
		// PayAmt follows the rows: 6000 from check1 plus check2's full 5000 = 11000.
		assertEquals(0, new BigDecimal(11000).compareTo(amt("SELECT PayAmt FROM C_Payment WHERE C_Payment_ID=?", pay.get_ID())));
		doc(pay, "CO");
		// Completion lowers each referenced open amount by its row: 10000 − 6000 = 4000 and 5000 −
		// 5000 = 0.
		assertEquals("4000 0", openAmt(check1) + " " + openAmt(check2));
		// A row on another payment that references check2 defaults to check2's open amount, now 0.
		PO none = create("AJF_PaymentAllocation", "C_Payment_ID", "" + payment("PayAmt", "0").get_ID(), "Ref_Payment_ID", "" + check2.get_ID());
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) none.get_Value("Amt")));	// C13: nothing left to use
		// Voiding the completed payment gives the used amounts back to both checks.
		doc(pay, "VO");
		assertEquals("10000 5000", openAmt(check1) + " " + openAmt(check2));
		// a draft that never completed gives nothing back when voided
		PO draft = payment("C_DocType_ID", "161", "IsReceipt", "N", "PayAmt", "0");
		create("AJF_PaymentAllocation", "C_Payment_ID", "" + draft.get_ID(), "Ref_Payment_ID", "" + check2.get_ID());
		doc(draft, "VO");
		assertEquals("10000 5000", openAmt(check1) + " " + openAmt(check2));
		PO own = payment("C_DocType_ID", "161", "IsReceipt", "N", "PayAmt", "0");	// a row without a payment of reference
		// A row with only Amt 500 and no referenced payment still counts toward PayAmt.
		create("AJF_PaymentAllocation", "C_Payment_ID", "" + own.get_ID(), "Amt", "500");
		own = doc(own, "CO");
		assertEquals("CO 500", own.get_Value("DocStatus") + " " + own.get_Value("PayAmt"));
	}

	@Test
	void ifrsFieldsComeFromTheChargeElseThePartner() {	// V23 IFRS
		sql("UPDATE C_Charge SET AJ_IFRSParent=10, AJ_IFRS=101 WHERE C_Charge_ID=1080");
		sql("UPDATE C_BPartner SET AJ_IFRSParent=20, AJ_IFRS=201 WHERE C_BPartner_ID=?", customer[0]);
		PO charged = payment("C_DocType_ID", "161", "IsReceipt", "N", "C_Charge_ID", "1080", "PayAmt", "3000");
		// With a charge, both fields come from the charge and not from the partner.
		assertEquals("10 101", charged.get_Value("AJ_IFRSParent") + " " + charged.get_Value("AJ_IFRS"));
		PO own = payment("PayAmt", "3000", "AJ_IFRS", "999");
		// Without a charge, AJ_IFRSParent comes from the partner, but the AJ_IFRS given
		// explicitly, 999, is kept rather than replaced by 201.
		assertEquals("20 999", own.get_Value("AJ_IFRSParent") + " " + own.get_Value("AJ_IFRS"));
	}

	@Test
	void boletaIsSentWhenItsPaymentCompletes() throws Exception {	// V23 boleta, invoice paid flag, void
		int boleta = SiiTest.invoice(709, customer, new String[][] {{"120", "0", "2", "1000", "104", ""}}, "DateAcct", SiiTest.TODAY);
		SiiTest.complete(boleta);
		PO pay = doc(payment("C_Invoice_ID", "" + boleta, "PayAmt", "2380"), "CO");
		// Completing a payment linked to the invoice sends its electronic document and notes the
		// result in the payment's Description.
		assertEquals("|Procesado DTE Enviado OK", pay.get_Value("Description"));
		// The invoice's own send status, read through SiiTest.fel, shows the same result.
		assertEquals("DTE Enviado OK", SiiTest.fel(boleta));
		assertEquals("Y", DB.getSQLValueString(null, "SELECT IsPaid FROM C_Invoice WHERE C_Invoice_ID=?", boleta));
		// Voiding creates a reversal payment; its id is kept to check its allocations.
		int reversal = doc(pay, "VO").get_ValueAsInt("Reversal_ID");
		// The void takes the invoice back to unpaid.
		assertEquals("N", DB.getSQLValueString(null, "SELECT IsPaid FROM C_Invoice WHERE C_Invoice_ID=?", boleta));
		// The reversal leaves no allocation lines of its own.
		assertEquals(0, DB.getSQLValue(null, "SELECT COUNT(*) FROM C_AllocationLine WHERE C_Payment_ID=?", reversal));
		// an invoice whose document type has no SII code is only noted
		int plain = SiiTest.invoice(140, customer, new String[][] {{"120", "0", "1", "1000", "104", ""}});
		String folio = SiiTest.complete(plain);
		// The note names the invoice by the folio that completing it returned.
		assertEquals("|ERROR: Factura N°" + folio + " sin codigo tributario de documento",
				doc(payment("C_Invoice_ID", "" + plain, "PayAmt", "1190"), "CO").get_Value("Description"));
	}

	@Test
	void cashJournalsFollowTheirCashBook() throws Exception {	// V26
		PO book = create("C_CashBook", "Name", "Caja V26", "C_Currency_ID", "228");
		PO first = create("C_Cash", "C_CashBook_ID", "" + book.get_ID(), "Name", "Lunes", "StatementDate", SiiTest.TODAY, "DateAcct", SiiTest.TODAY);
		// While Lunes is a draft, a second journal on the same book is refused, and the message
		// names the open journal and its id.
		Exception e = assertThrows(IllegalStateException.class, () -> create("C_Cash", "C_CashBook_ID", "" + book.get_ID(), "Name", "Martes",
				"StatementDate", SiiTest.TODAY, "DateAcct", SiiTest.TODAY));
		assertEquals("Error Ya existe una caja en estado Drafted para esta Caja Menor (Nombre=Lunes, C_Cash_ID=" + first.get_ID() + ")."
				+ " Debe completar/cerrar o revertir esa caja antes de crear otra.", e.getMessage());
		// A 20000 receipt and a -3000 expense.
		create("C_CashLine", "C_Cash_ID", "" + first.get_ID(), "CashType", "R", "Amount", "20000");
		create("C_CashLine", "C_Cash_ID", "" + first.get_ID(), "CashType", "E", "Amount", "-3000");
		doc(first, "CO");
		// Completion carries the net 20000 − 3000 = 17000 into the book's EndingBalance.
		assertEquals(0, new BigDecimal(17000).compareTo(amt("SELECT EndingBalance FROM C_CashBook WHERE C_CashBook_ID=?", book.get_ID())));
		PO next = create("C_Cash", "C_CashBook_ID", "" + book.get_ID(), "Name", "Martes", "StatementDate", SiiTest.TODAY, "DateAcct", SiiTest.TODAY);
		// The next journal opens at the book's 17000; with no lines yet, its ending equals its
		// beginning.
		assertEquals("17000 17000", next.get_Value("BeginningBalance") + " " + next.get_Value("EndingBalance"));
	}

	@Test
	void changingTheCashBookTakesItsBalance() throws Exception {	// C11
		PO book = create("C_CashBook", "Name", "Caja C11", "C_Currency_ID", "228"), other = create("C_CashBook", "Name", "Caja C11 nueva", "C_Currency_ID", "228");
		sql("UPDATE C_CashBook SET EndingBalance=25000 WHERE C_CashBook_ID=?", book.get_ID());
		PO cash = create("C_Cash", "C_CashBook_ID", "" + other.get_ID(), "Name", "C11", "StatementDate", SiiTest.TODAY, "DateAcct", SiiTest.TODAY);
		// A journal on the other book starts at 0.
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) cash.get_Value("BeginningBalance")));
		cash = Launcher.save("C_Cash", cash.get_ID(), fields("C_CashBook_ID", "" + book.get_ID()));
		// Saving a new C_CashBook_ID replaces BeginningBalance with that book's EndingBalance,
		// 25000.
		assertEquals(0, new BigDecimal(25000).compareTo((BigDecimal) cash.get_Value("BeginningBalance")));
	}

	@Test
	void paymentAccountingDateFollowsItsDateExceptForChecks() {	// C12
		PO pay = payment("TenderType", "A", "PayAmt", "100");
		pay = Launcher.save("C_Payment", pay.get_ID(), fields("DateTrx", "2026-03-05"));
		// A non-check tender type moves DateAcct to the new DateTrx; the timestamp's toString
		// includes the time, so only the first ten characters, the date, are compared.
		assertEquals("2026-03-05", pay.get_Value("DateAcct").toString().substring(0, 10));
		pay = Launcher.save("C_Payment", pay.get_ID(), fields("TenderType", "K", "DateTrx", "2026-03-07"));
		// For a check (K), a new DateTrx leaves DateAcct at 2026-03-05.
		assertEquals("2026-03-05", pay.get_Value("DateAcct").toString().substring(0, 10));
	}

	@Test
	void cardPaymentsGoToTheirAcquirersAccount() {	// C14
		// Each row holds tender type, AJ_TenderTypeRef and expected account; D with GT gives 1082
		// but X with GT keeps payment()'s default 1080, so the reference alone does not pick the
		// account; c[1] labels a failure.
		for (String[] c : new String[][] {{"C", "TR", "1081"}, {"D", "GT", "1082"}, {"C", "MP", "1083"}, {"X", "GT", "1080"}})
			assertEquals(Integer.parseInt(c[2]), payment("TenderType", c[0], "AJ_TenderTypeRef", c[1], "PayAmt", "100").get_ValueAsInt("C_BankAccount_ID"), c[1]);
	}

	@Test
	void printFormatIsCopiedToTheOtherClients() {	// P16
		ProcessInfo pi = Launcher.process("EKProcess_CopyPrintFormat", "AD_PrintFormat", 1080, fields());
		// The summary lists each copied format and ends with a count and a newline.
		assertEquals("Copiado: Factura Telnolia #3\nTotal de AD_PrintFormat copiados/actualizados: 1\n", pi.getSummary());
		int copy = DB.getSQLValue(null, "SELECT AD_PrintFormat_ID FROM AD_PrintFormat WHERE AD_Client_ID=1000 AND Name='Factura Telnolia'");
		// A second run copies nothing, since the copy already exists.
		assertEquals("Total de AD_PrintFormat copiados/actualizados: 0\n", Launcher.process("EKProcess_CopyPrintFormat", "AD_PrintFormat", 1080, fields()).getSummary());
		// Once the copy is flagged IsEKCopy and a source item is renamed, a rerun reports an
		// update.
		sql("UPDATE AD_PrintFormat SET IsEKCopy='Y' WHERE AD_PrintFormat_ID=?", copy);
		sql("UPDATE AD_PrintFormatItem SET PrintName='Folio' WHERE AD_PrintFormatItem_ID=1080");
		assertEquals("actualizado: Factura Telnolia #3\nTotal de AD_PrintFormat copiados/actualizados: 1\n",
				Launcher.process("EKProcess_CopyPrintFormat", "AD_PrintFormat", 1080, fields()).getSummary());
		// The update carries the new print name into the copy's items.
		assertEquals(1, DB.getSQLValue(null, "SELECT COUNT(*) FROM AD_PrintFormatItem WHERE AD_PrintFormat_ID=? AND PrintName='Folio'", copy));
		// An unknown record id is reported in the summary rather than thrown.
		assertEquals("No se encontró el PrintFormat con ID: 999", Launcher.process("EKProcess_CopyPrintFormat", "AD_PrintFormat", 999, fields()).getSummary());
	}

	@Test
	void bankStatementsAreChainedAgain() {	// P21
		// Ids are pre-incremented, so the four statements get 1080001 to 1080004; ++id is
		// evaluated first in each argument list, so Name and DocumentNo use the same new id.
		int id = 1_080_000;
		// Each row holds date, beginning, difference and status, and EndingBalance is inserted as
		// beginning + difference; the second starts at 500 instead of the previous 1000, breaking
		// the chain, and the last is a draft.
		for (Object[] s : new Object[][] {{"2026-04-01", 0, 1000, "CO"}, {"2026-04-02", 500, 2000, "CO"}, {"2026-04-03", 2500, -300, "CO"},
				{"2026-04-04", 0, 100, "DR"}})
			sql("INSERT INTO C_BankStatement (C_BankStatement_ID, AD_Client_ID, AD_Org_ID, C_BankAccount_ID, C_DocType_ID, Name, DocumentNo,"
					+ " StatementDate, BeginningBalance, StatementDifference, EndingBalance, DocStatus, Processed) VALUES (?, 11, 11, 1083, 163, ?, ?,"
					+ " ?::timestamp, ?, ?, ? + ?, ?, 'Y')", ++id, "P21-" + id, "" + id, s[0], s[1], s[2], s[1], s[2], s[3]);
		// Run on the second statement, the process rebuilds the chain of completed statements on
		// that account.
		assertEquals("ProcessOK", Launcher.process("EKProcessBankStatementCorrection", "C_BankStatement", 1_080_002, fields()).getSummary());
		// Each beginning now equals the previous ending: 0/1000, then 1000 + 2000 = 3000, then
		// 3000 − 300 = 2700; the draft is left out by the query.
		assertEquals("0/1000 1000/3000 3000/2700", DB.getSQLValueString(null, "SELECT string_agg(BeginningBalance || '/' || EndingBalance, ' '"
				+ " ORDER BY StatementDate) FROM C_BankStatement WHERE C_BankAccount_ID=1083 AND DocStatus='CO'"));
		// The account's CurrentBalance becomes the last completed ending, 2700.
		assertEquals(0, new BigDecimal(2700).compareTo(amt("SELECT CurrentBalance FROM C_BankAccount WHERE C_BankAccount_ID=?", 1083)));
		// Run on the draft statement, the process refuses with this summary.
		assertEquals("RelatedDocumentnotcompleted", Launcher.process("EKProcessBankStatementCorrection", "C_BankStatement", 1_080_004, fields()).getSummary());
	}
}
