/*
 * Holds the server-wide managers in a single instance that other code reaches through getInstance.
 * The constructor registers that instance, and initialize() then builds each manager from the
 * configuration file paths supplied by PathProperties. setLicenseType fills the static license
 * flags, which loadingFramework turns into a framework entitlement code. release() shuts the
 * managers down and clears the instance, so a new ResourceManager can be constructed afterwards.
 * The getters return whatever initialize() stored, which is null before it runs.
 */
package oz.server;

import com.forcs.log4oz.OZLog;

import java.io.File;

import oz.Helper;
import oz.dm.meta.DBConnectionManager;
import oz.framework.cache.CacheFrameworkManager;
import oz.framework.config.DataSourceManager;
import oz.framework.context.MonitorLogManager;
import oz.framework.cp.message.OZFrameworkFactory;
import oz.framework.databind.DataBindInfo;
import oz.framework.db.OZDBConfigManager;
import oz.framework.db.PoolManager;
import oz.framework.external.ExternalModuleManager;
import oz.framework.log.OZLogManager;
import oz.framework.mail.OZMailManager;
import oz.framework.policy.DefaultSecurityPolicy;
import oz.framework.policy.SecurityPolicy;
import oz.framework.policy.client.ClientInfoManager;
import oz.framework.repository.OZItemEncryptionManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.sap.SAPClientManager;
import oz.framework.scheduled.ScheduledDataManager;
import oz.framework.svgviewer.SVGViewerManager;
import oz.framework.udl.UserDefinedLogManager;
import oz.framework.udr.UdrManager;
import oz.framework.ws.OZWebServiceManager;
import oz.script.js.ObjectCreator;
import oz.server.user.USLManager;
import oz.system2.LicenseException;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.v1.config.scheduler.SchedulerManager;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * this type holds the manager implementations of the OZ server. <br>
 * only one instance exists; it creates the managers on initialize and
 * releases them on release.
 */
public final class ResourceManager {
	/**
	 * The logger name is the version-specific log prefix followed by ".resource".
	 */
	protected static final OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".resource");

	private PathProperties pathProperties;

	private OZDBConfigManager ozDbConfigManager;
	private DBConnectionManager dbConnectionManager;
	private USLManager uslManager;
	private OZLogManager logManager;
	private MainService service;
	private MonitorLogManager monitor;
	private OZRepositoryAdapterManager repositoryAdapterManager;
	private CacheFrameworkManager cacheFrameworkManager;
	private ScheduledDataManager sdmManager;
	private SecurityPolicy securityPolicyManager;
	private SAPClientManager sapClientManager;
	private DataBindInfo dataBindInfoManager;
	private ClientInfoManager clientInfoManager;
	private OZWebServiceManager webServiceManager;
	private UserDefinedLogManager udlManager;
	private DataSourceManager dataSourceManager;
	private ExternalModuleManager externalModuleManager;
	private OZMailManager mailManager;
	private UdrManager udrManager;
	private SVGViewerManager svgViewerManager;
	private SchedulerManager schedulerManager;

	public ThreadGroup tgrpMonitor; // for monitor main
	public ThreadGroup tgrpCache; // for cache main

	/**
	 * Set by the constructor and cleared by release(); a second constructor call while it is set
	 * throws.
	 */
	private static ResourceManager instance = null;

	/**
	 * Never creates an instance: before construction, or after release(), it logs an error and
	 * returns null, so callers must check the result.
	 */
	public static synchronized ResourceManager getInstance() {
		if (instance != null)
			return instance;

		cat.error("[OZ Internal Error] Not instantiated yet");

		return null;
	}

	// Protocol 에 대한 LICENSE.
	public static boolean m_isREPORT = false;
	public static boolean m_isAPPLICATION = false;

	private static String licenseProduct = null;

	public static boolean m_isREPORT_WEBSERVICE = false;
	public static boolean m_isAPPLICATION_WEBSERVICE = false;

	/**
	 * The flags are only ever switched on here and never reset. For example, type 1 with product
	 * "P" sets m_isREPORT, copies LicenseHandler.isWebService into m_isREPORT_WEBSERVICE and
	 * stores "P". A later call with type 2 also sets m_isAPPLICATION, and the final check then
	 * overwrites the name with "ALL-PRODUCTS". Any other type leaves everything unchanged.
	 */
	public static void setLicenseType(int licenseType, String product) {
		switch (licenseType) {
		case 0:
			m_isAPPLICATION = true;
			m_isREPORT = true;
			m_isREPORT_WEBSERVICE = LicenseHandler.isWebService;
			m_isAPPLICATION_WEBSERVICE = LicenseHandler.isWebService;
			break;
		case 1:
			m_isREPORT = true;
			m_isREPORT_WEBSERVICE = LicenseHandler.isWebService;
			licenseProduct = product;
			break;
		case 2:
			m_isAPPLICATION = true;
			m_isAPPLICATION_WEBSERVICE = LicenseHandler.isWebService;
			licenseProduct = product;
			break;
		default:
			break;
		}

		// all product user
		if (m_isAPPLICATION && m_isREPORT)
			licenseProduct = "ALL-PRODUCTS";
	}

	// --------------------------------------------------------------------------
	// constructor
	public ResourceManager() throws ManagerException {
		// exist instance?
		if (instance != null)
			throw new ManagerException("[OZ Internal Error] Alread instantiated");

		// getInstance works from this point on, but every manager field stays null until
		// initialize() runs.
		instance = this;
	}

	// --------------------------------------------------------------------------
	// import (activate) resources
	public void initialize() throws ManagerException {
		cat.info("Start initialize OZ");

		service = service;

		// Every configuration file name used below comes from this object.
		pathProperties = PathProperties.getInstance();

		logManager = OZLogManager.getInstance();
		if (logManager.getMailActive()) {
			cat.debug("Send mail function is activated.");
		} else {
			cat.debug("Send mail function is not activated.");
		}

		OZItemEncryptionManager.loadProductKeys();

		ozDbConfigManager = OZDBConfigManager.getInstance(pathProperties.getOZDBConfigFileName());
		// The pool manager is given the vendor list read by ozDbConfigManager, so the DB config
		// manager must be created first.
		dbConnectionManager = PoolManager.getInstance(pathProperties.getConnectionPoolConfigureFileName(), ozDbConfigManager.getVendors());
		uslManager = USLManager.getReference(pathProperties.getUSLConfigureFileName());
		webServiceManager = OZWebServiceManager.getInstance(pathProperties.getOZServiceConfigFileName());
		repositoryAdapterManager = OZRepositoryAdapterFactory.getInstance();
		// Stores the start time in whole seconds since the epoch, truncated to int;
		// 1,700,000,000,500 ms becomes 1,700,000,000.
		OZRepositoryAdapterManager.SERVER_START_TIME = (int) (System.currentTimeMillis() / 1000);
		cacheFrameworkManager = CacheFrameworkManager.getInstance();
		sdmManager = ScheduledDataManager.getInstance();
		dataBindInfoManager = DataBindInfo.getInstance(pathProperties.getDataBindConfigureFileName());
		// Catching Throwable also covers errors raised when the SAP library cannot be loaded.
		// Initialization then continues with sapClientManager left null, and getSAPClientManager
		// returns null.
		try {
			sapClientManager = SAPClientManager.getInstance();
		} catch (Throwable e) {
			cat.debug("SAP JCO library loading fail." + e.getMessage());
			sapClientManager = null;
		}

		monitor = new MonitorLogManager(pathProperties.getMonitorConfigureFileName());

		// In bare standalone mode the policy file is read only as an IP range list through
		// DefaultSecurityPolicy; otherwise a full SecurityPolicy is built from the same file.
		if (OZServer.isBareStandAlone) {
			securityPolicyManager = DefaultSecurityPolicy.parseIpRange(pathProperties.getSecurityPolicyConfigureFileName());
		} else {
			securityPolicyManager = SecurityPolicy.createInstance(pathProperties.getSecurityPolicyConfigureFileName());
		}

		clientInfoManager = ClientInfoManager.getInstance(pathProperties.getClientInfoConfigureFileName());
		udlManager = new UserDefinedLogManager(pathProperties.getOZUDLConfigFileName());
		udrManager = new UdrManager(pathProperties.getOZUDRConfigFileName());
		dataSourceManager = new DataSourceManager(pathProperties.getDataSourceConfigFileName());
		externalModuleManager = new ExternalModuleManager(pathProperties.getExternalModuleConfigFileName());
		mailManager = OZMailManager.getInstance();

		// html5 manager configuration; falls back to the svg viewer files if missing
		String homeConfig = pathProperties.getHTML5ManagerConfigFileName();
		String healthCheckerConfig = pathProperties.getHTML5HealthCheckerConfigfileName();
		// The HTML5 file is replaced only when it is missing and the SVG viewer file exists. If
		// both are missing, the missing HTML5 path is still passed on. The health checker file
		// below follows the same rule.
		if (!(new File(homeConfig).exists()) && (new File(pathProperties.getSVGViewerConfigFileName())).exists())
			homeConfig = pathProperties.getSVGViewerConfigFileName();

		if (!(new File(healthCheckerConfig)).exists() && (new File(pathProperties.getHealthCheckerConfigfileName())).exists())
			healthCheckerConfig = pathProperties.getHealthCheckerConfigfileName();

		svgViewerManager = new SVGViewerManager(homeConfig, healthCheckerConfig);
		
		
		schedulerManager = new SchedulerManager(pathProperties.getSchedulerManagerConfigFileName());

		cat.debug("java script init loading.");
		Context context = null;
		ObjectCreator creator = null;
		// Enters a Rhino context and creates the standard objects. It then exposes an
		// ObjectCreator to scripts under the name "OZCreator", after which it exits the context
		// and releases the creator. The scope is local and is dropped afterwards. Any Throwable is
		// only logged as a warning, so initialize() still returns normally.
		try {
			context = Context.enter();
			ScriptableObject scope = context.initStandardObjects();
			creator = new ObjectCreator(scope);
			ScriptableObject.putProperty(scope, "OZCreator", Context.javaToJS(creator, scope));
			if (context != null)
				Context.exit();
			if (creator != null)
				creator.Release();
		} catch (Throwable e) {
			cat.warn("Java Script init loading fail : " + e.getMessage(), e);
		}
	}

	public int getPaperBoxUser() {
		return LicenseHandler.getPaperBoxUser();
	}

	public int getOZRCount() {
		return LicenseHandler.getPaperOZRCount();
	}

	/**
	 * Load frameworks for the product license
	 * 
	 * @throws ManagerException
	 *             if the framework factory fails
	 */
	public void loadingFramework() throws ManagerException {
		// Derives the entitlement from the static flags, so setLicenseType must run first. For
		// example, with only m_isREPORT set the value is 1; with no flag set, -1 reaches
		// OZFrameworkFactory.init.
		try {
			cat.info("Loading " + licenseProduct + " frameworks ....");
			// 0: all products, 1: report, 2: application
			int entitlement = -1;
			if (m_isREPORT && m_isAPPLICATION) {
				entitlement = 0;
			} else if (m_isREPORT) {
				entitlement = 1;
			} else if (m_isAPPLICATION) {
				entitlement = 2;
			}
			int count = OZFrameworkFactory.init(entitlement);
			cat.debug("Registered " + count + " frameworks for " + licenseProduct);
		} catch (LicenseException e) {
			// The LicenseException keeps its error code and is rethrown as a ManagerException
			// tagged "FrameworkFactory".
			cat.error(Helper.msg(e.getErrorCode(), e.getMessage()));
			throw new ManagerException(e.getErrorCode(), "FrameworkFactory", e.getMessage(), e);
		}
	}
	
	/**
	 * stop, stopForNTService and restart all act through the service stored here.
	 */
	public void setService(MainService service) {
		this.service = service;
	}

	public MainService getService() {
		return service;
	}

	/**
	 * The connection pool is released only outside bare standalone mode. A failure while closing
	 * the repository is logged, and the remaining managers are still released. The null checks let
	 * this run even when initialize() stopped partway.
	 */
	public void release() {
		if (!OZServer.isBareStandAlone) {
			((PoolManager) dbConnectionManager).release();
		}

		try {
			repositoryAdapterManager.getOZRepository().closeRepository();
		} catch (Exception e) {
			cat.error("Resource releasing ", e);
		}

		if (logManager != null)
			logManager.release();

		OZRepositoryAdapterFactory.release();

		if (uslManager != null)
			uslManager.release();

		if (cacheFrameworkManager != null)
			cacheFrameworkManager.release(); // 캐쉬

		if (sdmManager != null)
			sdmManager.reset();

		if (dataBindInfoManager != null)
			dataBindInfoManager.release();

		if (webServiceManager != null)
			webServiceManager.release();

		if (monitor != null)
			monitor.release();

		if (securityPolicyManager != null)
			securityPolicyManager.release();

		if (mailManager != null)
			mailManager.release();

		if (sapClientManager != null)
			sapClientManager.release(); // sap Moudle Release function.

		if (ozDbConfigManager != null)
			ozDbConfigManager.release();

		if (udlManager != null)
			udlManager.clearInstance();

		if (udrManager != null)
			udrManager.clearInstance();

		logManager = null;
		dbConnectionManager = null;
		uslManager = null;
		cacheFrameworkManager = null;
		sdmManager = null;
		monitor = null;
		// Clearing the static instance lets getInstance report null and allows a new
		// ResourceManager to be constructed.
		instance = null;
		securityPolicyManager = null;
		sapClientManager = null;
		dataBindInfoManager = null;
		clientInfoManager = null;
		webServiceManager = null;
		ozDbConfigManager = null;
		udlManager = null;
		mailManager = null;
		udrManager = null;

		System.gc();
	}

	public PoolManager getPoolManager() {
		return (PoolManager) dbConnectionManager;
	}

	public USLManager getUSLManager() {
		return uslManager;
	}

	public PathProperties getPathProperties() {
		return pathProperties;
	}

	public MonitorLogManager getMonitor() {
		return monitor;
	}

	public UserDefinedLogManager getUDLManager() {
		return udlManager;
	}

	public OZRepositoryAdapterManager getRepositoryAdapter() {
		return repositoryAdapterManager;
	}

	public CacheFrameworkManager getCacheFramworkManager() {
		return cacheFrameworkManager;
	}

	public ScheduledDataManager getSDMManager() {
		return sdmManager;
	}

	public SecurityPolicy getSecurityPolicyManagerEx() {
		return securityPolicyManager;
	}

	public SAPClientManager getSAPClientManager() {
		return sapClientManager;
	}

	public DataBindInfo getDataBindInfoManager() {
		return dataBindInfoManager;
	}

	public OZWebServiceManager getWebServiceManager() {
		return webServiceManager;
	}

	public ClientInfoManager getClientInfoManager() {
		return clientInfoManager;
	}

	public OZDBConfigManager getOZDBConfigManager() {
		return ozDbConfigManager;
	}

	public DataSourceManager getDataSourceManager() {
		return dataSourceManager;
	}

	public ExternalModuleManager getExternalModuleManager() {
		return externalModuleManager;
	}

	public OZMailManager getOZMailManager() {
		return mailManager;
	}

	public UdrManager getUDRManager() {
		return udrManager;
	}

	public OZLogManager getLogManager() {
		return logManager;
	}

	public SVGViewerManager getSVGViewerManager() {
		return svgViewerManager;
	}
	
	public SchedulerManager getSchedulerManager() {
		return schedulerManager;
	}
	
	/**
	 * Hands the stop request, with its force flag, to the MainService set through setService.
	 */
	public void stop(boolean bForce) {
		cat.info("Received the request for stopping the service.");

		if (service == null) {
			cat.error("[OZ Internal error. service is null");
		}

		service.stop(bForce);
	}

	/**
	 * Same as stop, but calls the service's NT Service Control Manager stop path.
	 */
	public void stopForNTService() {
		cat.info("Received the request for stopping the service by NT Service Control Manager.");

		if (service == null) {
			cat.error("[OZ Internal error. service is null");
		}

		service.stopForNTService();
	}

	/**
	 * Maps integer codes to the held managers: 201 returns this object; 203, 206, 210, 212 and 213
	 * return the connection, log, monitor, USL and UDL managers. Any other code returns null, as
	 * do codes whose manager has not been created yet.
	 */
	public Object findManager(int itsConstant) {
		if (203 == itsConstant) {
			return dbConnectionManager;
		} else if (206 == itsConstant) {
			return logManager;
		} else if (201 == itsConstant) {
			return this;
		} else if (210 == itsConstant) {
			return monitor;
		} else if (212 == itsConstant) {
			return uslManager;
		} else if (213 == itsConstant) {
			return udlManager;
		}

		return null;
	}

	/**
	 * Delegates the restart to the stored MainService and then requests garbage collection.
	 */
	public void restart() {
		cat.info("Received the request for restart the service.");

		if (service == null) {
			cat.error("[OZ Internal error. service is null");
		}

		service.restart();
		System.gc();
	}
}
