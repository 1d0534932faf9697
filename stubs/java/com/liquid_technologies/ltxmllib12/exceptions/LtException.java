// Stand-in for the Liquid XML runtime's exception (com.liquid_technologies.ltxmllib12), not served by any registry:
// only the members org.telnolia calls (getMessage/printStackTrace, inherited).
package com.liquid_technologies.ltxmllib12.exceptions;

/** A value that the SII schema does not allow. */
public class LtException extends Exception {
	private static final long serialVersionUID = 1L;

	public LtException(String message) {
		super(message);
	}
}
