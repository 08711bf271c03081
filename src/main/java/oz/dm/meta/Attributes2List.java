package oz.dm.meta;

import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;

/**
 * Shows the SAX2 attributes of the current element as a SAX1 AttributeList (the form the components read).
 * One instance is reused for every element: components copy what they keep.
 */
public final class Attributes2List implements AttributeList {

	private Attributes attributes;

	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
	}

	public int getLength() {
		return attributes == null ? 0 : attributes.getLength();
	}

	public String getName(int i) {
		return attributes == null ? null : attributes.getQName(i);
	}

	public String getType(int i) {
		return attributes == null ? null : attributes.getType(i);
	}

	public String getValue(int i) {
		return attributes == null ? null : attributes.getValue(i);
	}

	public String getType(String name) {
		return attributes == null ? null : attributes.getType(name);
	}

	public String getValue(String name) {
		return attributes == null ? null : attributes.getValue(name);
	}
}
