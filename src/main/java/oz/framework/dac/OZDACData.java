package oz.framework.dac;

import java.io.UnsupportedEncodingException;
import java.sql.Types;

import oz.util.StringUtil2;

/**
 * Store one data(one cell)
 */
public class OZDACData
{
	/** Name of field(Attribute) */
	private String fieldName;
	/** Field data type(java.sql.Types) */
	private int fieldType;
	/** Whether field data is null or not. */
	private boolean nullFlag;
	/** Field data */
	private Object fieldData;
		
	/**
	 * Constructor.
	 */
	public OZDACData()
	{
	}

	/**
	 * Creates an instance.
	 * @param fieldName Name of field(Attribute) 
	 * @param fieldType Field data type(java.sql.Types)
	 * @param nullFlag Whether field data is null or not.
	 * @param fieldData Field data
	 */
	public OZDACData(String fieldName, int fieldType, boolean nullFlag, Object fieldData)
	{
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.nullFlag = nullFlag;
		this.fieldData = fieldData;
	}
	
	/**
	 * Returns name of field(Attribute).
	 * @return field name
	 */
	public String getFieldName()
	{
		return fieldName;
	}

	/**
	 * Returns field data type.
	 * @return type of field
	 */
	public int getFieldType()
	{
		return fieldType;
	}
	
	/**
	 * Returns whether field data is null or not.
	 * @return true if field data is null
	 */
	public boolean isNull()
	{
		return nullFlag;
	}

	/**
	 * Returns field data. If this field is NULL, then returns null.
	 * @return field data
	 */
	public Object getFieldData()
	{
		if( nullFlag)
			return null;
		return fieldData;
	}

	/**
	 * Returns string format of field data.
	 * @return string formatted data
	 */
	public String toStringData()
	{
		if( nullFlag)
			return null;
		
		switch( fieldType)
		{
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP: return fieldData.toString();
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB: return "<BinaryData>";
			default: return fieldData.toString();
		}
	}
	
	/**
	 * Set the field name.
	 * @param newName name of the field.
	 */
	public void setFieldName(String newName)
	{
		fieldName = newName;
	}

	/**
	 * Set type of field
	 * @param newType type of the field
	 */
	public void setFieldType(int newType)
	{
		fieldType = newType;
	}

	/**
	 * Set null flag
	 * @param flag true if field data is null
	 */
	public void setIsNull(boolean flag)
	{
		nullFlag = flag;
	}
	
	/**
	 * Set field data.
	 * @param data field data
	 */
	public void setFieldData(Object data)
	{
		fieldData = data;
	}
	
	/**
	 * Encoding string type data and replace field data
	 * @param source source code
	 * @param target target code
	 * @throws java.io.UnsupportedEncodingException
	 */
	public void encoding(String source, String target) throws UnsupportedEncodingException
	{
		switch( fieldType)
		{
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case Types.REAL:
			case Types.BIT:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB: break;
			default:
				fieldData = StringUtil2.changeEncoding((String)fieldData, source, target);
		}
	}
}
