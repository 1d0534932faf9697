// Stand-ins for the outside services the plug-in talks to, started in the launcher's (and the tests') JVM
// on 127.0.0.1, where the shop's settings (AD_SysConfig, AD_Client mail settings) point.
package org.telnolia.host;

public class Services {

	static void start() throws Exception {
		// ---------------------------------------------------------------- DTEBox
		DTEBoxServer.start();

		// ---------------------------------------------------------------- Shopify

		// ---------------------------------------------------------------- SMTP

	}
}
