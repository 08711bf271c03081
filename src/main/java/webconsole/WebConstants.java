/*
 * Holds public static, mutable settings for the package: two flags that start false, a parameter
 * name, a guest user name and four name suffixes.
 */
package webconsole;

public class WebConstants {
	public static boolean strictMode = false;
	public static boolean allowAllOrigins = false;
	public static String codeParam = "code";
	public static String guestUser = "guest";
	
	public static String importSuffix = ".Import";
	public static String itemSuffix = ".Item";
	public static String checkinSuffix = ".Checkin";
	public static String externalSuffix = ".External";

}
