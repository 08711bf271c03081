package oz.dm.meta;

/**
 * A field whose values a set writes to the client.
 */
public abstract class DataField extends OZAbstractField {

	/** the value passes through the user security data field conversion when it is written */
	public boolean isDecrypt = false;

	public void setAttr(org.xml.sax.AttributeList atts) {
		super.setAttr(atts);
		isDecrypt = encrypt;
	}

	/** The value written for this field when the client is a web service (XML) client. */
	public Object getWebServiceValue() {
		return value;
	}

	public int getODI_ClassID() {
		return 301;
	}
}
