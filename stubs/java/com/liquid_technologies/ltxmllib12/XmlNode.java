// Stand-in for the Liquid XML runtime (com.liquid_technologies.ltxmllib12), not served by any registry.
// Not a vendor member: the shared writer behind toXml() of the SII binding stand-ins.
package com.liquid_technologies.ltxmllib12;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;

import com.liquid_technologies.ltxmllib12.exceptions.LtException;

/**
 * An XML element. Subclasses list their children in schema order as name/value pairs; a value is a
 * scalar (written with toString(), BigDecimal with toPlainString()), an XmlNode, or a Collection of
 * either (one element per item). Null values and empty collections are left out.
 */
public abstract class XmlNode {

	/** Child elements in schema order: name, value, name, value, ... */
	protected abstract Object[] children();

	/** Attributes as name/value pairs; none by default. */
	protected Object[] attributes() {
		return new Object[0];
	}

	/** Text content of a simple-content element (then children() is not used); none by default. */
	protected Object text() {
		return null;
	}

	/** The document with this node as root element, ISO-8859-1-safe (other characters as references). */
	protected final String document(String rootName) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
		element(sb, rootName, this, "");
		return sb.toString();
	}

	/** Checks a schema range, for setters that validate. */
	protected static BigInteger range(String name, BigInteger value, long min, long max) throws LtException {
		if (value == null || value.compareTo(BigInteger.valueOf(min)) < 0 || value.compareTo(BigInteger.valueOf(max)) > 0)
			throw new LtException(name + " fuera de rango [" + min + ".." + max + "]: " + value);
		return value;
	}

	private static void element(StringBuilder sb, String name, Object value, String indent) {
		if (value == null)
			return;
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value)
				element(sb, name, item, indent);
			return;
		}
		sb.append(indent).append('<').append(name);
		Object text = value;
		if (value instanceof XmlNode) {
			XmlNode node = (XmlNode) value;
			Object[] attributes = node.attributes();
			for (int i = 0; i < attributes.length; i += 2) {
				if (attributes[i + 1] != null) {
					sb.append(' ').append(attributes[i]).append("=\"");
					escape(sb, attributes[i + 1]);
					sb.append('"');
				}
			}
			text = node.text();
			if (text == null) {
				int open = sb.length();
				sb.append(">\n");
				Object[] children = node.children();
				for (int i = 0; i < children.length; i += 2)
					element(sb, (String) children[i], children[i + 1], indent + "  ");
				if (sb.length() == open + 2) { // nothing inside: <Name/>
					sb.setLength(open);
					sb.append("/>\n");
				} else {
					sb.append(indent).append("</").append(name).append(">\n");
				}
				return;
			}
		}
		sb.append('>');
		escape(sb, text);
		sb.append("</").append(name).append(">\n");
	}

	private static void escape(StringBuilder sb, Object value) {
		String s = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
		s.codePoints().forEach(c -> {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\r': sb.append("&#13;"); break;
			case '\n': case '\t': sb.append((char) c); break;
			default:
				if (c < 0x20 || (c >= 0xD800 && c <= 0xDFFF) || c == 0xFFFE || c == 0xFFFF)
					break; // not allowed in XML 1.0: dropped
				if (c > 0xFF)
					sb.append("&#").append(c).append(';');
				else
					sb.append((char) c);
			}
		});
	}
}
