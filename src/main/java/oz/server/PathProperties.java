/*
 * Works out where each module's configuration file lives. The constructor finds and loads
 * ozserver.properties, unless the server runs in bare stand-alone mode. It reads
 * 'path.oz.server.home' from that file, fills in any '%OZ_RUNNING_PATH%' token, turns the result
 * into a canonical path and stores it as the home directory. Each getter then looks up its own
 * key, falls back to a default that holds '%OZ_HOME%', and puts the stored home in place of that
 * token. The constructor must run before getInstance, because it is the only code that sets the
 * shared instance.
 */
package oz.server;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import oz.framework.log.OZLogManager;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * this class have all path informations of configuration file of OZ modules. <br>
 * when instance will be made, ozserver.properties will be loaded and the
 * 'path.oz.server.home' property is read. each module's configuration file
 * name can be given by its own property; if not given, a default file in the
 * configuration folder of the OZ home is used. <br>
 * in bare stand alone mode, ozserver.properties is not read and the
 * configuration folder is 'OZ_HOME/config'.
 */

public final class PathProperties {
	/**
	 * Name of the JVM system property that holds the configuration file path. When it is set, its
	 * value is loaded as the full path of the main configuration file, and the home and classpath
	 * search is skipped.
	 */
	public static final String KEY_CONFIG_FILE = "path.main.configuration.file";

	// configuration folder; bare stand alone mode uses 'config', otherwise 'conf'
	private static final String configDir = (OZServer.isBareStandAlone ? "%OZ_HOME%/config" : "%OZ_HOME%/conf");

	// the configuration file of OZ module.
	private static final String logPropertiesFile = configDir + "/log.properties"; // log
	/**
	 * These defaults keep the literal '%OZ_HOME%' token. replaceOZHOME swaps it at lookup time, so
	 * each default follows whatever home setHome stored last.
	 */
	private static final String dbPropertiesFile = configDir + "/db.properties"; // connection
	private static final String reportPropertiesFile = configDir + "/rptmngr.properties"; // report
	private static final String uslPropertiesFile = configDir + "/uslmngr.properties"; // user
	private static final String schedulePropertiesFile = configDir + "/srmngr.properties"; // schedule
	private static final String cachePropertiesFile = configDir + "/cachemngr.properties"; // cache
	private static final String monitorPropertiesFile = configDir + "/monitor.properties"; // monitor
	private static final String xmlPropertiesFile = configDir + "/xml.properties"; // xml
	private static final String repositoryPropertiesFile = configDir + "/repository.properties"; // repository
	private static final String securityPolicyPropertiesFile = configDir + "/spmgr.properties"; // security
	private static final String dbInfoTemplatePropertiesFile = configDir + "/dbtmpl.properties"; // dbinfo
	private static final String sapPropertiesFile = configDir + "/sap.properties"; // sap
	private static final String dataBindPropertiesFile = configDir + "/databind.properties"; // databind
	private static final String clientInfoFile = configDir + "/clientlist.xml"; // client

	private static final String ozServicePropertiesFile = configDir + "/ozservice.properties"; // service
	private static final String ozDbConfigFile = configDir + "/dbconfig.xml"; // dbms

	private static final String ozUdlPropertiesFile = configDir + "/ozudl.properties"; // udl
	private static final String ozUdrPropertiesFile = configDir + "/ozudr.properties"; // udr

	private static final String dataSourcePropertiesFile = configDir + "/datasource.properties"; // datasource
	private static final String externalModulePropertiesFile = configDir + "/external.properties"; // external

	private static final String mailPropertiesFile = configDir + "/mail.properties";// mail

	/**
	 * The getter looks this file up under the key 'path.scheduler.properties.file'.
	 */
	private static final String svgViewerPropertiesFile = configDir + "/schedulerforhtml5svgviewer.properties";// svg
																												// viewer
	private static final String healthCheckerPropertiesFile = configDir + "/schedulerhealthcheck.properties";// svg
																												// viewer
																												// healthchecker
	private static final String viewerParameterFile = configDir + "/viewer_parameter_en_us.xml";

	/**
	 * The getter looks this file up under the key 'path.schedulerlist.properties.file'.
	 */
	private static final String schedulerManagerPropertiesFile = configDir + "/schedulermanager.properties";
	
	private static final String html5ManagerPropertiesFile = configDir + "/html5manager.properties";// html5
																												// viewer

	private static final String html5HealthCheckerPropertiesFile = configDir + "/html5managerhealthcheck.properties";// html5
																												// viewer
																												// healthchecker
	// the path string of OZ server installed.
	private String homeDir;

	// be loaded ozserver.properties
	private SortProperties configProperties;

	// instance of singleton
	private static PathProperties instance;

	// --------------------------------------------------------------------------
	// constructor

	public static synchronized PathProperties getInstance() {
		// Returns the object the most recent constructor call stored. Before any construction it
		// logs an error and returns null, so callers must be ready for null.
		if (instance != null)
			return instance;

		OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Main-Configuration");

		log.error("[OZ Internal Error] Not instantiated yet");

		return null;
	}

	/**
	 * initializing this object with a OZ server home directory.
	 * 
	 * @param ozHomeDir
	 *            the root directory of this installed OZ server
	 * @param ozRunningPath
	 *            the value replacing '%OZ_RUNNING_PATH%' in the home path
	 */
	public PathProperties(String ozHomeDir, String ozRunningPath) throws ManagerException {
		// A null logger is treated as a missing logging library. The constructor fails here,
		// before the instance field is assigned.
		OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Main-Configuration");

		if (log == null)
			throw new ManagerException("java.lang.NoClassDefFoundError: org/apache/log4j/Category");

		// The absolute working directory is used only in console and log messages, to show where a
		// relative ozserver.properties would be searched.
		final String currnetpath = (new File(".")).getAbsolutePath();

		String configFile = null;

		String serverHome;

		System.out.println("oz server home: " + ozHomeDir);
		System.out.println("[Comment] If OZServer can not find ozserver.properties          then put the file to following 'oz_current_path'.");
		System.out.println("oz_current_path: " + currnetpath);

		// A second construction only prints a warning. The next line replaces the shared instance,
		// so getInstance then returns the newest object.
		if (instance != null) {
			System.out.println("Warring!!. Already Instantiated");
		}

		// The instance is shared here, before the configuration is loaded and before the home is
		// set.
		instance = this;

		//
		// check configuration file.
		//
		if (false == OZServer.isBareStandAlone) {

			// Search order: first the file named by this system property. Without it, <home>/conf
			// and then the classpath when a home argument is given, or the classpath and then the
			// working directory when it is not.
			configFile = System.getProperty(KEY_CONFIG_FILE);

			if (configFile == null) {
				if (ozHomeDir == null) {
					// 1. from CLASSPATH
					// 2. from the current directory
					try {
						configProperties = loadClasspathProperties("ozserver.properties");
					} catch (ManagerException me) {
						// If the classpath lookup also fails here, this relative file is read from
						// the working directory. If that fails too, its ManagerException leaves
						// the constructor.
						configProperties = loadFileProperties("ozserver.properties");
					}
				} else {
					// 1. from <home>/conf/
					// 2. from CLASSPATH
					try {
						// The fallback to the classpath happens only when this file cannot be
						// opened or read.
						configProperties = loadFileProperties(ozHomeDir + "/conf/" + "ozserver.properties");
					} catch (ManagerException me) {
						configProperties = loadClasspathProperties("ozserver.properties");
					}
				}
			} else {
				// 1. full path(property)
				configProperties = loadFileProperties(configFile);
			}

			// In this branch configProperties is never null, because each loader either returns a
			// result or throws.
			serverHome = configProperties.getProperty("path.oz.server.home");

		} else {

			// Bare stand-alone mode leaves configProperties null. getPropertyOrDefault therefore
			// checks the mode before it reads the properties.
			serverHome = null;

		}

		// A missing home key falls back to the working directory, written as '.'. The
		// canonicalization below turns it into an absolute path.
		if (serverHome == null) {
			serverHome = ".";
			log.warn("Can't find 'path.oz.server.home' in configuratoin file. Default path(current working directory) '" + serverHome + "' (" + currnetpath
					+ ") will be used.");
		} else {
			// replace the running path placeholder
			int prefixIndex = serverHome.indexOf("%OZ_RUNNING_PATH%");
			// Only the first '%OZ_RUNNING_PATH%' is replaced. Example: '%OZ_RUNNING_PATH%/oz' with
			// running path '/opt/app' becomes '/opt/app/oz'. With a null or empty running path it
			// becomes './oz'.
			if (-1 < prefixIndex) {
				if (!StringUtil2.isEmpty(ozRunningPath))
					serverHome = serverHome.substring(0, prefixIndex) + ozRunningPath + serverHome.substring(prefixIndex + "%OZ_RUNNING_PATH%".length());
				else {
					log.warn("Runtime path value is not available; relative path from runtime root will be ignored.");
					serverHome = serverHome.substring(0, prefixIndex) + "." + serverHome.substring(prefixIndex + "%OZ_RUNNING_PATH%".length());
				}
			}
		}

		// Canonicalization resolves '.' and '..' and makes the home absolute. If it throws
		// IOException, the home is kept as built above.
		try {
			File home = new File(serverHome);
			String canonical = home.getCanonicalPath();
			if (canonical != null) {
				serverHome = canonical;
			}
		} catch (IOException e) {
		}

		// setHome also trims the value, rejects an empty one and drops one trailing '/'.
		this.setHome(serverHome);

		initDefaults();
	}

	private void initDefaults() {
	}

	/**
	 * Any failure, such as a missing file, bad permissions or a read error, is printed and then
	 * rethrown as a ManagerException that carries the working directory.
	 */
	private SortProperties loadFileProperties(String file) throws ManagerException {
		System.out.println("Try to get '" + file + "'...");

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);
			SortProperties result = new SortProperties();

			System.out.println(file + " is found. loading...");

			result.load(fis);

			return result;

		} catch (Exception e) {
			File cp = new File("./");

			System.out.println("oz currnet path: " + cp.getAbsolutePath());
			System.out.println(" Fail to read properties file '" + file + "'." + e);

			throw new ManagerException("oz currnet path: " + cp.getAbsolutePath() + "\n Fail to read properties file '" + file + "'.", e);
		}
	}

	/**
	 * Looks at the classpath root first ('/name'), then at '/conf/name'. It throws a
	 * ManagerException when neither resource exists or the stream cannot be read.
	 */
	private SortProperties loadClasspathProperties(String file) throws ManagerException {
		OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Main-Configuration");
		System.out.println("Try to get '" + file + "' from CLASSPATH...");

		InputStream is = null;

		is = getClass().getResourceAsStream("/" + file);
		if (is == null) {
			System.out.println("Try to get '/conf/" + file + "' from CLASSPATH...");
			is = getClass().getResourceAsStream("/conf/" + file);
		}
		if (is == null) {
			log.error("Can't find '/conf/" + file + "'. Check CLASSPATH.");
			throw new ManagerException("Can't find '" + file + "' or '/conf/" + file + "'. Check CLASSPATH.");
		}

		SortProperties result = new SortProperties();

		try {
			System.out.println(file + " is found. loading...");

			result.load(is);

			return result;

		} catch (IOException e) {
			log.error("Can't find '" + file + "' in CLASSPATH", e);

			throw new ManagerException("Can't find '" + file + "' in CLASSPATH", e);
		}
	}

	// --------------------------------------------------------------------------
	// externally callable functions

	public String getLicenseFileName() {
		// This default does not depend on configDir. It is always the license folder under the
		// home, in both modes.
		return getPropertyWithHomeReplaced("path.license.file", "%OZ_HOME%/license/ozlicense.xml");
	}

	public String getConnectionPoolConfigureFileName() {
		return getPropertyWithHomeReplaced("path.connpool.properties.file", dbPropertiesFile);
	}

	public String getUSLConfigureFileName() {
		return getPropertyWithHomeReplaced("path.usl.properties.file", uslPropertiesFile);
	}

	public String getReportConfigureFileName() {
		return getPropertyWithHomeReplaced("path.report.properties.file", reportPropertiesFile);
	}

	public String getMonitorConfigureFileName() {
		return getPropertyWithHomeReplaced("path.monitor.properties.file", monitorPropertiesFile);
	}

	public String getScheduleConfigureFileName() {
		return getPropertyWithHomeReplaced("path.schedule.properties.file", schedulePropertiesFile);
	}

	public String getCacheConfigureFileName() {
		return getPropertyWithHomeReplaced("path.cache.properties.file", cachePropertiesFile);
	}

	public String getLogConfigureFileName() {
		return getPropertyWithHomeReplaced("path.log.properties.file", logPropertiesFile);
	}

	public String getXMLConfigureFileName() {
		return getPropertyWithHomeReplaced("path.xml.properties.file", xmlPropertiesFile);
	}

	public String getRepositoryConfiguerFileName() {
		return getPropertyWithHomeReplaced("path.repository.properties.file", repositoryPropertiesFile);
	}

	public String getSecurityPolicyConfigureFileName() {
		return getPropertyWithHomeReplaced("path.securitypolicy.properties.file", securityPolicyPropertiesFile);
	}

	public String getDBInfoTemplateConfigureFileName() {
		return getPropertyWithHomeReplaced("path.dbinfotemplate.properties.file", dbInfoTemplatePropertiesFile);
	}

	public String getSAPClientConfigureFileName() {
		return getPropertyWithHomeReplaced("path.sapclient.properties.file", sapPropertiesFile);
	}

	public String getDataBindConfigureFileName() {
		return getPropertyWithHomeReplaced("path.databind.properties.file", dataBindPropertiesFile);
	}

	public String getClientInfoConfigureFileName() {
		return getPropertyWithHomeReplaced("path.clientinfo.properties.file", clientInfoFile);
	}

	public String getOZServiceConfigFileName() {
		return getPropertyWithHomeReplaced("path.ozservice.properties.file", ozServicePropertiesFile);
	}

	public String getOZDBConfigFileName() {
		return getPropertyWithHomeReplaced("path.ozdbconfig.properties.file", ozDbConfigFile);
	}

	public String getOZUDLConfigFileName() {
		return getPropertyWithHomeReplaced("path.ozudl.properties.file", ozUdlPropertiesFile);
	}

	public String getDataSourceConfigFileName() {
		return getPropertyWithHomeReplaced("path.datasource.properties.file", dataSourcePropertiesFile);
	}

	public String getExternalModuleConfigFileName() {
		return getPropertyWithHomeReplaced("path.externalmodule.properties.file", externalModulePropertiesFile);
	}

	public String getOZMailManagerConfigFileName() {
		return getPropertyWithHomeReplaced("path.mail.properties.file", mailPropertiesFile);
	}

	public String getOZUDRConfigFileName() {
		return getPropertyWithHomeReplaced("path.ozudr.properties.file", ozUdrPropertiesFile);
	}

	public String getSVGViewerConfigFileName() {
		// The key name differs from the field name: this key picks the
		// scheduler-for-HTML5-SVG-viewer file.
		return getPropertyWithHomeReplaced("path.scheduler.properties.file", svgViewerPropertiesFile);
	}

	public String getHTML5ManagerConfigFileName() {
		return getPropertyWithHomeReplaced("path.html5manager.properties.file", html5ManagerPropertiesFile);
	}

	public String getHTML5HealthCheckerConfigfileName() {
		return getPropertyWithHomeReplaced("path.html5managerhealthcheck.properties.file", html5HealthCheckerPropertiesFile);
	}

	public String getHealthCheckerConfigfileName() {
		// Unlike the other keys, this key has no '.file' suffix, so a configuration entry must
		// match it exactly.
		return getPropertyWithHomeReplaced("path.schedulerhealthcheck.properties", healthCheckerPropertiesFile);
	}
	
	public String getViewerParameterFileName() {
		return getPropertyWithHomeReplaced("path.viewerparameter.properties.file", viewerParameterFile);
	}
	
	

	public String getSchedulerManagerConfigFileName() {
		return getPropertyWithHomeReplaced("path.schedulerlist.properties.file", schedulerManagerPropertiesFile);
	}

	/**
	 * Bare stand-alone mode takes the port from OZServer. Otherwise 'server.portnumber' is used,
	 * with 8002 as the default. A value that is not a number throws NumberFormatException.
	 */
	public int getPortNo() {
		if (OZServer.isBareStandAlone)
			return OZServer.BareStandAlone_port;
		else
			return Integer.parseInt(getPropertyOrDefault("server.portnumber", (new Integer(8002)).toString()));
	}

	// --------------------------------------------------------------------------
	// internal functions

	/**
	 * returns the value of the key from configProperties; in stand alone mode,
	 * or if the key is missing, the default value is returned.
	 */
	private String getPropertyOrDefault(String keyString, String defaultString) {
		// A new logger is fetched on each call, because no logger is kept as a field.
		OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server.Main-Configuration");

		String result;

		// In bare stand-alone mode the properties are never read, so every lookup returns its
		// default.
		if (OZServer.isBareStandAlone)
			result = null;
		else
			result = configProperties.getProperty(keyString);

		// A warning is logged on every call that falls back, not just the first one.
		if (result == null) {
			log.warn("Can't find '" + keyString + "'. So use default value '" + defaultString + "'");
			result = defaultString;
		}

		return result;
	}

	/**
	 * Example: with the key absent and the home set to '/opt/oz', the default
	 * '%OZ_HOME%/conf/db.properties' becomes '/opt/oz/conf/db.properties'. A configured value gets
	 * the same token replacement.
	 */
	private String getPropertyWithHomeReplaced(String keyString, String defaultString) {
		String propertyString = getPropertyOrDefault(keyString, defaultString);

		return replaceOZHOME(propertyString);
	}

	// --------------------------------------------------------------------------
	// OZ home

	public String getHomeDir() {
		return homeDir;
	}

	/**
	 * Null input and input that is blank after trimming both throw RuntimeException. Only one
	 * trailing '/' is removed, so '/opt/oz/' becomes '/opt/oz' but '/opt/oz//' becomes '/opt/oz/'.
	 * A trailing backslash is kept.
	 */
	public void setHome(String f) {
		if (f == null) {
			throw new RuntimeException("OZ Home is null");
		}
		f = f.trim();

		if (f.equals("")) {
			throw new RuntimeException("OZ Home is not set");
		}
		// drop the trailing '/'
		if (f.endsWith("/")) {
			f = f.substring(0, f.length() - 1);
		}

		homeDir = f;
	}

	/**
	 * Resolves against the working directory. This only matters when setHome was called directly
	 * with a relative path, because the constructor already stores a canonical one.
	 */
	public String getFullPathOfHome() {
		return new File(homeDir).getAbsolutePath();
	}

	/**
	 * Replaces only the first '%OZ_HOME%'. Only when that token is absent does it replace the
	 * first '$OZ_HOME$'. Example: '$OZ_HOME$/conf/x' with home '/h' gives '/h/conf/x'. A null
	 * argument throws NullPointerException at indexOf.
	 */
	public String replaceOZHOME(String orgPathString) {
		int start_index;
		int a_len = "%OZ_HOME%".length();
		if ((start_index = orgPathString.indexOf("%OZ_HOME%")) != -1) {
			// Text before and after the token is kept as it is. Because setHome strips the
			// trailing '/', '%OZ_HOME%/conf' does not produce a double slash.
			return orgPathString.substring(0, start_index) + getHomeDir() + orgPathString.substring(start_index + a_len);
		}

		a_len = "$OZ_HOME$".length();
		if ((start_index = orgPathString.indexOf("$OZ_HOME$")) != -1) {
			return orgPathString.substring(0, start_index) + getHomeDir() + orgPathString.substring(start_index + a_len);
		}

		// Strings without either token, such as absolute paths from the configuration, are
		// returned unchanged.
		return orgPathString;
	}
}
