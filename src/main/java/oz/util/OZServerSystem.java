package oz.util;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.CodeSource;

import oz.system2.LicenseChecker;

/**
 * Facts of the Java runtime and the machine, and the reflective look-up of the logging classes
 * (the log4oz kind that is on the class path).
 */
public class OZServerSystem
{
	/** java.version of the running JRE */
	public static final String JDK_VERSION = System.getProperty("java.version");

	/** the feature version of the running JRE: 4 for 1.4, 5 for 1.5, 17 for 17 */
	private static final int FEATURE = featureVersion(JDK_VERSION);

	public static final boolean IS_14_AND_OVER = FEATURE >= 4;
	public static final boolean IS_15_AND_OVER = FEATURE >= 5;
	public static final boolean IS_15_OVER = FEATURE >= 5;
	public static final boolean IS_15_UNDER = FEATURE < 5;

	/** the JDBC driver class of Oracle */
	public static final String oracleDriverName = "oracle.jdbc.driver.OracleDriver";

	private static int featureVersion(String version)
	{
		String[] parts = version.split("[._\\-+]");
		try
		{
			int first = Integer.parseInt(parts[0]);
			return first == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : first;
		}
		catch (NumberFormatException e)
		{
			return 5;
		}
	}

	/**
	 * true if the driver class comes from an ojdbc6 or ojdbc7 jar.
	 *
	 * @param owner the object whose class loader loads the driver
	 */
	public static boolean getOJDBC67(Object owner, String driverName)
	{
		try
		{
			Class c = Class.forName(driverName, false, owner.getClass().getClassLoader());
			CodeSource cs = c.getProtectionDomain().getCodeSource();
			URL location = cs == null ? null : cs.getLocation();
			String jar = location == null ? "" : new File(location.getPath()).getName().toLowerCase();
			return jar.startsWith("ojdbc6") || jar.startsWith("ojdbc7");
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/**
	 * the logging category of that name: an instance of the first of com.forcs.log4oz.ver2.OZCategory,
	 * com.forcs.log4oz.OZCategory and com.forcs.logback.OZCategory on the class path, made by its
	 * static getInstance(String) or its (String) constructor.
	 *
	 * @throws IllegalStateException none of them can be made
	 */
	public static Object getCategory(String name)
	{
		Class c = firstClass(new String[] { "com.forcs.log4oz.ver2.OZCategory", "com.forcs.log4oz.OZCategory",
			"com.forcs.logback.OZCategory" });
		try
		{
			try
			{
				Method getInstance = c.getMethod("getInstance", new Class[] { String.class });
				return getInstance.invoke(null, new Object[] { name });
			}
			catch (NoSuchMethodException e)
			{
				return c.getConstructor(new Class[] { String.class }).newInstance(new Object[] { name });
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Can not create log category " + name + " : " + e);
		}
	}

	/**
	 * a new appender: an instance, by its no-argument constructor, of the first of the named classes
	 * on the class path (the log4oz version 2, version 1 and logback kinds).
	 *
	 * @throws IllegalStateException none of them can be made
	 */
	public static Object getAppender(String ver2ClassName, String ver1ClassName, String logbackClassName)
	{
		Class c = firstClass(new String[] { ver2ClassName, ver1ClassName, logbackClassName });
		try
		{
			return c.getConstructor(new Class[0]).newInstance(new Object[0]);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Can not create appender " + c.getName() + " : " + e);
		}
	}

	private static Class firstClass(String[] names)
	{
		for (int i = 0; i < names.length; i++)
		{
			try
			{
				return Class.forName(names[i]);
			}
			catch (ClassNotFoundException e)
			{
			}
		}
		throw new IllegalStateException("None of the classes is on the class path : " + String.join(", ", names));
	}

	/**
	 * records the facts of the machine and the runtime this process runs on in the log.
	 *
	 * @param homeDir the home directory of the product
	 * @param configFile the configuration file the product runs with
	 */
	public static void saveServerInformation(OZLog log, String homeDir, String configFile)
	{
		log.info("Host name      : " + LicenseChecker.getHostname());
		log.info("CPU count      : " + LicenseChecker.getAvailableProcessors());
		try
		{
			log.info("IP addresses   : " + String.join(", ", LicenseChecker.getSystemIPs()));
		}
		catch (RuntimeException e)
		{
			log.info("IP addresses   : " + e.getMessage());
		}
		log.info("OS             : " + System.getProperty("os.name") + " " + System.getProperty("os.version")
			+ " (" + System.getProperty("os.arch") + ")");
		log.info("Java           : " + System.getProperty("java.vendor") + " " + JDK_VERSION);
		log.info("Home directory : " + (homeDir == null ? "" : new File(homeDir).getAbsolutePath()));
		log.info("Configuration  : " + configFile);
	}
}
