package oz.util;

/**
 * Splits a string at delimiter characters.
 */
public class StringTokens
{
	/** the non-empty parts of s between the delimiter characters; a null s gives none */
	public static String[] split(String s, String delimiters)
	{
		return StringUtil2.split(s, delimiters);
	}
}
