// Stand-in for the Liquid XML runtime (com.liquid_technologies.ltxmllib12), not served by any registry:
// only the members org.telnolia calls.
package com.liquid_technologies.ltxmllib12;

/** Which XML Schema date/time type a DateTime holds. */
public enum DateTimeType {
	/** xs:date, "yyyy-MM-dd". */
	date
}
