/*
 * Sets up the server's logging from a sorted properties table and records the mail sender and its
 * filters. configure(properties, commonRoot) sets up mail first, then either drives the built-in
 * engine or replaces the versioned logger. That logger gets its appenders from a log4j property or
 * XML file when one is named, and otherwise from each "<name>.Type" entry, skipping MAIL. The
 * scheduler's overload sets the path mode and monitor-point flags first, calls that method, and
 * then attaches a rolling-file appender to the scheduler_monitor logger. The table and the current
 * logger are fields, so each configure call replaces what the previous call set.
 */
package oz.framework.log;

import com.forcs.log4oz.BuiltinLogEngine;
import com.forcs.log4oz.IAsyncAppender;
import com.forcs.log4oz.ICategory;
import com.forcs.log4oz.IConsoleAppender;
import com.forcs.log4oz.IDailyRollingFileAppender;
import com.forcs.log4oz.IFileAppender;
import com.forcs.log4oz.IRollingFileAppender;
import com.forcs.log4oz.ISyslogAppender;
import com.forcs.log4oz.OZAppenderSuper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Vector;

import oz.framework.db.Auth;
import oz.framework.mail.MailSender;
import oz.framework.mail.OZMailManager;
import oz.server.PathProperties;
import oz.util.OZServerSystem;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.path.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Configures server logging from the log properties: either the built-in logging engine
 * or the appenders declared by name (entries ending in ".Type"), plus the mail sender.
 */
public class LogConfigurator2 {
	/**
	 * Property keys read only by the built-in engine path; the lookups use these exact spellings.
	 */
	private final String useBuiltinEngineKey = "USE_BUILTIN_LOGGING_ENGINE";
	private final String consoleKey = "BUILTIN_LOGGING_CONSOLE";
	private final String fileKey = "BUILTIN_LOGGING_FILE";
	private final String consoleCharsetKey = "BUILTIN_LOGGING_CONSOLE.CharSet";
	private final String fileCharsetKey = "BUILTIN_LOGGING_FILE.CharSet";
	private final String fileLocationKey = "BUILTIN_LOGGING_FILE.LOCATION";
	private final String fileAppendKey = "BUILTIN_LOGGING_FILE.APPEND";
	private final String fileMaxBackupIndexKey = "BUILTIN_LOGGING_FILE.MaxBackupIndex";
	private final String fileMaxFileSizeKey = "BUILTIN_LOGGING_FILE.MaxFileSize";
	private final String fileImmediateFlushKey = "BUILTIN_LOGGING_FILE.ImmediateFlush";
	private final String fileTypeKey = "BUILTIN_LOGGING_FILE.TYPE";
	private final String fileDatePatternKey = "BUILTIN_LOGGING_FILE.DatePattern";
	private final String userKey = "BUILTIN_LOGGING_USER";
	private final String userClassNameKey = "BUILTIN_LOGGING_USER.CLASSNAME";
	private final String fileMaxHistoryKey = "BUILTIN_LOGGING_FILE.MaxHistory";

	/**
	 * Held from the last configure call; every get*Property helper reads from it.
	 */
	private SortProperties properties;
	/**
	 * The logger built by the last appender-based configure; a later such call strips its
	 * appenders and releases it before taking a new one.
	 */
	private ICategory logger;
	/** set by the scheduler's form, whose file names hold no %OZ_HOME% (there is no PathProperties) */
	private boolean schedulerPaths;

	/** the scheduler's monitor-log points from MONITOR.point (REQ 1, EXE 2, END 4); its HTML5 jobs read them as level */
	public static int monitorPointFlags = 7;
	/**
	 * Written together with monitorPointFlags in configure(SortProperties), so both hold the same
	 * bit set.
	 */
	public static int level = 7;

	/** the scheduler's form: its legacy log settings, its monitor log (MONITOR.File, written by the logger scheduler_monitor)
	 * and the points that log records */
	public boolean configure(SortProperties properties) {
		// Set before the delegated configure so addAppender2 skips the home-placeholder
		// replacement for file names.
		schedulerPaths = true;
		String points = properties.getProperty("MONITOR.point", "REQ,EXE,END").toUpperCase();
		// Each point name found by substring sets one bit, e.g. "REQ,END" gives 1 | 4 = 5 and the
		// default "REQ,EXE,END" gives 7; an empty value gives 0.
		monitorPointFlags = level = (points.contains("REQ") ? 1 : 0) | (points.contains("EXE") ? 2 : 0) | (points.contains("END") ? 4 : 0);
		try {
			// Returns true when the built-in engine is on, and the monitor appender is then never
			// attached.
			boolean builtin = configure(properties, "");
			String file = properties.getProperty("MONITOR.File", "");
			// Only the literal "false" (any case) in MONITOR.Active switches the monitor off; a
			// missing key leaves it on.
			if (!builtin && !file.equals("") && !"false".equalsIgnoreCase(properties.getProperty("MONITOR.Active"))) {
				ICategory monitor = (ICategory) OZLogManager.getLogger("scheduler_monitor");
				// Cleared first so repeated calls do not stack monitor appenders on the shared
				// logger.
				monitor.removeAllAppenders();
				monitor.setPriority("INFO");
				OZAppenderSuper appender = createRollingFileAppender();
				appender.setName("MONITOR");
				file = PathNormalizer.normalize(file);
				// Parent folders are created before the appender opens the file.
				new File(file).getAbsoluteFile().getParentFile().mkdirs();
				((IRollingFileAppender) appender).setFile(file);
				appender.setLayout(properties.getProperty("MONITOR.Layout", "%d{yyyy-MM-dd HH:mm:ss} %m%n"));
				// activateOptions runs only after the file and layout are set, and before the
				// appender is added.
				appender.activateOptions();
				monitor.addAppender(appender);
			}
			return builtin;
		} catch (UnsupportedEncodingException e) {
			// Only an encoding failure is caught here; a missing Priority or an unknown appender
			// type throws IllegalArgumentException to the caller.
			System.out.println("Failed to configure the log; " + e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Builds the mail sender either from a named alias or from the Mail.* keys, then stores it and
	 * the mail filters in OZLogManager.
	 */
	private void configureMail() {
		String mailAlias = getProperty("Mail.alias");
		boolean useMailAlias = !StringUtil2.isEmpty(mailAlias);

		MailSender mailSender = null;

		if (useMailAlias) {
			mailSender = OZMailManager.getInstance().getMail(mailAlias);

			// An unresolved alias returns before the sender and the filters are stored, so
			// OZLogManager keeps its earlier values.
			if (null == mailSender) {
				System.out.println("Failed to resolve mail configuration via alias; " + mailAlias);
				return;
			}
		} else {
			mailSender = new MailSender(getProperty("Mail.active"), "untitled");

			try {
				mailSender.setEnableSSL("true".equalsIgnoreCase(getProperty("Mail.EnableSSL")));
				mailSender.setSmtpServer(getProperty("Mail.SMTPServer"));
				mailSender.setSmtpServerPort(getProperty("Mail.SMTPServerPort"));
				mailSender.setSmtpUserId(getProperty("Mail.SMTPUserID"));
				mailSender.setSmtpUserPassword(getProperty("Mail.SMTPUserPassword"));
				mailSender.setFrom(getProperty("Mail.fromSend"));
				mailSender.addAddress(1, getProperty("Mail.toSend"));

				// Encrypted credentials, when present, override the plain ones set just above;
				// element 1 of the Auth.denc result is used as the value.
				String encrypted = getProperty("Mail.SMTPUserID_encrypted");
				if (!StringUtil2.isEmpty(encrypted)) {
					mailSender.setSmtpUserId(Auth.denc(encrypted)[1]);
				}

				encrypted = getProperty("Mail.SMTPUserPassword_encrypted");
				if (!StringUtil2.isEmpty(encrypted)) {
					mailSender.setSmtpUserPassword(Auth.denc(encrypted)[1]);
				}

				// Missing or non-numeric retry settings fall back to 5 tries and 30 via
				// getIntProperty.
				mailSender.setSendRetryCount(getIntProperty("Mail.SendRetryCount", 5));
				mailSender.setSendRetryPeriodTime(getIntProperty("Mail.SendRetryPeriodTime", 30));
				mailSender.setPrefixSubjectMessage(getProperty("Mail.PrefixSubjectMessage"));
			} catch (Throwable th) {
				System.out.println("Failed to set up mail configuration; " + th.getLocalizedMessage());
				// Any failure while filling in the sender keeps it but marks it inactive, so it is
				// still stored below.
				mailSender.setActive(false);
			}
		}

		OZLogManager.setMailSender(mailSender);

		OZLogManager.setMailFilterType(getPropertyOrDefault("Mail.FilterType", ""));

		String serviceCodes = getPropertyOrDefault("Mail.FilterServiceCode", "");

		try {
			// "1,2" gives {1, 2}; if parsing throws, the filter becomes an empty array instead.
			OZLogManager.setMailFilterServiceCode(StringUtil2.toIntArray(serviceCodes, ","));
		} catch (Throwable th) {
			OZLogManager.setMailFilterServiceCode(new int[0]);
		}
	}

	/**
	 * Returns whether the built-in engine was chosen. The mail setup runs in both branches, and
	 * the order of precedence is a property file, then an XML file, then the appenders listed in
	 * the table.
	 */
	public boolean configure(SortProperties properties, String commonRoot) throws UnsupportedEncodingException {
		this.properties = properties;

		boolean useBuiltinEngine = false;
		// Any case of "true" turns the engine on; a missing key leaves it off.
		if ("TRUE".equalsIgnoreCase(this.properties.get(this.useBuiltinEngineKey))) {
			useBuiltinEngine = true;
		}

		configureMail();

		if (useBuiltinEngine) {
			configureBuiltinEngine(commonRoot);
		} else {
			// Tells the log manager the built-in engine is off before the versioned logger is
			// fetched and filled.
			OZLogManager.setBuiltinLoggin(useBuiltinEngine);
			if (this.logger != null) {
				this.logger.removeAllAppenders();
				this.logger.release();
			}
			// The logger is looked up by the framework's log version name, so every appender below
			// attaches to that one category.
			this.logger = ((ICategory) OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()));

			String path = getProperty("UseAdvancedPropertyFile");
			if ((path != null) && (!path.equals(""))) {
				configurePropertyFile(path);
			} else {
				path = getProperty("UseAdvancedXMLFile");
				if ((path != null) && (!path.equals(""))) {
					configureXmlFile(path);
				} else {
					// Fails with IllegalArgumentException when Priority is missing, before any
					// appender is built.
					setRootPriority();

					String[] appenderNames = getAppenderNames();
					int appenderCount = appenderNames.length;
					for (int i = 0; i < appenderCount; i++) {
						// The MAIL entry is left out because mail is handled by configureMail
						// rather than as an appender.
						if (!appenderNames[i].equalsIgnoreCase("MAIL")) {
							addAppender2(appenderNames[i], commonRoot);
						}
					}
				}
			}
		}
		return useBuiltinEngine;
	}

	/**
	 * Reads every built-in setting first, then resets the engine with clear and initialize, and
	 * adds the console, file and user appenders that are switched on.
	 */
	private void configureBuiltinEngine(String commonRoot) throws UnsupportedEncodingException {
		// Priority is required; a missing value throws before the engine is touched.
		String priority = getRequiredProperty("", "Priority");

		boolean useConsole = getBooleanProperty(this.consoleKey);

		boolean useFile = getBooleanProperty(this.fileKey);
		String filename = getPathProperty(this.fileLocationKey, "%OZ_HOME%/logs/server_oz.log");
		boolean append = getBooleanProperty(this.fileAppendKey);
		int maxBackupIndex = getIntProperty(this.fileMaxBackupIndexKey, 5);
		// An absent or unparseable size falls back to the "10MB" default given to parseSize.
		long maxFileSize = StringUtil2.parseSize(this.properties.getProperty(this.fileMaxFileSizeKey), "10MB");

		boolean immediateFlush = getBooleanProperty(this.fileImmediateFlushKey);

		String consoleCharSet = getPropertyOrDefault(this.consoleCharsetKey, "");
		String fileCharSet = getPropertyOrDefault(this.fileCharsetKey, "");
		String rollingType = getPropertyOrDefault(this.fileTypeKey, "RollingFile").trim();

		// A pattern without the leading quoted dot gets one, e.g. "yyyy-MM-dd" becomes
		// "'.'yyyy-MM-dd".
		String datePattern = getPropertyOrDefault(this.fileDatePatternKey, "'.'yyyy-MM-dd").trim();
		if (!datePattern.startsWith("'.'")) {
			datePattern = "'.'" + datePattern;
		}
		String datePatternFlag = OZLogManager.getDatePatternFlag(datePattern);

		// A missing value gives 0, and anything above 1000 is clamped to 1000.
		int maxHistory = getIntProperty(this.fileMaxHistoryKey, 0);
		if (maxHistory > 1000) {
			maxHistory = 1000;
		}

		OZLogManager.setRollingType(rollingType);
		OZLogManager.setDatePattern(datePatternFlag);

		BuiltinLogEngine log4JEngine = BuiltinLogEngine.getInstance();
		log4JEngine.clear();
		log4JEngine.initialize();

		log4JEngine.setPriority(priority);

		if (useConsole) {
			log4JEngine.addConsoleAppender(consoleCharSet);
		}
		if (useFile) {
			// A negative backup count is raised to 0 before it reaches the rolling appender.
			if (maxBackupIndex < 0)
				maxBackupIndex = 0;
			filename = PathProperties.getInstance().replaceOZHOME(filename);
			filename = PathNormalizer.normalize(filename);

			// A common root is inserted as the last folder, e.g. "/logs/server_oz.log" with root
			// "a" becomes "/logs/a/server_oz.log".
			if (!commonRoot.equals("")) {
				String filenameRoot = filename.substring(filename.lastIndexOf("/") + 1);
				filename = filename.substring(0, filename.lastIndexOf("/")) + "/" + commonRoot + "/" + filenameRoot;
			}
			File file = new File(filename).getAbsoluteFile().getParentFile();
			if (!file.exists()) {
				file.mkdirs();
			}
			// Only "DailyRollingFile" (any case) picks the daily appender; every other type value
			// falls back to size-based rolling, and the manager's rolling type is overwritten to
			// match.
			if (rollingType.equalsIgnoreCase("DailyRollingFile")) {
				log4JEngine.addDailyRollingFileAppender(filename, append, datePatternFlag, immediateFlush, fileCharSet, maxHistory);
				OZLogManager.setRollingType("DailyRollingFile");
			} else {
				log4JEngine.addRollingFileAppender(filename, append, maxBackupIndex, maxFileSize, immediateFlush, fileCharSet);
				OZLogManager.setRollingType("RollingFile");
			}
		}

		boolean useUserDefined = getBooleanProperty(this.userKey);
		if (useUserDefined) {
			String className = getPropertyOrDefault(this.userClassNameKey, "");
			// The user appender is loaded by class name and given the whole table; its failure is
			// printed and does not stop the rest of the setup.
			if ((className != null) && (!"".equals(className))) {
				try {
					log4JEngine.addUserAppender(className, this.properties);
					System.out.println("User Defined Logging Appender success.");
				} catch (Exception e) {
					System.out.println("User Defined Logging Appender error : " + e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * Calls log4j's PropertyConfigurator.configure(String) by reflection, so log4j is needed only
	 * at run time; any failure, including log4j being absent, is swallowed and nothing is
	 * configured.
	 */
	private void configurePropertyFile(String propertyFile) {
		try {
			Class c = Class.forName("org.apache.log4j.PropertyConfigurator");

			Method m = c.getDeclaredMethod("configure", new Class[] { String.class });

			if (m != null)
				m.invoke(c, new Object[] { propertyFile });
		} catch (Throwable th) {
		}
	}

	/**
	 * Same as configurePropertyFile but through log4j's DOMConfigurator for an XML file; failures
	 * are swallowed too.
	 */
	private void configureXmlFile(String xmlFile) {
		try {
			Class c = Class.forName("org.apache.log4j.xml.DOMConfigurator");

			Method m = c.getDeclaredMethod("configure", new Class[] { String.class });

			if (m != null)
				m.invoke(c, new Object[] { xmlFile });
		} catch (Throwable th) {
		}
	}

	/**
	 * Requires Priority and applies it to the current logger, so this.logger must already be set.
	 */
	private void setRootPriority() {
		String priority = getRequiredProperty("configuration file", "Priority");

		this.logger.setPriority(priority);
	}

	/**
	 * Collects the prefix before the last dot of each key ending in the case-sensitive "Type",
	 * e.g. "R1.Type" gives "R1". Such a key must contain a dot, since substring(0, -1) throws.
	 */
	private String[] getAppenderNames() {
		Vector keys = this.properties.propertyNames();

		Vector appenders = new Vector();
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.elementAt(i);
			if (key.endsWith("Type")) {
				appenders.addElement(key.substring(0, key.lastIndexOf(".")));
			}
		}

		String[] appenderNames = new String[appenders.size()];
		appenders.copyInto(appenderNames);

		return appenderNames;
	}

	/**
	 * Builds one appender from its "<name>.*" keys, fills in the file, rolling and syslog options,
	 * activates it, wraps a Stdout appender asynchronously when asked, and adds it to this.logger.
	 */
	private void addAppender2(String appenderName, String commonRoot) {
		String typeKey = appenderName + "." + "Type";
		// The appender name is passed only as the section shown in the error when Type is missing.
		String appenderType = getRequiredProperty(appenderName, typeKey);

		// An unknown type throws IllegalArgumentException here, which stops the remaining
		// appenders of this configure call.
		OZAppenderSuper appender = createAppender(appenderType);

		appender.setName(appenderName);

		if ((appender instanceof IFileAppender) || (appender instanceof IRollingFileAppender)
				|| (appender instanceof IDailyRollingFileAppender)) {
			// A missing .File key falls back to "server.log", resolved against the working
			// directory.
			if (this.properties.getProperty(appenderName + ".File") == null) {

				System.out.println("Error! " + appenderName + ".File item is null! please check the log.properties file");

				System.out.println("redirection log message to " + new File(".").getAbsolutePath() + "server.log");
				if ((appender instanceof IDailyRollingFileAppender)) {
					((IDailyRollingFileAppender) appender).setFile("server.log");
					// The manager keeps a single rolling type, so whichever file appender is set
					// up last decides it.
					OZLogManager.setRollingType("DailyRollingFile");
				} else if ((appender instanceof IRollingFileAppender)) {
					((IRollingFileAppender) appender).setFile("server.log");
					OZLogManager.setRollingType("RollingFile");
				} else
					((IConsoleAppender) appender).setFile("server.log");
			} else {
				String filename = this.properties.getProperty(appenderName + ".File");
				if (!schedulerPaths) // the scheduler's paths come with its home already in place
					filename = PathProperties.getInstance().replaceOZHOME(filename);
				filename = PathNormalizer.normalize(filename);

				// Same common-root insertion as the built-in path, e.g. "/logs/x.log" with root
				// "a" becomes "/logs/a/x.log".
				if (!commonRoot.equals("")) {
					String filenameRoot = filename.substring(filename.lastIndexOf("/") + 1);
					filename = filename.substring(0, filename.lastIndexOf("/")) + "/" + commonRoot + "/" + filenameRoot;
				}
				File file = new File(filename).getAbsoluteFile().getParentFile();
				if (!file.exists()) {
					file.mkdirs();
				}
				if ((appender instanceof IDailyRollingFileAppender)) {
					((IDailyRollingFileAppender) appender).setFile(filename);
					OZLogManager.setRollingType("DailyRollingFile");
				} else if ((appender instanceof IRollingFileAppender)) {
					((IRollingFileAppender) appender).setFile(filename);
					OZLogManager.setRollingType("RollingFile");
				} else {
					((IFileAppender) appender).setFile(filename);
				}
			}
			if ((appender instanceof IDailyRollingFileAppender)) {
				// The history limit is read from the ROLLING_FILE.MaxHistory key whatever this
				// appender is named, and a non-numeric value makes parseInt throw.
				if (this.properties.getProperty("ROLLING_FILE.MaxHistory") != null) {
					OZLogManager.setMaxHistory(Integer.parseInt(this.properties
							.getProperty("ROLLING_FILE.MaxHistory")));
					((IDailyRollingFileAppender) appender).setMaxHistory(Integer.parseInt(this.properties
							.getProperty("ROLLING_FILE.MaxHistory")));
				}

				// The date pattern is applied only when the key exists, with the same quoted-dot
				// prefix rule as the built-in engine.
				if (this.properties.getProperty(appenderName + ".DatePattern") != null) {
					String datePattern = this.properties.getProperty(appenderName + ".DatePattern", "yyyy-MM-dd");

					if (!datePattern.startsWith("'.'")) {
						datePattern = "'.'" + datePattern;
					}

					((IDailyRollingFileAppender) appender).setDatePattern(datePattern);

					OZLogManager.setDatePattern(OZLogManager.getDatePatternFlag(datePattern));
				}

				if (this.properties.getProperty(appenderName + ".ImmediateFlush") != null) {
					((IDailyRollingFileAppender) appender).setImmediateFlush(this.properties.getProperty(
							appenderName + ".ImmediateFlush").equalsIgnoreCase("true"));
				}
			} else if ((appender instanceof IRollingFileAppender)) {
				if (this.properties.getProperty(appenderName + ".MaxBackupIndex") != null) {
					((IRollingFileAppender) appender).setMaxBackupIndex(Integer.parseInt(this.properties
							.getProperty(appenderName + ".MaxBackupIndex")));
				}
				if (this.properties.getProperty(appenderName + ".MaxFileSize") != null) {
					// The size is parsed to a byte count and passed on as its decimal string.
					int maxfilesize = StringUtil2.parseSize(this.properties.getProperty(appenderName + ".MaxFileSize"),
							"10MB");
					((IRollingFileAppender) appender).setMaxFileSize(String.valueOf(maxfilesize));
				}

				if (this.properties.getProperty(appenderName + ".ImmediateFlush") != null) {
					((IRollingFileAppender) appender).setImmediateFlush(this.properties.getProperty(
							appenderName + ".ImmediateFlush").equalsIgnoreCase("true"));
				}

				if (this.properties.getProperty(appenderName + ".Append") != null) {
					((IRollingFileAppender) appender).setAppend(this.properties
							.getProperty(appenderName + ".Append").equalsIgnoreCase("true"));
				}
			}

		}

		String layoutKey = appenderName + "." + "Layout";
		String layout = this.properties.getProperty(layoutKey);
		// A blank or missing layout keeps the appender's own default.
		if ((layout != null) && (!layout.trim().equals(""))) {
			appender.setLayout(layout);
		}

		if ("Syslog".equals(appenderType)) {
			appender.setThreshold(layout);
			appender.setLayout(this.properties.getProperty(appenderName + ".Layout"));

			appender.setThreshold(this.properties.getProperty(appenderName + ".Threshold"));

			String syslogHost = this.properties.getProperty(appenderName + ".SyslogHost");

			((ISyslogAppender) appender).setHost(syslogHost);

			String facility = this.properties.getProperty(appenderName + ".Facility");

			((ISyslogAppender) appender).setFacility(facility);
		}

		// Options are activated here, after every setter and before any wrapping or adding.
		appender.activateOptions();

		if ("Stdout".equals(appenderType)) {
			String isAsync = null;

			isAsync = this.properties.getProperty(appenderName + "." + "Async");

			// Stdout appenders default to asynchronous when Async is absent.
			if (isAsync == null) {
				isAsync = "true";
			}

			if ("true".equalsIgnoreCase(isAsync.trim())) {
				OZAppenderSuper console = appender;
				try {
					appender = (OZAppenderSuper) OZServerSystem.getAppender(
							"com.forcs.log4oz.ver2.OZAsyncAppender", "com.forcs.log4oz.OZAsyncAppender",
							"com.forcs.logback.OZAsyncAppender");
				} catch (Throwable addAppenderEx) {
					// If no asynchronous appender class can be loaded, the method returns and this
					// console appender is never added.
					return;
				}

				// Below version 2.0 the console appender is wrapped inside the async one; from 2.0
				// on the plain console appender is added instead.
				if (this.logger.getVersion() < 2.0D) {
					((IAsyncAppender) appender).addAppender(console, this.logger);
				} else {
					appender = console;
				}
			}
		}

		if ("NTEvent".equals(appenderType)) {
			String threshold = this.properties.getProperty(appenderName + "." + "Threshold");

			appender.setThreshold(threshold);

			// An NTEvent appender is attached only for logger versions up to 1.5; otherwise it is
			// built and activated but never added.
			if (this.logger.getVersion() <= 1.5D) {
				this.logger.addAppender(appender);
			}
		} else {
			this.logger.addAppender(appender);
		}

	}

	/**
	 * Maps the exact, case-sensitive type name to a new appender; any other name throws
	 * IllegalArgumentException.
	 */
	private OZAppenderSuper createAppender(String appenderType) {
		if ("Stdout".equals(appenderType)) {
			return createConsoleAppender();
		}
		if ("RollingFile".equals(appenderType)) {
			return createRollingFileAppender();
		}
		if ("File".equals(appenderType)) {
			return createFileAppender();
		}
		if ("DailyRollingFile".equals(appenderType)) {
			return createDailyRollingFileAppender();
		}
		if ("NTEvent".equals(appenderType)) {
			return createNTEventLogAppender();
		}
		if ("Syslog".equals(appenderType)) {
			return createSyslogAppender();
		}
		throw new IllegalArgumentException("Illeagal Appender Type : " + appenderType);
	}

	/**
	 * Each create* method asks OZServerSystem.getAppender for three candidate class names and
	 * rethrows any failure as IllegalArgumentException carrying only the cause's message.
	 */
	private OZAppenderSuper createConsoleAppender() throws IllegalArgumentException {
		OZAppenderSuper consoleAppender = null;
		try {
			consoleAppender = (OZAppenderSuper) OZServerSystem.getAppender(
					"com.forcs.log4oz.ver2.OZConsoleAppender", "com.forcs.log4oz.OZConsoleAppender",
					"com.forcs.logback.OZConsoleAppender");
		} catch (Throwable th) {
			throw new IllegalArgumentException(th.getMessage());
		}
		return consoleAppender;
	}

	private OZAppenderSuper createRollingFileAppender() throws IllegalArgumentException {
		try {
			return (OZAppenderSuper) OZServerSystem.getAppender(
					"com.forcs.log4oz.ver2.OZRollingFileAppender", "com.forcs.log4oz.OZRollingFileAppender",
					"com.forcs.logback.OZRollingFileAppender");
		} catch (Throwable th) {
			throw new IllegalArgumentException(th.getMessage());
		}
	}

	private OZAppenderSuper createFileAppender() throws IllegalArgumentException {
		try {
			return (OZAppenderSuper) OZServerSystem.getAppender(
					"com.forcs.log4oz.ver2.OZFileAppender", "com.forcs.log4oz.OZFileAppender",
					"com.forcs.logback.OZFileAppender");
		} catch (Throwable th) {
			throw new IllegalArgumentException(th.getMessage());
		}
	}

	private OZAppenderSuper createDailyRollingFileAppender() throws IllegalArgumentException {
		try {
			return (OZAppenderSuper) OZServerSystem.getAppender(
					"com.forcs.log4oz.ver2.OZDailyRollingFileAppender",
					"com.forcs.log4oz.OZDailyRollingFileAppender", "com.forcs.logback.OZDailyRollingFileAppender");
		} catch (Throwable th) {
			throw new IllegalArgumentException(th.getMessage());
		}
	}

	private OZAppenderSuper createNTEventLogAppender() throws IllegalArgumentException {
		try {
			return (OZAppenderSuper) OZServerSystem.getAppender(
					"com.forcs.log4oz.ver2.OZNTEventLogAppender", "com.forcs.log4oz.OZNTEventLogAppender",
					"com.forcs.logback.OZNTEventLogAppender");
		} catch (Throwable th) {
			throw new IllegalArgumentException(th.getMessage());
		}
	}

	private OZAppenderSuper createSyslogAppender() throws IllegalArgumentException {
		try {
			return (OZAppenderSuper) OZServerSystem.getAppender(
					"com.forcs.log4oz.ver2.OZSyslogAppender", "com.forcs.log4oz.OZSyslogAppender",
					"com.forcs.logback.OZSyslogAppender");
		} catch (Throwable th) {
			throw new IllegalArgumentException(th.getMessage());
		}
	}

	private String getProperty(String key) {
		return this.properties.getProperty(key);
	}

	private String getPropertyOrDefault(String key, String defaultValue) {
		return this.properties.getProperty(key, defaultValue);
	}

	/**
	 * The section only labels the error message; the lookup uses the key alone.
	 */
	private String getRequiredProperty(String section, String key) {
		String value = this.properties.getProperty(key);
		if (value == null) {
			throw new IllegalArgumentException("Can't property '" + key + "' in '" + section + "'");
		}
		return value;
	}

	/**
	 * Only a trimmed, any-case "true" gives true; a missing key or any other text gives false.
	 */
	private boolean getBooleanProperty(String key) {
		String value = this.properties.getProperty(key);
		boolean result = false;

		if (value == null) {
			return result;
		}
		result = "TRUE".equalsIgnoreCase(value.trim());

		return result;
	}

	private int getIntProperty(String key, int defaultValue) {
		int result = defaultValue;
		String value = this.properties.getProperty(key);
		try {
			// A missing value makes parseInt throw, so null and text such as "abc" both return the
			// default.
			result = Integer.parseInt(value);
		} catch (Exception e) {
		} catch (Throwable localThrowable) {
		}
		return result;
	}

	private String getPathProperty(String key, String defaultValue) {
		// The default is used only when the key is absent; the value is trimmed before the home
		// placeholder is replaced.
		String value = this.properties.getProperty(key, defaultValue).trim();

		return PathProperties.getInstance().replaceOZHOME(value);
	}
}
