package oz;

/**
 * Formats log messages with their error code.
 */
public class Helper
{
	/**
	 * @return "[code] message"
	 */
	public static String msg(int code, String message)
	{
		return "[" + code + "] " + message;
	}

	/**
	 * @return "[code] [file : name] message", for errors of a component of a data module file
	 */
	public static String msg(int code, String fileName, String componentName, String message)
	{
		return "[" + code + "] [" + fileName + " : " + componentName + "] " + message;
	}

	/**
	 * @return "[code] [file : name] message : detail", for errors of a component of a data module file
	 */
	public static String msg(int code, String message, String fileName, String componentName, String detail)
	{
		return msg(code, fileName, componentName, message) + " : " + detail;
	}
}
