package oz.dm.hc;

/**
 * A field of a data set read back from an intermediate module, holding the value of the current row.
 */
public class HCField {

	private final String fieldName;
	private final int fieldType;
	private Object value;

	public HCField(String fieldName, int fieldType) {
		this.fieldName = fieldName;
		this.fieldType = fieldType;
	}

	public String getFieldName() {
		return fieldName;
	}

	/** java.sql.Types of the field */
	public int getFieldType() {
		return fieldType;
	}

	void setValue(Object value) {
		this.value = value;
	}

	public Object getObject() {
		return value;
	}

	public boolean isNull() {
		return value == null;
	}

	public String getString() {
		if (value == null) return null;
		if (value instanceof byte[]) return new String((byte[])value);
		return value.toString();
	}
}
