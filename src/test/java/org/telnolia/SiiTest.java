/*
 * Tests the electronic-document processes for the SII. Invoices are built and completed through
 * Launcher and sent by EKProcessGDExpressDTEInvoice; the XML the server wrote under STORE is then
 * read back and searched for exact fragments of receiver, totals, items, discounts and references.
 * Boletas by date and the import of documents from other issuers go through their own processes,
 * the latter reading XML files that vendorSent writes into STORE's recibidos folder. STORE's
 * parent is emptied once before all tests. Tests that switch an org, document type or system
 * setting set it back in finally blocks.
 */
package org.telnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Map;

import org.compiere.model.PO;
import org.compiere.process.ProcessInfo;
import org.compiere.util.DB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnolia.host.Launcher;

/** SII electronic documents through the stand-in DTEBox: P7 national, P8 export, P9 boleta, P10 boletas by date, P11 vendor import */
class SiiTest extends AdempiereTest {

	/**
	 * TODAY is ISO yyyy-MM-dd, the form expected in FE, FchRef and the invoice date. ORG_RUT is
	 * the issuer RUT that appears in TED's RE and in stored file names.
	 */
	static final String TODAY = LocalDate.now().toString(), ORG_RUT = "76.123.456-7";
	/**
	 * The server writes sent documents under emitidos and reads received ones from recibidos
	 * inside this folder.
	 */
	static final File STORE = new File("work/dtebox/adempiere_test/P");

	@BeforeAll
	static void emptyStore() throws Exception {
		// Deleting in reverse walk order removes each file before its folder; File.delete does not
		// remove a non-empty directory.
		if (STORE.getParentFile().exists())
			try (var files = Files.walk(STORE.getParentFile().toPath())) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
	}

	/** A customer with a bill-to location in a country, entered through their windows; returns {BP, location} */
	static int[] customer(String value, String name, int group, int country) {
		// EK_BusinessType is what the sent XML shows as GiroRecep.
		PO bp = create("C_BPartner", "Value", value, "Name", name, "IsCustomer", "Y", "C_BP_Group_ID", "" + group, "EK_BusinessType", "Comercio");
		PO loc = create("C_Location", "Address1", "Calle " + value, "C_Country_ID", "" + country, "City", "Santiago");
		// A city is set only for country 152, and IsBillTo marks this as the billing location. The
		// returned pair holds the C_BPartner_Location id, not the C_Location id.
		PO bpl = create("C_BPartner_Location", "C_BPartner_ID", "" + bp.get_ID(), "C_Location_ID", "" + loc.get_ID(), "Name", "Casa",
				"Address1", "Calle " + value, "C_Country_ID", "" + country, "C_City_ID", country == 152 ? "1215429" : "", "Phone", "+562222",
				"IsBillTo", "Y");
		return new int[] {bp.get_ID(), bpl.get_ID()};
	}

	/** A sales invoice through its windows, header then lines {product, charge, qty, price, tax, description[, AJ_NameOverride]} */
	static int invoice(int docType, int[] customer, String[][] lines, String... more) {
		Map<String, String> head = fields("C_DocTypeTarget_ID", "" + docType, "C_BPartner_ID", "" + customer[0], "C_BPartner_Location_ID",
				"" + customer[1], "DateInvoiced", TODAY, "M_PriceList_ID", "101", "C_PaymentTerm_ID", "106", "PaymentRule", "P");
		// The extra pairs are added after the defaults, so they can override them, as the
		// DateInvoiced of the late invoice and price list 701 on export invoices do.
		head.putAll(fields(more));
		int id = Launcher.save("C_Invoice", 0, head).get_ID();
		// A first element of "0" makes a charge line with the charge id taken from l[1]; otherwise
		// l[0] is the product. PRODUCT gives product 120, and FREIGHT gives charge 702. A seventh
		// element such as "EP" fills AJ_NameOverride.
		for (String[] l : lines)
			create("C_InvoiceLine", "C_Invoice_ID", "" + id, l[0].equals("0") ? "C_Charge_ID" : "M_Product_ID", l[0].equals("0") ? l[1] : l[0],
					"QtyEntered", l[2], "QtyInvoiced", l[2], "PriceEntered", l[3], "PriceActual", l[3], "C_Tax_ID", l[4], "Description", l[5],
					"AJ_NameOverride", l.length > 6 ? l[6] : "");
		return id;
	}

	/** Completes an invoice (processIt; credit notes, whose return validator is another area's, by SQL); returns its folio */
	static String complete(int invoice) throws Exception {
		// Document type 705 is the credit note; every other type is completed with the CO document
		// action.
		if (DB.getSQLValue(null, "SELECT C_DocTypeTarget_ID FROM C_Invoice WHERE C_Invoice_ID=?", invoice) != 705)
			return Launcher.docAction("C_Invoice", invoice, "CO").get_ValueAsString("DocumentNo");
		// Marks the credit note complete directly, copying the target type into C_DocType_ID as
		// completion would.
		sql("UPDATE C_Invoice i SET DocStatus='CO', Processed='Y', C_DocType_ID=C_DocTypeTarget_ID WHERE C_Invoice_ID=?", invoice);
		return DB.getSQLValueString(null, "SELECT DocumentNo FROM C_Invoice WHERE C_Invoice_ID=?", invoice);
	}

	static String send(int invoice) {
		// The send process runs on a single invoice with no parameters.
		ProcessInfo pi = Launcher.process("EKProcessGDExpressDTEInvoice", "C_Invoice", invoice, fields());
		// Some failures, such as a missing SII code, are not flagged as errors and appear only at
		// the end of the returned summary, which callers check.
		assertFalse(pi.isError(), pi.getSummary());
		return pi.getSummary();
	}

	static String fel(int invoice) {
		// EK_DescriptionFEL holds the server's answer; it stays null when nothing was sent.
		return DB.getSQLValueString(null, "SELECT EK_DescriptionFEL FROM C_Invoice WHERE C_Invoice_ID=?", invoice);
	}

	/** The XML the DTEBox server received for the org's document, without indentation */
	static String received(String tipo, String folio) throws Exception {
		// Files are named T<type>F<folio>E<RUT>.xml, for example T33F<folio>E76.123.456-7.xml.
		// Whitespace between tags is stripped so the contains() fragments need no indentation.
		return Files.readString(new File(STORE, "emitidos/T" + tipo + "F" + folio + "E" + ORG_RUT + ".xml").toPath(), StandardCharsets.ISO_8859_1)
				.replaceAll(">\\s+<", "><");
	}

	/**
	 * PRODUCT is product 120, 3 x 1000 with tax 104, giving a net of 3000. FREIGHT is charge 702,
	 * 1 x 5000 with tax 104.
	 */
	static final String[] PRODUCT = {"120", "0", "3", "1000", "104", "Pendón 2x1"}, FREIGHT = {"0", "702", "1", "5000", "104", ""};

	@Test
	void nationalInvoiceIsSentToDTEBox() throws Exception {	// P7
		// Group 103 and country 152 make a national customer whose RUT becomes RUTRecep.
		int[] andes = customer("77.888.999-0", "Comercial Andes Ltda", 103, 152);
		int id = invoice(701, andes, new String[][] {PRODUCT, FREIGHT, {"0", "701", "1", "-500", "104", "Descuento cliente frecuente"}},
				"POReference", "OC-4512", "Description", "Pedido marzo");
		// a line with an adjustment (V1): its net 2 x 1500 + 250 and its IVA 617.5 -> 618
		create("C_InvoiceLine", "C_Invoice_ID", "" + id, "M_Product_ID", "120", "QtyEntered", "2", "QtyInvoiced", "2", "PriceEntered", "1500",
				"PriceActual", "1500", "AJ_AdjustmentAmt", "250");
		// The folio is the DocumentNo given at completion; it names the stored file and appears as
		// F in the TED.
		String folio = complete(id);
		String summary = send(id);
		// Type 701 is sent as document 33, and the TED carries the receiver, issuer, folio and the
		// total 12793.
		assertTrue(summary.startsWith("Procesado <TED version=\"1.0\"><DD><RE>" + ORG_RUT + "</RE><TD>33</TD><F>" + folio + "</F><FE>" + TODAY
				+ "</FE><RR>77.888.999-0</RR><RSR>Comercial Andes Ltda</RSR><MNT>12793</MNT>"), summary);
		assertTrue(summary.endsWith(" - DTE Enviado OK"), summary);
		assertEquals("DTE Enviado OK", fel(id));
		String xml = received("33", folio);
		assertTrue(xml.contains("<RUTRecep>77.888.999-0</RUTRecep><RznSocRecep>Comercial Andes Ltda</RznSocRecep><GiroRecep>Comercio</GiroRecep>"), xml);
		// the lines' IVA: 570 + 950 - 95 + 618, the invoice's own tax and total
		assertTrue(xml.contains("<Totales><MntNeto>10750</MntNeto><TasaIVA>19</TasaIVA><IVA>2043</IVA><MntTotal>12793</MntTotal></Totales>"), xml);
		assertEquals("2043 12793", DB.getSQLValueString(null, "SELECT t.TaxAmt || ' ' || i.GrandTotal FROM C_Invoice i"
				+ " JOIN C_InvoiceTax t ON (t.C_Invoice_ID = i.C_Invoice_ID) WHERE i.C_Invoice_ID = ?", id));
		assertTrue(xml.contains("<NmbItem>Producto Estandar</NmbItem><DscItem>Pendón 2x1</DscItem><QtyItem>3</QtyItem><UnmdItem>Ea</UnmdItem>"
				+ "<PrcItem>1000</PrcItem><MontoItem>3000</MontoItem>"), xml);
		assertTrue(xml.contains("<VlrCodigo>CARGO</VlrCodigo></CdgItem><NmbItem>Flete</NmbItem>"), xml);
		// the discount is net, as the totals: 3000 + 5000 - 500 + 3250 = 10750
		assertTrue(xml.contains("<DscRcgGlobal><NroLinDR>1</NroLinDR><TpoMov>D</TpoMov><GlosaDR>Descuento cliente frecuente</GlosaDR>"
				+ "<TpoValor>$</TpoValor><ValorDR>500</ValorDR></DscRcgGlobal>"), xml);
		// the customer's purchase order is the only reference: no empty HES reference
		assertTrue(xml.contains("</DscRcgGlobal><Referencia><NroLinRef>1</NroLinRef><TpoDocRef>801</TpoDocRef><FolioRef>OC-4512</FolioRef><FchRef>" + TODAY
				+ "</FchRef><CodRef>1</CodRef></Referencia></Documento>"), xml);
	}

	@Test
	void nationalReferencesAndGroupedLines() throws Exception {	// P7: credit note, HES, EP lines, exempt invoice
		// One customer serves the invoice, the boleta, both credit notes and the HES invoices.
		int[] sur = customer("96.111.222-3", "Distribuidora Sur", 103, 152);
		int invoice = invoice(701, sur, new String[][] {PRODUCT});
		String invoiceFolio = complete(invoice);
		// Type 709 is the boleta, which the credit note below refers to as document 39.
		int boleta = invoice(709, sur, new String[][] {PRODUCT});
		String boletaFolio = complete(boleta);
		// a credit note on the invoice corrects amounts, with its reason; one on a boleta goes to the final consumer
		int nc = invoice(705, sur, new String[][] {{"120", "0", "1", "200", "104", "Ajuste"}}, "AJ_RefDoc_ID", "" + invoice, "AJ_CodRef", "3",
				"AJ_ReasonRef", "Corrige precio");
		String ncFolio = complete(nc);
		send(nc);
		String xml = received("61", ncFolio);
		assertTrue(xml.contains("<RUTRecep>96.111.222-3</RUTRecep>"), xml);
		assertTrue(xml.contains("<Referencia><NroLinRef>1</NroLinRef><TpoDocRef>33</TpoDocRef><FolioRef>" + invoiceFolio + "</FolioRef><FchRef>"
				+ TODAY + "</FchRef><CodRef>3</CodRef><RazonRef>Corrige precio</RazonRef></Referencia></Documento>"), xml);
		// The customer has a RUT, but a credit note on a boleta is sent to the final-consumer RUT
		// 66666666-6.
		int ncBoleta = invoice(705, sur, new String[][] {{"120", "0", "1", "1000", "104", ""}}, "AJ_RefDoc_ID", "" + boleta, "AJ_CodRef", "1");
		String ncBoletaFolio = complete(ncBoleta);
		send(ncBoleta);
		xml = received("61", ncBoletaFolio);
		assertTrue(xml.contains("<RUTRecep>66666666-6</RUTRecep>"), xml);
		assertTrue(xml.contains("<TpoDocRef>39</TpoDocRef><FolioRef>" + boletaFolio + "</FolioRef>"), xml);
		// HES reference: numbered from 1; EP lines grouped into one item of their net sum
		int hes = invoice(701, sur, new String[][] {{"120", "0", "2", "1000", "104", "", "EP"}, {"120", "0", "3", "1000", "104", "", "EP"},
				FREIGHT}, "AJ_ReferenceType", "HES", "AJ_ReferenceHES", "1000456");
		String hesFolio = complete(hes);
		send(hes);
		xml = received("33", hesFolio);
		assertTrue(xml.contains("<Detalle><NroLinDet>1</NroLinDet><CdgItem><TpoCodigo>INT</TpoCodigo><VlrCodigo>EP</VlrCodigo></CdgItem>"
				+ "<NmbItem>Estados de Pago</NmbItem><QtyItem>1</QtyItem><UnmdItem>UN</UnmdItem><PrcItem>5000</PrcItem><MontoItem>5000</MontoItem>"
				+ "</Detalle><Detalle><NroLinDet>2</NroLinDet>"), xml);
		assertTrue(xml.contains("<Referencia><NroLinRef>1</NroLinRef><TpoDocRef>HES</TpoDocRef><FolioRef>1000456</FolioRef><FchRef>" + TODAY
				+ "</FchRef></Referencia></Documento>"), xml);
		// HES type without its folio: refused, nothing sent
		int noFolio = invoice(701, sur, new String[][] {PRODUCT}, "AJ_ReferenceType", "HES");
		String noFolioNo = complete(noFolio);
		assertTrue(send(noFolio).endsWith("Debe especificar dato válido en campo Folio de Referencia"));
		assertEquals(null, fel(noFolio));
		assertFalse(new File(STORE, "emitidos/T33F" + noFolioNo + "E" + ORG_RUT + ".xml").exists());
		// exempt invoice: exempt amount only
		int exempt = invoice(702, sur, new String[][] {{"120", "0", "4", "1500", "105", ""}});
		String exemptFolio = complete(exempt);
		send(exempt);
		assertTrue(received("34", exemptFolio).contains("<Totales><MntExe>6000</MntExe><IVA>0</IVA><MntTotal>6000</MntTotal></Totales>"));
	}

	@Test
	void nationalErrors() throws Exception {	// P7: dates checked when the client asks, a document type without SII code, DTEBox refusing
		int[] norte = customer("96.333.444-5", "Comercial Norte", 103, 152);
		// The invoice is dated 40 days back, so the date check below has a difference to reject.
		int late = invoice(701, norte, new String[][] {PRODUCT}, "DateInvoiced", LocalDate.now().minusDays(40).toString());
		complete(late);
		// A client-level setting (ConfigurationLevel 'C', client 11) turns on the date check; the
		// finally block deletes it by its id.
		sql("INSERT INTO AD_SysConfig (AD_SysConfig_ID, AD_Client_ID, AD_Org_ID, Name, Value, ConfigurationLevel) VALUES (7900, 11, 0, 'EK_GDEXPRESS_VALIDATE_DATES', 'Y', 'C')");
		try {
			ProcessInfo pi = Launcher.process("EKProcessGDExpressDTEInvoice", "C_Invoice", late, fields());
			assertTrue(pi.isError());
			assertTrue(pi.getSummary().contains("No se puede enviar a GDExpress: la Fecha de Facturación debe ser igual a la Fecha Contable."), pi.getSummary());
		} finally {
			sql("DELETE FROM AD_SysConfig WHERE AD_SysConfig_ID = 7900");
		}
		// Document type 140 has no SII code; the failure ends the summary without making the
		// process fail.
		int plain = invoice(140, norte, new String[][] {PRODUCT});
		complete(plain);
		assertTrue(send(plain).endsWith("AdempiereException: Codigo SII no presente en tipo de documento"));
		// the org has no DTEBox environment: DTEBox answers an error, kept on the invoice
		int id = invoice(701, norte, new String[][] {PRODUCT});
		complete(id);
		// With the environment cleared, the server's error text is written to EK_DescriptionFEL;
		// the finally block puts 'P' back.
		sql("UPDATE AD_Org SET AJ_DTEBoxEnvironment = NULL WHERE AD_Org_ID = 11");
		try {
			assertTrue(send(id).endsWith(" - Ambiente no válido: '' (P producción, T certificación)"));
			assertEquals("Ambiente no válido: '' (P producción, T certificación)", fel(id));
		} finally {
			sql("UPDATE AD_Org SET AJ_DTEBoxEnvironment = 'P' WHERE AD_Org_ID = 11");
		}
	}

	@Test
	void exportInvoiceCarriesCustomsDataAndExchangeRate() throws Exception {	// P8
		// Group 702 in country 100 makes a foreign customer, who is sent as RUTRecep 55555555-5.
		int[] acme = customer("EXT-001", "Acme Imports Inc", 702, 100);
		int order = create("C_Order", "C_DocTypeTarget_ID", "120", "C_BPartner_ID", "" + acme[0], "C_BPartner_Location_ID", "" + acme[1],
				"M_PriceList_ID", "701", "M_Warehouse_ID", "103", "DateOrdered", TODAY).get_ID();
		// The order's tracking data supplies the customs block: shipment type 4 becomes
		// CodViaTransp, 75 the package type, 125.5 the gross weight and 4 the package count.
		create("AJAH_ImportTracking", "C_Order_ID", "" + order, "AJAH_ShipmentType", "4", "AJ_PackageType", "75", "AJ_GrossWeight", "125.5",
				"AJ_TotalPackages", "4");
		// Type 706 is sent as document 110 in currency 100. The exempt lines total 10 x 12.50 + 30
		// - 10 = 145, and at a rate of 950 that is 145 x 950 = 137750.
		int id = invoice(706, acme, new String[][] {{"120", "0", "10", "12.50", "105", ""}, {"0", "702", "1", "30", "105", ""},
				{"0", "701", "1", "-10", "105", "Descuento volumen"}}, "M_PriceList_ID", "701", "C_Currency_ID", "100", "C_Order_ID", "" + order);
		String folio = complete(id);
		assertTrue(send(id).endsWith(" - DTE Enviado OK"));
		String xml = received("110", folio);
		assertTrue(xml.contains("<Receptor><RUTRecep>55555555-5</RUTRecep><RznSocRecep>Acme Imports Inc</RznSocRecep>"), xml);
		assertTrue(xml.contains("<Transporte><Aduana><CodModVenta>1</CodModVenta><CodViaTransp>4</CodViaTransp><PesoBruto>125.5</PesoBruto>"
				+ "<TotBultos>4</TotBultos><TipoBultos><CodTpoBultos>75</CodTpoBultos></TipoBultos><CodPaisRecep>225</CodPaisRecep></Aduana>"
				+ "</Transporte><Totales><TpoMoneda>DOLAR USA</TpoMoneda><MntExe>145</MntExe><MntTotal>145</MntTotal></Totales><OtraMoneda>"
				+ "<TpoMoneda>PESO CL</TpoMoneda><TpoCambio>950</TpoCambio><MntExeOtrMnda>137750</MntExeOtrMnda><MntTotOtrMnda>137750</MntTotOtrMnda>"), xml);
		assertTrue(xml.contains("<QtyItem>10</QtyItem><UnmdItem>Ea</UnmdItem><PrcItem>12.5</PrcItem><MontoItem>125.00</MontoItem>"), xml);
		assertTrue(xml.contains("<DscRcgGlobal><NroLinDR>1</NroLinDR><TpoMov>D</TpoMov><GlosaDR>Descuento volumen</GlosaDR><TpoValor>$</TpoValor>"
				+ "<ValorDR>10.00</ValorDR></DscRcgGlobal><Referencia><NroLinRef>1</NroLinRef><TpoDocRef>802</TpoDocRef>"), xml);
		// a destination country without its SII code
		int other = invoice(706, customer("EXT-002", "Lima Trading", 702, 173), new String[][] {{"120", "0", "1", "12.50", "105", ""}},
				"M_PriceList_ID", "701", "C_Currency_ID", "100");
		complete(other);
		String summary = send(other);
		assertTrue(summary.endsWith("AdempiereException: Pais receptor Perú no tiene codigo asignado."), summary);
	}

	@Test
	void discountLinesAreNumbered() throws Exception {	// P7, P8: two discount charge lines, NroLinDR 1 and 2
		// Two discount charges on one national invoice are numbered NroLinDR 1 and 2 in line
		// order.
		int id = invoice(701, customer("96.444.555-6", "Librería Centro", 103, 152), new String[][] {PRODUCT,
				{"0", "701", "1", "-200", "104", "Descuento cliente"}, {"0", "701", "1", "-100", "104", "Descuento temporada"}});
		String folio = complete(id);
		send(id);
		String xml = received("33", folio);
		assertTrue(xml.contains("<NroLinDR>1</NroLinDR><TpoMov>D</TpoMov><GlosaDR>Descuento cliente</GlosaDR>"), xml);
		assertTrue(xml.contains("<NroLinDR>2</NroLinDR><TpoMov>D</TpoMov><GlosaDR>Descuento temporada</GlosaDR>"), xml);
		// The same numbering is checked on an export invoice, type 706, sent as document 110.
		int export = invoice(706, customer("EXT-003", "Oslo Traders", 702, 100), new String[][] {{"120", "0", "10", "12.50", "105", ""},
				{"0", "701", "1", "-10", "105", "Descuento volumen"}, {"0", "701", "1", "-5", "105", "Descuento pronto pago"}},
				"M_PriceList_ID", "701", "C_Currency_ID", "100");
		folio = complete(export);
		send(export);
		xml = received("110", folio);
		assertTrue(xml.contains("<NroLinDR>1</NroLinDR><TpoMov>D</TpoMov><GlosaDR>Descuento volumen</GlosaDR>"), xml);
		assertTrue(xml.contains("<NroLinDR>2</NroLinDR><TpoMov>D</TpoMov><GlosaDR>Descuento pronto pago</GlosaDR>"), xml);
	}

	@Test
	void boletaIsSentWhenItsDocumentTypeCreatesXml() throws Exception {	// P9
		int[] maria = customer("12.345.678-5", "María José Pérez", 103, 152);
		// The contact's email is sent as Contacto.
		int user = create("AD_User", "C_BPartner_ID", "" + maria[0], "Name", "María José", "EMail", "mjperez@correo.cl").get_ID();
		int discount = create("M_Product", "Value", "DESC", "Name", "Descuento", "Description", "Descuento por promoción", "ProductType", "S",
				"C_UOM_ID", "100", "M_Product_Category_ID", "105", "C_TaxCategory_ID", "107").get_ID();
		// A discount product at -300 and service 1090 at 500 sit beside 2 x 1000, giving a net of
		// 2000 - 300 + 500 = 2200. IVA is 418 and the total 2618. The discount is sent with its
		// IVA: 300 x 1.19 = 357.
		int id = invoice(709, maria, new String[][] {{"120", "0", "2", "1000", "104", "Tarjetas"}, {"" + discount, "0", "1", "-300", "104", "Promo"},
				{"1090", "0", "1", "500", "104", "Despacho a domicilio"}},	// a service without description of its own
				"AD_User_ID", "" + user);
		String folio = complete(id);
		assertEquals("Procesado DTE Enviado OK", send(id));
		assertEquals("DTE Enviado OK", fel(id));
		String xml = received("39", folio);
		assertTrue(xml.contains("<Receptor><RUTRecep>12.345.678-5</RUTRecep><RznSocRecep>María José Pérez</RznSocRecep>"
				+ "<Contacto>mjperez@correo.cl</Contacto>"), xml);
		assertTrue(xml.contains("<Totales><MntNeto>2200</MntNeto><IVA>418</IVA><MntTotal>2618</MntTotal></Totales>"), xml);
		assertTrue(xml.contains("<DscRcgGlobal><NroLinDR>1</NroLinDR><TpoMov>D</TpoMov><GlosaDR>Promo</GlosaDR><TpoValor>$</TpoValor>"
				+ "<ValorDR>357</ValorDR></DscRcgGlobal>"), xml);
		// a prospect buys as final consumer; a boleta type that creates no XML sends nothing
		int prospect = invoice(710, customer("PROSP-01", "Cliente Mesón", 701, 152), new String[][] {{"120", "0", "1", "800", "105", ""}});
		String prospectFolio = complete(prospect);
		send(prospect);
		assertTrue(received("41", prospectFolio).contains("<RUTRecep>66666666-6</RUTRecep>"));
		// With EK_CreateXML set to 'N' on type 710, sending returns an empty summary and stores no
		// answer; the finally block sets it back to 'Y'.
		sql("UPDATE C_DocType SET EK_CreateXML = 'N' WHERE C_DocType_ID = 710");
		try {
			int none = invoice(710, maria, new String[][] {{"120", "0", "1", "800", "105", ""}});
			complete(none);
			assertEquals("", send(none));
			assertEquals(null, fel(none));
		} finally {
			sql("UPDATE C_DocType SET EK_CreateXML = 'Y' WHERE C_DocType_ID = 710");
		}
	}

	@Test
	void boletasOfADateRangeAreSentThroughProcess2000039() throws Exception {	// P10
		int[] c = customer("13.579.246-8", "Juan Soto", 103, 152);
		int[] ids = new int[4];
		// Two boletas fall on the same day; the last one lies after the range used below.
		String[] dates = {"2025-06-02", "2025-06-03", "2025-06-03", "2025-06-20"};
		for (int i = 0; i < ids.length; i++) {
			ids[i] = invoice(709, c, new String[][] {{"120", "0", "" + (i + 1), "1000", "104", ""}}, "DateInvoiced", dates[i]);
			complete(ids[i]);
		}
		// Sent in advance, so OnlyNotSent leaves it out: only ids[0] and ids[1] are found, and
		// ids[3] on June 20 is outside DateTo.
		send(ids[2]);	// already sent
		ProcessInfo pi = Launcher.process("EKProcessSendBoletasGDExpressByDate", null, 0,
				fields("DateFrom", "2025-06-01", "DateTo", "2025-06-10", "OnlyNotSent", "Y"));
		assertFalse(pi.isError(), pi.getSummary());
		assertTrue(pi.getSummary().contains("Boletas encontradas: 2\n"), pi.getSummary());
		assertTrue(pi.getSummary().contains("OK Boleta Electrónica N°" + DB.getSQLValueString(null, "SELECT DocumentNo FROM C_Invoice WHERE C_Invoice_ID=?", ids[0])
				+ " → Procesado DTE Enviado OK\n"), pi.getSummary());
		assertTrue(pi.getSummary().endsWith("Enviadas OK: 2\nCon error: 0\n"), pi.getSummary());
		assertEquals("DTE Enviado OK", fel(ids[1]));
		assertEquals(null, fel(ids[3]));
	}

	@Test
	void todaysBoletasAreSentWithoutDates() throws Exception {	// P10 run with no parameters: today's boletas
		int id = invoice(709, customer("14.222.333-4", "Ana Rojas", 103, 152), new String[][] {{"120", "0", "1", "1000", "104", ""}});
		complete(id);
		// With no parameters the process takes today's boletas; the invoice carries TODAY by
		// default.
		ProcessInfo pi = Launcher.process("EKProcessSendBoletasGDExpressByDate", null, 0, fields());
		assertFalse(pi.isError(), pi.getSummary());
		assertEquals("DTE Enviado OK", fel(id), pi.getSummary());
	}

	/** A document another issuer sent to the org through DTEBox: a file in the account's received documents */
	static void vendorSent(String tipo, String folio, String date, String rutEmisor, String name, String rutRecep, String neto, String iva,
			String total) throws Exception {
		// Named like the sent files, T<type>F<folio>E<issuer RUT>.xml, but in recibidos.
		File file = new File(STORE, "recibidos/T" + tipo + "F" + folio + "E" + rutEmisor + ".xml");
		file.getParentFile().mkdirs();
		// Only the header is written: type, folio, date, issuer with its comuna, receiver and
		// totals.
		Files.writeString(file.toPath(), "<DTE version=\"1.0\"><Documento><Encabezado><IdDoc><TipoDTE>" + tipo + "</TipoDTE><Folio>" + folio
				+ "</Folio><FchEmis>" + date + "</FchEmis></IdDoc><Emisor><RUTEmisor>" + rutEmisor + "</RUTEmisor><RznSoc>" + name + "</RznSoc>"
				+ "<CmnaOrigen>Quilicura</CmnaOrigen></Emisor><Receptor><RUTRecep>" + rutRecep + "</RUTRecep></Receptor><Totales><MntNeto>" + neto
				+ "</MntNeto><IVA>" + iva + "</IVA><MntTotal>" + total + "</MntTotal></Totales></Encabezado></Documento></DTE>");
	}

	@Test
	void vendorDocumentsAreImportedWithTheirVendors() throws Exception {	// P11
		int known = customer("77.222.333-4", "Imprenta Amiga", 103, 152)[0];
		// Of these six files three are counted: 501, 88 and 7001. The type 52 file, the one
		// addressed to another RUT and the April one are not.
		vendorSent("33", "501", "2025-03-02", "96.555.444-3", "Papeles del Sur S.A.", ORG_RUT, "100000", "19000", "119000");
		vendorSent("61", "88", "2025-03-06", "96.555.444-3", "Papeles del Sur S.A.", ORG_RUT, "10000", "1900", "11900");
		vendorSent("33", "7001", "2025-03-07", "77.222.333-4", "Imprenta Amiga", ORG_RUT, "20000", "3800", "23800");
		vendorSent("52", "900", "2025-03-06", "96.555.444-3", "Papeles del Sur S.A.", ORG_RUT, "0", "0", "0");
		vendorSent("33", "12", "2025-03-03", "96.555.444-3", "Papeles del Sur S.A.", "99.999.999-9", "1000", "190", "1190");
		vendorSent("33", "13", "2025-04-03", "96.555.444-3", "Papeles del Sur S.A.", ORG_RUT, "1000", "190", "1190");
		// FixedQty is passed as 2 unchanged on every run of this test.
		Map<String, String> para = fields("DateFrom", "2025-03-01", "DateTo", "2025-03-31", "AD_Org_ID", "11", "FixedQty", "2");
		ProcessInfo pi = Launcher.process("EKProcessGDExpressVendorInvoice", null, 0, para);
		assertEquals("Se rescatan 3 documentos.", pi.getSummary());
		// The unknown issuer becomes a vendor whose Value is its RUT and whose Name is its RznSoc.
		int vendor = DB.getSQLValue(null, "SELECT C_BPartner_ID FROM C_BPartner WHERE Value = '96.555.444-3' AND IsVendor = 'Y'"
				+ " AND Name = 'Papeles del Sur S.A.'");
		// The credit note is stored with SII code 61, its folio, date, net, IVA and total,
		// document type 724, the new vendor and org 11. It is keyed by its file name without .xml.
		assertEquals("61|88|2025-03-06 00:00:00|10000|1900|11900|724|" + vendor + "|11",
				DB.getSQLValueString(null, "SELECT EK_SIICode || '|' || AJ_DocNo || '|' || DateInvoiced || '|' || TotalLines || '|' || TaxAmt || '|'"
						+ " || GrandTotal || '|' || C_DocType_ID || '|' || C_BPartner_ID || '|' || AD_Org_ID FROM AJC_VendorInvoiceImport"
						+ " WHERE AJ_GDExpressCode = 'T61F88E96.555.444-3'"));
		// The issuer's CmnaOrigen becomes the vendor location's Address1.
		assertEquals("Quilicura", DB.getSQLValueString(null, "SELECT Address1 FROM C_BPartner_Location WHERE C_BPartner_ID = ?", vendor));
		// An existing partner with the issuer's RUT is reused, even though it was created as a
		// customer.
		assertEquals(known, DB.getSQLValue(null, "SELECT C_BPartner_ID FROM AJC_VendorInvoiceImport WHERE AJ_GDExpressCode = 'T33F7001E77.222.333-4'"));
		// A second run over the same range finds every document already imported.
		assertEquals("Se rescatan 0 documentos.", Launcher.process("EKProcessGDExpressVendorInvoice", null, 0, para).getSummary());
		// the org's RUT mistyped
		sql("UPDATE AD_Org SET EK_Value = '761234' WHERE AD_Org_ID = 11");
		try {
			assertEquals("RUT 761234 no es válido.", Launcher.process("EKProcessGDExpressVendorInvoice", null, 0, para).getSummary());
		} finally {
			sql("UPDATE AD_Org SET EK_Value = ? WHERE AD_Org_ID = 11", ORG_RUT);
		}
	}

	@Test
	void vendorDocumentsOfAnotherClientsOrgGoToItsVendors() throws Exception {	// P11: the receiver an org of client 1000 'Telnolia Sur'
		// The receiver RUT belongs to org 1001 of client 1000, and C_BP_Group 1001 is that
		// client's default group.
		sql("INSERT INTO AD_Org (AD_Org_ID, AD_Client_ID, Value, Name, IsSummary, EK_Value, IsDefault) VALUES (1001, 1000, 'SUR', 'Telnolia Sur', 'N', '77.555.666-4', 'Y')");
		sql("INSERT INTO C_BP_Group (C_BP_Group_ID, AD_Client_ID, AD_Org_ID, Value, Name, IsDefault, IsConfidentialInfo, PriorityBase) VALUES (1001, 1000, 0, 'Standard', 'Standard', 'Y', 'N', 'S')");
		customer("96.777.888-9", "Tintas Norte", 103, 152);	// client 11's own partner of the same RUT
		vendorSent("33", "640", "2025-05-06", "96.777.888-9", "Tintas Norte", "77.555.666-4", "1000", "190", "1190");
		// No org is passed; the document lands under the org whose EK_Value matches its RUTRecep.
		// The single-document summary has no trailing period.
		assertEquals("Se rescata 1 documento", Launcher.process("EKProcessGDExpressVendorInvoice", null, 0,
				fields("DateFrom", "2025-05-01", "DateTo", "2025-05-31")).getSummary());
		// A new partner is created in client 1000, org 1001 and group 1001 instead of reusing
		// client 11's partner with the same RUT.
		assertEquals("1000|1001|1001", DB.getSQLValueString(null, "SELECT b.AD_Client_ID || '|' || b.AD_Org_ID || '|' || b.C_BP_Group_ID"
				+ " FROM AJC_VendorInvoiceImport i JOIN C_BPartner b ON (b.C_BPartner_ID = i.C_BPartner_ID) WHERE AJ_GDExpressCode = 'T33F640E96.777.888-9'"));
	}
}
