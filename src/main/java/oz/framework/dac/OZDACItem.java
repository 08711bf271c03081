package oz.framework.dac;

/**
 * One row change a client sends to a data action (insert, update or delete): the values to write
 * (source), the values that find the row (destination), and a free argument.
 */
public class OZDACItem
{
	/** the cells written (insert, update) */
	public OZDACData[] m_source = new OZDACData[0];
	/** the cells that find the row (update, delete) */
	public OZDACData[] m_destination = new OZDACData[0];
	/** the client's extra argument */
	public String extArgument;

	public String[] getSourceFields()
	{
		return names(m_source);
	}

	public String[] getSourceValues()
	{
		return values(m_source);
	}

	public String[] getDestinationFields()
	{
		return names(m_destination);
	}

	public String[] getDestinationValues()
	{
		return values(m_destination);
	}

	private static String[] names(OZDACData[] cells)
	{
		String[] names = new String[cells.length];
		for (int i = 0; i < cells.length; i++)
			names[i] = cells[i].getFieldName();
		return names;
	}

	private static String[] values(OZDACData[] cells)
	{
		String[] values = new String[cells.length];
		for (int i = 0; i < cells.length; i++)
			values[i] = cells[i].toStringData();
		return values;
	}
}
