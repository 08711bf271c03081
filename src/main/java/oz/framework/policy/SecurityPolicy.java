package oz.framework.policy;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.db.OZConnection;
import oz.framework.db.PoolManager;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.impl.OZLoginInfoImpl;
import oz.server.LicenseHandler;
import oz.server.ManagerException;
import oz.server.OZHttpServer;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The server's security policy, read from spmgr.properties (a missing file gives the defaults):
 * <pre>
 * SECURITY_POLICY_CLASS            policy class (createInstance), default oz.framework.policy.DefaultSecurityPolicy
 * BROWSER_SECURE_LEVEL             what the status pages show: 1 LOW (system facts), 2 MIDDLE (banner), 3 HIGH (nothing); default 2
 * GUEST_SESSION_CHECK              guest requests over HTTP need one of SESSION_CHECK_KEYS in their session; default false
 * GUEST_ALLOW_IP                   addresses exempt from that check ("ip;from-to;...")
 * SESSION_CHECK_KEYS               session attributes of which one must be set (web service, HTML5 viewer, guests), comma separated
 * SESSION_KEYS                     the same for server print and server export
 * SERVER_EXPORT                    whether ozserverexport=true requests are served; default false
 * SERVER_EXPORT_SESSION_KEYS       the session check of those requests
 * SESSION_BINDING                  bind HTML5 viewer channels to the HTTP session; default false
 * REPOSITORY_ALLOW_IP              addresses that may use the repository ("ip;from-to;..."; empty: all)
 * USER_SECURITY_PARAMETER_CLASS    IUserSecurityParameter(31) class that converts the parameters of a bind
 * USER_SECURITY_PARAMETER_INIT     its init string
 * USER_SECURITY_DATAFIELD_CLASS    IUserSecurityDataField class that converts the bound values
 * USER_SECURITY_DATAFIELD_INIT     its init string
 * </pre>
 * A policy class decides whether logins are enabled and whether a user may log in only once.
 */
public abstract class SecurityPolicy {

	protected static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".SecurityPolicy");

	public static final String CLASS_KEY = "SECURITY_POLICY_CLASS";
	public static final String BROWSER_SECURE_LEVEL = "BROWSER_SECURE_LEVEL";
	public static final String GUEST_SESSION_CHECK = "GUEST_SESSION_CHECK";
	public static final String GUEST_ALLOW_IP = "GUEST_ALLOW_IP";
	public static final String SESSION_CHECK_KEYS = "SESSION_CHECK_KEYS";
	public static final String SESSION_KEYS = "SESSION_KEYS";
	public static final String SERVER_EXPORT = "SERVER_EXPORT";
	public static final String SERVER_EXPORT_SESSION_KEYS = "SERVER_EXPORT_SESSION_KEYS";
	public static final String SESSION_BINDING = "SESSION_BINDING";
	public static final String REPOSITORY_ALLOW_IP = "REPOSITORY_ALLOW_IP";
	public static final String USER_SECURITY_PARAMETER_CLASS = "USER_SECURITY_PARAMETER_CLASS";
	public static final String USER_SECURITY_PARAMETER_INIT = "USER_SECURITY_PARAMETER_INIT";
	public static final String USER_SECURITY_DATAFIELD_CLASS = "USER_SECURITY_DATAFIELD_CLASS";
	public static final String USER_SECURITY_DATAFIELD_INIT = "USER_SECURITY_DATAFIELD_INIT";

	private static final String[] KEYS = { CLASS_KEY, BROWSER_SECURE_LEVEL, GUEST_SESSION_CHECK, GUEST_ALLOW_IP,
			SESSION_CHECK_KEYS, SESSION_KEYS, SERVER_EXPORT, SERVER_EXPORT_SESSION_KEYS, SESSION_BINDING,
			REPOSITORY_ALLOW_IP, USER_SECURITY_PARAMETER_CLASS, USER_SECURITY_PARAMETER_INIT,
			USER_SECURITY_DATAFIELD_CLASS, USER_SECURITY_DATAFIELD_INIT };

	/** the policy in force */
	protected static SecurityPolicy instance = null;

	/** spmgr.properties */
	protected String path;

	private Properties settings = new Properties();

	private int browserSecureLevel = 2;
	private boolean guestSessionChecked;
	private long[][] guestAllowIpRanges;
	private String[] sessionCheckKeys;
	private String[] sessionKeys;
	private boolean serverExportEnabled;
	private String[] serverExportSessionKeys;
	private boolean sessionBindingEnabled;
	private long[][] repositoryAllowIpRanges;
	private IOZUserSecurityDataField userSecurityDataField;

	/**
	 * Reads the policy file.
	 * @param path spmgr.properties
	 * @throws ManagerException if it exists but can't be read, or a user security class can't be loaded
	 */
	public SecurityPolicy(String path) throws ManagerException {
		this.path = path;
		apply(read(path));
	}

	/**
	 * Makes the policy class named in the file (SECURITY_POLICY_CLASS, default DefaultSecurityPolicy) the policy in force.
	 * @param path spmgr.properties
	 */
	public static SecurityPolicy createInstance(String path) throws ManagerException {
		String className = read(path).getProperty(CLASS_KEY, "").trim();
		if (className.length() == 0) {
			instance = new DefaultSecurityPolicy(path);
		} else {
			try {
				instance = (SecurityPolicy) Class.forName(className).getConstructor(String.class).newInstance(path);
			} catch (Exception e) {
				throw new ManagerException(-1905, "SecurityPolicy", "Fail to load the security policy class " + className + " : " + e, e);
			}
		}
		logger.info("Security policy " + instance.getClass().getName() + " loaded from " + path);
		return instance;
	}

	/**
	 * @return the policy in force
	 * @throws OZCPException if none is loaded
	 */
	public static SecurityPolicy getInstance() throws OZCPException {
		if (instance == null) {
			throw new OZCPException("Security policy is not loaded.");
		}
		return instance;
	}

	public void release() {
		instance = null;
	}

	/** @return whether a user may be logged in only once */
	public abstract boolean isSingleLogin();

	/** @return whether logins are accepted at all */
	public abstract boolean isLoginEnabled();

	// ------------------------------------------------------------------ settings

	private static Properties read(String path) throws ManagerException {
		Properties p = new Properties();
		if (path == null || !new File(path).exists()) {
			logger.info("Security policy file " + path + " not found; default policy used.");
			return p;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			p.load(in);
			return p;
		} catch (IOException e) {
			throw new ManagerException(-1905, "SecurityPolicy", "[File Name : " + path + "] Fail to read this configuration file. " + e.getMessage(), e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException ignore) {
			}
		}
	}

	private void apply(Properties p) throws ManagerException {
		settings = p;
		browserSecureLevel = StringUtil2.toInt(p.getProperty(BROWSER_SECURE_LEVEL), 2);
		if (browserSecureLevel < 1 || browserSecureLevel > 3) {
			browserSecureLevel = 2;
		}
		guestSessionChecked = StringUtil2.toBoolean(p.getProperty(GUEST_SESSION_CHECK));
		guestAllowIpRanges = StringUtil2.parseIpRanges(p.getProperty(GUEST_ALLOW_IP));
		sessionCheckKeys = keys(p.getProperty(SESSION_CHECK_KEYS));
		sessionKeys = keys(p.getProperty(SESSION_KEYS));
		serverExportEnabled = StringUtil2.toBoolean(p.getProperty(SERVER_EXPORT));
		serverExportSessionKeys = keys(p.getProperty(SERVER_EXPORT_SESSION_KEYS));
		sessionBindingEnabled = StringUtil2.toBoolean(p.getProperty(SESSION_BINDING));
		repositoryAllowIpRanges = StringUtil2.parseIpRanges(p.getProperty(REPOSITORY_ALLOW_IP));

		userSecurityDataField = null;
		String dataFieldClass = p.getProperty(USER_SECURITY_DATAFIELD_CLASS, "").trim();
		if (dataFieldClass.length() > 0) {
			try {
				userSecurityDataField = (IOZUserSecurityDataField) Class.forName(dataFieldClass).newInstance();
				userSecurityDataField.init(logger, null, p.getProperty(USER_SECURITY_DATAFIELD_INIT, ""));
			} catch (Exception e) {
				throw new ManagerException(-1905, "SecurityPolicy", "Fail to load the user security data field class " + dataFieldClass + " : " + e, e);
			}
		}
	}

	private static String[] keys(String list) {
		String[] keys = StringUtil2.split(list, ",");
		for (int i = 0; i < keys.length; i++) {
			keys[i] = keys[i].trim();
		}
		return keys;
	}

	/**
	 * @return every setting of the policy, with the defaults filled in
	 */
	public SortProperties normalizeProperties() {
		SortProperties sp = new SortProperties();
		for (int i = 0; i < KEYS.length; i++) {
			sp.setProperty(KEYS[i], settings.getProperty(KEYS[i], ""));
		}
		sp.setProperty(CLASS_KEY, settings.getProperty(CLASS_KEY, getClass().getName()));
		sp.setProperty(BROWSER_SECURE_LEVEL, String.valueOf(browserSecureLevel));
		sp.setProperty(GUEST_SESSION_CHECK, String.valueOf(guestSessionChecked));
		sp.setProperty(SERVER_EXPORT, String.valueOf(serverExportEnabled));
		sp.setProperty(SESSION_BINDING, String.valueOf(sessionBindingEnabled));
		return sp;
	}

	/**
	 * Takes and saves new settings (a new SECURITY_POLICY_CLASS takes effect at the next start).
	 * @param sp the settings
	 */
	public synchronized void saveProperties(SortProperties sp) throws OZCPException {
		Properties p = new Properties();
		for (int i = 0; i < KEYS.length; i++) {
			String value = sp.getProperty(KEYS[i]);
			if (value != null) {
				p.setProperty(KEYS[i], value);
			}
		}
		apply(p);

		PrintWriter out = null;
		try {
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path, false), "UTF-8"));
			out.println("###");
			out.println("###    Security Policy Properties");
			out.println("###    Last Modified : " + new Date());
			out.println("###");
			for (int i = 0; i < KEYS.length; i++) {
				String value = p.getProperty(KEYS[i]);
				if (value != null) {
					out.println(KEYS[i] + "=" + value);
				}
			}
			out.flush();
		} catch (IOException e) {
			throw new OZCPException(-1905, "Fail to save the security policy to " + path + " : " + e.getMessage());
		} finally {
			if (out != null) out.close();
		}
	}

	// ------------------------------------------------------------------ status pages and sessions

	/**
	 * @return 1 LOW, 2 MIDDLE, 3 HIGH; HIGH if no policy is loaded
	 */
	public static int getBrowserSecureLevel() {
		return instance == null ? 3 : instance.browserSecureLevel;
	}

	public boolean isGuestSessionChecked() {
		return guestSessionChecked;
	}

	/**
	 * @return whether a guest from this address may do without the session check
	 */
	public boolean isAllowedGuestIP(String ip) {
		for (int i = 0; i < guestAllowIpRanges.length; i++) {
			if (StringUtil2.isInRange(guestAllowIpRanges[i][0], guestAllowIpRanges[i][1], ip)) {
				return true;
			}
		}
		return false;
	}

	public String[] getSessionCheckKeys() {
		return sessionCheckKeys;
	}

	public String[] getSessionKeys() {
		return sessionKeys;
	}

	public boolean isServerExportEnabled() {
		return serverExportEnabled;
	}

	public String[] getServerExportSessionKeys() {
		return serverExportSessionKeys;
	}

	public boolean isSessionBindingEnabled() {
		return sessionBindingEnabled;
	}

	/**
	 * @return {from, to} IPv4 values (to 0 for one address); none: every address may use the repository
	 */
	public long[][] getRepositoryAllowIpRanges() {
		return repositoryAllowIpRanges;
	}

	/**
	 * @return whether the USL (User Security Logic) is in use
	 */
	public boolean isUslUsed() {
		ResourceManager rm = ResourceManager.getInstance();
		return rm != null && rm.getUSLManager() != null && rm.getUSLManager().isUseUSL();
	}

	/**
	 * @return whether the repository's admin still has the password "admin"
	 */
	public boolean isDefaultAdminPassword() {
		try {
			return OZRepositoryAdapterFactory.getInstance().getOZRepositoryUser().checkUserPwd(null, "admin", "admin");
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isAdminPasswordChanged() {
		return !isDefaultAdminPassword();
	}

	// ------------------------------------------------------------------ checks of a request

	/**
	 * Whether the client may use the request: its viewer kind must be one the licence allows.
	 * @param sessionID the repository session of the request
	 * @param className the request class
	 * @param type the request type
	 * @param env the client's environment
	 */
	public void checkClientPermission(Object sessionID, String className, int type, Environment env) throws OZCPException {
		LicenseHandler.allowViewerTypeLicenseCheck(env);
	}

	/**
	 * Enforces the login policy on a request that has logged in: logins must be enabled, and a guest
	 * coming over HTTP needs the session check unless the server calls itself (keepSession).
	 */
	public void enforceSession(Object sessionID, OZLoginInfoImpl loginInfo, Environment env, int type,
			OZHttpServletRequest request, OZHttpServer server, boolean keepSession) throws OZCPException {
		if (!isLoginEnabled()) {
			throw new OZCPException(10101015, "Login is disabled by the security policy.");
		}
		if (guestSessionChecked && !keepSession && request != null) {
			OZHttpServer.guestSessionCheck(request, env, sessionCheckKeys, logger);
		}
	}

	/**
	 * @return whether the user of the session is an administrator of the repository
	 */
	public boolean checkAdmin(Object sessionID, Environment env) throws OZCPException {
		try {
			return OZRepositoryAdapterFactory.getInstance().getOZRepositoryUser().isCheckAdmin(sessionID, env.getUser());
		} catch (OZRepositoryException e) {
			throw new OZCPException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * @return the name of the public static int field of the class that has the value, for logs
	 */
	public String findFieldName(Class type, int value) {
		Field[] fields = type.getFields();
		for (int i = 0; i < fields.length; i++) {
			try {
				if (Modifier.isStatic(fields[i].getModifiers()) && fields[i].getType() == int.class
						&& fields[i].getInt(null) == value) {
					return fields[i].getName();
				}
			} catch (IllegalAccessException ignore) {
			}
		}
		return String.valueOf(value);
	}

	// ------------------------------------------------------------------ user security classes

	public boolean isUserSecurityDataFieldEnabled() {
		return userSecurityDataField != null;
	}

	/**
	 * @return the data field class instance that converts bound values, or null
	 */
	public IOZUserSecurityDataField getUserSecurityDataField() {
		return userSecurityDataField;
	}

	/**
	 * Passes the parameters of a bind through the user security parameter class, if one is set
	 * (IUserSecurityParameter31, or IUserSecurityParameter with a connection of its OZ DB alias).
	 * @return the converted parameters
	 */
	public Parameter[] encryptParameters(OZLog log, OZHttpServletRequest request, Parameter[] params) throws OZCPException {
		String className = settings.getProperty(USER_SECURITY_PARAMETER_CLASS, "").trim();
		if (className.length() == 0) {
			return params;
		}
		String init = settings.getProperty(USER_SECURITY_PARAMETER_INIT, "");
		Object http = request == null ? null : request.getHttpServletRequest();
		HttpServletRequest httpRequest = http instanceof HttpServletRequest ? (HttpServletRequest) http : null;
		try {
			Object logic = Class.forName(className).newInstance();
			if (logic instanceof IUserSecurityParameter31) {
				IUserSecurityParameter31 p31 = (IUserSecurityParameter31) logic;
				p31.init(log, init);
				try {
					return p31.convertParam(log, httpRequest, params);
				} finally {
					p31.release();
				}
			}
			if (logic instanceof IUserSecurityParameter) {
				IUserSecurityParameter p = (IUserSecurityParameter) logic;
				String alias = p.getOZDBAlias();
				PoolManager pool = ResourceManager.getInstance().getPoolManager();
				OZConnection conn = StringUtil2.isEmpty(alias) ? null : pool.getConnectionByAlias(alias);
				try {
					p.init(log, conn, init);
					try {
						return p.convertParam(log, httpRequest, conn, params);
					} finally {
						p.release();
					}
				} finally {
					if (conn != null) pool.freeConnectionByAlias(alias, conn);
				}
			}
			throw new OZCPException(-1905, className + " is not a user security parameter class.");
		} catch (OZCPException e) {
			throw e;
		} catch (Exception e) {
			throw new OZCPException(-1905, "User security parameter " + className + " failed : " + e.getMessage());
		}
	}
}
