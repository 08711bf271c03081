/*
 * Stand-in for the OZ licence library (oz.system2, a separate jar of the maker).
 * One product entry of a licence file: its name and its properties (USE-WEBSERVICE, MAX-CLIENT, ...).
 * The stand-in's check verifies no licence, so it makes no entries.
 */
package oz.system2;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import oz.framework.cp.io.OZDataOutputStream;

public class LicenseEntry
{
	private final String name;
	private final Properties properties;

	public LicenseEntry(String name, Properties properties)
	{
		this.name = name;
		this.properties = properties;
	}

	public String getName()
	{
		return name;
	}

	public String getProperty(String key)
	{
		return properties.getProperty(key);
	}

	/**
	 * writes the entry as an attribute count and that many key/value strings, the name first (key NAME).
	 * count and index place the entry among the entries written; the layout does not depend on them.
	 */
	public void writeTo(OZDataOutputStream out, int count, int index) throws IOException
	{
		Set keys = properties.stringPropertyNames();
		out.writeInt(keys.size() + 1);
		out.writeString("NAME");
		out.writeString(name);
		for (Iterator it = keys.iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			out.writeString(key);
			out.writeString(properties.getProperty(key));
		}
	}
}
