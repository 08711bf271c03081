package oz.util;

import java.util.Vector;

/**
 * A list of strings in one string, the items separated by a separator string ("#%$oz*&^", "@SEP@").
 * split and join are inverse; empty items are kept.
 */
public class StringListCodec
{
	/** the items of s; a null or empty s gives none */
	public static String[] split(String s, String separator)
	{
		if (s == null || s.length() == 0)
			return new String[0];
		Vector items = new Vector();
		int from = 0;
		for (int i; (i = s.indexOf(separator, from)) >= 0; from = i + separator.length())
			items.add(s.substring(from, i));
		items.add(s.substring(from));
		return (String[]) items.toArray(new String[items.size()]);
	}

	public static String join(String separator, String[] items)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; items != null && i < items.length; i++)
		{
			if (i > 0)
				sb.append(separator);
			sb.append(items[i]);
		}
		return sb.toString();
	}
}
