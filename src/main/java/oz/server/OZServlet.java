/*
 * Boots the shared OZ server runtime inside a servlet container and passes every HTTP request to a
 * new OZHttpServer, built around adapter-wrapped request, response and context objects. Server
 * state lives in static fields, so all servlet instances share one ResourceManager. The first init
 * reads paths, logging, XML parser settings and the license, then builds and loads the manager;
 * later instances only raise a counter. Each init then writes its handlers into static
 * OZHttpServer fields, so the most recently initialized instance supplies them. destroy reverses
 * this, and only the last remaining instance releases the shared resources.
 */
package oz.server;

import com.forcs.log4oz.OZLog;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oz.dm.VersionInfo;
import oz.dm.meta.OZDataModuleImpl;
import oz.framework.log.OZErrorSendMail;
import oz.framework.log.OZLogManager;
import oz.framework.log.RecentLogData;
import oz.framework.mail.OZMailManager;
import oz.framework.svgviewer.SVGViewerHandler;
import oz.framework.ws.OZWebServiceManager;
import oz.helper.LogConfigurator;
import oz.server.servlet.JavaxHttpServletRequest;
import oz.server.servlet.JavaxHttpServletResponse;
import oz.server.servlet.JavaxServletContext;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZServletException;
import oz.system2.LicenseChecker;
import oz.util.OZServerSystem;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.TokenDelete;
import oz.xml.ParserFactory;
import oz.xml.PropertiesLoader;

/**
 * OZ Server Servlet Launcher.
 * 
 */
public class OZServlet extends HttpServlet implements MainService {

	/**
	 * Passed together with MAJOR_VERSION to LicenseHandler.check during first-instance
	 * configuration.
	 */
	public final static String	PRODUCT_NAME	= "OZ-SERVER-FRAMEWORK-SERVLET";
	
	public final static String	MAJOR_VERSION	= OZSERVERFRAMEWORKVER.getMajor();

	public final static String	MINOR_VERSION	= OZSERVERFRAMEWORKVER.getMinor();
	
	public final static String	VERSION			= OZSERVERFRAMEWORKVER.getVersion();
	
	/**
	 * Name of the init parameter holding the server home directory; its value, possibly null,
	 * becomes the root directory given to PathProperties.
	 */
	public static final String	OZSERVER_HOME	= "OZSERVER_HOME";

	private static PathProperties	pathProperties;

	/**
	 * Shared by all instances and created only after the license check passes; it is null before
	 * the first successful configuration and again after the last release.
	 */
	private static ResourceManager	resourceManager;

	/**
	 * Per-instance handlers built in init; requests reach them only through static OZHttpServer
	 * fields, which each later init overwrites.
	 */
	private MessageHandler	messageHandler;

	private SOAPHandler		soapHandler;
	
	private SVGViewerHandler svgViewerHandler;
	
	/**
	 * Count of live servlet instances; it changes only inside the static synchronized startServer
	 * and releaseResources, so updates are serialized on the class lock.
	 */
	private static int				instanceCount		= 0;

	private static boolean healthCheckEnabled = false;
	
	private static boolean	initialized	= false;
		
	private static boolean webConsoleEnabled = false;
	
	/**
	 * Per-instance scheduler that stays null unless init starts it; destroy shuts it down only
	 * when non-null.
	 */
	ScheduledExecutorService tokenScheduler = null;
	
	public static String getServletParameter(OZHttpServletRequest req, String paramName) {
		return req.getParameter(paramName);
	}
	
	/**
	 * Initialize the servlet and its server resources.
	 * 
	 * @param config
	 *            servlet configuration <code>ServletConfig</code>
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		// super.init must run first so getServletContext works for the rest of setup and for
		// request handling.
		super.init(config);

		OZServer.printSystemInfo(this);
		System.out.println("Loaded the OZ Servlet "+VERSION);

		// Logging is configured before startServer so configuration messages can be logged; an
		// error here aborts init, and the ServletException keeps the cause.
		try {
			LogConfigurator.configure("[OZ SERVLET]");
		} catch (OZServletException e) {
			throw new ServletException(e.getMessage(),e);
		}

		System.out.println("Get OZSERVER_HOME init parameter -> "+config.getInitParameter(OZSERVER_HOME));
		startServer(config);

		// Registers this instance with the shared manager; with several instances, the last one
		// initialized is the one registered.
		resourceManager.setService( this );
		
		messageHandler = new MessageHandler(resourceManager);

		// soapHandler stays null when web services are disabled, and that null is still copied
		// into OZHttpServer below.
		if(ResourceManager.getInstance().getWebServiceManager().getISWebService()){
			soapHandler = new SOAPHandler();
		}
					
		svgViewerHandler = new SVGViewerHandler();
		
		boolean checkerActive = resourceManager.getSVGViewerManager().getCheckerActive();

		OZHttpServer.mngr = resourceManager;

		if(checkerActive){
			OZHttpServer.healthCheckStart();
		}
		
		if(OZLogManager.getInstance().getViewerDebugActive()){
			OZHttpServer.viewerDebugFileCheck();
		}
		
		// Mails only when mail is active and recentLogs is set, which initializeServer does only
		// for the first instance; later instances find it null and send nothing.
		sendLogMail("Start");

		ResourceManager.getInstance().getWebServiceManager();
		webConsoleEnabled = OZWebServiceManager.getWebConsole();

		int size = resourceManager.getRepositoryAdapter().getRepositoryTypeAsInt();
		
		// The token cleanup scheduler runs only with the web console and a repository type above 1.
		if(webConsoleEnabled && size > 1){
			// TokenDelete first runs one second after init and then every 12*60*60 = 43200
			// seconds, which is 12 hours; a scheduling failure is only printed and init continues.
			tokenScheduler = Executors.newScheduledThreadPool(1); 
			try {				
				TokenDelete task = new TokenDelete();
				tokenScheduler.scheduleAtFixedRate(task, 1, 12*60*60, TimeUnit.SECONDS); 
			} catch(Throwable e) {
				System.out.println(e.getMessage());
			}
		}		
		
		// These static assignments come last, so OZHttpServer sees this instance's handlers and
		// web console flag once init has finished.
		OZHttpServer.soapHandler = soapHandler;
		
		OZHttpServer.msghandler = messageHandler;
		
		OZHttpServer.svgHandler = svgViewerHandler;
		
		OZHttpServer.isWebconsole = webConsoleEnabled;
	}

	/**
	 * Self stopping is not supported; always throws.
	 * 
	 * @param immediate
	 *            ignored
	 */
	public synchronized void stop(boolean immediate) {
		throw new RuntimeException("The OZ Servlet Server do not support self stopping.");
	}

	/**
	 * Always throws, like stop; the container's call to destroy is the only shutdown path.
	 */
	public synchronized void restart() {
		throw new RuntimeException("The OZ Servlet Server do not support self restarting.");

	}

	/**
	 * Self stopping is not supported; always throws.
	 * 
	 */
	public void stopForNTService() {
		throw new RuntimeException("The OZ Servlet Server do not support self stopping.");
	}//end of stopForNTService

	@Override
	public void destroy() {
		// Recent logs are captured first, before the health and debug checks stop, so the stop
		// mail below has a snapshot to send.
		fetchRecentLogs();
		OZHttpServer.healthCheckStop();
		OZHttpServer.viewerDebugFileCheckStop();
		
		// shutdown prevents further TokenDelete runs but does not interrupt a run already in
		// progress.
		if(tokenScheduler!=null) tokenScheduler.shutdown();
		
		super.destroy();
		sendLogMail("Stop");
		// Comes last because it may release the shared manager and removes the log appenders; the
		// stop mail above runs on its own thread and is not awaited.
		releaseResources();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		try {
			// Each request gets a new OZHttpServer bound to this servlet, with the javax objects
			// wrapped in the OZ adapter types; an OZServletException is rethrown as a
			// ServletException that keeps the cause. The other do methods follow the same pattern.
			OZHttpServer handler = new OZHttpServer(this);
			handler.doPost( new JavaxHttpServletRequest(request), new JavaxHttpServletResponse(response), new JavaxServletContext(getServletContext()));
		} catch (OZServletException e) {
			throw new ServletException(e.getMessage(),e);
		}
	}

	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		try {
			OZHttpServer handler = new OZHttpServer(this);
			handler.doDelete( new JavaxHttpServletRequest(request), new JavaxHttpServletResponse(response), new JavaxServletContext(getServletContext()));
		} catch (OZServletException e) {
			throw new ServletException(e.getMessage(),e);
		}
	}

	protected void doOptions(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		try {
			OZHttpServer handler = new OZHttpServer(this);
			handler.doOptions( new JavaxHttpServletRequest(request), new JavaxHttpServletResponse(response), new JavaxServletContext(getServletContext()));
		} catch (OZServletException e) {
			throw new ServletException(e.getMessage(),e);
		}
	}

	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		try {
			OZHttpServer handler = new OZHttpServer(this);
			handler.doPut( new JavaxHttpServletRequest(request), new JavaxHttpServletResponse(response), new JavaxServletContext(getServletContext()));
		} catch (OZServletException e) {
			throw new ServletException(e.getMessage(),e);
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			OZHttpServer handler = new OZHttpServer(this);
			handler.doGet( new JavaxHttpServletRequest(request), new JavaxHttpServletResponse(response), new JavaxServletContext(getServletContext()));
		} catch (OZServletException e) {
			throw new ServletException(e.getMessage(),e);
		}
	}

	/**
	 * (Core)
	 * 
	 * Configure server.
	 */
	private static void initializeServer(String ozrootDir,String ServletPath,Hashtable S_init_config)
				throws  ServletException {

		// Marks data modules as running on the server rather than from a designer, before anything
		// else is configured.
		OZDataModuleImpl.fromDesigner = false;

		try {

			// PathProperties comes first because every later step reads its file names from it.
			pathProperties = new PathProperties(ozrootDir,ServletPath);
			new OZMailManager(pathProperties.getOZMailManagerConfigFileName());
			new OZLogManager(pathProperties.getLogConfigureFileName());
			// Runs after the log manager is constructed because fetchRecentLogs reaches it through
			// OZLogManager.getInstance.
			fetchRecentLogs();

			// Make log.
			OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");

			OZServerSystem.saveServerInformation(log, pathProperties.getHomeDir(),
					pathProperties.getSecurityPolicyConfigureFileName());

			try {
				// A failure to read the XML properties is logged as fatal and ends configuration;
				// the ServletException carries the IOException only as message text, not as its
				// cause.
				ParserFactory.setProperties(PropertiesLoader
						.load(pathProperties.getXMLConfigureFileName()));
				log.info("Set XML parser properties.");
			} catch (IOException e) {
				String message = "Fail to read xml properties file";
				log.fatal(message, e);
				throw new ServletException(message + " : " + e);
			}

			// Check the license.
			System.out.println("servlet init2: check license: " + pathProperties.getLicenseFileName());
			// A null result means the license passed; any other string is logged and thrown, so
			// the ResourceManager below is never created after a failed check.
			String errorMessage = LicenseHandler.check(pathProperties.getLicenseFileName(), PRODUCT_NAME,
					MAJOR_VERSION, 1,S_init_config);
			if (errorMessage != null) {
				log.fatal(errorMessage);
				throw new ServletException(errorMessage);
			}
			System.out.println("License is OK");

			// Make ResourceManager.
			resourceManager = new ResourceManager();
			resourceManager.initialize();

		} catch (ManagerException e) {			
			// A ManagerException from any step above becomes a ServletException whose message
			// includes getAllInformation.
			throw new ServletException("<OZ Servlet> Error in configure. : " + e.getAllInformation());
		}

	}

	/**
	 * Dereference all resources.
	 * <p>
	 * Decrements the instance count; the last instance releases the
	 * <code>ResourceManager</code> and the log appenders.
	 */
	private static synchronized void releaseResources() {

		OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");

		// With two instances, the first call lowers the count from 2 to 1 and returns; the second
		// call finds 1, falls through and releases everything.
		if (instanceCount > 1) {
			instanceCount--;
			log.info("OZServlet instance : " + instanceCount);
			return;
		}

		// Set rather than decremented, so a call made at 0 or 1 leaves 0; this lets the next init
		// configure again after a failed start.
		instanceCount = 0;

		log.info("Stopping OZ Servlet ..... ");

		// release resource manager
		if (resourceManager != null) {
			resourceManager.release();
			resourceManager = null;
		}

		log.info("Released all resources");

		log.info("Fine.");

		// Appenders are removed from both the server logger and the base logger, so later messages
		// are not written through them.
		log.removeAllAppenders();

		OZLog ozlog= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer());
		if(ozlog!= null){
			ozlog.removeAllAppenders();
		}

		pathProperties = null;

	}


	/**
	 * Count the instance and configure the server on the first one. (Core)
	 */

	private static synchronized void startServer(ServletConfig config) throws ServletException {

		// startServer is synchronized, so a second instance waits until the first has finished
		// configuring, then returns here and reuses the static resources.
		instanceCount++;
		if (instanceCount > 1) {
			System.out.println("OZServlet Instance count... " + instanceCount);
			return;
		}

		try {

			Hashtable S_init_config= new Hashtable();

			//config을 포장
			S_init_config.put("INIT_CONFIG",config);

			// Null when the parameter is absent; it is passed on unchanged.
			String path = config.getInitParameter(OZSERVER_HOME);

			String ServletPath = null;
			// The real path of the web application root is optional: any error during the lookup
			// is printed and ServletPath stays null.
			try{
				if(null != config){
					ServletContext ctx = config.getServletContext();
					if(null != ctx){
						ServletPath = ctx.getRealPath("/");
					}
				}
			}catch(Throwable e1){
				System.out.println("Error getting running path; "+e1.getMessage());
			}

			// Configure server.
			initializeServer(path,ServletPath,S_init_config);

			OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");

			resourceManager.loadingFramework();
			
			logSystemInformation();
			
			log.info("OZ Servlet is ready up.");
		} catch (Throwable e) {
			e.printStackTrace();
			OZLog error_log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");
			error_log.fatal(e);

			releaseResources();
			throw new ServletException(e);

		}
	}

	private static void logSystemInformation() {

		OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");
		
		log.debug("OS Name            : " + System.getProperty("os.name"));
		log.debug("OS Version         : " + System.getProperty("os.version"));
		log.debug("Java Vendor        : " + System.getProperty("java.vendor"));
		log.debug("Java Version       : " + System.getProperty("java.version"));
		log.debug("Hostname           : " + LicenseChecker.getHostname());
		try {
			// The CPU count is logged only when it is at least 1, and lookup exceptions are
			// swallowed so that this detail cannot fail startup.
			int cpuCount = LicenseChecker.getAvailableProcessors();
			if(cpuCount >= 1){
				log.debug("CPU Count          : " + cpuCount);
			}							
		} catch(Exception e) {				
		}
		
		log.info("  ------------------------------------------------  ");
		log.info("  OZ Version Info.");
		log.info("   OZ Server                : " + OZSERVERFRAMEWORKVER.getVersion());
		log.info("  ------------------------------------------------  ");
		log.info("   OZ Common Protocol");
		log.info("      Protocol              : 2007");			
		log.info("   OZ DataModule");
		log.info("      Streaming Protocol    : " +  VersionInfo.STREAMING);
		log.info("  ------------------------------------------------  ");

		String expire = LicenseChecker.getExpireDate();
		log.info("   License expiration date  : " + expire);

		log.info("");
		log.info("This product includes Hypersonic SQL.");
		log.info("");

	}

    /**
     * Main single-report entry: it wraps the request and delegates to a new OZHttpServer, and the
     * shorter overloads end here after filling in defaults.
     */
    public final InputStream getOZD(String moduleId, String reportName, String resultFileName,Hashtable params,
									Hashtable masterParams,Hashtable other_info, boolean cache, String user_ID,
									String user_PW,String jsp_page, HttpServletRequest request) throws Exception{
		 
		OZHttpServer handler = new OZHttpServer(this);
		return  handler.getOZD(moduleId, reportName, resultFileName, params, masterParams, other_info, cache, user_ID, user_PW, jsp_page,new JavaxHttpServletRequest(request));

	}
	
	public final InputStream getOZD(String moduleId, String reportName, String resultFileName,Hashtable params,
									Hashtable masterParams, boolean cache, String user_ID,
									String user_PW,String jsp_page, HttpServletRequest request) throws Exception {
		 // Supplies null for other_info.
		 return  getOZD(moduleId, reportName, resultFileName, params, masterParams, null, cache, user_ID, user_PW, jsp_page, request);
	}
	
	public final InputStream getOZD(String moduleId, String reportName, Hashtable params, Hashtable masterParams,
									boolean cache, String user_ID, String user_PW, String jsp_page,
									HttpServletRequest request) throws Exception {						
		// Supplies "memory" as resultFileName, then passes through the overload above, so
		// other_info is also null.
		return  getOZD(moduleId, reportName, "memory", params, masterParams, cache, user_ID, user_PW, jsp_page, request);						
	}
	
	/**
	 * Main multi-report entry, which the shorter array overloads reach after filling in defaults.
	 */
	public final InputStream getOZD(String[] moduleId, String[] reportName, String resultFileName,
			Hashtable[] params, Hashtable[] masterParams, Hashtable[] etcParams,
			boolean cache, String user_ID, String user_PW, String jsp_page,
			HttpServletRequest request, String[] externalValuesNames,
			String[][] externalValuesValues, Hashtable[] externalValuesKeyValue)
			throws Exception {

		OZHttpServer handler = new OZHttpServer(this);
		return handler.getOZD(moduleId, reportName, resultFileName, params, masterParams,
			 etcParams, cache, user_ID, user_PW, jsp_page,
			new JavaxHttpServletRequest(request), externalValuesNames, externalValuesValues, externalValuesKeyValue);

	}
	
	public final InputStream getOZD(String[] moduleId, String[] reportName, String resultFileName,
			Hashtable[] params, Hashtable[] masterParams,
			boolean cache, String user_ID, String user_PW, String jsp_page,
			HttpServletRequest request, String[] externalValuesNames,
			String[][] externalValuesValues, Hashtable[] externalValuesKeyValue)
			throws Exception {

		// Supplies null for etcParams.
		return getOZD(moduleId, reportName, resultFileName, params, masterParams,
			null, cache, user_ID, user_PW, jsp_page,
			request, externalValuesNames, externalValuesValues, externalValuesKeyValue);

	}
	
	public final InputStream getOZD(String[] moduleId, String[] reportName,
			Hashtable[] params, Hashtable[] masterParams,
			boolean cache, String user_ID, String user_PW, String jsp_page,
			HttpServletRequest request, String[] externalValuesNames,
			String[][] externalValuesValues, Hashtable[] externalValuesKeyValue)
			throws Exception {

		// Supplies "memory" as resultFileName, then null etcParams through the overload above.
		return getOZD(moduleId, reportName, "memory", params, masterParams,
			cache, user_ID, user_PW, jsp_page,
			request, externalValuesNames, externalValuesValues, externalValuesKeyValue);

	}
	
	public final InputStream getOZD(String[] moduleId, String[] reportName,
			Hashtable[] params, Hashtable[] masterParams,
			String user_PW, String jsp_page,
			HttpServletRequest request, String[] externalValuesNames,
			String[][] externalValuesValues, Hashtable[] externalValuesKeyValue)
			throws Exception {

		// Also fixes cache to false and user_ID to an empty string, so callers of this form cannot
		// set either.
		return getOZD(moduleId, reportName, "memory", params, masterParams,
			false, "", user_PW, jsp_page,
			request, externalValuesNames, externalValuesValues, externalValuesKeyValue);

	}

	public final InputStream getOZD(String[] moduleId, String[] reportName,
			Hashtable[] params, Hashtable[] masterParams, Hashtable[] dataInfos,
			boolean optimize, String rtnInfo, String user_ID, String user_PW,
			HttpServletRequest request, String[] externalValuesNames,
			String[][] externalValuesValues, Hashtable[] externalValues_Params,
			Hashtable[] externalValuesKeyValue) throws Exception {

		// Supplies "memory" as resultFileName for the dataInfos form.
		return getOZD(moduleId, reportName, "memory",
			params,
			masterParams, dataInfos, optimize, rtnInfo, user_ID, user_PW, 
			request, externalValuesNames, externalValuesValues, externalValues_Params, externalValuesKeyValue);
		
	}

	public final InputStream getOZD(String[] moduleId, String[] reportName, String resultFileName,
			Hashtable[] params, Hashtable[] masterParams, Hashtable[] dataInfos,
			boolean optimize, String rtnInfo, String user_ID, String user_PW,
			HttpServletRequest request, String[] externalValuesNames,
			String[][] externalValuesValues, Hashtable[] externalValues_Params,
			Hashtable[] externalValuesKeyValue) throws Exception {

		OZHttpServer handler = new OZHttpServer(this);
		return handler.getOZD(moduleId, reportName, resultFileName,
			params,
			masterParams, dataInfos, optimize, rtnInfo, user_ID, user_PW, 
			new JavaxHttpServletRequest(request), externalValuesNames, externalValuesValues, externalValues_Params, externalValuesKeyValue);
		
	}
	
	/**
	 * Same delegation pattern as getOZD, routed to the getOZDWithSDM operation of OZHttpServer.
	 */
	public final InputStream getOZDWithSDM(String moduleId, String reportName, Hashtable params, Hashtable masterParams,
			boolean cache, String user_ID, String user_PW, String jsp_page, HttpServletRequest request) throws Exception {
		OZHttpServer handler = new OZHttpServer(this);
		return handler.getOZDWithSDM(moduleId, reportName, params, masterParams, cache, user_ID, user_PW, jsp_page,
				new JavaxHttpServletRequest(request));
	}
	
	/**
	 * Snapshot shared by fetchRecentLogs and sendLogMail; each mail consumes and clears it, so a
	 * snapshot is mailed at most once.
	 */
	private static RecentLogData recentLogs = null;
	
	private static void fetchRecentLogs(){
		if(OZLogManager.getInstance().getMailActive()){
			try{
				// Fetched only when log mail is active; on a ManagerException the trace is printed
				// and the previous snapshot, possibly null, is kept.
				recentLogs = OZLogManager.getInstance().getRecentLogs(-1L, -1, false);
			} catch (ManagerException me) {
				me.printStackTrace();
			}
		}
	}
	
	private static void sendLogMail(String type){
		if(OZLogManager.getInstance().getMailActive()){
			try {
				if(recentLogs!=null) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The stored snapshot's last-sent time and offset are passed back to
					// getRecentLogs to fetch the logs for this mail.
					long first = recentLogs.getLastSentTime();
					int offset = recentLogs.getOffset();
					recentLogs = OZLogManager.getInstance().getRecentLogs(first, offset, false);
					// The subject is the current time as yyyy-MM-dd HH:mm:ss followed by " : OZ
					// Server " and the type, e.g. "... : OZ Server Stop"; the last flag is true
					// only for "Start", compared ignoring case. A new thread does the sending, so
					// init and destroy do not wait.
					new Thread(new OZErrorSendMail(recentLogs.getByteArray(),
										sdf.format(new Date(System.currentTimeMillis())) + " : OZ Server " + type, "",
										"Start".equalsIgnoreCase(type))).start();
					// Cleared after sending, so a later call without a fresh fetch sends nothing;
					// if any step above throws, the trace is printed and the old snapshot remains.
					recentLogs = null;
				}
			}catch (Exception te) {
				te.printStackTrace();
			}
		}
	}
}
