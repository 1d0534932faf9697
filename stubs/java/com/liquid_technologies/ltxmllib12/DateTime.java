// Stand-in for the Liquid XML runtime (com.liquid_technologies.ltxmllib12), not served by any registry:
// only the members org.telnolia calls.
package com.liquid_technologies.ltxmllib12;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import com.liquid_technologies.ltxmllib12.exceptions.LtException;

/** A schema date value; its XML text is the text it was made from, once checked. */
public class DateTime {
	private final String text;

	public DateTime(DateTimeType type, String text) throws LtException {
		try {
			LocalDate.parse(text); // DateTimeType.date: "yyyy-MM-dd"
		} catch (DateTimeParseException | NullPointerException e) {
			throw new LtException("Fecha no válida para xs:" + type + ": " + text);
		}
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
