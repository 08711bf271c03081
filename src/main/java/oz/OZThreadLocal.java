package oz;

/**
 * Holds the force-debug level of the request the current thread serves.
 * Empty (null) means no force-debug; the components then log through their ordinary loggers.
 */
public class OZThreadLocal
{
	/** the part of a logger name that marks the force-debug loggers, e.g. "oz80" + FORCEDEBUG + "MessageHandler" */
	public static final String FORCEDEBUG = ".forcedebug.";

	private static final ThreadLocal local = new ThreadLocal();

	public static String get()
	{
		return (String) local.get();
	}

	public static void set(String level)
	{
		local.set(level);
	}

	public static void unset()
	{
		local.remove();
	}
}
