/*
 * Runs the mail-sending processes through Launcher against an in-process SMTP server and checks
 * what each recipient received. Every test starts with empty mailboxes. The helper inbox collects
 * one address's messages, cells flattens an HTML table into text, and run launches a process and
 * fails the test if it reports an error. Tests that change the client's mail settings, the
 * server's login rule or the context client put them back in finally blocks, so later tests run
 * against client 11's usual configuration.
 */
package org.telnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.compiere.process.ProcessInfo;
import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.compiere.util.Env;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.telnolia.host.Launcher;
import org.telnolia.host.Services;

import jakarta.mail.internet.MimeMessage;

/** P18, P19, P20: mail through client 11's settings to the SMTP stand-in */
class MailTest extends AdempiereTest {

	/**
	 * Runs before every test, so the mail counts a test asserts include only the mail that test
	 * sent.
	 */
	@BeforeEach
	void emptyMailboxes() throws Exception {
		Services.smtp.purgeEmailFromAllMailboxes();
	}

	/** The mail the SMTP server delivered to this address */
	static List<MimeMessage> inbox(String address) {
		// Selects the mailbox by its owner's address and keeps every message in it; toList gives a
		// list that cannot be modified.
		return Services.smtp.findReceivedMessages(u -> u.getEmail().equals(address), m -> true).toList();
	}

	/** The table cells of an HTML mail, as "a|b|c" */
	static String cells(MimeMessage m) throws Exception {
		// Matches td or th cells with any attributes, and the \1 backreference requires the
		// closing tag of the same kind. A cell is matched only if it holds no nested tag. For
		// example, "<th>Semana</th><td x>2</td>" gives "Semana|2". The cast assumes the body is a
		// single text part.
		return Pattern.compile("<t([dh])[^>]*>([^<]*)</t\\1>").matcher((String) m.getContent()).results().map(r -> r.group(2))
				.collect(Collectors.joining("|"));
	}

	static ProcessInfo run(String process, String... params) {
		// fields turns the name/value pairs into the process parameters.
		ProcessInfo pi = Launcher.process(process, null, 0, fields(params));
		// The summary becomes the failure message, so a refused run shows why it failed.
		assertFalse(pi.isError(), pi.getSummary());
		return pi;
	}

	@Test
	void gerencialSummaryGoesToManagement() throws Exception {	// P18
		// Links user 1013 to a partner and adds a job-holding user with no email. It also adds
		// three sessions and one order for user 1013. Two sessions are from now and one is 20 days
		// old.
		DB.executeUpdateEx("INSERT INTO C_BPartner (C_BPartner_ID, AD_Client_ID, AD_Org_ID, Value, Name) VALUES (1010, 11, 0, '76123456-7', 'Comercial Uno');"
				+ " UPDATE AD_User SET C_BPartner_ID = 1010 WHERE AD_User_ID = 1013;"
				+ " INSERT INTO AD_User (AD_User_ID, AD_Client_ID, AD_Org_ID, Name, C_Job_ID, NotificationType) VALUES (1014, 11, 0, 'Gerente sin correo', 1010, 'X');"
				+ " INSERT INTO AD_Session (AD_Session_ID, AD_Client_ID, AD_Org_ID, CreatedBy, Created, Processed) VALUES"
				+ " (1011, 11, 0, 1013, now(), 'N'), (1012, 11, 0, 1013, now(), 'N'), (1013, 11, 0, 1013, now() - interval '20 days', 'N');"
				+ " INSERT INTO C_Order (C_Order_ID, AD_Client_ID, AD_Org_ID, CreatedBy, Created, DocumentNo) VALUES (1010, 11, 11, 1013, now(), 'P18')", null);	// nothing cached: no cache reset
		// The count of 2 matches the two managers checked below; the user without an email adds
		// nothing.
		assertEquals("Correos enviados correctamente: 2", run("EKProcessSendGerencialSummaryStatus").getSummary());
		for (String manager : new String[] {"gerencia@telnolia.cl", "comercial@telnolia.cl"}) {
			List<MimeMessage> mail = inbox(manager);
			assertEquals(1, mail.size(), manager);
			assertEquals("Resumen semanal de actividad de usuarios", mail.get(0).getSubject());
			String table = cells(mail.get(0));
			assertTrue(table.startsWith("Semana|Usuario|Sesiones|Documentos|Inventarios|"), table);
			// The row reads 2 sessions and 1 document, so the 20-day-old session is outside the
			// week being summarised.
			assertTrue(table.contains("|Vendedor (76123456-7 Comercial Uno)|2|1|0"), table);
		}
		assertEquals(0, inbox("ventas@telnolia.cl").size());
	}

	@Test
	void gerencialSummaryTestRunGoesToTheTestAddressOnly() throws Exception {	// P18 IsTest, template, no address
		// With IsTest and an EMail parameter, only that address gets mail. Template 1010 supplies
		// the subject and the text placed around the table.
		assertEquals("Correos enviados correctamente: 1",
				run("EKProcessSendGerencialSummaryStatus", "R_MailText_ID", "1010", "IsTest", "Y", "AD_User_ID", "1013", "EMail", "prueba@telnolia.cl").getSummary());
		List<MimeMessage> mail = inbox("prueba@telnolia.cl");
		assertEquals(1, mail.size());
		assertEquals("Resumen semanal de actividad", mail.get(0).getSubject());
		String html = (String) mail.get(0).getContent();
		assertTrue(html.contains("<body>Estimados [destinatarios]:<br>Resumen de la semana:<br><table") && html.contains("</table><br>Saludos cordiales"), html);
		assertEquals(0, inbox("gerencia@telnolia.cl").size());
		// A test run without an EMail parameter sends nothing and reports a count of 0.
		assertEquals("Correos enviados correctamente: 0", run("EKProcessSendGerencialSummaryStatus", "IsTest", "Y", "AD_User_ID", "1013").getSummary());
	}

	@Test
	void sendMailPreviewShowsTheTemplateRecipients() {	// P19
		DB.executeUpdateEx("INSERT INTO R_MailText (R_MailText_ID, AD_Client_ID, AD_Org_ID, Name, IsHtml, MailHeader, MailText) VALUES (1011, 11, 0, 'Aviso', 'Y', 'Aviso', 'Aviso a [vendedor]');"
				+ " INSERT INTO AD_UserMail (AD_UserMail_ID, AD_Client_ID, AD_Org_ID, AD_User_ID, R_MailText_ID) VALUES (1013, 11, 0, 1013, 1011)", null);
		// Sends nothing; the summary is a preview, with the body followed by "<br> To==>" and the
		// recipients joined by commas.
		String preview = run("ProcessSendMail", "R_MailText_ID", "1010").getSummary();
		assertTrue(preview.startsWith("Estimados [destinatarios]:<br>Resumen de la semana:<br><br> To==>gerencia"), preview);
		assertTrue(preview.contains(",comercial") && !preview.contains("ventas"), preview);	// ADempiere takes each pair of @ as a message key
		// Template 1011 is linked to user 1013 through AD_UserMail, and the preview lists ventas
		// as its single recipient.
		assertEquals("Aviso a [vendedor]<br> To==>ventas@telnolia.cl", run("ProcessSendMail", "R_MailText_ID", "1011").getSummary());
		assertEquals(0, Services.smtp.getReceivedMessages().length);
	}

	@Test
	void testMailGoesThroughTheClientSettings() throws Exception {	// P20
		// The process takes its sender and server from client 11, which the From check below
		// confirms.
		assertEquals("Correo enviado correctamente a todos los destinatarios.", run("TestSendMailProcess").getSummary());
		List<MimeMessage> mail = inbox("destinatario@mail.example");
		assertEquals(1, mail.size());
		assertEquals("Correo de prueba a múltiples destinatarios", mail.get(0).getSubject());
		assertEquals("erp@telnolia.cl", mail.get(0).getFrom()[0].toString());
	}

	@Test
	void mailLogsInWithTheClientsRequestUser() throws Exception {	// P20, P18: the SMTP login is the request user, not the sender address
		sql("UPDATE AD_Client SET RequestUser='envios', RequestUserPW='clave-envios' WHERE AD_Client_ID=11");
		// The server account logs in as "envios". With authentication required, a login using the
		// sender address would be refused.
		Services.smtp.setUser("envios@telnolia.cl", "envios", "clave-envios");
		Services.smtp.getUserManager().setAuthRequired(true);
		try {
			assertEquals("Correo enviado correctamente a todos los destinatarios.", run("TestSendMailProcess").getSummary());
			assertEquals("Correos enviados correctamente: 1",
					run("EKProcessSendGerencialSummaryStatus", "IsTest", "Y", "AD_User_ID", "1013", "EMail", "prueba@telnolia.cl").getSummary());
		} finally {
			Services.smtp.getUserManager().setAuthRequired(false);
			sql("UPDATE AD_Client SET RequestUser='erp@telnolia.cl', RequestUserPW='erp' WHERE AD_Client_ID=11");
		}
	}

	@Test
	void testMailNeedsTheClientSettings() {	// P20: a client without mail settings, then with a sender but no SMTP server
		DB.executeUpdateEx("INSERT INTO AD_Client (AD_Client_ID, Value, Name, AD_Language, IsMultiLingualDocument, AutoArchive, MMPolicy, IsCostImmediate,"
				+ " IsPostImmediate, IsServerEMail, IsUseASP, IsUseBetaFunctions, StoreArchiveOnFileSystem, StoreAttachmentsOnFileSystem)"
				+ " VALUES (12, 'SINCORREO', 'Sin Correo', 'en_US', 'N', 'N', 'F', 'N', 'N', 'N', 'N', 'Y', 'N', 'N')", null);
		// The process reads the client from the context, so it now uses the client inserted above.
		Env.setContext(Env.getCtx(), "#AD_Client_ID", 12);
		try {
			assertEquals("No se ha configurado un correo remitente en la compañía.", run("TestSendMailProcess").getSummary());
			DB.executeUpdateEx("UPDATE AD_Client SET RequestEMail = 'erp@sincorreo.cl' WHERE AD_Client_ID = 12", null);
			// Drops the cached client so the next run sees the new RequestEMail.
			CacheMgt.get().reset("AD_Client");
			// With a sender but no SMTP server set, the send fails, and the exception text appears
			// in the summary.
			assertEquals("Error al enviar correo: Invalid Data", run("TestSendMailProcess").getSummary());
		} finally {
			// The context client is restored before the row is deleted, so later code never points
			// at a client that is gone.
			Env.setContext(Env.getCtx(), "#AD_Client_ID", Launcher.CLIENT);
			DB.executeUpdateEx("DELETE FROM AD_Client WHERE AD_Client_ID = 12", null);
			CacheMgt.get().reset("AD_Client");
		}
		// Neither attempt delivered any mail.
		assertEquals(0, Services.smtp.getReceivedMessages().length);
	}
}
