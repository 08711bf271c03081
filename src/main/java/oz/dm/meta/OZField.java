package oz.dm.meta;

import oz.dm.OZBindException;

/**
 * A field of a data set.
 */
public interface OZField extends OZComponent {

	public String getFieldName();

	public int getFieldType();

	public void setValue(Object value);

	public Object getValue();

	public boolean IsEncrypt();

	/** true if the field's value can be used as a parameter of another set's query. */
	public boolean isParametable();

	/** The current value as a string (from the HTTP session for session parameters). */
	public String getStringFromSession() throws OZBindException;
}
