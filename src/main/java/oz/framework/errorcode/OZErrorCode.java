package oz.framework.errorcode;

/**
 * Texts of the common error messages.
 */
public class OZErrorCode
{
	/**
	 * @return e.g. "Cannot find a category that has an id '12'."
	 */
	public static String makeMsgCannotFindAhasB(String a, String b, String value)
	{
		return "Cannot find " + a + " that has " + b + " '" + value + "'.";
	}
}
