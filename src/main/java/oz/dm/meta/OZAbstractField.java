package oz.dm.meta;

import java.io.PrintStream;
import java.sql.Types;

import org.xml.sax.AttributeList;

import oz.dm.OZBindException;
import oz.util.StringUtil2;

/**
 * A field of a data set: NAME, TYPE (java.sql.Types), ENCRYPTION; holds the current value while binding.
 */
public abstract class OZAbstractField extends OZAbstractComponent implements OZField {

	protected OZDataSet set;
	protected String fieldName;
	protected int fieldType = Types.VARCHAR;
	protected Object value;
	protected boolean encrypt = false;

	public void setAttr(AttributeList atts) {
		super.setAttr(atts);
		fieldName = name;
		fieldType = StringUtil2.toInt(atts.getValue("TYPE"), Types.VARCHAR);
		encrypt = StringUtil2.toBoolean(atts.getValue("ENCRYPTION"));
	}

	public void setParent(OZComponent parent) {
		set = (OZDataSet)parent;
		set.addField(this);
	}

	public String getName() {
		return fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
		this.name = fieldName;
	}

	public int getFieldType() {
		return fieldType;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean IsEncrypt() {
		return encrypt;
	}

	public boolean isParametable() {
		switch (fieldType) {
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
			case Types.CLOB:
			case Types.NCLOB:
			case Types.JAVA_OBJECT:
			case Types.OTHER:
				return false;
			default:
				return true;
		}
	}

	public String getStringFromSession() throws OZBindException {
		return value == null ? null : value.toString();
	}

	public void _write(PrintStream out) {
		out.println("    <" + getClass().getName() + "> [NAME:" + fieldName + "] [TYPE:" + fieldType + "]");
	}
}
