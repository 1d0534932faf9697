// Stand-ins for the outside services the plug-in talks to, started in the launcher's (and the tests') JVM
// on 127.0.0.1, where the shop's settings (AD_SysConfig, AD_Client mail settings) point.
package org.telnolia.host;

public class Services {

	/** SMTP: the mail server of client 11's settings (AD_EMailConfig on 127.0.0.1); tests read what it received */
	public static com.icegreen.greenmail.util.GreenMail smtp;

	static void start() throws Exception {
		// ---------------------------------------------------------------- DTEBox
		DTEBoxServer.start();

		// ---------------------------------------------------------------- Shopify
		Shopify.start();

		// ---------------------------------------------------------------- SMTP
		// GreenMail (Maven Central) takes any login and keeps the mail; the launcher prints it when it ends
		int port = org.compiere.util.DB.getSQLValue(null, "SELECT MAX(Port) FROM AD_EMailConfig WHERE SMTPHost=?", Database.HOST);
		smtp = new com.icegreen.greenmail.util.GreenMail(new com.icegreen.greenmail.util.ServerSetup(port, Database.HOST, "smtp"))
				.withConfiguration(com.icegreen.greenmail.configuration.GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> smtp.getUserManager().listUser().forEach(u ->
				smtp.findReceivedMessages(u::equals, m -> true).forEach(m -> {
					try {
						System.out.println("SMTP mailbox " + u.getEmail() + ": " + m.getSubject());
					} catch (jakarta.mail.MessagingException e) {
						System.out.println("SMTP mailbox " + u.getEmail() + ": " + e);
					}
				}))));

	}
}
