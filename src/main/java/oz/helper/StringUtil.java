package oz.helper;

import java.util.Vector;

/**
 * Splits records of fields joined by a separator string.
 */
public class StringUtil
{
	/**
	 * the fields of s between the separator strings.
	 *
	 * @param keepEmpty keep empty fields (a record "a$OZ$$OZ$c" has three fields), or leave them out
	 * @return the fields; none for a null s
	 */
	public static String[] split(String s, String separator, boolean keepEmpty)
	{
		Vector fields = new Vector();
		if (s != null)
		{
			int from = 0;
			for (int i; (i = s.indexOf(separator, from)) >= 0; from = i + separator.length())
			{
				if (keepEmpty || i > from)
					fields.add(s.substring(from, i));
			}
			if (keepEmpty || from < s.length())
				fields.add(s.substring(from));
		}
		return (String[]) fields.toArray(new String[fields.size()]);
	}
}
