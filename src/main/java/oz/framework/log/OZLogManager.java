/*
 * Manages the server's logging setup and its log files through one process-wide instance that the
 * constructor creates and registers. The constructor loads the properties file, expands %OZ_HOME%
 * in every value and hands the result to applyConfiguration. That step picks the logging engine,
 * resolves multi-instance naming, and fills the static fields for the HTTP-store, XML-store,
 * request-URI and viewer-debug settings, which static getters then expose. configure and
 * saveProperty rewrite the file and apply it again. The remaining public methods find the active
 * appender's file and serve its contents whole, gzip-compressed, as a stream, or from a byte
 * offset for live tailing.
 */
package oz.framework.log;

import com.forcs.log4oz.BuiltinLogger;
import com.forcs.log4oz.ICategory;
import com.forcs.log4oz.OZLog;
import com.forcs.log4oz.SecondaryBuiltinLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import oz.Helper;
import oz.framework.cp.StreamUtil;
import oz.framework.mail.MailConfig;
import oz.server.LicenseHandler;
import oz.server.ManagerException;
import oz.server.OZServer;
import oz.server.PathProperties;
import oz.server.ResourceManager;
import oz.util.OZServerSystem;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.path.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;

public final class OZLogManager 
{
	/**
	 * Set by configureHttpStoreLog to AUTO, MANUAL or NONE; MANUAL is both the starting value and
	 * the fallback for any unrecognised text.
	 */
	private static int httpStoreLogType = OZLogManager.MANUAL;
	/**
	 * Keeps the raw default until configureHttpStoreLog stores the location with %OZ_HOME% already
	 * replaced.
	 */
	private static String httpStoreLogLocation = "%OZ_HOME%/logs";
	
	private static int xmlStoreLogType = OZLogManager.MANUAL;
	private static String xmlStoreLogLocation = "%OZ_HOME%/logs";
	/**
	 * Parsed from XMLSTORE_LOG_FILE.MAXCOUNT with no range check; text that does not parse gives
	 * 0.
	 */
	private static int xmlStoreLogMaxCount = 0;
	
	/**
	 * True only while REQUEST_URI.LOCATION holds a non-empty value; configureRequestUri resets it
	 * to false at the start of each run.
	 */
	private static boolean requestUriActive = false;
	/**
	 * Holds the directory, not the file: configureRequestUri appends request_uri.log to it.
	 */
	private static String requestUriFile = "%OZ_HOME%/logs";
	/**
	 * Used as a set of URIs, each stored with an empty-string value. The shown code only adds keys
	 * and never clears them, so entries pile up across reconfigurations.
	 */
	private static ConcurrentHashMap requestUris = new ConcurrentHashMap();

	/**
	 * Codes for the store-log modes; configureHttpStoreLog and configureXmlStoreLog map the
	 * property text AUTO, MANUAL and NONE onto them, ignoring case.
	 */
	public static final int AUTO = 1;
	public static final int MANUAL = 2;
	public static final int NONE = 3;

	/**
	 * configureViewerDebug overwrites these four fields. The count is capped at 4000 and the days
	 * at 30; text that does not parse falls back to 1000 and 1.
	 */
	private static boolean viewerDebugActive = false;
		private static String viewerDebugLocation =  "%OZ_HOME%/viewerlog";
	private static int viewerDebugMaxCount = 1000;
	private static int viewerDebugValidDays = 1;


	/**
	 * Written by applyConfiguration from the configurator's result. It decides whether getLogger
	 * and getLogger2 build built-in loggers or look up categories, so loggers obtained before
	 * configuration may come from the other engine.
	 */
	private static boolean builtinLogging = false;
	
	public static boolean isBuiltinLogging()
	{
		return builtinLogging;			
	}
	
	public static void setBuiltinLoggin(boolean _builtinLogging)
	{
		builtinLogging = _builtinLogging;			
	}
	
	/**
	 * Static and refreshed by resolveMultiInstance on every apply, so the most recent
	 * configuration wins for all callers.
	 */
	private static boolean multiInstance;
	private static String wasName = "";
	private static String wasVersion = "";
	private static String instanceNameKey = "";

	/**
	 * Created anew in each constructor call; every apply passes the processed properties through
	 * it.
	 */
	private LogConfigurator2 logConfigurer = null;

	public static boolean isMultiInstance() {
		return multiInstance;
	}

	public static void setWASName(String wasName) {
		OZLogManager.wasName = wasName;
	}

	public static String getWASName() {
		return wasName;
	}

	public static void setWASVersion(String wasVersion) {
		OZLogManager.wasVersion = wasVersion;
	}

	public static String getWASVersion() {
		return wasVersion;
	}

	public static void setInstanceNameKey(String instanceNameKey) {
		OZLogManager.instanceNameKey = instanceNameKey;
	}

	public static String getInstanceNameKey() {
		return instanceNameKey;
	}


	/**
	 * These rolling settings are static holders that this class only reads and writes through
	 * their accessors; nothing here feeds them into applyConfiguration.
	 */
	private static String rollingType = "RollingFile";

	public static void setRollingType(String rollingType)
	{
		OZLogManager.rollingType = rollingType;
	}

	public static String getRollingType()
	{
		return OZLogManager.rollingType;
	}

	private static int maxHistory = 0;

	public static int getMaxHistory() {
		return OZLogManager.maxHistory;
	}

	public static void setMaxHistory(int maxHistory) {
		OZLogManager.maxHistory = maxHistory;
	}


	private static String datePattern = "'.'yyyy-MM-dd";

	public static void setDatePattern(String datePattern)
	{
		OZLogManager.datePattern  = datePattern;
	}

	public static String getDatePattern()
	{
		return OZLogManager.datePattern;
	}

	/**
	 * Trims the input and returns it unchanged only when it equals one of three accepted patterns;
	 * anything else gets the daily default. For example, " '.'yyyy-MM " returns "'.'yyyy-MM",
	 * while "yyyy" returns "'.'yyyy-MM-dd".
	 */
	public static String getDatePatternFlag(String inputPattern)
	{
		String retDatePattern = inputPattern.trim();

		if(retDatePattern.equals("'.'yyyy-MM") == true)
			return retDatePattern;
		else if(retDatePattern.equals("'.'yyyy-ww") == true)
			return retDatePattern;
		else if(retDatePattern.equals("'.'yyyy-MM-dd-HH") == true)
			return retDatePattern;

		return "'.'yyyy-MM-dd";
	}
	
	private static String mailFilterType = "";
	/**
	 * Held as given by the setter with no validation; the array reference itself is stored and
	 * returned.
	 */
	private static int[] mailFilterServiceCode;
	private static MailConfig mailSender;

	public static void setMailFilterType(String mailFilterType)
	{
		OZLogManager.mailFilterType = mailFilterType;
	}

	public static String getMailFilterType()
	{
		return mailFilterType;
	}

	public static void setMailFilterServiceCode(int[] mailFilterServiceCode)
	{
		OZLogManager.mailFilterServiceCode = mailFilterServiceCode;
	}

	public static int[] getMailFilterServiceCode()
	{
		return mailFilterServiceCode;
	}
	
	
	public static void setMailSender(MailConfig mailSender)
	{
		OZLogManager.mailSender = mailSender;
	}

	/**
	 * Hands out the result of clone() rather than the stored object, and null when no sender has
	 * been set.
	 */
	public static MailConfig getMailSender()
	{
		return mailSender != null ? (MailConfig)OZLogManager.mailSender.clone() : null;
	}

	/**
	 * Flips the stored sender's active flag in place, so getMailActive reports false from then on
	 * until a new sender is set.
	 */
	public static void deactivateMailSender()
	{
		if(mailSender != null) {
			mailSender.setActive(false);
		}
	}

	/**
	 * Reports false when no sender is set, and otherwise whatever the sender's own flag says.
	 */
	public boolean getMailActive()
	{
		return mailSender == null ? false : mailSender.isActive();
	}
		
	private static OZLogManager instance = null;

	/**
	 * Only the constructor assigns the instance, so this returns null and logs an error until one
	 * has been built, and again after release.
	 */
	public static synchronized OZLogManager getInstance() {
		if (instance != null) {
			return instance;
		} else {
			OZLog cat = getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
			cat.error("[OZ Internal Error] Not instantiate yet");
			return null;
		}
	}

	private String configFilePath;

	private ResourceManager resourceManager;

	/**
	 * A second construction replaces the first: appenders on the manager logger and on the
	 * version-named root logger are removed first, so output stops going to the old targets before
	 * the new configuration is applied.
	 */
	public OZLogManager(String cnfgFilePath) throws ManagerException {
		if (instance != null) {
			OZLog cat = getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
			cat.warn("Alread instantiated. Changed with thie new instance.");
			cat.removeAllAppenders();
			cat = getLogger(OZSERVERFRAMEWORKVER.getLogVer());
			if(cat != null){
				cat.removeAllAppenders();
			}
		}

		logConfigurer = new LogConfigurator2();
		this.configFilePath = cnfgFilePath;

		// initialize runs before the instance is published, so getInstance called while
		// configuration is still loading returns the previous instance or null.
		initialize();
		instance = this;

		OZLog log =
			getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
		// The multi-instance check only logs. Missing instance naming does not stop construction,
		// and logging then runs with whatever name the configurator received.
		if (multiInstance == true) {
			if (StringUtil2.isEmpty(this.instanceNameKey) == true
				|| "".equals(
					System.getProperty(this.instanceNameKey, "")) == true) {
				log.error(
					"Multi instance logging service failed : System Property value is null or empty.");
			}
		}

		log.info("- Loging START ----------------------------------");
	}

	/**
	 * Releases the manager's logger and clears the singleton; getInstance then returns null until
	 * a new manager is constructed.
	 */
	public void release() 
	{
		getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager").release();
		
		instance = null;
	}

	public void setResourceManager(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	/**
	 * Returns the name of the root logger's file. For a category-based logger the loop keeps the
	 * last element the appender enumeration yields; for a built-in logger it asks that logger
	 * directly. It returns null when the enumeration is empty.
	 */
	public String getFileAppenderFileName() {
		String file = null;
		OZLog cat = getLogger(OZSERVERFRAMEWORKVER.getLogVer());
		if(cat instanceof ICategory) {
			Enumeration appenders = ((ICategory)cat).getAllAppenders();

			while (appenders.hasMoreElements()) {
				file = (String) appenders.nextElement();
			}
		}
		else {
			file = ((BuiltinLogger)cat).getFileName();
		}
	
		return file;
	}

	/**
	 * Reads the whole current log file into memory, with the array sized from File.length() cast
	 * to int. When no file name is known, the returned bytes hold a message instead of log data.
	 */
	public byte[] getFileAppenderFile() throws ManagerException {
		OZLog log =	getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
		log.info("Receive request to download log");

		String file = getFileAppenderFileName();
		if (file == null)
			return "There isn't log file".getBytes();

		File logFile = new File(file);

		int size = (int) logFile.length();
		byte[] fileData = new byte[size];

		InputStream is = null;

		try {
			is = new BufferedInputStream(new FileInputStream(logFile));
			StreamUtil.readFully(is, fileData, 0, size);

			return fileData;
		} catch (FileNotFoundException e) {
			String errmsg = "Fail to find log file [" + file + "]";
			log.error(Helper.msg(10501004, errmsg), e);
			throw new ManagerException(
				10501004,
				"Log Manager",
				errmsg,
				e);
		} catch (IOException e) {
			String errmsg = "Fail to read log file  [" + file + "]";
			log.error(Helper.msg(10501005, errmsg), e);
			throw new ManagerException(
				10501005,
				"Log Manager",
				errmsg,
				e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Returns an open stream that the caller must close. A missing file surfaces as
	 * ManagerException 10501005, because FileNotFoundException is an IOException.
	 */
	public InputStream getLogFileStream()
		throws ManagerException
	{
		OZLog log =	getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
		log.info("Receive request to download log");

		String file = getFileAppenderFileName();
		if (file == null)
			return new ByteArrayInputStream("There isn't log file".getBytes());

		File logFile = new File(file);

		InputStream is = null;

		try {
			is = new FileInputStream(logFile);
			return is;
		} catch (IOException e) {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
				}
			}
			
			String errmsg = "Fail to read log file  [" + file + "]";
			log.error(Helper.msg(10501005, errmsg), e);
			
			throw new ManagerException(
				10501005,
				"Log Manager",
				errmsg,
				e);
		} 
	}
	
	/**
	 * Returns the configuration file's raw text, read in 64-char chunks, so comments and %OZ_HOME%
	 * placeholders are kept as written.
	 */
	public String getConfigure() throws ManagerException
	{
		StringBuffer fileContent = new StringBuffer();
		char[] buffer = new char[64];

		BufferedReader br = null;

		try {
			br = new BufferedReader(new FileReader(configFilePath));
			int n;
			
			while ((n = br.read(buffer)) > 0)
			{
				fileContent.append(buffer, 0, n);
			}
		} catch (IOException e) {
			File curDir = new File(".");
			String errmsg = "oz currnet path: " + curDir.getAbsolutePath()
				+ " [File Name : "+ configFilePath + "] I/O Error. Fail to read this configuration file.";
			getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager").error(Helper.msg(10501001, errmsg), e);
			throw new ManagerException(10501001, "Log Manager",
				errmsg, e);
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
			}
		}

		return fileContent.toString();
	}

	/**
	 * Applies configuration text and then saves it to the file. The steps are: parse the text,
	 * remember the original MaxHistory lines, expand %OZ_HOME%, apply, swap the clamped MaxHistory
	 * values into the text, and write it out. The file therefore keeps the caller's formatting and
	 * placeholders except for those two lines.
	 */
	public void configure(String propertyStr) throws ManagerException
	{
		OZLog log =	getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
		log.info("Receive request to configure");

		SortProperties prop = parseConfiguration(propertyStr);

		// Built from the unexpanded values, so each string matches the line as the caller typed
		// it. replaceAll uses it as a regular expression pattern.
		String befMaxHistoryLog1 = "";
		if (prop.getProperty("BUILTIN_LOGGING_FILE.MaxHistory") != null) {
			befMaxHistoryLog1 =
				"BUILTIN_LOGGING_FILE.MaxHistory=" + prop.getProperty("BUILTIN_LOGGING_FILE.MaxHistory");
		}

		String befMaxHistoryLog2 = "";
		if (prop.getProperty("ROLLING_FILE.MaxHistory") != null) {
			befMaxHistoryLog2 =
				"ROLLING_FILE.MaxHistory=" + prop.getProperty("ROLLING_FILE.MaxHistory");
		}

		// applyConfiguration clamps MaxHistory into prop2 itself, so the values read back below
		// are already in range.
		SortProperties prop2 = expandOzHome(prop);

		this.applyConfiguration(prop2);

		// write the clamped MaxHistory values back into the saved text
		int SavemaxCount = 0;
		String afterMaxHistoryLog = "";
		if (prop2.getProperty("BUILTIN_LOGGING_FILE.MaxHistory") != null) {
			// Text that is not a number reads as 0. For example,
			// "BUILTIN_LOGGING_FILE.MaxHistory=5000" is saved as "=1000", and "=-3" is saved as
			// "=0".
			SavemaxCount = this.readIntProperty(prop2,
				"BUILTIN_LOGGING_FILE.MaxHistory", 0);

			if (SavemaxCount > 1000) {
				SavemaxCount = 1000;
			}
			if (SavemaxCount < 0) {
				SavemaxCount = 0;
			}

			afterMaxHistoryLog = "BUILTIN_LOGGING_FILE.MaxHistory=" + SavemaxCount;
			propertyStr =
				propertyStr.replaceAll(
					befMaxHistoryLog1,
					afterMaxHistoryLog);
		}

		if (prop2.getProperty("ROLLING_FILE.MaxHistory") != null) {
			SavemaxCount =
				this.readIntProperty(prop2, "ROLLING_FILE.MaxHistory", 0);

			if (SavemaxCount > 1000) {
				SavemaxCount = 1000;
			}
			if (SavemaxCount < 0) {
				SavemaxCount = 0;
			}

			afterMaxHistoryLog = "ROLLING_FILE.MaxHistory=" + SavemaxCount;
			propertyStr =
				propertyStr.replaceAll(
					befMaxHistoryLog2,
					afterMaxHistoryLog);
		}

		// Saving happens only after the configuration has been applied, so a write failure leaves
		// the new settings active but not stored.
		saveConfiguration(propertyStr);

		log.info("End configure");
	}

	/**
	 * Changes the level on the version-named root logger only; the properties file is left
	 * unchanged.
	 */
	public void setPriority(String priority) {
		getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager").
			info("Receive request to set priority as '" + priority + "'");

		OZLog cat = getLogger(OZSERVERFRAMEWORKVER.getLogVer());
		cat.setPriority(priority);
	}

	/**
	 * Holds a clone of the properties as loaded, before %OZ_HOME% expansion. configureViewerDebug
	 * writes its fallback location into it, and configure does not refresh it.
	 */
	private SortProperties config = null;
	public SortProperties getConfig() {
		return this.config;
	}
	/**
	 * Writes a fixed-layout properties file from prop with defaults for missing keys, commenting
	 * out sections marked inactive. It then reloads the file, keeps an unexpanded clone in config
	 * and applies the reloaded values. Keys outside the template are therefore dropped from the
	 * file.
	 */
	public void saveProperty(SortProperties prop) throws ManagerException
	{
		OZLog log =	getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
		log.info("Start save properties...");

		PrintWriter out = null;
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(configFilePath, false);
			out = new PrintWriter(new OutputStreamWriter(fos));

			out.println("# ------------------------");
			out.println("# Set Prioritylog level");
			out.println("# ------------------------");

			out.println("Priority=" + prop.getProperty("Priority", "DEBUG"));
			out.println("");

			out.println("# ------------------------");
			out.println("# appender CONSOLE");
			out.println("# ------------------------");

			// CONSOLE.Active is used only to decide whether the console lines are live or
			// commented out; the key itself is not written back.
			if (prop.getProperty("CONSOLE.Active", "true").equalsIgnoreCase("true")) {
				out.println("CONSOLE.Type=" + prop.getProperty("CONSOLE.Type", "Stdout"));

				String pfileBK = prop.getProperty("CONSOLE.Type", "Stdout");
				out.println("CONSOLE.Layout=" + prop.getProperty("CONSOLE.Layout", "%r [%t] %p %c{1} %x - %m%n"));
				out.println("CONSOLE.Async="	+ prop.getProperty("CONSOLE.Async", "false"));

				// The console file line is live only for the RollingFile console type; for other
				// types it is written commented out so the value survives.
				if (pfileBK.equalsIgnoreCase("RollingFile")) {
					out.println("CONSOLE.File="	+ prop.getProperty("CONSOLE.File", "%OZ_HOME%/logs/console.log"));
				}else {
					out.println("#CONSOLE.File="	+ prop.getProperty("CONSOLE.File", "%OZ_HOME%/logs/console.log"));
				}
			} 
			else {
				out.println("#CONSOLE.Type=" + prop.getProperty("CONSOLE.Type", "Stdout"));
				out.println("#CONSOLE.Layout=" + prop.getProperty("CONSOLE.Layout", "%r [%t] %p %c{1} %x - %m%n"));
				out.println("#CONSOLE.Async="	+ prop.getProperty("CONSOLE.Async",	"false"));
				out.println("#CONSOLE.File="	+ prop.getProperty("CONSOLE.File", "%OZ_HOME%/logs/console.log"));
			}
			out.println("");

			out.println("# ------------------------");
			out.println("# appender ROLLING_FILE");
			out.println("# ------------------------");

			String pfileBK = prop.getProperty("ROLLING_FILE.Type", "RollingFile");
			out.println("ROLLING_FILE.Type=" + pfileBK);
			// DatePattern is written only for DailyRollingFile, and the size and backup limits
			// only for RollingFile, so switching type drops the other type's keys from the file.
			if (pfileBK.equalsIgnoreCase("DailyRollingFile")) {
				out.println("ROLLING_FILE.DatePattern=" + prop.getProperty("ROLLING_FILE.DatePattern", "yyyy-MM-dd"));
			}
			out.println("ROLLING_FILE.Layout="+ prop.getProperty("ROLLING_FILE.Layout",
							"%d{ISO8601} [%t] %-5p %c{1} %x - %m%n"));
			out.println("ROLLING_FILE.Append="+ prop.getProperty("ROLLING_FILE.Append", "true"));

			if (pfileBK.equalsIgnoreCase("RollingFile")) {
				out.println("ROLLING_FILE.MaxBackupIndex="+ prop.getProperty("ROLLING_FILE.MaxBackupIndex", "5"));
				out.println("ROLLING_FILE.MaxFileSize="+ prop.getProperty("ROLLING_FILE.MaxFileSize", "1MB"));
			}

			out.println("ROLLING_FILE.ImmediateFlush="	+ prop.getProperty("ROLLING_FILE.ImmediateFlush", "true"));
			
			out.println("ROLLING_FILE.File="+ prop.getProperty("ROLLING_FILE.File","%OZ_HOME%/logs/server.log"));
			out.println("");

			out.println("");
			out.println("# -------------------------------------------");
			out.println("# configuraion of HTTPStore Logging");
			out.println("# -------------------------------------------");
			out.println("HTTPSTORE_LOG_FILE=" + prop.getProperty("HTTPSTORE_LOG_FILE", "MANUAL"));
			out.println("HTTPSTORE_LOG_FILE.LOCATION=" + prop.getProperty("HTTPSTORE_LOG_FILE.LOCATION", "%OZ_HOME%/logs"));
			out.println("");

			out.println("");
			out.println("# --------------------------------------------------------------------------------");
			out.println("# configuraion of XMLStore Logging - XML URL : http:// or https://");
			out.println("# --------------------------------------------------------------------------------");
			out.println("XMLSTORE_LOG_FILE=" + prop.getProperty("XMLSTORE_LOG_FILE", "MANUAL"));
			out.println("XMLSTORE_LOG_FILE.MAXCOUNT=" + prop.getProperty("XMLSTORE_LOG_FILE.MAXCOUNT", "0"));
			out.println("XMLSTORE_LOG_FILE.LOCATION=" + prop.getProperty("XMLSTORE_LOG_FILE.LOCATION", "%OZ_HOME%/logs"));
			out.println("");

			
			out.println("");
			out.println("# --------------------------------------------------------------------------------");
			out.println("# configuraion of Viewer Debug Logging");
			out.println("# --------------------------------------------------------------------------------");
			if (prop.getProperty("VIEWER_DEBUG_FILE.Active", "false").equalsIgnoreCase("true")) {
				out.println("VIEWER_DEBUG_FILE.LOCATION=" + prop.getProperty("VIEWER_DEBUG_FILE.LOCATION", "%OZ_HOME%/viewerlog"));
				out.println("VIEWER_DEBUG_FILE.MAXCOUNT=" + prop.getProperty("VIEWER_DEBUG_FILE.MAXCOUNT", "1000"));
				out.println("VIEWER_DEBUG_FILE.VALIDDAYS=" + prop.getProperty("VIEWER_DEBUG_FILE.VALIDDAYS", "1"));
				out.println("");
			} 
			else {
				out.println("#VIEWER_DEBUG_FILE.MAXCOUNT=" + prop.getProperty("VIEWER_DEBUG_FILE.MAXCOUNT", "1000"));
				out.println("#VIEWER_DEBUG_FILE.LOCATION=" + prop.getProperty("VIEWER_DEBUG_FILE.LOCATION", "%OZ_HOME%/viewerlog"));
				out.println("#VIEWER_DEBUG_FILE.VAILDDAYS=" + prop.getProperty("VIEWER_DEBUG_FILE.VAILDDAYS", "1"));
				out.println("");				
			}

			out.println("");
			out.println("# -------------------------------------------");
			out.println("# configuraion of OZ logging system");
			out.println("# -------------------------------------------");
			out.println("USE_BUILTIN_LOGGING_ENGINE=" + prop.getProperty("USE_BUILTIN_LOGGING_ENGINE", "false"));
			out.println("BUILTIN_LOGGING_CONSOLE=" + prop.getProperty("BUILTIN_LOGGING_CONSOLE", "true"));
			out.println("BUILTIN_LOGGING_CONSOLE.CharSet=" + prop.getProperty("BUILTIN_LOGGING_CONSOLE.CharSet", ""));
			out.println("BUILTIN_LOGGING_FILE="	+ prop.getProperty("BUILTIN_LOGGING_FILE", "true"));

			String pBK = prop.getProperty("BUILTIN_LOGGING_FILE.TYPE", "RollingFile");
			out.println("BUILTIN_LOGGING_FILE.TYPE=" + pBK);
			if (pBK.equalsIgnoreCase("DailyRollingFile")) {
				out.println("BUILTIN_LOGGING_FILE.DatePattern=" + prop.getProperty("BUILTIN_LOGGING_FILE.DatePattern", "yyyy-MM-dd"));
			}

			out.println("BUILTIN_LOGGING_FILE.CharSet=" + prop.getProperty("BUILTIN_LOGGING_FILE.CharSet", ""));
			out.println("BUILTIN_LOGGING_FILE.APPEND="	+ prop.getProperty("BUILTIN_LOGGING_FILE.APPEND", "true"));

			if (pBK.equalsIgnoreCase("RollingFile")) {
				out.println("BUILTIN_LOGGING_FILE.MaxBackupIndex="+ prop.getProperty("BUILTIN_LOGGING_FILE.MaxBackupIndex", "5"));
				out.println("BUILTIN_LOGGING_FILE.MaxFileSize="+ prop.getProperty("BUILTIN_LOGGING_FILE.MaxFileSize", "1MB"));
			}

			out.println("BUILTIN_LOGGING_FILE.ImmediateFlush="+ prop.getProperty("BUILTIN_LOGGING_FILE.ImmediateFlush", "true"));

			if (pBK.equalsIgnoreCase("DailyRollingFile")) {
				out.println("BUILTIN_LOGGING_FILE.MaxHistory=" + prop.getProperty("BUILTIN_LOGGING_FILE.MaxHistory", "0"));
			}

			out.println("BUILTIN_LOGGING_FILE.LOCATION=" +prop.getProperty("BUILTIN_LOGGING_FILE.LOCATION","%OZ_HOME%/logs/server_oz.log"));


			out.println("");
			out.println("# -----------------------------");
			out.println("# configuraion of OZ Mail");
			out.println("# -----------------------------");
			// When mail is inactive the lines are written empty, so the previous alias and filter
			// values are lost from the file.
			if (prop.getProperty("Mail.Active", "false").equalsIgnoreCase("true")) {
				out.println("Mail.alias=" + prop.getProperty("Mail.alias"));
				out.println("Mail.FilterType="+ prop.getProperty("Mail.FilterType"));
				out.println("Mail.FilterServiceCode="+ prop.getProperty("Mail.FilterServiceCode"));
			} 
			else {
				out.println("#Mail.alias=");
				out.println("#Mail.FilterType=");
				out.println("#Mail.FilterServiceCode=");
			}
			out.println("");

			out.flush();

			log.info("End save properties.");

		} catch (FileNotFoundException e) {
			// Only FileNotFoundException is turned into an error here; PrintWriter does not throw
			// on write failures.
			throw new ManagerException(10401001, "LOG",	"Fail to find log configuration file. " + e.getMessage());
		} finally {
			if (out != null) {
				out.close();
			}
		}

		// Re-reading from disk means the applied configuration is exactly what the template wrote,
		// not the caller's prop.
		SortProperties prop2 = loadConfiguration();
		try {
			config= prop2.clone();
		} catch (CloneNotSupportedException ex) {
		}

		SortProperties prop3 = expandOzHome(prop2);

		this.applyConfiguration(prop3);
	}

	/**
	 * Runs once from the constructor. config must be set before applyConfiguration, because
	 * configureViewerDebug may write its fallback location into it.
	 */
	private void initialize() throws ManagerException {
		SortProperties prop = loadConfiguration();

		try{
			config = prop.clone();
		} catch (CloneNotSupportedException ex) {
		}

		SortProperties prop2 = expandOzHome(prop);

		this.applyConfiguration(prop2);

		// The engine named in this banner depends on builtinLogging, which applyConfiguration has
		// just set.
		System.out.println("");
		System.out.println(
			"The OZ Log System is ready up [ "
				+ (builtinLogging ? "Log4OZ" : "Log4J")
				+ " ]");
		System.out.println(
			"following messages will be logged via the OZ Log System");

	}

	/**
	 * Returns defaultValue when the property is missing, because parseInt(null) throws, and also
	 * when the value is not a whole number. For example, "12" gives 12 and "12.5" gives the
	 * default.
	 */
	private int readIntProperty(
		SortProperties prop,
		String propertyName,
		int defaultValue) {
		int value = defaultValue;
		String sValue = prop.getProperty(propertyName);
		try {
			value = Integer.parseInt(sValue);
		} catch (Exception e) {
		} catch (Throwable te) {
		}
		return value;
	}

	/**
	 * Mutates prop by clamping both MaxHistory keys into 0..1000. It then configures the engine
	 * and the four feature areas in a fixed order. A ManagerException from an earlier area, such
	 * as a directory that cannot be created, skips the areas after it.
	 */
	private void applyConfiguration(SortProperties prop) throws ManagerException {
		try {
			int SavemaxCount = 0;

			if (prop.getProperty("BUILTIN_LOGGING_FILE.MaxHistory") != null) {
				SavemaxCount = this.readIntProperty(prop, "BUILTIN_LOGGING_FILE.MaxHistory",0);

				if (SavemaxCount > 1000) {
					SavemaxCount = 1000;
				}
				if (SavemaxCount < 0) {
					SavemaxCount = 0;
				}

				prop.setProperty("BUILTIN_LOGGING_FILE.MaxHistory",SavemaxCount + "");
			}

			if (prop.getProperty("ROLLING_FILE.MaxHistory") != null) {
				SavemaxCount = this.readIntProperty(prop, "ROLLING_FILE.MaxHistory",0);

				if (SavemaxCount > 1000) {
					SavemaxCount = 1000;
				}
				if (SavemaxCount < 0) {
					SavemaxCount = 0;
				}
				prop.setProperty("ROLLING_FILE.MaxHistory", SavemaxCount + "");
			}

			// Single-instance mode passes an empty instance name to the configurator.
			if (resolveMultiInstance(prop) == false) {
				builtinLogging =
					logConfigurer.configure(prop, "");
			} 
			else {
				System.out.println("Current Log system is MuiltInstance Logging System");

				if (StringUtil2.isEmpty(this.instanceNameKey)) {
					// no system property key given: ask the WAS itself for the instance name
					String instanceName = LogAgentFactory.create(this.wasName,
							this.wasVersion).getInstanceName();
					builtinLogging = logConfigurer.configure(
							prop, instanceName);

					// An empty name means the agent could not supply one; configuration has
					// already gone ahead with it.
					if ("".equals(instanceName)) {
						System.out.println("This " + this.wasName + "_"
								+ this.wasVersion
								+ " does support MuiltInstance.");
					}
				} else {
					// A system property that is not set yields an empty name rather than null.
					String instanceName = System.getProperty(
							this.instanceNameKey, "");
					builtinLogging =
						logConfigurer.configure(
							prop,
							instanceName);
				}
			}

			this.configureHttpStoreLog(prop);

			this.configureXmlStoreLog(prop);

			this.configureRequestUri(prop);

			this.configureViewerDebug(prop);
			
		} catch (UnsupportedEncodingException exp) {
			throw new ManagerException(
				exp.toString());
		}
	}
	
	
	/**
	 * Updates the static WAS name, version and instance key from prop as a side effect. It returns
	 * true only when MultiInstance is "true" and either a system-property key is given or both WAS
	 * name and version are non-empty. For example, MultiInstance=true with WASName set but
	 * WASVersion empty returns false, so the single-instance path runs.
	 */
	private boolean resolveMultiInstance(SortProperties prop) {
		String sMultiInstance = prop.getProperty("MultiInstance", "false");
		this.setWASName(prop.getProperty("WASName", ""));
		this.setWASVersion(prop.getProperty("WASVersion", ""));

		multiInstance = sMultiInstance.equalsIgnoreCase("true");
		this.setInstanceNameKey(
			prop.getProperty("InstanceName_SystemPropertyKey", ""));

		if (multiInstance) {
			if (!StringUtil2.isEmpty(this.instanceNameKey)) {
				return true;
			} else if (!this.wasName.equals("") && !this.wasVersion.equals("")) {
				return true;
			} 
			else {
				return false;
			}
		} 
		else {
			return false;
		}
	}

	
	
	private final String httpStoreLogFileKey = "HTTPSTORE_LOG_FILE";
	private final String httpStoreLogLocationKey =	"HTTPSTORE_LOG_FILE.LOCATION";

	/**
	 * Any value other than AUTO or NONE, including a missing key, is treated as MANUAL.
	 */
	private void configureHttpStoreLog(SortProperties prop) throws ManagerException{
		String httpLoc = "";
		String httpLocLOC = "";

		String httpLogFile =
			prop.getProperty(this.httpStoreLogFileKey, "MANUAL");
		if (httpLogFile.equalsIgnoreCase("AUTO")) {
			httpStoreLogType = OZLogManager.AUTO;
		}
		else if (httpLogFile.equalsIgnoreCase("NONE")) {
			httpStoreLogType = OZLogManager.NONE;
		}
		else {
			httpStoreLogType = OZLogManager.MANUAL;
		}
		

		PathProperties paths = PathProperties.getInstance();

		httpLocLOC = prop.getProperty(this.httpStoreLogLocationKey, "%OZ_HOME%/logs");
		httpLoc = paths.replaceOZHOME(httpLocLOC);


		httpStoreLogLocation = httpLoc;

		// In bare standalone mode the directory is not created; the location is still recorded.
		if (!OZServer.isBareStandAlone) {
			File f = new File(PathNormalizer.normalize(httpLoc));

			if (!f.exists()) {
				boolean result = f.mkdirs();

				// mkdirs returns false both on failure and when another process created the
				// directory first; either way this throws and stops the rest of
				// applyConfiguration.
				if (!result) {
					String msg =
						"Can't make directory : " + f.getAbsolutePath();
					throw new ManagerException(
						10501004,
						"Log Manager",
						msg);
				}
			}
		}
	}

	public static int getHttpStoreLogType() {
		return httpStoreLogType;
	}

	public static String getHttpStoreLogLocation() {
		return httpStoreLogLocation;
	}

	private final String xmlStoreLogFileKey = "XMLSTORE_LOG_FILE";
	private final String xmlStoreLogLocationKey =	"XMLSTORE_LOG_FILE.LOCATION";
	private final String xmlStoreLogMaxCountKey =	"XMLSTORE_LOG_FILE.MAXCOUNT";

	/**
	 * Follows the same steps as configureHttpStoreLog, then parses MAXCOUNT.
	 */
	private void configureXmlStoreLog(SortProperties prop) throws ManagerException{
		String xmlLoc = "";
		String xmlLocLOC = "";

		String xmlLogFile =	prop.getProperty(this.xmlStoreLogFileKey, "MANUAL");
		if (xmlLogFile.equalsIgnoreCase("AUTO")) {
			xmlStoreLogType = OZLogManager.AUTO;
		} else if (xmlLogFile.equalsIgnoreCase("NONE")) {
			xmlStoreLogType = OZLogManager.NONE;
		} else {
			xmlStoreLogType = OZLogManager.MANUAL;
		}



		PathProperties paths = PathProperties.getInstance();
		xmlLocLOC = prop.getProperty(this.xmlStoreLogLocationKey, "%OZ_HOME%/logs");
		xmlLoc = paths.replaceOZHOME(xmlLocLOC);

		xmlStoreLogLocation = xmlLoc;

		if (!OZServer.isBareStandAlone) {
			File f = new File(PathNormalizer.normalize(xmlLoc));

			if (!f.exists()) {
				boolean result = f.mkdirs();

				if (!result) {
					String msg =
						"Can't make directory : " + f.getAbsolutePath();
					throw new ManagerException(
						10501004,
						"Log Manager",
						msg);
				}
			}
		}

		// Accepts any integer, including negatives; text that does not parse gives 0.
		String maxCnt =	prop.getProperty(this.xmlStoreLogMaxCountKey, "0");
		try {
			xmlStoreLogMaxCount = Integer.parseInt(maxCnt);
		} catch (Exception e) {
			xmlStoreLogMaxCount = 0;
		}
	}

	private final String viewerDebugActiveKey = "VIEWER_DEBUG_FILE.Active";
	private final String viewerDebugLocationKey = "VIEWER_DEBUG_FILE.LOCATION";
	private final String viewerDebugMaxCountKey = "VIEWER_DEBUG_FILE.MAXCOUNT";
	private final String viewerDebugValidDaysKey = "VIEWER_DEBUG_FILE.VALIDDAYS";
	private final String viewerDebugDefaultPath = "%OZ_HOME%/viewerlog/";

	/**
	 * The location defaults to empty, so without VIEWER_DEBUG_FILE.LOCATION the feature is off. It
	 * is also off in daemon and bare standalone modes. The count and days limits are parsed even
	 * when the feature is off.
	 */
	private void configureViewerDebug(SortProperties prop) throws ManagerException{
		String viewerLoc = "";
		String viewerLocLOC = "";


		PathProperties paths = PathProperties.getInstance();

		viewerLocLOC = prop.getProperty(this.viewerDebugLocationKey, "");
		viewerLoc = paths.replaceOZHOME(viewerLocLOC);

		viewerDebugLocation = viewerLoc;

		if (StringUtil2.isEmpty(viewerDebugLocation) ||
			LicenseHandler.isDaemon ||
			OZServer.isBareStandAlone) {
			viewerDebugActive = false;
		} 
		else {
			File f = new File(PathNormalizer.normalize(viewerDebugLocation));

			if (!f.exists()) {
				boolean result = f.mkdirs();

				// If the configured directory cannot be made, the default path is used and stored
				// unexpanded in config so a later save keeps the placeholder. The feature stays
				// active even when the fallback directory cannot be made either.
				if (!result) {
					System.out.println("Fail to Make ViewerDebug Directory [" + viewerDebugLocation + "] So use default path : " + viewerDebugDefaultPath );
					viewerDebugLocation = paths.replaceOZHOME(viewerDebugDefaultPath);

					config.put(viewerDebugLocationKey, viewerDebugDefaultPath);
					File df = new File(viewerDebugLocation);

					if(df.exists() == false){
						df.mkdirs();
					}
				}
	
				viewerDebugActive = true;
			} else {
				viewerDebugActive = true;
			}
		}

		String maxCountValue = prop.getProperty(this.viewerDebugMaxCountKey, "1000");
		try {
			viewerDebugMaxCount = Integer.parseInt(maxCountValue);
			// Only an upper cap is applied: "9000" becomes 4000, while "-5" stays -5.
			if(viewerDebugMaxCount > 4000){
				viewerDebugMaxCount = 4000;
			}
		} catch (Exception e) {
			viewerDebugMaxCount = 1000;
		}

		String validDayValue = prop.getProperty(this.viewerDebugValidDaysKey, "1");
		try {
			viewerDebugValidDays = Integer.parseInt(validDayValue);
			if(viewerDebugValidDays > 30){
				viewerDebugValidDays = 30;
			}
		} catch (Exception e) {
			viewerDebugValidDays = 1;
		}

	}

	public boolean getViewerDebugActive()
	{
		return viewerDebugActive;
	}

	public static String getViewerDebugLOC()
	{
		return viewerDebugLocation;
	}
		
	public static int getViewerDebugMaxCount()
	{
		return viewerDebugMaxCount;	
	}
	
	public static int getViewerDebugValidDays()
	{
		return viewerDebugValidDays;	
	}

	private final String requestUriLocationKey = "REQUEST_URI.LOCATION";

	public boolean getRequestURIActive() {
		return requestUriActive;
	}

	public String getRequestURIFile() {
		return requestUriFile;
	}

	/**
	 * Enables request-URI logging only when REQUEST_URI.LOCATION is non-empty. It then ensures the
	 * directory exists and preloads known URIs from request_uri.log into the shared map, creating
	 * an empty file when none exists.
	 */
	private void configureRequestUri(SortProperties prop)
		throws ManagerException {
		String fileName = "request_uri.log";
		requestUriActive = false;

		String kvalue = prop.getProperty(this.requestUriLocationKey, "");

		if (!StringUtil2.isEmpty(kvalue)) {
			requestUriFile = PathProperties.getInstance().replaceOZHOME(kvalue);
			requestUriActive = true;
		}

		if (!OZServer.isBareStandAlone && requestUriActive) {
			File f = new File(PathNormalizer.normalize(requestUriFile));

			if (!f.exists()) {
				boolean result = f.mkdirs();

				// Falls back to the %OZ_HOME%/logs directory; the active flag stays true.
				if (!result) {
					requestUriFile = PathProperties.getInstance().replaceOZHOME("%OZ_HOME%/logs");
					
					File df = new File(requestUriFile);
					df.mkdirs();

					System.out.println("Fail to Make REQUEST_URI.LOCATION [" + kvalue + "] So use default path : " + "%OZ_HOME%/logs" );
				}
			}

			BufferedReader bReader = null;
			
			String inputLine = PathNormalizer.normalize(requestUriFile + File.separator + fileName);
			File inputFile = new File(inputLine);
			
			if (inputFile.exists()) {
				// Any exception, such as a line without a tab leaving no second column, ends
				// reading silently and keeps the URIs already loaded.
				try {
					bReader = new BufferedReader(new FileReader(inputFile));
					String _read = "";
					// each line is tab-separated; the second column holds the URI
					while ((_read = bReader.readLine()) != null) {
						String[] uris = _read.split("\t");
						requestUris.put(uris[1], "");
					}
				} catch (Exception e) {
				}
			} 
			else {
				try {
				inputFile.createNewFile();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns the live shared map, so callers' additions are seen by every other user.
	 */
	public ConcurrentHashMap getREQUESTURI() {
		return OZLogManager.requestUris;
	}

	public static int getXMLStoreLogType() {
		return xmlStoreLogType;
	}

	public static String getXMLStoreLogLocation() {
		return xmlStoreLogLocation;
	}

	public static int getXMLStoreLogMaxCount() {
		return xmlStoreLogMaxCount;
	}

	/**
	 * Built-in mode creates a new logger object on each call. Otherwise the category comes from
	 * the server system; any Throwable is printed and null is returned.
	 */
	public static OZLog getLogger(String keyword)
	{
		if(builtinLogging){
			return new BuiltinLogger(keyword);
		}
		else {
			OZLog x = null;
			try{
				x = (OZLog)OZServerSystem.getCategory(keyword);
			}
			catch(java.lang.Throwable th){
				th.printStackTrace();
				x = null;
			}
				
			return x;
		}
	}

	/**
	 * Same selection as getLogger but with the secondary built-in logger, and failures are
	 * swallowed without printing.
	 */
	public static OZLog getLogger2(String keyword)
	{
		if(builtinLogging){
			return new SecondaryBuiltinLogger(keyword);
		}
		else {
			OZLog x = null;
			try{
				x = (OZLog)OZServerSystem.getCategory(keyword);
			}
			catch(java.lang.Throwable th){
				x = null;
			}
				
			return x;
		}
	}

	
	
	/**
	 * Parses configuration text into properties; the bytes come from the platform default charset.
	 */
	private SortProperties parseConfiguration(String propertyStr)
		throws ManagerException {
		try {
			ByteArrayInputStream in =
				new ByteArrayInputStream(propertyStr.getBytes());

			SortProperties prop = new SortProperties();

			prop.load(in);
			return prop;

		} catch (IOException e) {

			String errmsg = "Fail to read configuration";

			getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager").error(Helper.msg(10501002, errmsg), e);

			throw new ManagerException(10501002, "Log Manager",
				errmsg, e);
		}
	}

	/**
	 * In bare standalone mode a missing file is replaced by a small built-in set: DEBUG priority,
	 * stdout console, and store locations in the current directory. In every other case a missing
	 * or unreadable file becomes ManagerException 10501001.
	 */
	private SortProperties loadConfiguration() throws ManagerException {
		FileInputStream fin = null;
		try {
			System.out.println(" use '" + configFilePath + "' as log.properites");

			SortProperties prop = new SortProperties();


			if(OZServer.isBareStandAlone) {
				File lf = new File(configFilePath);
				if(lf.exists() == false){
					String m = "Priority=DEBUG\nCONSOLE.Type=Stdout\nCONSOLE.Async=false\nHTTPSTORE_LOG_FILE=MANUAL\nHTTPSTORE_LOG_FILE.LOCATION=./\nXMLSTORE_LOG_FILE.LOCATION=./";
					prop.load(new BufferedReader(new StringReader(m)));
				}
				else {
					fin = new FileInputStream(configFilePath);
					prop.load(fin);
				}
			}
			else {
				fin = new FileInputStream(configFilePath);
				prop.load(fin);
			}
			

			return prop;

		} catch (IOException e) {

			File curDir = new File(".");
			String errmsg = "oz currnet path: " + curDir.getAbsolutePath()
				+ " [File Name : "+ configFilePath + "] I/O Error. Fail to read this configuration file.";

			getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager").error(Helper.msg(10501001, errmsg), e);

			throw new ManagerException(10501001, "Log Manager", errmsg, e);

		} 
		finally {
			try {
				if (fin != null) {
					fin.close();
				}
			}
			catch (IOException e) {
				System.out.println("Fail to close OZLogManager configure file");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overwrites the whole file with the text as given; errors surface as ManagerException
	 * 10501003.
	 */
	private void saveConfiguration(String propertyStr) throws ManagerException {
		PrintWriter out = null;
		try {
			out =
				new PrintWriter(
					new BufferedWriter(new FileWriter(configFilePath)));
			
			out.print(propertyStr);
		} catch (IOException e) {
			String errmsg = "Can't write configurations to '" + configFilePath
				+ "' and not saved. But input values were reflected.";
			getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager").error(Helper.msg(10501003, errmsg), e);
			throw new ManagerException(10501003, "Log Manager", errmsg, e);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Builds a new properties object with %OZ_HOME% replaced in every value, so the input, which
	 * may be kept as config, still holds placeholders. Keys whose value is null are left out.
	 */
	private SortProperties expandOzHome(SortProperties prop) {
		SortProperties returnProp = new SortProperties();
		Vector keys = prop.propertyNames();
		String key, value;
		PathProperties paths = PathProperties.getInstance();

		for (int i = 0; i < keys.size(); i++) {
			key = (String) keys.elementAt(i);
			value = prop.getProperty(key);
			if (value != null) {
				returnProp.put(key, paths.replaceOZHOME(value));
			}
		}

		return returnProp;
	}

	/**
	 * Supports live log tailing. A call with inITS and inOffset both -1 only reports the newest
	 * file's time and length. Any other call sends the bytes from inOffset in the oldest selected
	 * file through to the end of every later file. Throws when no log file matches.
	 */
	public final RecentLogData getRecentLogs(
		long inITS,
		int inOffset,
		boolean inSilent)
		throws ManagerException {
		OZLog log =
			getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");

		if(inSilent == true){
			log.debug("Real-time log request[" + inITS + "," + inOffset + "]");
		}

		RecentLogData data = new RecentLogData();
		File[] logList = getLogFileList(inITS);
		if (0 == logList.length) {
			String errmsg = "There is no log file.";
			log.error(errmsg);
			throw new ManagerException(10501004, "Log Manager", errmsg);
		}
		logList = sortLogFiles(logList, true);

		// -1/-1 marks the first request: only report the current position of the newest file
		if (-1 == inITS && -1 == inOffset) {
			File f = logList[logList.length - 1];
			data.setLastSentTime(f.lastModified());
			data.setOffset((int) f.length());

			if(inSilent == true){
				data.setByteArray("Starting real-time log transfer.\n".getBytes());
				log.debug("First real time log request.");
			}
			else {
				data.setByteArray("".getBytes());
			}
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// The offset applies only to the first file; later files are sent whole. With inOffset
			// 100 and files of 500 and 300 bytes, the first copies 400 bytes and sets offset 500,
			// then the second copies 300 and leaves offset 300 and the second file's time, ready
			// for the next call.
			for (int i = 0; i < logList.length; i++) {
				int len = copyLogFile(logList[i], baos, inOffset);
				data.setOffset(len + inOffset);
				data.setLastSentTime(logList[i].lastModified());
				inOffset = 0;
			}

			data.setByteArray(baos.toByteArray());

			if(inSilent == true){
				log.debug(
					"Sending real-time log.[time:"
						+ data.getLastSentTime()
						+ ",offset:"
						+ data.getOffset()
						+ ",size:"
						+ data.getByteArray().length
						+ "]");
			}
		}

		return data;
	}

	/**
	 * Lists files in the current log file's directory that LogFileFilter accepts, given the base
	 * file name and the time threshold. Returns an empty array when no file name is known or the
	 * directory cannot be listed.
	 */
	public File[] getLogFileList(long lastModified) {
		File logFile = null;
		File logPath;

		String file = getFileAppenderFileName();
		if (file == null || file.length() == 0)
			return new File[0];

		logFile = new File(file);
		logPath = new File(logFile.getParent());

		LogFileFilter filter =
			new LogFileFilter(this, logFile.getName(), lastModified);
		File[] logList = logPath.listFiles(filter);
		if(null == logList){
			logList = new File[0];
		}
		return logList;
	}

	// bubble sort by last-modified time, in place
	private final File[] sortLogFiles(File[] files, boolean isAscending) {
		if (null == files) {
			throw new IllegalArgumentException("argument must not be null");
		}

		// Arrays of zero or one file are already in order.
		if (files.length < 2) {
			return files;
		}

		// Each outer pass moves the newest remaining file, or the oldest when descending, to the
		// end of the unsorted part. For times [30, 10, 20], ascending order gives [10, 20, 30]
		// after two passes.
		for (int i = 0; i < files.length - 1; i++) {
			for (int j = 0; j < files.length - 1 - i; j++) {
				File src = files[j];
				File dest = files[j + 1];
				if (true == isAscending) {
					if (src.lastModified() > dest.lastModified()) {
						files[j] = dest;
						files[j + 1] = src;
					}
				} else {
					if (src.lastModified() < dest.lastModified()) {
						files[j] = dest;
						files[j + 1] = src;
					}
				}
			}
		}
		return files;
	}

	/**
	 * Passes 0 as the time threshold, so the names are of every file the filter accepts, in
	 * listing order.
	 */
	public final String[] getLogFileNames() {
		OZLog log = getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");

		File[] logList = getLogFileList(0);
		String[] result = new String[logList.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = logList[i].getName();
		}
		log.debug("Getting log file list.");
		return result;
	}

	/**
	 * Matches the name case-insensitively against the filtered list only, so a name outside it is
	 * rejected with 10501005. Returns the file gzip-compressed in memory.
	 */
	public final byte[] getLogFile(String fileName) throws ManagerException {
		OZLog log = getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
		File[] totaFiles = null;

		totaFiles = getLogFileList(0);
		File logFile = null;
		for (int i = 0; i < totaFiles.length; i++) {
			if (0 == totaFiles[i].getName().compareToIgnoreCase(fileName)) {
				logFile = totaFiles[i];
				break;
			}
		}

		if (null == logFile) {
			String errmsg = "Requested file is not log file. - " + fileName;
			log.error(errmsg);
			throw new ManagerException(10501005, "Log Manager", errmsg);
		}

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gos = new GZIPOutputStream(baos);
			copyLogFile(logFile, gos, 0);
			// The gzip stream must be closed before toByteArray so the compressed tail and trailer
			// are in the buffer.
			gos.close();
			log.debug("Sending log file. - " + fileName);
			return baos.toByteArray();
			
		} 
		catch (Exception e) {
			String errmsg = "Error occurred during retreiving log file. - " + fileName;
			log.error(errmsg);
			throw new ManagerException(10501004, "Log Manager", errmsg, e);
		}
	}

	/**
	 * Uses the same case-insensitive lookup as getLogFile but returns the File itself for the
	 * caller to read.
	 */
	public final File getLogFileEx(String fileName)
		throws ManagerException
	{
		OZLog log = getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Log-Manager");
		File[] totaFiles = null;

		totaFiles = getLogFileList(0);
		File logFile = null;
		for (int i = 0; i < totaFiles.length; i++) {
			if (0 == totaFiles[i].getName().compareToIgnoreCase(fileName)) {
				logFile = totaFiles[i];
				break;
			}
		}

		if (null == logFile) {
			String errmsg = "Requested file is not log file. - " + fileName;
			log.error(errmsg);
			throw new ManagerException(10501005, "Log Manager", errmsg);
		}

		return logFile;
	}

	/**
	 * Skips offset bytes, copies the rest to os and returns how many bytes were written. A file
	 * that cannot be opened gives 0, and a read or write error returns the count copied so far.
	 */
	private final int copyLogFile(File file, OutputStream os, long offset) {
		BufferedInputStream bis = null;
		int count = 0;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e1) {
			return count;
		}

		byte[] buffer = new byte[2048];

		try {
			int len = -1;
			bis.skip(offset);
			while ((len = bis.read(buffer)) > 0) {
				os.write(buffer, 0, len);
				count += len;
			}
		} 
		catch (IOException e) {
			return count;
		} 
		finally {
			try {
				if (bis != null) {
					bis.close();
				}
			} 
			catch (IOException e) {
			}
		}
		return count;
	}
}
