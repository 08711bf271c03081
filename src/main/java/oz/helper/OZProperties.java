package oz.helper;

import java.util.Iterator;
import java.util.Properties;

/**
 * Properties holding a copy of the entries (defaults included) of other properties.
 */
public class OZProperties extends Properties
{
	public OZProperties(Properties source)
	{
		for (Iterator it = source.stringPropertyNames().iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			setProperty(key, source.getProperty(key));
		}
	}
}
