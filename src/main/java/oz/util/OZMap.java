package oz.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map from names to values that keeps the order the names were put in.
 */
public class OZMap
{
	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public synchronized void put(String name, Object value)
	{
		map.put(name, value);
	}

	public synchronized Object get(String name)
	{
		return map.get(name);
	}

	/** the names in order (over a copy) */
	public synchronized Iterator<String> keys()
	{
		return new ArrayList<String>(map.keySet()).iterator();
	}
}
