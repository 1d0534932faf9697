// Stand-in for the SII DTE XML binding (DocumentoDTE.SiiDte), not served by any registry: only the members org.telnolia calls.
package DocumentoDTE.SiiDte;

import com.liquid_technologies.ltxmllib12.XmlNode;

/** DocPersonalizado/campoString: a named custom text field, written as <campoString name="...">value</campoString>. */
public class CampoStringA extends XmlNode {
	private String name;
	private String primitiveValue;

	public void setName(String value) { name = value; }
	public void setPrimitiveValue(String value) { primitiveValue = value; }

	@Override
	protected Object[] attributes() {
		return new Object[] { "name", name };
	}

	@Override
	protected Object text() {
		return primitiveValue == null ? "" : primitiveValue;
	}

	@Override
	protected Object[] children() {
		return new Object[0];
	}
}
