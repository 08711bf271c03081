/*
 * Dispatches servlet requests to the right handler and writes their responses. doGet and doPost
 * test the path info, query string, request attributes, parameters and headers in a fixed order,
 * then hand off to one of these: the web console, multipart upload, data reflection, the SVG
 * viewer, server print or export, the admin login and account pages, repository GET, SOAP or
 * data-service handling, or the binary message handler. Many data paths first call existRequestURI
 * or checkURI, which match the request URL against LicenseHandler.requestURI and may append it to
 * a request-URI log. The export path builds an option table, calls oz.api.OZReportAPI.runToServer
 * by reflection, may consult a report cache, and writes HTML, MHT, a zip or a single file. The
 * static handlers, mngr, isWebconsole and the license-port flags are shared by every instance.
 */
package oz.server;

import com.forcs.log4oz.OZLog;
import com.forcs.zip.ZipEntry;
import com.forcs.zip.ZipOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPOutputStream;

import javax.mail.internet.MimeUtility;

import oz.Helper;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.api.IReportInfo;
import oz.framework.cache.CacheFrameworkManager;
import oz.framework.context.MonitorLogManager;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZDMaker;
import oz.framework.cp.io.Environment;
import oz.framework.cp.io.OZDataOutputStream;
import oz.framework.cp.message.OZCPExceptionMessage;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.cp.message.repositoryex.OZRepositoryRequestGetItem;
import oz.framework.log.OZLogManager;
import oz.framework.log.RecentLogData;
import oz.framework.log.ViewerDebugChecker;
import oz.framework.policy.SecurityPolicy;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.impl.OZLoginInfoImpl;
import oz.framework.svgviewer.SVGViewerHandler;
import oz.framework.svgviewer.SVGViewerService;
import oz.framework.svgviewer.SchedulerCheckerExecutor;
import oz.framework.ws.OZAttribute;
import oz.framework.ws.OZWebServiceException;
import oz.framework.ws.OZWebServiceManager;
import oz.framework.ws.wrapper.OZWS_Abstract;
import oz.server.multipart.MultipartRequestHandler;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.server.servlet.OZHttpSession;
import oz.server.servlet.OZServletContext;
import oz.server.servlet.OZServletException;
import oz.system2.LicenseChecker;
import oz.util.FileNameEncoder;
import oz.util.FilePathUtil;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.util.path.PathNormalizer;
import org.json.JSONObject;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.WebConsoleHandler;

/**
 * OZServer Base Class
 */
public class OZHttpServer {

  public static final String PRODUCT_NAME     = "OZ-SERVER-FRAMEWORK-SERVLET";

  /**
   * The three version strings are read once from OZSERVERFRAMEWORKVER when the class is
   * initialised. VERSION is printed in the banners of the service status page.
   */
  public static final String MAJOR_VERSION    = OZSERVERFRAMEWORKVER.getMajor ();

  public static final String MINOR_VERSION    = OZSERVERFRAMEWORKVER.getMinor ();

  public static final String VERSION          = OZSERVERFRAMEWORKVER.getVersion ();

  public static final String OZSERVER_HOME   = "OZSERVER_HOME";

  /**
   * Binary message protocol handler. It is used by the fallback branch of handleServerExport and
   * by runForViewer. handleRepositoryGet also uses it for the special license check and session
   * creation. Being static, one handler serves every OZHttpServer instance.
   */
  protected static MessageHandler msghandler = null;
  /**
   * Receives SOAP and data-service requests from doPost once they pass the web service and license
   * URI checks.
   */
  protected static SOAPHandler soapHandler = null;
  /**
   * Receives requests whose whole query string matches SVGViewerService's compiled function-name
   * pattern, from both doGet and doPost.
   */
  protected static SVGViewerHandler svgHandler = null;

  /**
   * Computed lazily on the first existRequestURI call that sees a non-empty license URI. It is
   * true when the license string contains ':80' or ':443' after its first character.
   */
  private static boolean licenseUriHasDefaultPort = false;

  /**
   * Guards the computation above. Once it is set, licenseUriHasDefaultPort is never recomputed, so
   * later changes to the license string do not update that flag.
   */
  private static boolean licenseUriPortChecked = false;

  /**
   * When true, web console API paths (/v1/, /oauth/) and console static files are served. In this
   * mode the login, failed-login and account pages are replaced by the console's index.html.
   */
  protected static boolean isWebconsole = false;

  /**
   * Replaced by the context argument at the start of every doGet, doPost, doPut, doDelete and
   * doOptions call. resolveServiceParams and writeServiceStatusPage read it, so they rely on one
   * of those entry points having run first on this instance.
   */
  OZServletContext servletContext = null;

  /**
   * Shared resource manager. It supplies the log manager and the request-URI map, the monitor, the
   * web service manager, the SVG viewer settings used by healthCheckStart, and the argument passed
   * to every OZDMaker built here.
   */
  protected static ResourceManager mngr = null;

  /**
   * Servlet object given at construction, kept as an untyped Object and returned unchanged by
   * getHttpServlet.
   */
  Object httpServlet = null;

  public OZHttpServer(Object httpServlet) {
    this.httpServlet = httpServlet;
  }

  /**
   * Static convenience that returns the named parameter as the request reports it; it is null when
   * absent.
   */
  public static String getServletParameter(OZHttpServletRequest req, String name) {
    return req.getParameter(name);
  }

  /**
   * Empty here, so it accepts every call. It is public and non-final, which lets a subclass reject
   * a call by throwing OZWebServiceException.
   */
  public void preProcess(OZHttpServletRequest req, OZAttribute[] attribute) throws OZWebServiceException {
  }
  
  /**
   * Build request URI with port
   */
  private String buildRequestUrl(OZHttpServletRequest request) {
      // The port is dropped when it is 80 or 443, whatever the scheme. Example: port 8443 puts
      // ':8443' between the host and the request URI. Port 443 adds nothing, even on plain http.
      String baseUri = request.getScheme() + "://" + request.getServerName();
      if (request.getServerPort() != 80 && request.getServerPort() != 443) {
        baseUri += (":" + request.getServerPort());
      }
      return baseUri + request.getRequestURI();
  }
  
  /**
   * Build request URI with port (force port number)
   */
  private String buildRequestUrlWithPort(OZHttpServletRequest request) {
    // Always writes the port, even 80 or 443. existRequestURI uses this form only when the license
    // string itself spells out a default port. Example: a port-80 request becomes host + ':80' +
    // URI.
    String baseUri = request.getScheme() + "://" + request.getServerName();
    baseUri += (":" + request.getServerPort());
    return baseUri + request.getRequestURI();
  }

  /**
   * Appended to the log manager's request-URI directory. It starts with the platform separator, so
   * the directory value needs no trailing separator.
   */
  private static String requestUriLogSuffix = File.separator + "request_uri.log";
  /**
   * Only the presence of this parameter matters, not its value. doPost routes it to ServerPrint,
   * and doGet forwards such requests to doPost.
   */
  private static String serverPrintParam = "requestServerPrint";
  /**
   * Presence-only like serverPrintParam; doPost routes it to ServerExport. Unlike the print
   * branch, doPost runs no license URI check before this hand-off.
   */
  private static String serverExportParam = "requestServerExport";

  /**
   * Appends one URL to the request-URI log. Callers first check that the shared map lacks the URL
   * and that request-URI logging is active. The method is synchronized on this instance.
   */
  public synchronized void saveRequestURI(String uri) {
    PrintWriter pw = null;
    try {
        // The path is the configured directory plus the fixed suffix, normalized. The file is
        // created when missing and then opened for appending with auto-flush, so earlier lines are
        // kept.
        String fileName = mngr.getLogManager().getRequestURIFile() + requestUriLogSuffix;
        fileName = PathNormalizer.normalize(fileName);
        File file = new File(PathNormalizer.normalize(fileName));
        if (!file.exists()) {
            file.createNewFile();
        }
        pw = new PrintWriter(new FileOutputStream(fileName, true), true);
        StringBuffer buffer = new StringBuffer();
        // Each line holds a 1-based sequence number, a tab and the URL. The number is the map size
        // plus one, so with four URLs recorded the next line starts with 5.
        buffer.append (mngr.getLogManager().getREQUESTURI().size()+1);
        buffer.append ("\t");
        buffer.append (uri);
        pw.println(buffer.toString());
        pw.flush();
        // The URL is added to the map only after its line is written. The containsKey test in the
        // callers then stops it from being logged a second time.
        mngr.getLogManager().getREQUESTURI().put(uri, "");
    } catch (Exception e) {
        System.out.println("Error saving request_uri.log : " + e.getMessage());
    } finally {  
        // The writer is closed in finally, so the file handle is released even when the write
        // throws.
        if ( pw != null) {
            pw.flush();
            pw.close();
            pw = null;
        }
    }
  }
  
  /**
   * Validates the request URI against the licensed REQUEST-URI.
   */
  public void existRequestURI(OZHttpServletRequest req, OZLog log) throws OZServletException {
    // The URL is logged and recorded before the license test, so rejected requests still appear in
    // the request-URI log.
    String uri = buildRequestUrl(req);
    log.info("REQUEST-URI : " + uri);
    if (mngr.getLogManager().getRequestURIActive() && !mngr.getLogManager().getREQUESTURI().containsKey(uri)) {
        saveRequestURI (uri);
    }
    
    // A null or empty license URI turns the whole check off, and every request passes.
    if(LicenseHandler.requestURI != null && LicenseHandler.requestURI.length() > 0) {
      if (!licenseUriPortChecked) {
        licenseUriPortChecked = true;
        // indexOf greater than zero requires the token after the first character, which any scheme
        // prefix in the license string satisfies.
        if (LicenseHandler.requestURI.indexOf(":80") > 0 || LicenseHandler.requestURI.indexOf(":443") > 0) {
          licenseUriHasDefaultPort = true;
        }
      }
      // Both flags mean 'not found'. uriChecked is true when the port-less URL is absent.
      // uriPortChecked is true when the explicit-port URL is absent, and it is preset to true when
      // the license has no default port, so then only the first test decides.
      boolean uriChecked = false;
      boolean uriPortChecked = false;
      
      // The test is substring containment. The request passes when its full URL occurs anywhere in
      // the license string, so one license value can hold several URLs.
      if (LicenseHandler.requestURI.indexOf(uri) < 0) {
        uriChecked = true;
      }
      if (licenseUriHasDefaultPort) {
        String uriPort = buildRequestUrlWithPort(req);
        if (LicenseHandler.requestURI.indexOf(uriPort) < 0) {
          uriPortChecked = true;          
        }
      } else {
        uriPortChecked = true;
      }
      
      // A request is rejected only when both forms are missing. Example: the license lists host +
      // ':80' + path and a port-80 request arrives. buildRequestUrl drops the port and misses, but
      // buildRequestUrlWithPort matches, so the request passes.
      if (uriChecked && uriPortChecked) {
        log.error("The current REQUEST-URI is " + uri + ". But the license one is " + LicenseHandler.requestURI);
        throw new OZServletException("Not registered on the license REQUEST-URI.");
      }
   }
  }

  /**
   * Looser license check used by the viewer-export path. Only scheme, host and any non-default
   * port must appear in the license string. The request path is left out of the match, though the
   * full URL is still logged and recorded.
   */
  public void checkURI(OZHttpServletRequest req, OZLog log) throws OZServletException {
      String uri = buildRequestUrl(req);
      log.info("REQUEST-URI : " + uri);
      if (mngr.getLogManager().getRequestURIActive() && !mngr.getLogManager().getREQUESTURI().containsKey(uri)) {
          saveRequestURI (uri);
      }
     
      if(LicenseHandler.requestURI != null && LicenseHandler.requestURI.length() > 0) {
          // Same port rule as buildRequestUrl: 80 and 443 are omitted. Example: host h on port
          // 8080 must appear as scheme + '://h:8080' somewhere in the license string.
          String licenseRequstURI = req.getScheme() + "://" + req.getServerName();
          if (req.getServerPort() != 80 && req.getServerPort() != 443) {
            licenseRequstURI += (":" + req.getServerPort());
          }
          if (LicenseHandler.requestURI.indexOf(licenseRequstURI) < 0) {
            log.error("The current REQUEST-URI is " + buildRequestUrl(req) + ". But the license one is " + LicenseHandler.requestURI);
            throw new OZServletException("Not registered on the license REQUEST-URI.");
          }
     }
  }


  /**
   * Main dispatcher. The checks run in order: web console, multipart (ozreflect2), reflection
   * (ozreflect), SVG viewer, server print, server export, login form, then data service or SOAP.
   * Non-SOAP requests and requests without path info fall to handleServerExport. Each branch that
   * writes a response returns immediately.
   */
  public void doPost(OZHttpServletRequest req, OZHttpServletResponse rsp, OZServletContext context)
  throws OZServletException, IOException {
    this.servletContext = context;
    // Console dispatch happens before the logger is created and before any license URI check.
    if(isWebconsole) {
    boolean isWebConsole = isWebConsolePath(req);
    if (isWebConsole) {
      handleWebConsoleRequest(req, rsp, context);
      return;
    }
    }
    OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + "." + "server");

    try {
      // The running count logged here adds one to the monitor's count to include this handler.
      log.info("client IP:[ " + req.getRemoteAddr() + "] " + "A handler is started. Active handler count is " + (mngr.getMonitor().getRunningCount() + 1));

      try {
        // ozreflect2 marks a multipart upload. A body that is not multipart is rejected by
        // throwing, and the catch below turns that into a 500 carrying the message.
        if (req.getParameter ("ozreflect2") != null) {
          MultipartRequestHandler multiPartHandler = new MultipartRequestHandler();

          if (multiPartHandler.isMultipartRequest(req)) {
            log.debug ("The request was multipart data start.");
            multiPartHandler.handleRequest (req, rsp);
          }
          else {
            String msg = "The request was rejected because multipart data was not found.";
            log.error(msg);
            throw new Exception(msg);
          }

          // This return sits inside the try, so a successful multipart upload ends doPost here.
          return;
        }
      }
      catch (Throwable t) {
        // Any Throwable from the multipart handling, including the rejection above, is logged with
        // its stack trace and reported as HTTP 500.
        String msg = "Failed to Multipart data: " + t.getLocalizedMessage();
        
        log.error(msg, t);
        rsp.sendError(500, msg);
      }

      // Reflection requests echo client-supplied data back; they run before any license URI check.
      if (req.getParameter("ozreflect") != null) {
        reflectUserData(req, rsp);
        return;
      }

      // SVG viewer requests, then server print and server export requests
      String queryString = req.getQueryString() == null ? "" : req.getQueryString();
      // matches() requires the whole query string to fit the pattern; a partial match is not
      // enough.
      if (!StringUtil2.isEmpty(queryString) && SVGViewerService.functionNamePatternCompiled.matcher(queryString).matches()) {
          existRequestURI(req, log);
          svgHandler.fetchMessage(this, req, rsp); 
          return;
      }
      // Server print runs the license URI check before building its properties from the request.
      if (req.getParameter(serverPrintParam) != null) {
          existRequestURI(req, log);
          ServerPrint print = new ServerPrint(req, rsp, this);
          print.sendPrint(print.buildProperties());
          return;
      }
      if (req.getParameter(serverExportParam) != null) {
          ServerExport export = new ServerExport(req, rsp, this);
          export.sendExport(export.buildProperties());
          return;
      }
      // handleLoginForm returns true only when it has already written a page for createaccount or
      // ozadminlogin.
      if (handleLoginForm(req, rsp)) {
        return;
      }
      boolean isWebService = mngr.getWebServiceManager().getISWebService();
      String ozserverexport = req.getParameter("ozserverexport");
      String ozdsEnable = req.getParameter("ozds.enable");
      String ozdsFormat = req.getParameter("ozds.format");
      String ozdsFullPath = req.getParameter("ozds.odifullpath");
      // One slot per data-service field, true when the field is missing or invalid. [0] is set
      // when ozds.enable is not 'true'. [1] is set when ozds.format is not CSV, JSON, XML or SDM,
      // ignoring case. [2] is set when ozds.odifullpath has no '.odi'. The request is a
      // data-service call only when all three slots stay false.
      boolean[] ozdsEmpty = new boolean[3];
      boolean isOZDS = true;
      if (ozdsEnable == null || !ozdsEnable.equalsIgnoreCase("true")) ozdsEmpty[0] = true;
      if (ozdsFormat == null || (!ozdsFormat.equalsIgnoreCase("CSV") && !ozdsFormat.equalsIgnoreCase("JSON") && !ozdsFormat.equalsIgnoreCase("XML") && !ozdsFormat.equalsIgnoreCase("SDM"))) ozdsEmpty[1] = true;
      if (ozdsFullPath == null || ozdsFullPath.toLowerCase().lastIndexOf(".odi") < 0) ozdsEmpty[2] = true;
      if(ozdsEmpty[0] || ozdsEmpty[1] || ozdsEmpty[2]) {
        isOZDS = false;
      }
      // ozserverexport=true forces export handling even when all three data-service fields are
      // valid.
      if (ozserverexport != null && (ozserverexport.equalsIgnoreCase("true"))) {
        isOZDS = false;
      }
      // An enabled data service with a bad format or path is an error, not a fallback. Example:
      // ozds.enable=true with ozds.format=PDF throws here, and the outer catch logs and rethrows
      // it.
      if (!ozdsEmpty[0] && (ozdsEmpty[1] || ozdsEmpty[2])) {
    	  throw new OZServletException("OZ Dataservice is not supported.");
      }
      
      // Slot 1 is 'pathInfo' only when the request has path info or asks for the WSDL. Requests
      // without it that are not data-service calls go to handleServerExport.
      String[] params = resolveServiceParams(req);
      if (!"pathInfo".equals(params[1]) && isOZDS == false) {
          handleServerExport(req, rsp);
          return;
      }

      // A request that is not a data-service call must also carry a SOAPAction header or
      // parameter. Otherwise it goes to handleServerExport, which serves viewer export, server
      // export and the binary protocol.
      if (!hasSoapAction(req) && isOZDS == false) {
          handleServerExport(req, rsp);
          return;
      }

      // Only SOAP and data-service requests get here. The license URI check runs before the output
      // stream is opened.
      existRequestURI(req, log);
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(rsp.getOutputStream()));
      if (isOZDS) {
    	  String acceptEncoding = req.getHeader("Accept-Encoding");
    	  // Only the header is set. out is not wrapped in a GZIPOutputStream in this method.
    	  if(acceptEncoding != null && acceptEncoding.indexOf("gzip") > -1) {
              rsp.setHeader("Content-Encoding", "gzip");
    	  }
    	  // CSV is sent as text/html; XML and SDM both fall to text/xml.
    	  if(ozdsFormat.equalsIgnoreCase("csv")) {
    		  rsp.setContentType("text/html; charset=utf-8");
    	  } else if(ozdsFormat.equalsIgnoreCase("json")) {
    		  rsp.setContentType("application/json; charset=utf-8");
    	  } else {
              rsp.setContentType("text/xml; charset=utf-8");
    	  }
      } else {
          rsp.setContentType("text/xml; charset=utf-8");
      }
      
      // The same SOAP handler serves data-service calls. Without web service support even a valid
      // data-service request is rejected.
      if (isWebService) {
        soapHandler.fetchMessage(out, req, this, req.getRemoteAddr(), params);
      } else {
        throw new OZServletException("Not supported WebService."); 
      }       
    } catch (IOException e) {
      log.error(Helper.msg(10160004, "I/O Error. Fail to read or write message via network."), e);
      throw e;
    } catch (OZServletException e) {
      log.error(Helper.msg(10160005, e.getMessage()), e);
      throw e;
    } catch (Throwable t) {
      String msg = "Occured a unknown error.";
      log.error(Helper.msg(10160005, msg), t);
      throw new OZServletException(msg + " : " + t.getMessage(), t);
    }
  }

  /**
   * Header names are matched ignoring case. If no such header exists, a request parameter named
   * SOAPAction in any case also counts. Only presence matters, never the value.
   */
  private boolean hasSoapAction(OZHttpServletRequest req) {

    Enumeration en = req.getHeaderNames();
    boolean hasAction = false;
    while (en.hasMoreElements()) {
      if (en.nextElement().toString().equalsIgnoreCase("SOAPAction")) {
        hasAction = true;
        break;
      }
    }
    if (!hasAction) {
      en = req.getParameterNames();
      while (en.hasMoreElements()) {
        if (en.nextElement().toString().equalsIgnoreCase("SOAPAction")) {
          hasAction = true;
          break;
        }
      }
    }
    return hasAction;
  }

  /**
   * Reflective handle to OZReportAPI.runToServer(Object, Object, Object, Hashtable, Object). It is
   * resolved on first use and shared by every instance and both export branches below.
   */
  private static Method runToServerMethod = null;
  /**
   * Serves three kinds of request. A Hashtable in request attribute OZViewerExportParam starts a
   * viewer export. Otherwise an ozserverexport parameter starts a server export, and anything else
   * is read as a binary protocol message. Both export kinds first require the server-bind license.
   */
  private void handleServerExport(OZHttpServletRequest req, OZHttpServletResponse rsp)
  throws OZServletException, IOException {
	  Object fromViewerParam = req.getAttribute("OZViewerExportParam");
	  // Viewer exports use checkURI, which ignores the request path. The server-export branch
	  // below uses the stricter existRequestURI.
	  if(fromViewerParam != null && fromViewerParam instanceof Hashtable) {
		  useServerBind();
		  OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + "server");
		  checkURI(req, log);

	  	  try {
	  		log.debug("OZ Report api server start.");
	        Class target = Class.forName("oz.api.OZReportAPI");
	        Object obj = target.newInstance();
	        if(runToServerMethod == null) {
	      	  runToServerMethod = obj.getClass().getMethod("runToServer",
	      	    			new Class[]{Object.class, Object.class, Object.class, Hashtable.class, Object.class});
	        }
	        // The viewer's own option table goes straight to runToServer. Its result is handed
	        // back as request attribute OZViewerExportResult.
	        Hashtable result = (Hashtable)runToServerMethod.invoke(obj, new Object[]{this, req, rsp, fromViewerParam, log});
	  		req.setAttribute("OZViewerExportResult", result);
	  		log.debug("OZ Report api server finish.");
	  	} catch (Throwable e) {
	          log.error("OZ Viewer Export Error :" +  e.getLocalizedMessage(), e);
	  		req.setAttribute("OZViewerExportResult", null);
	  		req.setAttribute("OZViewerExportError", e);
	  	} 
	  } else {
	      Object exportParam = req.getParameter("ozserverexport");
	      if(exportParam != null && exportParam instanceof String) {
	    	  useServerBind();
	    	  
	    	  OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + "OZServerExport");
	    	  existRequestURI(req, log);

			  log.debug("OZ Server Export Start.");
	    	  String doServerExport = (String)exportParam;
	    	  
	    	  byte[] result = null;
	    	  byte[] export_file = null;
	    	  InputStream in = null;
		      ByteArrayOutputStream out = null;

			  boolean isDownload = true;
	    	  // Only the value 'true', in any case, runs an export. Any other value reaches the
	    	  // error at the end of this branch.
	    	  if(doServerExport.equalsIgnoreCase("true")) {
	    		  ResourceManager mngr = ResourceManager.getInstance();
	    		  // The security policy must allow server export before any other parameter is
	    		  // looked at.
	    		  if(!mngr.getSecurityPolicyManagerEx().isServerExportEnabled()) {
                    String msg = "OZ Service export serivce is not supported.";
                    log.error(msg); 
                    throw new OZServletException(msg);
	    		  }
	    		  
	    		  String filename = req.getParameter("filename");
	    		  if(filename == null) {
                    String msg = "OZ Service export file name is null.";
                    log.error(msg);
	    			throw new OZServletException(msg);
	    		  }
	    		  
	    		  filename = URLDecoder.decode(filename);
	    		  // The extension after the last dot is lower-cased and joined back on. Example:
	    		  // 'Sales.Q1.PDF' gives typ 'PDF', filenm 'Sales.Q1' and filename 'Sales.Q1.pdf'.
	    		  int index = filename.lastIndexOf(".") + 1;
	    		  String typ = filename.substring(index);
	    		  String filenm = filename.substring(0, index-1);
	    		  filename = filenm + "." + typ.toLowerCase();
	    		  
	    		  // Lookup key for the main output file in the result table: 'C:', the platform
	    		  // separator, then the normalized file name. It uses the same 'C:' prefix as the
	    		  // export.path value set further down.
	    		  String typeKey = "C:" + File.separator + filename;
	    		  String format = null;
	    		  String contentType = null;
	    		  // The extension decides both the export.format option and the response MIME
	    		  // type. JPG, GIF and PNG also clear isDownload, which later forces
	    		  // viewer.childcount to 0 for non-zip exports. Unknown extensions are rejected.
	    		  if(typ.equalsIgnoreCase("HTML")) {
	    			  format = "html";
	    			  contentType = "text/html";
	    		  } else if(typ.equalsIgnoreCase("MHT")) {
	    			  format = "mht";
	    			  contentType = "text/html";
	    		  } else if(typ.equalsIgnoreCase("PDF")) {
	    			  format = "pdf";
	    			  contentType = "application/pdf";
	    		  } else if(typ.equalsIgnoreCase("DOC")) {
	    			  format = "doc";
	    			  contentType = "application/doc";
	    		  } else if(typ.equalsIgnoreCase("PPT")) {
	    			  format = "ppt";
	    			  contentType = "application/ppt";
	    		  } else if(typ.equalsIgnoreCase("XLS")) {
	    			  format = "xls";
	    			  contentType = "application/excel";
	    		  } else if(typ.equalsIgnoreCase("HWP")) {
	    			  format = "hwp";
	    			  contentType = "application/hwp";
	    		  } else if(typ.equalsIgnoreCase("TIF")) {
	    			  format = "tif";
	    			  contentType = "image/tiff";
	    		  } else if(typ.equalsIgnoreCase("CSV")) {
	    			  format = "csv";
	    			  contentType = "text/plain";
	    		  } else if(typ.equalsIgnoreCase("TXT")) {
	    			  format = "txt";
	    			  contentType = "text/plain";
	    		  } else if(typ.equalsIgnoreCase("JPG")) {
	    			  format = "jpg";
	    			  contentType = "image/jpeg";
	    			  isDownload = false;
	    		  } else if(typ.equalsIgnoreCase("GIF")) {
	    			  format = "gif";
	    			  contentType = "image/gif";
	    			  isDownload = false;
	    		  } else if(typ.equalsIgnoreCase("PNG")) {
	    			  format = "png";
	    			  contentType = "image/png";
	    			  isDownload = false;
	    		  } else if(typ.equalsIgnoreCase("SVG")) {
	    			  format = "svg";
	    			  contentType = "image/svg+xml";
	    		  } else if(typ.equalsIgnoreCase("xlsx")) {
	    			  format = "xlsx";
	    			  contentType = "application/xlsx";
	    		  } else if(typ.equalsIgnoreCase("brl")) {
	    			  format = "brl";
	    			  contentType = "application/brl";
	    		  } else {
                    String msg = typ + " format is not suppored";
                    log.error(msg);
	    			throw new OZServletException(msg);
	    		  }

	    		  // An empty key list skips the check. Otherwise a session must already exist and
	    		  // at least one listed attribute must be non-null. Example: keys [a, b] with only
	    		  // b set. j=0 misses but is not last; j=1 finds b and breaks. An exception is
	    		  // thrown only when the last key is reached with no hit.
	    		  String[] sessionKey = mngr.getSecurityPolicyManagerEx().getServerExportSessionKeys();
	    		  if(sessionKey.length == 0) {
                    log.debug("Session does not check.");
	    		  } else {
                    OZHttpSession session = req.getSession(false);
                    if(session == null) {
                        String msg = "session is null.";
                        log.error(msg);
                        throw new OZServletException(msg);
                    }
                    int j;
                    for(j = 0; j < sessionKey.length; j++) {
					  if(session.getAttribute(sessionKey[j]) != null) {
						  break;  
					  }
					  if(j==(sessionKey.length-1)) {
						  String msg = "Session key ["+sessionKey[j]+"] is null.";
						  log.error(msg);
						  throw new OZServletException(msg);
					  }
                    }
                    log.debug("session check is successed.");
	    		  }
	    		  
	    		  String acceptEncoding = req.getHeader("Accept-Encoding");
	    		  String doGzip = req.getParameter("gzipcontent");
	    		  String content_encoding = null;
	    		  // gzipcontent=false always turns compression off. Otherwise gzip is used when
	    		  // Accept-Encoding mentions gzip.
	    		  boolean isGzip = (doGzip != null && doGzip.equalsIgnoreCase("false")) ? 
	    			 false : (acceptEncoding != null && acceptEncoding.indexOf("gzip") > -1) ? 
	    			 true : false;
	    		  // PDF, TIF and SVG are never compressed, even when the client accepts gzip.
	    		  if(isGzip && 
	    			  (format.equalsIgnoreCase("pdf") || format.equalsIgnoreCase("tif") 
	    			   || format.equalsIgnoreCase("svg"))){
	    			  isGzip = false;
	    		  }
	    		  // The header is set before the output branch is chosen. The zip branch later
	    		  // overrides it with 'identity', because its archive is not gzip-compressed.
	    		  if(isGzip) rsp.setHeader("Content-Encoding", "gzip"); 
	    		  
	    		  String exportview = req.getParameter("exportview");
	    		  // Despite its name, isInline is true unless exportview=true, and true selects
	    		  // 'attachment'. So exportview=true yields an inline response, and any other
	    		  // value, or none, yields an attachment. Zip output is only possible in the
	    		  // attachment case.
	    		  boolean isInline = exportview != null ?
	    		      exportview.equalsIgnoreCase("true") ? false : true : true;
	    		  
	    		  boolean isZip = false;
	    		  String disposition = "inline";
	    		  if(isInline) {
	    			  disposition = "attachment";
	    			  String exportzip = req.getParameter("exportzip");
		        	  isZip = exportzip != null ?
		        			exportzip.equalsIgnoreCase("true") ? true : false : false;
	    		  }  
	    		        	  
	    		  Hashtable params = new Hashtable();
	    		  
	    		  // Every parameter except the four control names is copied into the option table,
	    		  // URL-decoded. Later puts below override copied entries of the same name, such
	    		  // as export.format.
	    		  for(Enumeration e = req.getParameterNames(); e.hasMoreElements(); )
					{
						String name = (String)e.nextElement();
						
						if(!name.equalsIgnoreCase("ozserverexport")
							 && !name.equalsIgnoreCase("filename")
							 && !name.equalsIgnoreCase("exportview")
                             && !name.equalsIgnoreCase("exportzip"))
						{
							log.debug(name + "=" + URLDecoder.decode(req.getParameter(name)));
							params.put(name, URLDecoder.decode(req.getParameter(name)));
						}
					}
	    		  String useragent = req.getHeader("user-agent");
	    		  
                  boolean ieOldVer = false;
                  // For agents containing 'MSIE', the digits right after 'MSIE ' are parsed as the
                  // major version. Six or below marks an old version, and so does an unparsable
                  // value, which becomes -1. Example: 'MSIE 7.0;' parses '7', so ieOldVer is
                  // false; 'MSIE 6.0' gives true. Agents without MSIE stay false.
                  if (useragent.indexOf("MSIE") != -1){

                      String verStr = "MSIE ";
                      String ver = useragent.substring(useragent.indexOf(verStr) + verStr.length());
                   
                      int ver_ = 0;
                      if (ver != null && ver.length() != 0) {
                          int i;
                          
                           for(i=0;Character.isDigit(ver.charAt(i));i++){
                           }
                          try {
                              ver_ = Integer.parseInt(ver.substring(0, i));
                          } catch (NumberFormatException nfe) {
                              ver_ = -1;
                          }  
                          
                      } else {
                          ver_ = -1;
                      }
                      
                      if (ver_ > 6) {
                          ieOldVer = false;
                      } else {
                          ieOldVer = true;
                      }
  
                  }
                  // 'MSIE 5.5' is singled out because later branches send its Content-Disposition
                  // without a disposition type. Any other MSIE or Trident agent gets 'MSIE', and
                  // all other agents an empty string.
                  String ie_ver = "";
	    		  if (useragent.indexOf("MSIE 5.5") > -1) {
	    			  ie_ver = "MSIE 5.5";
	    		  } else if (useragent.indexOf("MSIE") > -1 || useragent.indexOf("Trident") > -1){
	    			  ie_ver = "MSIE";
	    		  }
	    		  
                  // Built from the context path, the servlet path and the current thread's hash
                  // code. Images stored in the session under '<hash>_contains_img_...' share this
                  // prefix, and doImageSessionProcess serves them back when the browser requests
                  // this URL with the rest appended.
                  String ie_image_url = req.getContextPath() + req.getServletPath() + "?ie_image_url=" + Thread.currentThread().hashCode() + "_contains_img_";
	    		  // Browser hints go only to HTML and MHT exports. The image URL is added only for
	    		  // inline output to an MSIE or Trident agent.
	    		  if(format.equalsIgnoreCase("HTML") || format.equalsIgnoreCase("MHT")) {
                      params.put("client_browser", ie_ver);
                      params.put("ie_old_version", String.valueOf(ieOldVer));
                      if (!disposition.equals("attachment") && ie_ver.indexOf("MSIE") > -1) {
                          params.put("ie_image_url", ie_image_url);
                      }
	    		  }
	    		  
	    		  // Fixed options: export.path is always 'C:/', export.filename is the normalized
	    		  // name and information.debug is forced to 'debug'. These replace any copied
	    		  // parameter with the same name.
	    		  params.put("export.format", format);                  
	    		  params.put("export.path", "C:/");                  
	    		  params.put("export.filename", filenm + "." + typ.toLowerCase());
	    		  params.put("information.debug", "debug");
	    		  // For a single-file result, multi-page TIFF and SVG and one-file saving are
	    		  // requested. A zip export leaves these unset.
	    		  if(!isZip) {
	    			  params.put("tiff.savemultipage", "true");
	    			  params.put("export.saveonefile", "true");
	    			  params.put("svg.savemultipage", "true");
	    		  }

	    		  // Image formats outside a zip drop child reports by forcing viewer.childcount to
	    		  // 0, so no child options are added below.
	    		  if(!isZip && !isDownload){
	    			  if(params.containsKey("viewer.childcount"))
	    				  params.remove("viewer.childcount");
	    			  
	    			  params.put("viewer.childcount", "0");
	    		  }
	    		  
	    		  // For each child 1 to viewer.childcount, prefixed copies of the export options
	    		  // are added (child1., child2., ...). A non-numeric count becomes 0 and adds
	    		  // none. Example: count 2 and format pdf add child1.export.format=pdf and
	    		  // child2.export.format=pdf, among others.
	    		  if(params.containsKey("viewer.childcount")) {
	    			  int cCount =0; 
	    			  String prefix = "child";
	    			  try {
	    				  cCount = Integer.parseInt((String)params.get("viewer.childcount"));
	    			  } catch(NumberFormatException e) {
	    				  cCount = 0;
	    			  }	    			  
	    			  
	    			  for(int i = 0; i < cCount; i++) {
	    				  String __child = prefix + (i+1);
	    				  params.put(__child + ".export.format", format);
	    				  params.put(__child + ".export.path", "C:/");
	    				  params.put(__child + ".information.debug", "debug");
	    				  if(!isZip) {
	    					  params.put(__child + ".export.filename", filenm + "." + typ.toLowerCase());
	    					  params.put(__child + ".tiff.savemultipage", "true");
	    	    			  params.put(__child + ".export.saveonefile", "true");
	    	    			  params.put(__child + ".svg.savemultipage", "true");
	    				  }
	    			  }
	    		  }
	    		  
	              // reportCheckTime is a one-slot out parameter the cache calls fill with a
	              // timestamp. Later code reads -1 as 'no validator'.
	              Hashtable reportCacheKey = null;
	              long[] reportCheckTime = {0};
	    		  try {
	            	  CacheFrameworkManager cFramworkManager = ResourceManager.getInstance().getCacheFramworkManager();
	            	  
	            	  byte[] cache_result = null;
	            	  // Only non-zip exports are cached. The key is a clone of params taken before
	            	  // the export runs. cacheKeys is reset for this export, and runForViewer
	            	  // appends to that same field.
	            	  if (!isZip && cFramworkManager.isEnabled()){
	            		  reportCacheKey = (Hashtable)params.clone();
	            		  cacheKeys = new Vector();
	            		  cache_result = cFramworkManager.getReportCache().getCachedData(reportCacheKey, req, reportCheckTime);
	            		  // No cached data together with a negative check time is answered with
	            		  // 304, without running the export or writing a body.
	            		  if (cache_result == null && reportCheckTime[0] < 0){
	                          rsp.setStatus(304);
	            			  log.debug("OZ Server Export finish.");
	            			  return;
	            		  }   
	            	  }
	            	  
	            	  log.debug("Export start.");
	            	  
	            	  Hashtable result_t = null;
	            	  // The report engine runs only on a cache miss. On a hit, result_t stays null
	            	  // and only cache_result is used below.
	            	  if (cache_result == null) {
	            		  Class target = Class.forName("oz.api.OZReportAPI");
	            		  Object obj = target.newInstance();
	            		  if(runToServerMethod == null) {
	            			  runToServerMethod = obj.getClass().getMethod("runToServer",
	            					  new Class[]{Object.class, Object.class, Object.class, Hashtable.class, Object.class});
	            		  }
	            		  
	            		  result_t = (Hashtable)runToServerMethod.invoke(obj, new Object[]{this, req, rsp, params, log});
	            	  }
	            		  // Non-zip HTML to a browser that is neither MSIE nor Trident: the page
	            		  // bytes are sent as they are, compressed when gzip was chosen.
	            		  if(!isZip && format.equalsIgnoreCase("HTML")){
	            			  if (ie_ver.indexOf("MSIE") == -1) {
                                  if(cache_result == null){
	            	        		  result = (byte[])result_t.get(typeKey);
	            	        		  result = compressIfNeeded(result, isGzip, log);
	            	        		  if (result != null){
	            	        			  rsp.setContentType(contentType);
	            	        			  rsp.setHeader("Content-Disposition", disposition + "; filename=" + filename + ";");
	            	        			  // After putCachedData, reportCheckTime[0] holds the
	            	        			  // validator time, and -1 means none. The weak ETag is
	            	        			  // 'W/' + time + '-' + byte length; for example time 1000
	            	        			  // and 2048 bytes give W/1000-2048.
	            	        			  if (cFramworkManager.isEnabled()){
	            	        				  cFramworkManager.getReportCache().putCachedData(reportCacheKey, cacheKeys, result, reportCheckTime, null);
	            	        				  if (reportCheckTime[0] != -1){
	            	        		        	  rsp.setHeader("ETag", "W/" + reportCheckTime[0] + "-" + result.length);
	            	        		        	  rsp.setHeader("Last-Modified", (new java.util.Date(reportCheckTime[0])).toGMTString());
	            	        				  }
	            	        			  }
	            	        	      	  OutputStream out_s = rsp.getOutputStream();
	            	        	    	  out_s.write(result);
	            	        	    	  out_s.close();
	            	        		  } else {
	            	        			  // A result table without the typeKey entry means the
	            	        			  // main file is missing, and the request fails.
	            	        			  throw new OZServletException("export file key is not exist -> " + typeKey);
	            	        		  }
	            	        	  } else {
	            	        		  // Cache hit: the cached bytes are sent with ETag and
	            	        		  // Last-Modified taken from the cache's check time.
	            	        		  log.info("ServerBind cache data was used.");
	            	        		  rsp.setContentType(contentType);
	            	        		  rsp.setHeader("Content-Disposition", disposition + "; filename=" + filename + ";");
      	        				      rsp.setHeader("ETag", "W/" + reportCheckTime[0] + "-" + cache_result.length);
      	        				      rsp.setHeader("Last-Modified", (new java.util.Date(reportCheckTime[0])).toGMTString());
      	                	          OutputStream out_s = rsp.getOutputStream();
      	                	          out_s.write(cache_result);
      	                	    	  out_s.close();
	            	        	  }
	            			  } else {
		            	          if(cache_result == null) {		            		  		
		            	        	  // MSIE or Trident inline HTML: each result entry whose key
		            	        	  // contains 'contains_img_' is stored in the session, where
		            	        	  // doImageSessionProcess can serve it. getSession() creates a
		            	        	  // session when none exists.
		            	        	  if (disposition.equalsIgnoreCase("inline")){
		            	        		  result = (byte[])result_t.get(typeKey);
		            	        		  result = compressIfNeeded(result, isGzip, log);
		            	        		  contentType = "text/html";
		            	        		  rsp.setContentType(contentType);
		            	        		  rsp.setHeader("Content-Disposition", disposition + "; filename=" + filename + ";");
		            	        		  Iterator keys = result_t.keySet().iterator();
		            	        		  String containsImg = null;
		            	        		  String imgSessionKey = null;
		            	        		  int imgIndex = -1;
                                          OZHttpSession session = req.getSession();
                                          Hashtable currentSessionImg = new Hashtable();
		            	        		  while(keys.hasNext()) {
		            	        			  containsImg = (String)keys.next();
                                              imgIndex = containsImg.indexOf("contains_img_");
		            	        			  if (imgIndex > -1){
		            	        				  // Session key: thread hash, '_', then the key from
		            	        				  // 'contains_img_' onward. It matches the
		            	        				  // ie_image_url prefix passed to the export.
		            	        				  imgSessionKey = Thread.currentThread().hashCode() + "_" + containsImg.substring(imgIndex);
		            	        				  byte[] imageData = (byte[])result_t.get(containsImg);
                                                  session.setAttribute(imgSessionKey, imageData);
                                                  currentSessionImg.put(imgSessionKey, imageData);
                                                  log.debug("session image key = " + imgSessionKey + ", image Data length = " + imageData.length);
		            	        			  }
		            	        		  }
		            	        		  if (cFramworkManager.isEnabled()) {
			            	        		  // The session images are handed to the cache along
			            	        		  // with the page.
			            	        		  cFramworkManager.getReportCache().putCachedData(reportCacheKey, cacheKeys, result, reportCheckTime, currentSessionImg);
		        	        				  if (reportCheckTime[0] != -1) {
			            	        		      rsp.setHeader("ETag", "W/" + reportCheckTime[0] + "-" + result.length);
				            	        		  rsp.setHeader("Last-Modified", (new java.util.Date(reportCheckTime[0])).toGMTString());
		        	        				  }
		            	        		  }
		            	        		  OutputStream out_s = rsp.getOutputStream();
		            	        	      out_s.write(result);
		            	        	      out_s.close();
		            	        	  }else{
		            	        		  // MSIE or Trident attachment: the HTML is rewrapped as a
		            	        		  // MIME multipart/related message (MHT). The page is cut
		            	        		  // at its <title> tag and given a fresh head with a UTF-8
		            	        		  // meta tag. '=' becomes '=3D' because the part is
		            	        		  // declared quoted-printable.
		            	        		  StringBuffer header = new StringBuffer();
		            	        		  String html = new String((byte[])result_t.get(typeKey), "UTF-8");
		            	        		  String msg = "<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" +
		            	        		  	html.substring(html.indexOf("<title>"));
		            	        		  String contentsMsg = StringUtil2.replaceAll(msg, "=", "=3D");
		            	        		  ByteArrayOutputStream boas = new ByteArrayOutputStream();
		            	        		  // Top-level MIME headers. Every part below is delimited
		            	        		  // by 'boundary_ozozozoz' and the message closes with
		            	        		  // that boundary followed by '--'.
		            	        		  header.append("From: <Saved by OZ Report Viewer>").append("\n");
		            	        		  header.append("Subject: OZ Report Viewer").append("\n");
		            	        		  header.append("MIME-Version: 1.0").append("\n");
                                          header.append("Content-Type: multipart/related; type=\"text/html\"; charset=\"utf-8\"; boundary=\"boundary_ozozozoz\"").append("\n").append("\n");
                                          
		            	        		  header.append("--boundary_ozozozoz").append("\n");
		            	        		  header.append("Content-Type: text/html;charset=utf-8").append("\n");
		            	        		  header.append("Content-Transfer-Encoding: quoted-printable").append("\n");
		            	        		  header.append("Content-Location: ").append(typeKey).append("\n");
		            	        		  header.append("\n");
		            	        		  boas.write(header.toString().getBytes());
		            	        		  header.setLength(0);

		            	        		  // Old MSIE versions get the page with no DOCTYPE line.
		            	        		  if (ieOldVer) {
                                              header.append(contentsMsg).append("\n").append("\n");
		            	        		  } else {
                                              header.append("<!DOCTYPE HTML PUBLIC  \"-//W3C//DTD HTML 4.01//EN\">").append("\n").append(contentsMsg).append("\n").append("\n");
		            	        		  }
		            	        		  boas.write(header.toString().getBytes("UTF-8"));
		            	        		  header.setLength(0);
		            	        		  String key = null;
		            	        		  byte[] imgByte = null;
                                          String strImgKey = null;
                                          // Keys that start with 'C:' plus the separator, compared
                                          // upper-cased, are rewritten as './name' for
                                          // Content-Location. Every entry other than the main page
                                          // becomes a base64 image/jpg part. Example: with '\' as
                                          // separator, key 'C:\img1.jpg' becomes './img1.jpg'.
                                          String imgKeyPrefix = "C:" + File.separator;
		            	        		  for(Iterator i = result_t.keySet().iterator(); i.hasNext();){
		            	        			  key = (String)i.next();
                                              strImgKey = key;
                                              if (key.toUpperCase().startsWith(imgKeyPrefix)) {
                                                strImgKey = "./" + key.substring(imgKeyPrefix.length());
                                              }
		            	        			  if(!key.equals(typeKey)){
		            	        				  header.append("--boundary_ozozozoz").append("\n");
		            	        				  header.append("Content-Type: image/jpg").append("\n");
		            	        				  header.append("Content-Transfer-Encoding: base64").append("\n");
		            	        				  header.append("Content-Location: http://").append(strImgKey).append("\n").append("\n");
		            	        				  header.append(base64Encode((byte[])result_t.get(key))).append("\n").append("\n");
		            	        			  }
		            	        		  }
		            	        		  header.append("--boundary_ozozozoz--");
		            	        		  boas.write(header.toString().getBytes());
		            	        		  contentType = "message/rfc822";
		            	        		  
		            	        		  rsp.setContentType(contentType);
		            	        		  rsp.setContentLength(boas.size());
		            	        		  // The MHT is served as message/rfc822, and a '.html'
		            	        		  // name becomes '.mht'.
		            	        		  filename = StringUtil2.replace(filename, ".html", ".mht");
		                	        	  if (ie_ver.indexOf("MSIE 5.5") > -1) {
                                              rsp.setHeader("Content-Disposition", "filename=" + filename + ";");
		                	        	  } else {
                                              rsp.setHeader("Content-Disposition", disposition + "; filename=" + filename + ";");
		                	        	  }
		            	        		  
		            	        		  byte[] mhtData = boas.toByteArray();
		            	        		  // The assembled MHT is compressed when gzip was chosen
		            	        		  // before it is cached and written.
		            	        		  mhtData = compressIfNeeded(mhtData, isGzip, log);

		            	        		  if (cFramworkManager.isEnabled()){
		            	        			  cFramworkManager.getReportCache().putCachedData(reportCacheKey, cacheKeys, mhtData, reportCheckTime, null);
			        	        			  if (reportCheckTime[0] != -1) {
		            	        		          rsp.setHeader("ETag", "W/" + reportCheckTime[0] + "-" + mhtData.length);
			            	        		      rsp.setHeader("Last-Modified", (new java.util.Date(reportCheckTime[0])).toGMTString());
			        	        			  }
		            	        		  }
		            	        		  OutputStream oos = rsp.getOutputStream();
		            	        		  oos.write(mhtData, 0, mhtData.length);
		            	        		  oos.flush();
		            	        		  oos.close();
		            	        	  }
	            	        	  } else {
	            	        		  log.info("ServerBind cache data was used.");
	            	        		  // Cache hit for MSIE or Trident HTML: the type is picked
	            	        		  // again from the disposition, as in the uncached branch.
	            	        		  // Inline means text/html; attachment means message/rfc822
	            	        		  // with a '.mht' name.
	            	        		  if (disposition.equalsIgnoreCase("inline")){
	            	        			  contentType = "text/html";
	            	        		  } else {
	            	        			  filename = StringUtil2.replace(filename, ".html", ".mht");
	            	        			  contentType = "message/rfc822";
	            	        		  }
		            	        	  rsp.setContentType(contentType);
		            	        	  rsp.setContentLength(cache_result.length);
		            	        	  
		        	        	  	  if (ie_ver.indexOf("MSIE 5.5") > -1) {
	                                      rsp.setHeader("Content-Disposition", "filename=" + filename + ";");
			                	      } else {
	                                      rsp.setHeader("Content-Disposition", disposition + "; filename=" + filename + ";");
			                	      }
		        	        	  rsp.setHeader("ETag", "W/" + reportCheckTime[0] + "-" + cache_result.length);
		        	        	  rsp.setHeader("Last-Modified", (new java.util.Date(reportCheckTime[0])).toGMTString());
		        	        	  OutputStream out_p = rsp.getOutputStream();
		        	        	  out_p.write(cache_result, 0, cache_result.length);
		        	        	  out_p.flush();
		        	        	  out_p.close();
	            	          }
	            			  }
	            		  } else {
	            			  // All formats except HTML. imgCacheBack collects session images so
	            			  // they can be stored with the cached result.
	            			  Hashtable imgCacheBack = new Hashtable();
	            			  if(!isZip && format.equalsIgnoreCase("MHT")){
	            				  // Non-zip MHT: browsers that are neither MSIE nor Trident get
	            				  // the name renamed to '.html'. For MSIE or Trident, attachments
	            				  // are typed message/rfc822, and uncached inline output stores
	            				  // its images in the session as in the HTML branch.
	            				  if (ie_ver.indexOf("MSIE") == -1) {
                                      filename = StringUtil2.replace(filename, ".mht", ".html");
	            				  } else {
                                      if (disposition.equals("attachment")) {
                                          contentType = "message/rfc822";
                                      } else if (cache_result == null){
	            	        		      Iterator keys = result_t.keySet().iterator();
	            	        		      String keystring = null;
	            	        		      String imgSessionKey = null;
	            	        		      int imgIndex = -1;
                                          OZHttpSession session = req.getSession();
		            	        		  while(keys.hasNext()) {
		            	        		  	  keystring = (String)keys.next();
                                              imgIndex = keystring.indexOf("contains_img_");
		            	        			  if (imgIndex > -1){
		            	        				  imgSessionKey = Thread.currentThread().hashCode() + "_" + keystring.substring(imgIndex);
		            	        				  byte[] imageData = (byte[])result_t.get(keystring);
                                                  session.setAttribute(imgSessionKey, imageData);
		            	        				  imgCacheBack.put(imgSessionKey, imageData);
		            	        			  }
		            	        		  } 
	            	        	  	  } 
	            				  }
	            			  }
	            			  if(cache_result == null) {
		        	        	  int size = result_t.size();
		        	        	  // With zip requested and more than one entry, every entry goes
		        	        	  // into an in-memory zip, named by the key's text after its last
		        	        	  // backslash. A non-empty zip.encoding is passed to the
		        	        	  // ZipOutputStream constructor.
		        	        	  if(isZip && size > 1) {
		        	        		  String encoding = req.getParameter("zip.encoding");
		        	        		  encoding = encoding != null ? encoding : "";
			        	              ZipOutputStream zipOut = null;
			        	              ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			        	              try {
			        	                  if (!StringUtil2.isEmpty(encoding)){
			        	                      zipOut = new ZipOutputStream(byteOut, encoding);
			        	                  }else {
			        	                      zipOut = new ZipOutputStream(byteOut);
			        	                  }
			        	    
			        	                  Enumeration keys = result_t.keys();
			        	                  String key = null;
			        	                  while(keys.hasMoreElements()){
			        	                      key =(String)keys.nextElement();
			        	                      byte[] data = (byte[])result_t.get(key);
			        	                      ZipEntry zipEntry = new ZipEntry(
			        	    	                      key.substring(key.lastIndexOf("\\")+1, key.length()));
			        	                      zipOut.putNextEntry(zipEntry);
			        	                      zipOut.write(data, 0, data.length);
			        	                      zipOut.closeEntry();
			        	                  }
			        	              } catch (Exception e) {
			        	              } finally {
			        	            	  if(zipOut != null)
				        	                  try {
				        	    				zipOut.close();
				        	    			} catch (Exception e) {
				        	    			}                  
			        	              }
			        	              result = byteOut.toByteArray();
		        	        	  } else {
		        	        		  // A single file is taken by typeKey and compressed when gzip
		        	        		  // was chosen. Its length is set after compression.
		        	        		  result = (byte[])result_t.get(typeKey);
		        	        		  result = compressIfNeeded(result, isGzip, log);
		        	        	  }
		        	        	  
		        	        	  if (result == null){
		        	        		  throw new OZServletException("export file key is not exist -> " + typeKey); 
		        	        	  } else {
			        			      rsp.setContentLength(result.length);
			        	        	  if(isZip && size > 1){
			        	        		  rsp.setHeader("Content-Encoding", "identity"); 
			        	        		  rsp.setContentType("application/zip");
			        	        		  // The extension is swapped for '.zip'; for example
			        	        		  // 'report.pdf' becomes 'report.zip'.
			        	        		  int idx3 = filename.lastIndexOf(".");
             	            		      filename = filename.substring(0, idx3) + ".zip";
                  	            	} else {
                      		      		  rsp.setContentType(contentType);
                      	            }
			        	        	  
			        	        	  // MSIE agents get the name passed through FileNameEncoder
			        	        	  // with UTF-8, and 5.5 gets it without a disposition type.
			        	        	  // Other agents get the UTF-8 bytes reread as ISO-8859-1, one
			        	        	  // header character per byte.
			        	        	  if (ie_ver.indexOf("MSIE 5.5") > -1) {
			        	    			  filename = FileNameEncoder.encode(filename, "UTF-8");
	                                      rsp.setHeader("Content-Disposition", "filename=" + filename + ";");
			        	        	  } else if (ie_ver.indexOf("MSIE") > -1) {
			        	        		  filename = FileNameEncoder.encode(filename, "UTF-8");
	                                      rsp.setHeader("Content-Disposition", disposition + "; filename=" + filename + ";");
			        	        	  } else {
			        	        		  filename = new String(filename.getBytes("UTF-8"), "8859_1");
	                                      rsp.setHeader("Content-Disposition", disposition + "; filename=" + filename + ";");
			        	        	  }
			        	        	  
			        	        	  // Zip archives are never cached. Other results are stored
			        	        	  // with any session images collected above.
			        	        	  if (!isZip && cFramworkManager.isEnabled()){
	    	        		              cFramworkManager.getReportCache().putCachedData(reportCacheKey, cacheKeys, result, reportCheckTime, imgCacheBack);
	    	        				      if (reportCheckTime[0] != -1){
	    	        		        	      rsp.setHeader("ETag", "W/" + reportCheckTime[0] + "-" + result.length);
	    	        		        	      rsp.setHeader("Last-Modified", (new java.util.Date(reportCheckTime[0])).toGMTString());
	    	        				      }
		            	        	  }
			        	        	  OutputStream out_s2 = rsp.getOutputStream();
                      	              out_s2.write(result, 0, result.length);
                      	              out_s2.close();
		        	        	  }
		        	          } else {
		        	        	  // Cache hit for other formats: the cached bytes are sent with
		        	        	  // the current content type and validators from the cache's check
		        	        	  // time.
		        	        	  log.info("ServerBind cache data was used.");
	    			        	  rsp.setContentLength(cache_result.length);
	        	        		  rsp.setContentType(contentType);
	        	        		  
	        	        		  filename = FileNameEncoder.encode(filename, "UTF-8");
	        	        		  if (ie_ver.indexOf("MSIE 5.5") > -1) {
                                      filename = FileNameEncoder.encode(filename, "UTF-8");
                                      rsp.setHeader("Content-Disposition", "filename=" + filename + ";");
			        	          } else if (ie_ver.indexOf("MSIE") > -1) {
                                      filename = FileNameEncoder.encode(filename, "UTF-8");
                                      rsp.setHeader("Content-Disposition", disposition + "; filename=" + filename + ";");
			        	          } else {
			        	        	  filename = new String(filename.getBytes("UTF-8"), "8859_1");
                                      rsp.setHeader("Content-Disposition", disposition + "; filename=" + filename + ";");
			        	          }
		        	        	  rsp.setHeader("ETag", "W/" + reportCheckTime[0] + "-" + cache_result.length);
		        	        	  rsp.setHeader("Last-Modified", (new java.util.Date(reportCheckTime[0])).toGMTString());
		        	              OutputStream out_s2 = rsp.getOutputStream();
		        	        	  out_s2.write(cache_result, 0, cache_result.length);
		        	        	  out_s2.close();
		        	          }
	            		  }

	            	  log.debug("Export finish.");
	    		  } catch (Throwable t) { // Catching Error 처리
			    		log.error("OZ Server Export Error :" +  t.getLocalizedMessage(), t);
			    		throw new OZServletException(t);
			    	}
	    		  log.debug("OZ Server Export finish.");
	        } else {
	        	// Reached when ozserverexport has any value other than 'true'.
	        	String serverexportopt = "OZ Server Export option is false.";
	        	log.error(serverexportopt);
    	    	throw new OZServletException(serverexportopt);
	        }
      } else {
    	  // binary message protocol request
    	  DataInputStream in = new DataInputStream(req.getInputStream());
    	  // The body is read as a protocol message and the reply is written straight to the
    	  // response stream, without HTTP-level error codes.
    	  DataOutputStream out = new DataOutputStream(rsp.getOutputStream());
    	  OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + "." + "server");
    	  try {
    	    // A failed license URI check is sent inside the protocol, not as an HTTP error. The
    	    // reply is the protocol version int, the OZCPExceptionMessage class name, then the
    	    // message, so the client decodes it like any reply. Errors while writing this are
    	    // ignored.
    	    existRequestURI(req, log);
    	  } catch(Throwable t) {
    		try {
                OZDataOutputStream oos = new OZDataOutputStream(out);
                oos.writeInt(OZFrameworkConst.OZOLAP_CP_VERSION);
                oos.writeString (OZCPExceptionMessage.class.getName());
      	    	OZCPExceptionMessage msg = new OZCPExceptionMessage(13001000, t.getMessage());
      	    	msg.write(oos);
      	    	oos.flush();
    		} catch (Throwable t2) {
    		}
    		return;
    	  }
    	  
        
    	  // The same handler as runForViewer, but with the live request streams, both boolean
    	  // flags false and no return-parameter holder.
    	  msghandler.fetchMessage(in, out, null, this, req.getSession(false), req, rsp, req.getRemoteAddr(), false, false, null);
      }
    }
  }

    /**
     * Collects cache keys from msghandler while runForViewer runs with caching on.
     * handleServerExport sets it to a new Vector before each cached export and passes it to
     * putCachedData.
     */
    private Vector cacheKeys = null;

    /**
     * Runs one binary protocol request held in memory and returns the reply bytes. The req and rsp
     * arguments must be an OZHttpServletRequest and an OZHttpServletResponse, since they are cast
     * unchecked.
     */
    public byte[] runForViewer(byte[] request, Object req, Object rsp, Hashtable addParamMap) throws IOException {
    	OZHttpServletRequest request0 = (OZHttpServletRequest)req;
    	OZHttpServletResponse rsp0 = (OZHttpServletResponse)rsp;
    	
    	OZHttpSession session = request0.getSession(false);
    	if(session != null) {
    		Enumeration keys = session.getAttributeNames();
    		if(addParamMap == null)
    			addParamMap = new Hashtable();
    		
    		while(keys.hasMoreElements()) {
    			String key = (String)keys.nextElement();
    			Object value = session.getAttribute(key);
    			if(value instanceof String)
        			addParamMap.put(key, (String)value);
    		}
    	}
    	
    	ByteArrayInputStream bais = new ByteArrayInputStream(request);
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataInputStream in = new DataInputStream(bais);
    	DataOutputStream out = new DataOutputStream(baos);
    	// With caching on, returnParams is a one-slot holder for an out-value. When msghandler
    	// fills it, the first element joins cacheKeys, so the export that triggered this call
    	// stores the key with its cached result.
    	if (ResourceManager.getInstance().getCacheFramworkManager().isEnabled()) {
    		Vector[] returnParams = new Vector[]{new Vector()};
    		msghandler.fetchMessage(in, out, null, this, request0.getSession(false), request0, rsp0, request0.getRemoteAddr(), true, true, returnParams);
    		out.flush();
    		
    		if (returnParams[0].size() > 0){
                cacheKeys.add(returnParams[0].elementAt(0)); 
    		}
    	} else {
    		msghandler.fetchMessage(in, out, null, this, request0.getSession(false), request0, rsp0, request0.getRemoteAddr(), true, true, null);
    	}
		return baos.toByteArray();
    }
    
    
    /**
     * Only web console paths are handled, and only when the console is enabled. Other DELETE
     * requests return without writing anything.
     */
    protected void doDelete(final OZHttpServletRequest req, final OZHttpServletResponse rsp, OZServletContext context)
    throws OZServletException, IOException {
        this.servletContext = context;
        boolean isWebConsole = isWebConsolePath(req);
        if (isWebconsole && isWebConsole) {
          handleWebConsoleRequest(req, rsp, context);
        }
    }

    /**
     * Same rule as doDelete: only console OPTIONS requests are served, and others get no body from
     * this method.
     */
    protected void doOptions(final OZHttpServletRequest req, final OZHttpServletResponse rsp, OZServletContext context)
    throws OZServletException, IOException {
        this.servletContext = context;
        boolean isWebConsole = isWebConsolePath(req);
        if (isWebconsole && isWebConsole) {
          handleWebConsoleRequest(req, rsp, context);
        }
    }

    /**
     * Same rule as doDelete: only console PUT requests are served, and others return untouched.
     */
    protected void doPut(final OZHttpServletRequest req, final OZHttpServletResponse rsp, OZServletContext context)
    throws OZServletException, IOException {
        this.servletContext = context;
        boolean isWebConsole = isWebConsolePath(req);
        if (isWebconsole && isWebConsole) {
          handleWebConsoleRequest(req, rsp, context);
        }
    }
    
    /**
     * Path info containing '/v1/' or '/oauth/' anywhere marks a console API call. Null or empty
     * path info never does. Example: '/api/v1/users' matches, and '/ODIService' does not.
     */
    private boolean isWebConsolePath(OZHttpServletRequest req) {
      String webConsolePrefix = null;
      boolean isWebConsole = false;
      String path = req.getPathInfo();
      if (StringUtil2.isEmpty(path)) return false;

      if (!isWebConsole && path.startsWith ("/v1/")) {
        isWebConsole = true;
      }
      if (!isWebConsole && path.contains ("/v1/")) {
        isWebConsole = true;
      } 

      if (!isWebConsole && path.startsWith ("/oauth/")) {
        isWebConsole = true;
      }
      
      if (!isWebConsole && path.contains ("/oauth/")) {
        isWebConsole = true;
      } 

      return isWebConsole;
    }

    /**
     * A new WebConsoleHandler serves each request. Any Throwable it raises becomes a 400 with a
     * JSON body holding 'error' and 'error_description', plus wildcard CORS headers. Failures
     * while writing that error are ignored.
     */
    private void handleWebConsoleRequest(OZHttpServletRequest req, OZHttpServletResponse rsp, OZServletContext context) throws OZServletException, IOException {

        try {
            WebConsoleHandler handler = new WebConsoleHandler();
            handler.service (req, rsp, context);
        } catch (Throwable t) {
            Throwable th = t;
            OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + "server");
            log.error("OZ WEBConsole Error :" +  th.getLocalizedMessage(), th);
            try{
                JSONObject errorValue = new JSONObject();
                errorValue.put("error", "invalid_request");
                errorValue.put("error_description", "The type of the parameter or its value do not meet the protocol requirements");

                rsp.setStatus(400);
                rsp.setHeader("Access-Control-Allow-Origin", "*");
                rsp.setHeader("Access-Control-Allow-Methods", "*");
                rsp.setHeader("Access-Control-Allow-Headers", "*");
                rsp.setHeader("Access-Control-Max-Age", "8600");
                
                rsp.setContentType("text/csv; charset=utf-8");
                
                PrintWriter writer = null;
                try {
                    writer = rsp.getWriter ();
                    
                    writer.print(errorValue.toString());
                    writer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (writer != null) {
                        writer.close();
                    }
                }
            } catch (Exception e) {
              
            }
        }
    }
    
    /**
     * Time of the first entry in the jar holding the console resources. It is read once and
     * shared. 0 means not read yet; it stays 0 when reading fails, so the next request tries
     * again.
     */
    static long jarTimestamp = 0L;
    /**
     * Streams one console file from the classpath under /oz/webconsole/. It uses a jar-wide ETag
     * and gzip when accepted. Every exception is logged and both streams are closed in finally.
     */
    private void sendWebConsoleResource(OZHttpServletRequest req, OZHttpServletResponse rsp, String resourceName, String resourceType) {
      OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + "server");
      String resourcePath = "/oz/webconsole/" + resourceName;
      InputStream inputStream = null;
      OutputStream outputStream = null;
      try {
        if (jarTimestamp == 0) {
          try {
          URL url = getClass().getResource(resourcePath);
          // For a resource inside a jar, the URL's file part has the form
          // 'file:/path/x.jar!/oz/...'. Characters from index 6 up to '.jar' are kept, which drops
          // 'file:/'. Example: 'file:/C:/a/x.jar!/...' gives 'C:/a/x.jar'. '%20' becomes a space,
          // and outside Windows the leading '/' is restored.
          String jarFileName = url.getFile().substring(6, url.getFile().lastIndexOf(".jar") + 4);
          jarFileName = jarFileName.replaceAll("%20", " ");
          
          if (!System.getProperty("os.name").startsWith("Windows") && !jarFileName.startsWith("/")) {
            // for unix
            jarFileName = "/" + jarFileName;
          }
            JarFile jarFile = new JarFile(jarFileName);
            
            Enumeration entries = jarFile.entries();
            while (entries.hasMoreElements()) {
              JarEntry jarEntry = (JarEntry) entries.nextElement();
              jarTimestamp = jarFile.getEntry(jarEntry.toString()).getTime();
              break;
            }
          } catch (Exception e) {
            System.out.println(e.getMessage());
          }
        }
        
        // The ETag is the jar timestamp in double quotes, so every console file shares one tag. A
        // matching If-None-Match gets 304 with no body.
        String eTag = '"' + Long.toString (jarTimestamp) + '"';
        String ifNoneMatch =  req.getHeader ("If-None-Match");
        rsp.setHeader ("ETag", eTag);
        
          if (eTag.equals (ifNoneMatch)) {
            rsp.setStatus (304);
            return;
          }
          
          inputStream = getClass().getResourceAsStream(resourcePath);
        
        outputStream = rsp.getOutputStream();
        // Compression follows Accept-Encoding alone. copyStream then wraps the response stream in
        // gzip and closes it.
        boolean isGzip = false;
        String acceptEncoding = req.getHeader("Accept-Encoding");
        if (acceptEncoding != null && acceptEncoding.indexOf("gzip") > -1) {
          rsp.setHeader("Content-Encoding", "gzip");
          isGzip = true;
        }
        
        copyStream(inputStream, outputStream, isGzip);
        outputStream.close();
      } catch (Exception e) {
        log.error(e);
      } finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (Exception e) {
          }
        }
        if (outputStream != null) {
          try {
            outputStream.close();
          } catch (Exception e) {
          }
        }
      }
    }
 
    /**
     * Order: console static files, console API, viewer export attribute, session images, then
     * server export and data service. After those come the SVG viewer, print, export, repository
     * item access and the default info page. Export-type requests are forwarded to doPost, so GET
     * and POST share those branches.
     */
    public void doGet(OZHttpServletRequest req, OZHttpServletResponse rsp, OZServletContext context)
    throws OZServletException, IOException {
        this.servletContext = context;

        boolean isWebConsole = isWebConsolePath(req);
        // With the console on and a non-API path, .js, .htm, .html, .woff and .woff2 requests are
        // served from console resources, and any HTML request gets index.html. Example:
        // '/ctx/server/fonts/a.woff' gives 'fonts/a.woff', the text after 'server/'. Other
        // extensions fall through to normal handling.
        if (isWebconsole && !isWebConsole) {
          String requestURI = req.getRequestURI();
          if (!StringUtil2.isEmpty(requestURI)) {
            String resourceType = "";
            String resourceName = "";
            if (requestURI.endsWith(".js")) {
              resourceType = "application/javascript";
              resourceName = requestURI.substring(requestURI.lastIndexOf("/") + 1);
            } else if (requestURI.endsWith(".htm") || requestURI.endsWith(".html")) {
              resourceType = "text/html";
              resourceName = "index.html";
            } else if (requestURI.endsWith(".woff")) {
              resourceType = "application/font-woff";
              resourceName = requestURI.substring(requestURI.indexOf("server/") + 7);
            } else if (requestURI.endsWith(".woff2")) {
              resourceType = "font/woff2";
              resourceName = requestURI.substring(requestURI.indexOf("server/") + 7);
            }

            if (!StringUtil2.isEmpty(resourceType)) {
              sendWebConsoleResource(req, rsp, resourceName, resourceType);
              return;
            }
          }
        }
        if (isWebconsole && isWebConsole) {
          handleWebConsoleRequest(req, rsp, context);
          return;
        }

        Object fromViewerParam = req.getAttribute("OZViewerExportParam");
        // A viewer export option table in the request attribute sends the GET through doPost,
        // whose routing can reach handleServerExport.
        if(fromViewerParam != null && fromViewerParam instanceof Hashtable) {
          doPost(req, rsp, context);
          return;
        }

        // A non-empty ie_image_url parameter ends the request here, whether or not the image was
        // found.
        if(doImageSessionProcess(req, rsp)) {
            return;
        }

        Object ozserverexport = req.getParameter("ozserverexport");
        if(ozserverexport != null && ozserverexport instanceof String) {
        	doPost(req, rsp, context);
        	return;
        }
        
        String ozds_enable = req.getParameter("ozds.enable");
        if(ozds_enable != null && ozds_enable instanceof String) {
          if(ozds_enable.equalsIgnoreCase("true")) {
            doPost(req, rsp, context);
            return;
          }
        }

        OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + "server");
        log.debug("doGet Login.");

        String queryString = req.getQueryString() == null ? "" : req.getQueryString();
        if (!StringUtil2.isEmpty(queryString) && SVGViewerService.functionNamePatternCompiled.matcher(queryString).matches()) {
            existRequestURI(req, log);
            svgHandler.fetchMessage(this, req, rsp); 
            return;
        }
        if (req.getParameter(serverPrintParam) != null) {
            doPost(req, rsp, context);
            return;
        }
        if (req.getParameter(serverExportParam) != null) {
        	doPost(req, rsp, context);
            return;
        }
        String type = req.getParameter("type");
        // Repository items are served over GET only after the license URI check and only when the
        // server service is on; otherwise the request gets a 400.
        if ("access_repository_item".equals(type)) {
          existRequestURI(req, log);

          { // 사용 권한 검사
            ResourceManager.getInstance().getWebServiceManager();
            if (!OZWebServiceManager.getISOZServer()) {
              log.error ("OZ Server is not in service. ");
              rsp.sendError(400, "Not supported type of service. ");
              return;
            }
          }

          handleRepositoryGet(this, req, rsp, req.getRemoteAddr());
          return;
        }
        // Anything unmatched gets the info page as a non-admin, so login or secure-level rules
        // apply.
        sendServerInfoPage(false, req, rsp);
    }
    
    /**
     * Page shown after a failed admin login. It is the same form as sendLoginPage but alerts on
     * load that the credentials were invalid. The form posts ozadminlogin=true back to the same
     * URL.
     */
    private StringBuffer buildLoginPageHtml(){
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("\n <html>");
        strBuf.append("\n  <HEAD>");
        strBuf.append("\n   <STYLE TYPE='text/css'>");
        strBuf.append("\n     BODY {height: 100%;font:Helvetica, sans-serif, Tahoma, Arial;}");
        strBuf.append("\n     .table{background-repeat: repeat-x; border: 1px solid #19355E;}");
        strBuf.append("\n     .textinput{background-color: #E7EFFC; border: 1px solid #19355E;}");
        strBuf.append("\n   </STYLE>");
        strBuf.append("\n   <TITLE>OZ Server Infomation</TITLE>");
        strBuf.append("\n   <Script>");
        strBuf.append("\n   alert('Invalid user name or password. Please check and try again.');");
        strBuf.append("\n     function logCheck(f)");
        strBuf.append("\n     {");
        strBuf.append("\n     \tif (f.oz_id.value == '')");
        strBuf.append("\n     \t{");
        strBuf.append("\n     \t\talert('Please enter your admin name.      ');");
        strBuf.append("\n     \t\tf.oz_id.focus();");
        strBuf.append("\n     \t\treturn false;");
        strBuf.append("\n     \t}");
        strBuf.append("\n     \tif (f.oz_pass.value == '')");
        strBuf.append("\n     \t{");
        strBuf.append("\n     \t\talert('Please enter your admin password.      ');");
        strBuf.append("\n     \t\tf.oz_pass.focus();");
        strBuf.append("\n     \t\treturn false;");
        strBuf.append("\n     \t}");
        strBuf.append("\n     }");
        strBuf.append("\n ");
        strBuf.append("\n   </Script>");
        strBuf.append("\n </HEAD>");
        strBuf.append("\n <BODY bgcolor=#F6F6F6 onLoad='document.OZLogin.oz_id.focus();'>");
        strBuf.append("\n <FORM name='OZLogin' method='POST' method=post onsubmit='return logCheck(this)'>");
        strBuf.append("\n <input type='hidden' name='ozadminlogin' value='true'");
        strBuf.append("\n <table width='100%' style='height:100%;'>");
        strBuf.append("\n     <td align='center' valign='middle' style='height: 100%;'>");
        strBuf.append("\n       <table style='width:25%;' border='0' cellpadding='0' cellspacing='0' align='center' class='table'>");
        strBuf.append("\n         <tr>");
        strBuf.append("\n           <td bgcolor='white' align='center'>");
        strBuf.append("\n             <table cellpadding='6'>");
        strBuf.append("\n               <tr>");
        strBuf.append("\n                 <td colspan='2'><b>OZServer Login...</td>");
        strBuf.append("\n               </tr>");
        strBuf.append("\n               <TR>");
        strBuf.append("\n                 <TD align='right' valign='middle' nowrap='nowrap'><b>Username:</TD>");
        strBuf.append("\n                 <TD align='left' valign='middle'><input class='textinput' type='text' name='oz_id' id='oz_id' style='width:150px;'/></TD>");
        strBuf.append("\n               </TR>");
        strBuf.append("\n               <TR>");
        strBuf.append("\n                 <TD align='right' valign='middle' nowrap='nowrap'><b>Password:</TD>");
        strBuf.append("\n                 <TD align='left' valign='middle'><input class='textinput' type='password' name='oz_pass' id='oz_pass' style='width:150px;'/></TD>");
        strBuf.append("\n               </TR>");
        strBuf.append("\n               <TR>");
        strBuf.append("\n                 <TD>&nbsp;</TD>");
        strBuf.append("\n                 <TD align='right' nowrap='nowrap'><input type='submit' value='LogIn' title='LogIn'/></TD>");
        strBuf.append("\n               </TR>");
        strBuf.append("\n             </table>");
        strBuf.append("\n           </td>");
        strBuf.append("\n         </tr>");
        strBuf.append("\n       </table>");
        strBuf.append("\n     </td>");
        strBuf.append("\n   </tr>");
        strBuf.append("\n </table>");
        strBuf.append("\n </FORM>");
        strBuf.append("\n </BODY>");
        strBuf.append("\n </html>");
        return strBuf;
    }

    /**
     * Handles two form posts. createaccount=true creates a user from oz_id and oz_pass1; oz_pass2
     * is checked only in the browser. ozadminlogin=true authenticates an administrator. Each
     * outcome writes a page and returns true. false means neither parameter was 'true', and doPost
     * keeps dispatching.
     */
    private boolean handleLoginForm(OZHttpServletRequest req, OZHttpServletResponse rsp) throws OZServletException, IOException {
        String __ozadminlogin = req.getParameter("ozadminlogin");
        String createaccount = req.getParameter("createaccount");
        if(createaccount != null && "true".equals(createaccount)){
            String id = req.getParameter("oz_id");
            String oz_pass1 = req.getParameter("oz_pass1");
            boolean oz_error = false;
            try{
                ResourceManager.getInstance().getRepositoryAdapter().getOZRepository().createUser(id, oz_pass1);
            } catch(OZRepositoryException e){
                rsp.setContentType("text/html");
                PrintWriter pw = rsp.getWriter();
                sendCreateAccountPage(req, rsp, e.getMessage());
                pw.flush();
                return true;
            }
            // After the account is created, the info page is shown with admin rights.
            sendServerInfoPage(true, req, rsp);
            return true;
        }
        if (__ozadminlogin != null && "true".equals(__ozadminlogin)) {
            String id = req.getParameter("oz_id");
            String oz_pass = req.getParameter("oz_pass");
            if (id != null) {
                Environment cpenv = null;
                boolean ozLoginOk = false;
                try{
                    // Builds the client environment the repository login expects, holding the
                    // submitted user and password.
                    cpenv = new Environment();
                    cpenv.setViewerType(65280);
                    cpenv.setUser(id);
                    cpenv.setPasswd(oz_pass);  
                    cpenv.setCPYourVersion(20201209);
                    cpenv.setSessionID(-1905);
                    OZRepositoryAdapterManager adapterFactory = OZRepositoryAdapterFactory.getInstance();
                    OZLoginInfoImpl loginInfo = new OZLoginInfoImpl(cpenv);
                    
                    // Login passes only when the repository reports the user as an administrator
                    // and the password check succeeds. With external login enabled, a non-empty
                    // string from checkLogin means failure, and empty or null means success.
                    // Otherwise checkUserPwd decides.
                    Object loginCtx = adapterFactory.getOZRepository().checkRepositoryLogin(cpenv.getUser(), cpenv.getPasswd(), loginInfo, req, this);
                    boolean adminChk = ResourceManager.getInstance().getRepositoryAdapter().getOZRepositoryUser().isCheckAdmin(loginCtx, id);
                    boolean passwdChk = false;
                    if (adminChk) {
                        if (adapterFactory.getOZRepositoryExternalLoginEx() != null && adapterFactory.getOZRepositoryExternalLogin().isEnabled()) {
                            if (!StringUtil2.isEmpty(adapterFactory.getOZRepositoryExternalLogin().checkLogin(loginCtx, id, oz_pass))){
                                passwdChk = false;
                            }else{
                                passwdChk = true;
                            }
                        } else {
                            passwdChk = ResourceManager.getInstance().getRepositoryAdapter().getOZRepositoryUser().checkUserPwd(loginCtx, id, oz_pass);
                        }
                    }
                    ozLoginOk = adminChk && passwdChk;
                } catch(Throwable t){
                    if(isWebconsole) {
                      sendWebConsoleIndex (req, rsp);
                      return true;
                    }
                    rsp.setContentType("text/html");
                    PrintWriter pw = rsp.getWriter();
                    StringBuffer strBuf = buildLoginPageHtml();
                    pw.println(strBuf.toString());
                    pw.flush();
                    return true;
                }
                if(!ozLoginOk) {
                  if(isWebconsole) {
                    sendWebConsoleIndex (req, rsp);
                    return true;
                  }
                    rsp.setContentType("text/html");
                    PrintWriter pw = rsp.getWriter();
                    StringBuffer strBuf = buildLoginPageHtml();
                    pw.println(strBuf.toString());
                    pw.flush();
                    return true;
                }
                // A successful login shows the info page with admin rights, so it bypasses the
                // secure-level gate.
                sendServerInfoPage(true, req, rsp);
                return true;
            } else {
              if(isWebconsole) {
                sendWebConsoleIndex (req, rsp);
                return true;
              }
                rsp.setContentType("text/html");
                PrintWriter pw = rsp.getWriter();
                StringBuffer strBuf = buildLoginPageHtml();
                pw.println(strBuf.toString());
                pw.flush();
                return true;
            }

        }
        return false;
    }

    /**
     * Chooses between the status page, the login page, the account-creation page and the WSDL. The
     * choice uses the resolveServiceParams result, the admin flag and the browser secure level. It
     * records the request URL first, like the license checks do.
     */
    private void sendServerInfoPage(boolean isAdmin, OZHttpServletRequest req, OZHttpServletResponse rsp) throws OZServletException, IOException {
        OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + "server");
        String baseUrl = "";
        
        log.debug("doGet Server Info Start.");

        String uri = buildRequestUrl(req);

        if (mngr.getLogManager().getRequestURIActive() && !mngr.getLogManager().getREQUESTURI().containsKey(uri)) {
            saveRequestURI (uri);
        }
        
        String[] params = resolveServiceParams(req);
        // 'list' means no path info and no WSDL query. Outside console mode, admins and secure
        // level 3 get the status page. Everyone else gets the account-creation page while the
        // repository still needs its first account, or the login page otherwise.
        if ("list".equals(params[1])) {
        	try{
        		ResourceManager.getInstance().getWebServiceManager();
              
        		if (!OZWebServiceManager.getISOZServer()) throw new OZServletException("Not supported OZService."); 
        		if(!isWebconsole) {
        		  if (isAdmin) {
        			  writeServiceStatusPage(req, rsp, SecurityPolicy.getInstance(), params);
        			  return;
        		  }

        		  if (SecurityPolicy.getInstance().getBrowserSecureLevel() == 3) {
        			  writeServiceStatusPage(req, rsp, SecurityPolicy.getInstance(), params);
        			  return;
        		  }
        		}
        		// A repository error while reading the account-initialize flag is treated as
        		// false, which leads to the login page.
        		boolean accInit = false;
				try {
					accInit = ResourceManager.getInstance().getRepositoryAdapter().getOZRepository().getAccountInitialize();
				} catch (OZRepositoryException e) {
				}
        		if(accInit){
        			sendCreateAccountPage(req, rsp, null);
        		} else {
                    sendLoginPage(req, rsp);
        		}
            } catch (OZCPException e) {
                throw new  OZServletException(e);
            }
        } else {
        	try{
	        	// Web service off: the server service must be on. Non-admins below secure level 3
	        	// must log in first.
	        	if(params[0].equals("false")) {
	        		ResourceManager.getInstance().getWebServiceManager();
	              
	        		if (!OZWebServiceManager.getISOZServer()) {
	        		    log.error("Not supported OZservice."); 
	        			throw new OZServletException("Not supported OZservice."); 
	        		}
	              
	        		if (!isAdmin) {
	        			if (SecurityPolicy.getInstance().getBrowserSecureLevel() != 3) {
	        				sendLoginPage(req, rsp);
	        				return;
	        			}
	        		}
	
	        		writeServiceStatusPage(req, rsp, SecurityPolicy.getInstance(), params);
	        	} else {
	        		// The WSDL is served without login. It must be exactly '/ODIService' path info
	        		// with the query 'wsdl', compared ignoring case.
	        		if (params[2].equalsIgnoreCase("/ODIService?wsdl")) {
	                    String wsdl = OZWS_Abstract.getWSDL(getWebappBase(req));
	                    PrintWriter pw = rsp.getWriter();      
	                    rsp.setContentType ("text/xml; charset=utf-8");
	                    pw.print(wsdl);        
	        		} else {
        				if (!isAdmin) {
        					if (SecurityPolicy.getInstance().getBrowserSecureLevel() != 3) {
        						sendLoginPage(req, rsp);
        						return;
        					}
        				}
        				writeServiceStatusPage(req, rsp, SecurityPolicy.getInstance(), params);
	        		}
	        	}
	        } catch (OZCPException e) {
	        	throw new OZServletException(e);
	        }         	
        }
    }  
    
    /**
     * Returns four strings. [0] is 'true' when web service is enabled and a product flag is set.
     * [1] is 'list' or 'pathInfo'. [2] is the path info, with '?wsdl' appended for WSDL queries.
     * [3] is ALL-PRODUCTS, APPLICATION or REPORT. Example: path '/ODIService' and query 'wsdl'
     * give [?, 'pathInfo', '/ODIService?wsdl', ...].
     */
    private String[] resolveServiceParams(OZHttpServletRequest req) {
        String[] result = new String[4];
        // Prefilled with empty strings, so callers can call equals on any slot without a null
        // check.
        Arrays.fill(result, "");
        ResourceManager mngr = ResourceManager.getInstance(); 
        if (!(ResourceManager.m_isAPPLICATION_WEBSERVICE) && !(ResourceManager.m_isREPORT_WEBSERVICE)) {
            result[0] = "false";
        } else {
            if (mngr.getWebServiceManager().getISWebService()) {
                result[0] = "true";
            } else {
                result[0] = "false";
            }       
        }
        String pathInfo = req.getPathInfo();   
        String servletRealPath = servletContext.getRealPath(req.getServletPath());

        if(servletRealPath == null) servletRealPath = req.getServletPath();

        boolean isWSDL = false;
        String queryStr = req.getQueryString();

        // Only a query string equal to 'wsdl', ignoring case, counts.
        if (queryStr != null && queryStr.equalsIgnoreCase("wsdl"))
            isWSDL = true;  
        
        if (!isWSDL && (pathInfo==null || pathInfo.equals(""))) {        	
            result[1] = "list";
            result[2] = "";    
          if (ResourceManager.m_isAPPLICATION_WEBSERVICE && 
        		  ResourceManager.m_isREPORT_WEBSERVICE) {
        	  result[3] = "ALL-PRODUCTS";
          } else if (ResourceManager.m_isAPPLICATION_WEBSERVICE &&
        		!ResourceManager.m_isREPORT_WEBSERVICE) {
        	  result[3] = "APPLICATION";
          } else if (!ResourceManager.m_isAPPLICATION_WEBSERVICE &&
        		ResourceManager.m_isREPORT_WEBSERVICE) {
        	  result[3] = "REPORT";
          } else {
        	  // With neither product flag set, [0] is forced to 'false' and [3] stays empty.
        	  result[0] = "false";
          }
        } else {
            result[1] = "pathInfo";
            result[2] = pathInfo;   
            if (isWSDL) result[2] += "?wsdl";
            if (ResourceManager.m_isAPPLICATION_WEBSERVICE && 
          		  ResourceManager.m_isREPORT_WEBSERVICE) {
          	  result[3] = "ALL-PRODUCTS";
            } else if (ResourceManager.m_isAPPLICATION_WEBSERVICE &&
          		!ResourceManager.m_isREPORT_WEBSERVICE) {
          	  result[3] = "APPLICATION";
            } else if (!ResourceManager.m_isAPPLICATION_WEBSERVICE &&
          		ResourceManager.m_isREPORT_WEBSERVICE) {
          	  result[3] = "REPORT";
            } else {
          	  result[0] = "false";
            }
        }

        return result;
    }
    
    /**
     * Account-creation form that posts createaccount=true. Its browser-side checks are: username
     * at least 4 characters, password at least 4 and not equal to the username, confirmation equal
     * to the password. In console mode the console index is sent instead.
     */
    private final void sendCreateAccountPage(OZHttpServletRequest req, OZHttpServletResponse rsp, String errorMsg) throws OZServletException, IOException {
      if(isWebconsole) {
        sendWebConsoleIndex (req, rsp);
        return;
      }
        OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + "server");
        log.debug("Login OZ Server...");

        {

            StringBuffer strBuf = new StringBuffer();
            strBuf.append("\n <html>");
            strBuf.append("\n  <HEAD>");
            strBuf.append("\n   <STYLE TYPE='text/css'>");
            strBuf.append("\n     BODY {height: 100%;font:Helvetica, sans-serif, Tahoma, Arial;}");
            strBuf.append("\n     .table{background-repeat: repeat-x; border: 1px solid #19355E;}");
            strBuf.append("\n     .textinput{background-color: #E7EFFC; border: 1px solid #19355E;}");
            strBuf.append("\n   </STYLE>");
            strBuf.append("\n   <TITLE>OZ Server Infomation</TITLE>");
            strBuf.append("\n   <Script>");
            // The alert is added only when there is an error to show, such as a failed account
            // creation.
            if(errorMsg != null)
              strBuf.append("\n   alert('"+errorMsg+"');");
            strBuf.append("\n     function logCheck(f)");
            strBuf.append("\n     {");
            strBuf.append("\n     \tif (f.oz_id.value == '')");
            strBuf.append("\n     \t{");
            strBuf.append("\n     \t\talert('Please enter your username.      ');");
            strBuf.append("\n     \t\tf.oz_id.focus();");
            strBuf.append("\n     \t\treturn false;");
            strBuf.append("\n     \t}");
            strBuf.append("\n     \tif (f.oz_id.value == '' || f.oz_id.value.length<4)");
            strBuf.append("\n     \t{");
            strBuf.append("\n     \t\talert('username must be at least 4 characters long.      ');");
            strBuf.append("\n     \t\tf.oz_id.focus();");
            strBuf.append("\n     \t\treturn false;");
            strBuf.append("\n     \t}");
            strBuf.append("\n     \tif (f.oz_pass1.value == '' || f.oz_pass1.value.length<4)");
            strBuf.append("\n     \t{");
            strBuf.append("\n     \t\talert('Password must be at least 4 characters long.      ');");
            strBuf.append("\n     \t\tf.oz_pass1.focus();");
            strBuf.append("\n     \t\treturn false;");
            strBuf.append("\n     \t}");
            strBuf.append("\n     \tif (f.oz_id.value == f.oz_pass1.value )");
            strBuf.append("\n     \t{");
            strBuf.append("\n     \t\talert('Please do NOT make a username and password the same.      ');");
            strBuf.append("\n     \t\tf.oz_pass1.focus();");
            strBuf.append("\n     \t\treturn false;");
            strBuf.append("\n     \t}");
            strBuf.append("\n     \tif (f.oz_pass2.value == '' || f.oz_pass2.value.length<4)");
            strBuf.append("\n     \t{");
            strBuf.append("\n     \t\talert('Password must be at least 4 characters long.      ');");
            strBuf.append("\n     \t\tf.oz_pass2.focus();");
            strBuf.append("\n     \t\treturn false;");
            strBuf.append("\n     \t}");
            strBuf.append("\n     \tif (f.oz_pass1.value != f.oz_pass2.value)");
            strBuf.append("\n     \t{");
            strBuf.append("\n     \t\talert('These passwords don\\'t match. Try again.      ');");
            strBuf.append("\n     \t\tf.oz_pass2.focus();");
            strBuf.append("\n     \t\treturn false;");
            strBuf.append("\n     \t}");
            strBuf.append("\n     }");
            strBuf.append("\n ");
            strBuf.append("\n   </Script>");
            strBuf.append("\n </HEAD>");
            strBuf.append("\n <BODY bgcolor=#F6F6F6 onLoad='document.OZLogin.oz_id.focus();'>");
            strBuf.append("\n <FORM name='OZLogin' method='POST' method=post onsubmit='return logCheck(this)'>");
            strBuf.append("\n <input type='hidden' name='createaccount' value='true'");
            strBuf.append("\n <table width='100%' style='height:100%;'>");
            strBuf.append("\n   <TR>");
            strBuf.append("\n     <td align='center' valign='middle' style='height: 100%;'>");
            strBuf.append("\n       <table style='width:30%;' border='0' cellpadding='0' cellspacing='0' align='center' class='table'>");
            strBuf.append("\n         <tr>");
            strBuf.append("\n           <td bgcolor='white' align='center'>");
            strBuf.append("\n             <table cellpadding='6'>");
            strBuf.append("\n               <tr>");
            strBuf.append("\n                 <td colspan='2'><b>Input OZServer Administrator Account...</td>");
            strBuf.append("\n               </tr>");
            strBuf.append("\n               <TR>");
            strBuf.append("\n                <TD align='right' valign='middle' nowrap='nowrap'><b>Username:</TD>");
            strBuf.append("\n                 <TD align='left' valign='middle'><input class='textinput' type='text' name='oz_id' id='oz_id' style='width:150px;'/></TD>");
            strBuf.append("\n               </TR>");
            strBuf.append("\n               <TR>");
            strBuf.append("\n                 <TD align='right' valign='middle' nowrap='nowrap'><b>Password:</TD>");
            strBuf.append("\n                 <TD align='left' valign='middle'><input class='textinput' type='password' name='oz_pass1' id='oz_pass1' style='width:150px;'/></TD>");
            strBuf.append("\n               </TR>");
            strBuf.append("\n               <TR>");
            strBuf.append("\n                 <TD align='right' valign='middle' nowrap='nowrap'><b>Confirm Password:</TD>");
            strBuf.append("\n                 <TD align='left' valign='middle'><input class='textinput' type='password' name='oz_pass2' id='oz_pass2' style='width:150px;'/></TD>");
            strBuf.append("\n               </TR>");
            strBuf.append("\n               <TR>");
            strBuf.append("\n                 <TD>&nbsp;</TD>");
            strBuf.append("\n                 <TD align='right' nowrap='nowrap'><input type='submit' value='create account' title='create account'/></TD>");
            strBuf.append("\n               </TR>");
            strBuf.append("\n             </table>");
            strBuf.append("\n           </td>");
            strBuf.append("\n         </tr>");
            strBuf.append("\n       </table>");
            strBuf.append("\n     </td>");
            strBuf.append("\n   </tr>");
            strBuf.append("\n </table>");
            strBuf.append("\n </FORM>");
            strBuf.append("\n </BODY>");
            strBuf.append("\n </html>");

            rsp.setContentType("text/html");
            PrintWriter pw = rsp.getWriter();
            pw.println(strBuf.toString());
            pw.flush();
            
        }
    }	
    
    /**
     * Sends the console's index.html through the same ETag and gzip logic as other console files.
     */
    private void sendWebConsoleIndex (OZHttpServletRequest req, OZHttpServletResponse rsp) {
      String indexFileName = "index.html";
      String resourceType = "text/html";

      sendWebConsoleResource(req, rsp, indexFileName, resourceType);
    }
    
    /**
     * Plain admin login form that posts ozadminlogin=true with oz_id and oz_pass to the same URL.
     * In console mode the console index is sent instead.
     */
    private final void sendLoginPage(OZHttpServletRequest req, OZHttpServletResponse rsp) throws OZServletException, IOException {
      if(isWebconsole) {
        sendWebConsoleIndex (req, rsp);
        return;
      }
      OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + "server");
      log.debug("Login OZ Server...");

        {

            StringBuffer strBuf = new StringBuffer();
            strBuf.append("\n <html>");
            strBuf.append("\n  <HEAD>");
            strBuf.append("\n   <STYLE TYPE='text/css'>");
            strBuf.append("\n     BODY {height: 100%;font:Helvetica, sans-serif, Tahoma, Arial;}");
            strBuf.append("\n     .table{background-repeat: repeat-x; border: 1px solid #19355E;}");
            strBuf.append("\n     .textinput{background-color: #E7EFFC; border: 1px solid #19355E;}");
            strBuf.append("\n   </STYLE>");
            strBuf.append("\n   <TITLE>OZ Server Infomation</TITLE>");
            strBuf.append("\n   <Script>");
            strBuf.append("\n     function logCheck(f)");
            strBuf.append("\n     {");
            strBuf.append("\n     \tif (f.oz_id.value == '')");
            strBuf.append("\n     \t{");
            strBuf.append("\n     \t\talert('Please enter your admin name.      ');");
            strBuf.append("\n     \t\tf.oz_id.focus();");
            strBuf.append("\n     \t\treturn false;");
            strBuf.append("\n     \t}");
            strBuf.append("\n     \tif (f.oz_pass.value == '')");
            strBuf.append("\n     \t{");
            strBuf.append("\n     \t\talert('Please enter your admin password.      ');");
            strBuf.append("\n     \t\tf.oz_pass.focus();");
            strBuf.append("\n     \t\treturn false;");
            strBuf.append("\n     \t}");
            strBuf.append("\n     }");
            strBuf.append("\n ");
            strBuf.append("\n   </Script>");
            strBuf.append("\n </HEAD>");
            strBuf.append("\n <BODY bgcolor=#F6F6F6 onLoad='document.OZLogin.oz_id.focus();'>");
            strBuf.append("\n <FORM name='OZLogin' method='POST' method=post onsubmit='return logCheck(this)'>");
            strBuf.append("\n <input type='hidden' name='ozadminlogin' value='true'");
            strBuf.append("\n <table width='100%' style='height:100%;'>");
            strBuf.append("\n   <tr>");
            strBuf.append("\n     <td align='center' valign='middle' style='height: 100%;'>");
            strBuf.append("\n       <table style='width:25%;' border='0' cellpadding='0' cellspacing='0' align='center' class='table'>");
            strBuf.append("\n         <tr>");
            strBuf.append("\n           <td bgcolor='white' align='center'>");
            strBuf.append("\n             <table cellpadding='6'>");
            strBuf.append("\n               <tr>");
            strBuf.append("\n                 <td colspan='2'><b>OZServer Login...</td>");
            strBuf.append("\n               </tr>");
            strBuf.append("\n               <TR>");
            strBuf.append("\n                 <TD align='right' valign='middle' nowrap='nowrap'><b>Username:</TD>");
            strBuf.append("\n                 <TD align='left' valign='middle'><input class='textinput' type='text' name='oz_id' id='oz_id' style='width:150px;'/></TD>");
            strBuf.append("\n               </TR>");
            strBuf.append("\n               <TR>");
            strBuf.append("\n                 <TD align='right' valign='middle' nowrap='nowrap'><b>Password:</TD>");
            strBuf.append("\n                 <TD align='left' valign='middle'><input class='textinput' type='password' name='oz_pass' id='oz_pass' style='width:150px;'/></TD>");
            strBuf.append("\n               </TR>");
            strBuf.append("\n               <TR>");
            strBuf.append("\n                 <TD>&nbsp;</TD>");
            strBuf.append("\n                 <TD align='right' nowrap='nowrap'><input type='submit' value='LogIn' title='LogIn'/></TD>");
            strBuf.append("\n               </TR>");
            strBuf.append("\n             </table>");
            strBuf.append("\n           </td>");
            strBuf.append("\n         </tr>");
            strBuf.append("\n       </table>");
            strBuf.append("\n     </td>");
            strBuf.append("\n   </tr>");
            strBuf.append("\n </table>");
            strBuf.append("\n </FORM>");
            strBuf.append("\n </BODY>");
            strBuf.append("\n </html>");

            rsp.setContentType("text/html");
            PrintWriter pw = rsp.getWriter();
            pw.println(strBuf.toString());
            pw.flush();
            
        }
    }	

    /**
     * Writes the status page. Secure level 1 shows the banner, versions, system, license and
     * request details; level 2 shows only the banner. Level 3 stops right after the level comment.
     * Any other value is labelled HIGH yet still gets the security and service sections.
     */
    private final void writeServiceStatusPage(OZHttpServletRequest request, OZHttpServletResponse rsp, SecurityPolicy spolicy, String[] param) throws OZServletException, IOException { 
        int secureLevel = SecurityPolicy.getBrowserSecureLevel();
		OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + "server");
        log.debug("The OZ Simplet Test handler was Start.");
        PrintWriter pw = rsp.getWriter();
        rsp.setContentType ("text/html");

        /* secure Level setting  ------------------------------------------- */
        pw.println ("<!--");
        switch (secureLevel) {
          case 1 : pw.println ("  SECURE_LEVEL [ LOW ]");break;
          case 2 : pw.println ("  SECURE_LEVEL [ MIDDLE ]");break;
          default: pw.println ("  SECURE_LEVEL [ HIGH ]");break;
        }                              
        pw.println ("-->");
        
        if (secureLevel == 3) return;

        /* VERSION Information write  ------------------------------------------- */
        switch (secureLevel) {
          case 1 :              
        	pw.println ("<pre>  </pre>");
            pw.println ("<pre> *********************************************************************** </pre>");
            pw.println ("<pre><b>      OZ Server FrameWork Servlet "+VERSION+"</b></pre>");
            pw.println ("<pre>                       copyright. FORCS Co., Ltd.</pre>");
            pw.println ("<pre> *********************************************************************** </pre>");
            pw.println ("<pre>  </pre>");
                          
            pw.println ("<pre>  ---  <b> OZ Version Info </b>  --------------------------------------------- </pre>");
            pw.println ("<pre><b>   OZ Server FrameWork Servlet : "+VERSION+"</b></pre>");
            
            // The server-binding version is read by reflection from oz.viewer.app.BuildVersion. If
            // that class or its fields are missing, the line is simply left out.
            if(LicenseHandler.isServerBind) {
            	try {
                    Class BuildVersion = Class.forName("oz.viewer.app.BuildVersion");
                    Field numberField = BuildVersion.getField("BUILD_OZ_NUMBER");
                    Object numberValue = numberField.get(null);

                    Field versionField = BuildVersion.getDeclaredField("BUILD_VERSION");
                    Object versionValue = versionField.get(null);
                    
                    String vers = numberValue + "," + versionValue; 
                     
                    pw.println ("<pre><b>   OZ Server Binding           : "+vers+"</b></pre>");
            	} catch(Throwable e) {
            	}
            	
            }
            pw.println ("<pre>  </pre>");
            pw.println ("<pre>  ---  <b> System Information </b> ------------------------------------------- </pre>");
            pw.println ("<pre>      OS Name            : "+System.getProperty("os.name")+"</pre>");
            pw.println ("<pre>         Version         : "+System.getProperty("os.version")+"</pre>");
            pw.println ("<pre>      Java Vendor        : "+System.getProperty("java.vendor")+"</pre>");
            pw.println ("<pre>           Version       : "+System.getProperty("java.version")+"</pre>");
			pw.println ("<pre>           Class Version : "+System.getProperty("java.class.version")+"</pre>");
            pw.println ("<pre>      Hostname           : "+LicenseChecker.getHostname()+"</pre>");
            try{
              // The CPU line appears only for a positive count, and errors while reading it are
              // ignored.
              int cores = LicenseChecker.getAvailableProcessors();
              if(cores >= 1) { 
            	pw.println ("<pre>      CPU Count          : "+cores+"</pre>");
              }
            } catch(Exception e) {
            }
            pw.println ("<pre>      Servlet Container  : "+(servletContext == null ? "unknown" : servletContext.getServerInfo()) +"</pre>");
			try {
				pw.println ("<pre>           Running Path  : "+(servletContext == null ? "unknown" : servletContext.getRealPath("/")) +"</pre>");
			} catch(Exception e){
			}
            // Prints whatever these request attributes hold, or 'null' when they are unset.
            pw.println ("<pre>           Ciper Suite   : "+request.getAttribute("javax.net.ssl.cipher_suite") +"</pre>");
            pw.println ("<pre>           Certificates  : "+request.getAttribute("javax.net.ssl.peer_certificates") +"</pre>");
            pw.println ("<pre>           Session       : "+request.getAttribute("javax.net.ssl.session") +"</pre>");
            // Each address is printed with a 1-based label: '[1th]', then '[2th]', and so on. An
            // empty array makes sysIPs[0] throw an index exception, which the catch turns into the
            // 'Can not detect' line.
            try{
                String[] sysIPs = LicenseChecker.getSystemIPs();

                int idx = 0;
                pw.println ("<pre>      system.IPs   : ["+(idx+1)+"th] "+sysIPs[idx]+"</pre>");
                for (int i=1;i<sysIPs.length;i++) {
                    pw.println ("<pre>                       ["+(i+1)+"th]"+sysIPs[i]+"</pre>");
                }
            }catch (RuntimeException rte) {
                pw.println ("<pre>      system.IPs   : Can not detect IP Address of this machine");
            }	
            pw.println ("<pre>      License expiration date : "+LicenseChecker.getExpireDate()+"</b></pre>");
            pw.println ("<pre>      REQUEST-URI : "+ buildRequestUrl(request) + "</b></pre>");
            break;
          case 2 :
  	  		pw.println ("<pre>  </pre>");
            pw.println ("<pre> *********************************************************************** </pre>");
            pw.println ("<pre><b>      OZ Server FrameWork Servlet "+VERSION+"</b></pre>");
            pw.println ("<pre>                       copyright. FORCS Co., Ltd.</pre>");
            pw.println ("<pre> *********************************************************************** </pre>");
            break;            
        }        
        
        /* security status  ------------------------------------------- */

        String ___adminPassword  = spolicy.isDefaultAdminPassword() ? "<b><font color=red>NO</font></b>" : "<b><font color=green>YES</font></b>";
        String ___ssl      = spolicy.isUslUsed() ? "<b><font color=green>YES</font></b>" : "<b><font color=red>NO</font></b>";
        String ___webconsole      = "";
        String ___http_session = spolicy.isUslUsed() ? ( spolicy.isGuestSessionChecked() ? "<b><font color=green>YES</font></b>" : "<b><font color=red>NO</font></b>") : ( spolicy.isGuestSessionChecked() ? "<b><font color=green>YES</font></b>" : "<b><font color=red>NO</font></b>");

        pw.println ("<br><br>");        
        pw.println ("<pre>  ---  <b> OZ Server Security </b> ------------------------------------------- </pre>");
        pw.println ("<ul><pre>Admin account password is not default : "+___adminPassword +"</pre></ul>");
        pw.println ("<ul><pre>Guest account http session checked    : "+___http_session +"</pre></ul>");
        pw.println ("<ul><pre>USL used                              : "+___ssl+"</pre></ul>");

            
        /* WebService Information write  ------------------------------------ */

        String productType;
        
        // The service list appears only when slot 0 is 'true'. ALL-PRODUCTS and APPLICATION list
        // three operations, and REPORT lists requestDataModule only.
        if ("true".equals(param[0])) {
        	productType = param[3];
        	if (("ALL-PRODUCTS".equals(productType)) ||
            	"APPLICATION".equals(productType)) {
                pw.println ("<br><br>");        
                pw.println ("<h2>OZ WebService lists</h2>");
                // The local named base64 holds the plain webapp base URL from getWebappBase, not
                // encoded data.
                String base64 = getWebappBase(request);
                pw.println ("<ul>");
                StringBuffer strBuf = new StringBuffer();
                strBuf.append ("<li>");
                strBuf.append ("OZ ODIService");
                strBuf.append (" <a href=\"");
                strBuf.append (base64+"/ODIService");
                strBuf.append ("?wsdl\"><i>(wsdl)</i></a></li>");
                strBuf.append ("<ul>");
                if ("ALL-PRODUCTS".equals(productType)){
                    strBuf.append ("<li>requestDataModule");
                    strBuf.append ("<li>requestDAC");
                    strBuf.append ("<li>requestDAC2");
                } else if ("APPLICATION".equals(productType)) {
                    strBuf.append ("<li>requestDataModule");
                    strBuf.append ("<li>requestDAC");
                    strBuf.append ("<li>requestDAC2");
                }
                strBuf.append ("</ul>");
                pw.println (strBuf.toString ());
                pw.println ("</ul>");
            } else if ("REPORT".equals (productType)) {
                pw.println ("<br><br>");        
                pw.println ("<h2>OZ WebService lists</h2>");
                String base64 = getWebappBase(request);
                pw.println ("<ul>");
                StringBuffer strBuf = new StringBuffer();
                strBuf.append ("<li>");
                strBuf.append ("OZ ODIService");
                strBuf.append (" <a href=\"");
                strBuf.append (base64+"/ODIService");
                strBuf.append ("?wsdl\"><i>(wsdl)</i></a></li>");
                strBuf.append ("<ul>");
                strBuf.append ("<li>requestDataModule");
                strBuf.append ("</ul>");
                pw.println (strBuf.toString ());
                pw.println ("</ul>");
            }
        }  
    }

    /**
     * Unlike buildRequestUrl, only port 80 is omitted here, so an https request on 443 keeps
     * ':443'. The result ends at the servlet path: scheme, '://', host, optional port, context
     * path, then servlet path.
     */
    protected String getWebappBase(OZHttpServletRequest req) {
      StringBuffer base64 = new StringBuffer(128);
      base64.append(req.getScheme());
      base64.append("://");
      base64.append(req.getServerName());
      if (req.getServerPort() != 80) {
        base64.append(":");
        base64.append(req.getServerPort());
      }
      base64.append(req.getContextPath());
      base64.append(req.getServletPath());

      return base64.toString();
   }

    /**
     * Builds one report's data stream through OZDMaker. Header entries become parameters, with
     * null values as empty strings. ODIParam maps a node name to a table of name/value pairs.
     * ODIFpath maps ODI names to paths. getOZD2(item, category) then produces the stream.
     */
    public final InputStream getOZD(String item, String category, String dataModuleType, Hashtable header, Hashtable ODIParam, Hashtable ODIFpath, boolean memoAllowed, String password, String userID, String encoding, OZHttpServletRequest req) throws Exception {
        OZDMaker maker = new OZDMaker(userID, encoding, mngr, this, req);
        maker.setServerDMType(dataModuleType);
        maker.setMemoAllowed(memoAllowed);
        maker.setPassword(password);

        if (header != null){
            for(Enumeration e = header.keys(); e.hasMoreElements();){
                String name = (String)e.nextElement();
                String value = (String)header.get(name);
                maker.addParameter(name, value == null ? "" : value);
            }
        }        		
		
        if(ODIParam != null) {  
        	for(Enumeration e = ODIParam.keys(); e.hasMoreElements();) {
	               String node = (String)e.nextElement();
	               Hashtable nodeValue = (Hashtable)ODIParam.get(node);
	               if(nodeValue != null) {
	            	   for(Enumeration e1 = nodeValue.keys(); e1.hasMoreElements();) {
	            		   String name = (String)e1.nextElement();
	            		   String value = (String)nodeValue.get(name);
	            		   maker.addODIParameter(node, name, value == null ? "" : value);
	            	   }
	               }
        	}
        }
        
        if(ODIFpath != null){
        	for(Enumeration e = ODIFpath.keys(); e.hasMoreElements();) {
	               String odiname = (String)e.nextElement();
	               maker.registODIPath(odiname, (String)ODIFpath.get(odiname));
        	}
        }
        
        return maker.getOZD2(item, category);
    }
    
    /**
     * Same as the full single-report form with no ODI path table.
     */
    public final InputStream getOZD(String item, String category, String dataModuleType, Hashtable header, Hashtable ODIParam, boolean memoAllowed, String password, String userID, String encoding, OZHttpServletRequest req) throws Exception {
    	return getOZD(item, category, dataModuleType, header, ODIParam, null, memoAllowed, password, userID, encoding, req);
    }
    
    /**
     * Single-report form with data module type 'memory' and no ODI path table.
     */
    public final InputStream getOZD(String item, String category, Hashtable header, Hashtable ODIParam, boolean memoAllowed, String password, String userID, String encoding, OZHttpServletRequest req) throws Exception {
    	return getOZD(item, category, "memory", header, ODIParam, memoAllowed, password, userID, encoding, req);
    }

    /**
     * Multi-report form. item and category must have equal length, and every other non-null array
     * is read at the same index, so it needs at least that many elements. A non-empty subDir entry
     * selects the three-argument addReport. ODI paths are registered on the maker, not the report,
     * so they apply to every report.
     */
    public final InputStream getOZD(String[] item, String[] category, String dataModuleType, Hashtable[] header, Hashtable[] ODIParam, Hashtable[] ODIFpath, boolean memoAllowed, String password, String userID, String encoding, OZHttpServletRequest req, String[] subDir, String[][] export, Hashtable[] properties) throws Exception {
        OZDMaker maker = new OZDMaker(userID, encoding, mngr, this, req);
        maker.setServerDMType(dataModuleType);
        maker.setMemoAllowed(memoAllowed);
        maker.setPassword(password);
        
        if (item != null && category != null){
            int sz = item.length;
            if (sz != category.length) {
                throw new IllegalArgumentException("item, cateogry size is not equal.");
            }

            for(int i = 0; i < sz; i++){
                IReportInfo report = null;
                // A null subDir array, or an empty entry, adds the report without a subdirectory.
                if (subDir != null && !"".equals(subDir[i])) {
                    report = maker.addReport(category[i], item[i], subDir[i]);
                } else {
                    report = maker.addReport(category[i], item[i]);
                }

                if (header != null){
                    for(Enumeration e = header[i].keys(); e.hasMoreElements();){
                        String name = (String)e.nextElement();
                        String value = (String)header[i].get(name);
                        report.addParameter(name, value == null ? "" : value);
                    }
                }
                
                if(ODIParam != null) {  
                	for(Enumeration e = ODIParam[i].keys(); e.hasMoreElements();) {
        	               String node = (String)e.nextElement();
        	               Hashtable nodeValue = (Hashtable)ODIParam[i].get(node);
        	               if(nodeValue != null) {
        	            	   for(Enumeration e1 = nodeValue.keys(); e1.hasMoreElements();) {
        	            		   String name = (String)e1.nextElement();
        	            		   String value = (String)nodeValue.get(name);
        	                       report.addODIParameter(node, name, value == null ? "" : value);
        	            	   }
        	               }
                	}
                }	
                
                if(ODIFpath != null){
                	for(Enumeration e = ODIFpath[i].keys(); e.hasMoreElements();) {
        	               String odiname = (String)e.nextElement();
        	               maker.registODIPath(odiname, (String)ODIFpath[i].get(odiname));
                	}
                }
                
                // Properties are copied only when the table for this index is non-empty.
                if (properties != null && properties[i].size() > 0) {
                    for(Enumeration e = properties[i].keys(); e.hasMoreElements();){
                        String name = (String)e.nextElement();
                        String value = (String)properties[i].get(name);
                        report.addProperties(name, value);
                    }
                }
                // Export URLs are attached only when this report's array is non-null and
                // non-empty.
                if(export != null && export[i] != null && export[i].length != 0) 
                    report.addURL(export[i]); 
                
            }
        }	
		
        else {
          // Either array being null is rejected before any stream is built.
          throw new OZServletException("item or category is null.");
        }
        
        return maker.getOZD2();

    }
    
    /**
     * Passes null for ODI paths. Its last argument, named ODIFpath here, goes into the properties
     * position of the fourteen-argument form, so its entries become report properties.
     */
    public final InputStream getOZD(String[] item, String[] category, String dataModuleType, Hashtable[] header, Hashtable[] ODIParam, boolean memoAllowed, String password, String userID, String encoding, OZHttpServletRequest req, String[] subDir, String[][] export, Hashtable[] ODIFpath) throws Exception {
    	return getOZD(item, category, dataModuleType, header, ODIParam, null, memoAllowed, password, userID, encoding, req, subDir, export, ODIFpath);
    }
    
    /**
     * Fills in data module type 'memory'. Its properties argument travels through the overload
     * above into the properties slot.
     */
    public final InputStream getOZD(String[] item, String[] category, Hashtable[] header, Hashtable[] ODIParam, boolean memoAllowed, String password, String userID, String encoding, OZHttpServletRequest req, String[] subDir, String[][] export, Hashtable[] properties) throws Exception {
    	return getOZD(item, category, "memory", header, ODIParam, memoAllowed, password, userID, encoding, req, subDir, export, properties);
    }
    
    /**
     * Shortest multi-report form: 'memory', memo not allowed and an empty encoding string.
     */
    public final InputStream getOZD(String[] item, String[] category, Hashtable[] header, Hashtable[] ODIParam, String password, String userID, OZHttpServletRequest req, String[] subDir, String[][] export, Hashtable[] properties) throws Exception {
    	return getOZD(item, category, "memory", header, ODIParam, false, password, userID, "", req, subDir, export, properties);
    }
    
    /**
     * Framework-URL form with data module type 'memory'.
     */
    public final InputStream getOZD(String[] item, String[] category, Hashtable[] header, Hashtable[] ODIParam, Hashtable[] ODIFpath, boolean memoAllowed, String password, String userID, String encoding, OZHttpServletRequest req, String[] subDir, String[][] export, Hashtable[] properties, Hashtable[] frameworkUrl) throws Exception {
    	return getOZD(item, category, "memory", header, ODIParam, ODIFpath, memoAllowed, password, userID, encoding, req, subDir, export, properties, frameworkUrl);
    }

    /**
     * Same per-report steps as the fourteen-argument form, plus framework URLs. A String[] value
     * supplies name, element 0 and element 1; a plain String supplies name, the value and an empty
     * string.
     */
    public final InputStream getOZD(String[] item, String[] category, String dataModuleType, Hashtable[] header, Hashtable[] ODIParam, Hashtable[] ODIFpath, boolean memoAllowed, String password, String userID, String encoding, OZHttpServletRequest req, String[] subDir, String[][] export, Hashtable[] properties, Hashtable[] frameworkUrl) throws Exception {

        OZDMaker maker = new OZDMaker(userID, encoding, mngr, this, req);
        maker.setServerDMType(dataModuleType);
        maker.setMemoAllowed(memoAllowed);
        maker.setPassword(password);
        
        if (item != null && category != null){
            int sz = item.length;
            if (sz != category.length) {
                throw new IllegalArgumentException("item, cateogry size is not equal.");
            }

            for(int i = 0; i < sz; i++){
                IReportInfo report = null;
                if (subDir != null && !"".equals(subDir[i])) {
                    report = maker.addReport(category[i], item[i], subDir[i]);
                } else {
                    report = maker.addReport(category[i], item[i]);
                }

                if (header != null){
                    for(Enumeration e = header[i].keys(); e.hasMoreElements();){
                        String name = (String)e.nextElement();
                        String value = (String)header[i].get(name);
                        report.addParameter(name, value == null ? "" : value);
                    }
                }
                
                if(ODIParam != null) {  
                	for(Enumeration e = ODIParam[i].keys(); e.hasMoreElements();) {
        	               String node = (String)e.nextElement();
        	               Hashtable nodeValue = (Hashtable)ODIParam[i].get(node);
        	               if(nodeValue != null) {
        	            	   for(Enumeration e1 = nodeValue.keys(); e1.hasMoreElements();) {
        	            		   String name = (String)e1.nextElement();
        	            		   String value = (String)nodeValue.get(name);
        	                       report.addODIParameter(node, name, value == null ? "" : value);
        	            	   }
        	               }
                	}
                }	
                
                if(ODIFpath != null){
                	for(Enumeration e = ODIFpath[i].keys(); e.hasMoreElements();) {
        	               String odiname = (String)e.nextElement();
        	               maker.registODIPath(odiname, (String)ODIFpath[i].get(odiname));
                	}
                }
                
                if (properties != null && properties[i].size() > 0) {
                    for(Enumeration e = properties[i].keys(); e.hasMoreElements();){
                        String name = (String)e.nextElement();
                        String value = (String)properties[i].get(name);
                        report.addProperties(name, value);
                    }
                }
                
                if(export != null && export[i] != null && export[i].length != 0) 
                    report.addURL(export[i]); 
                
                if(frameworkUrl != null) {
                 	for(Enumeration e = frameworkUrl[i].keys(); e.hasMoreElements();) {
                 	   String name = (String)e.nextElement();
	            	   Object value = frameworkUrl[i].get(name);
	            	   if(value instanceof String[])
	            		   report.addFrameworkURL(name, ((String[])value)[0], ((String[])value)[1]);
	            	   else
	            		   report.addFrameworkURL(name, (String)value, "");
                 	}
                }
            }
        }	
		
        else {
          throw new OZServletException("item or category is null.");
        }
        
        return maker.getOZD2();

    }

    /**
     * No data module type is set here. The whole ODIParam table goes to getOZD3 rather than being
     * split into per-node parameters.
     */
    public final InputStream getOZDWithSDM(String item, String category, Hashtable ODIParam, Hashtable header, boolean memoAllowed, String password, String userID, String encoding, OZHttpServletRequest req) throws Exception {
        OZDMaker maker = new OZDMaker(userID, encoding, mngr, this, req);
        maker.setMemoAllowed(memoAllowed);
        maker.setPassword(password);

        if (header != null){
            for(Enumeration e = header.keys(); e.hasMoreElements();){
                String name = (String)e.nextElement();
                String value = (String)header.get(name);
                maker.addParameter(name, value == null ? "" : value);
            }
        }        		
		
        return maker.getOZD3(item, category, ODIParam);
    
    }

    /**
     * Serves a repository item over GET. It checks in order the configuration switch, the optional
     * session requirement, message reading, the special license check and session creation, then
     * writes the reply. Start and end are recorded with the monitor around the work.
     */
    private final void handleRepositoryGet(OZHttpServer server, OZHttpServletRequest req, OZHttpServletResponse rsp, String clientInfo) throws IOException {

        OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + "server");
        
        ResourceManager manager = ResourceManager.getInstance();
        manager.getRepositoryAdapter();
        // Configuration can forbid repository access over GET; the request then gets a 400 and
        // nothing is recorded.
        if (!OZRepositoryAdapterManager.isAllowedAccessByHttpGet()) {
            log.error ("Accessing repository through HTTP GET is not allowed by configuration. ");
            rsp.sendError(400, "Accessing repository through HTTP GET is not allowed. ");
            return;
        }

        ResourceManager.getInstance().getRepositoryAdapter();
        // When the repository requires an HTTP session, a request without an existing session gets
        // a 400.
        if (OZRepositoryAdapterManager.checkHttpSession()
            && null == req.getSession(false)) {
          log.error ("Access denied due to there's no session information. ");
          rsp.sendError (400, 
                  "Cannot find proper session. ");
          return;
        }
        
        OZRepositoryRequestGetItem msgItem = new OZRepositoryRequestGetItem();
        boolean ok = false;

        try {
          msgItem.setClientIP (clientInfo);
            
          if (log.isDebugEnabled()) {
            log.debug ("Start to fetch; HTTP GET Request");
          }

          // message monitoring
          MonitorLogManager.getInstance().recordStart(msgItem);

          msgItem.read (req, rsp);

          if (log.isDebugEnabled()) {
            log.debug ("Reading Message is successfully completed");
          }

          // License Check
          msghandler.checkSpecialLicense(req, clientInfo, msgItem);

          // Create session
          msghandler.createSession(server, req, msgItem, false);

          // The reply is buffered and flushed before the item is marked successful, so a write
          // failure leaves it unmarked.
          OZDataOutputStream out = new OZDataOutputStream(new BufferedOutputStream(rsp.getOutputStream()));
          msgItem.fetchMessage(out, server, req, rsp);
          out.flush ();

          msgItem.setServiceOK ();

          return;
        }
        catch (IOException ioe) {
          throw ioe;
        }
        catch (Exception e) {
          // Other exceptions mark the item failed with status 500, the message and the stack
          // trace, and send a 500 to the client.
          msgItem.setServiceFail (
                  500,  
                  e.getMessage (),
                  StringUtil2.getStackTrace (e));
          log.error ("Exception Occured in Message Fetching.", e);
          rsp.sendError (500, e.getMessage());
          return;
        }
        finally {

          MonitorLogManager.getInstance().recordEnd(msgItem);

          log.info ("Finished to handle message. ");
        }
    }

    /**
     * Echoes client-supplied data back as a download. The data parameter is base64, optionally
     * compressed. Content type and disposition come from request parameters with defaults. Before
     * any body is written, I/O errors become a 500; after that they are only logged.
     */
    private void reflectUserData(OZHttpServletRequest req, OZHttpServletResponse rsp) throws OZServletException, IOException {

      OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + "server");
      log.info ("Start to reflect user provided data. ");
      
      boolean isStarted = false;
      try {

        // Only 'true', ignoring case, turns on decompression of the decoded bytes.
        boolean compress = "true".equalsIgnoreCase(req.getParameter("compress"));
        if (log.isDebugEnabled()) {
          log.debug ("User provided data is " + (compress? "" : "not") + " compressed. ");
        }
        String inStr = req.getParameter("data");
        // A missing data parameter gets a 400 and nothing else is written.
        if (null == inStr) {
          rsp.sendError (400, 
                  "Cannot resolve file to reflect. ");
          return;
        }
        
        InputStream in = new ByteArrayInputStream(Base64.decode(inStr));
        if (compress) {
          in = StreamUtil.decompress (in);
        }

        String contentType = req.getParameter("OZ-Content-Type"); 
        if (StringUtil2.isEmpty (contentType)) {
          // The defaults are application/octet-stream and an 'attachment' disposition.
          contentType = "application/octet-stream";
        }
        rsp.setContentType (contentType);

        String contentDispositionType = req.getParameter("OZ-Content-Disposition-Type");
        if (StringUtil2.isEmpty (contentDispositionType)) {
          contentDispositionType = "attachment";
        }

        String filename = req.getParameter("filename");
        if (filename != null) filename = URLDecoder.decode(filename);

        if (!StringUtil2.isEmpty (filename)) {
          log.debug("file name is "+filename);

          String user_agent = req.getHeader("user-agent");
          // MSIE 5.5 gets no disposition type, and other MSIE agents get the FilePathUtil-encoded
          // name. Everyone else gets JavaMail's MimeUtility.encodeText, which leaves plain ASCII
          // names unchanged and otherwise produces a 'B' encoded word.
          if (user_agent.indexOf("MSIE 5.5")>-1){
              filename = FilePathUtil.encodeFileName (filename, "UTF-8");
              rsp.setHeader ("Content-Disposition", "filename="+filename+";");
          } else if (user_agent.indexOf("MSIE") > -1) {
              filename = FilePathUtil.encodeFileName (filename, "UTF-8");
              rsp.setHeader ("Content-Disposition", contentDispositionType+"; filename="+filename+";");
          }else {
              filename = MimeUtility.encodeText(filename, "utf-8", "B"); 
              rsp.setHeader ("Content-Disposition", contentDispositionType+"; filename="+filename+";");
          }

        } else {
          log.debug("file name is null.");
        }

        rsp.setContentLength (in.available ());
        
        // Set just before the body is written. After that point a failure is only logged, because
        // a sendError would clash with a response already under way.
        isStarted = true;

        OutputStream out = new BufferedOutputStream(rsp.getOutputStream());

        StreamUtil.copy (in, out);
        out.flush ();
        
        log.info ("Success to reflect user provided data. ");
      }
      catch (IOException ioe) {
        String msg = "Failed to reflect file; " + ioe.getMessage();
        log.error (msg, ioe);
        if (!isStarted) {
          rsp.sendError (500, msg);
        }
      }
    } // reflectUserData ()

    private static RecentLogData recentLogData = null;
    /**
     * The standard Base64 alphabet: index 0 to 63 maps to A to Z, a to z, 0 to 9, '+' and '/'.
     */
    private static byte[] base64Alphabet = 
        new byte[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
                   'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k',
                   'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4',
                   '5', '6', '7', '8', '9', '+', '/'};
    private static byte[] base64DecodeTable = new byte[128];
    static {
        for(int i = 0 ; i < base64Alphabet.length ; i++) {
            base64DecodeTable[base64Alphabet[i]] = (byte)i;
        }
    }

    /**
     * Single scheduled SVG viewer health checker, shared by all instances. healthCheckStart
     * replaces it each time it is called.
     */
    private static SchedulerCheckerExecutor healthChecker = null;
    /**
     * Single debug-file checker, shared by all instances. viewerDebugFileCheck replaces it each
     * time it is called.
     */
    private static ViewerDebugChecker viewerDebugFileChecker = null;
    /**
     * Standard Base64 with '=' padding and no line breaks. Null or empty input is rejected.
     * Example: 'Man' gives 'TWFu'. 'M' (01001101) gives 010011 = 'T', then the low bits shifted
     * left, 010000 = 'Q', then '==', so 'TQ=='.
     */
    public static String base64Encode(byte[] data) {
        if (data == null || data.length==0)
          throw new IllegalArgumentException( "Can not encode NULL or empty byte array." );

        // Four characters per started group of three bytes. Example: 4 bytes give ((4+2)/3)*4 = 8
        // characters.
        byte[] out = new byte[ ((data.length + 2) /3) * 4 ];

        int i = 0;
        int index = 0;
        for (; i < data.length - 2; i += 3) {
            // The masks with 0x3F and 0xF remove the sign extension of negative bytes, so bytes
            // above 127 encode correctly.
            out[index++] = base64Alphabet[(data[i] >>> 2) & 0x3F];
            out[index++] = base64Alphabet[((data[i+1] >>> 4) & 0xF) | ((data[i] << 4) & 0x3F)];
            out[index++] = base64Alphabet[((data[i+2] >>> 6) & 0x3) | ((data[i+1] << 2) & 0x3F)];
            out[index++] = base64Alphabet[data[i+2] & 0x3F];
        }
        // remaining one or two bytes
        if (i < data.length) {
            // Leftover bytes: one byte yields two characters, two bytes yield three. The padding
            // loop fills the rest of the output with '='.
            out[index++] = base64Alphabet[(data[i] >>> 2) & 0x3F];
            if (i < data.length - 1) {
                out[index++] = base64Alphabet[((data[i+1] >>> 4) & 0xF) | ((data[i] << 4) & 0x3F)];
                out[index++] = base64Alphabet[(data[i+1] << 2) & 0x3F];
            } else {
                out[index++] = base64Alphabet[(data[i] << 4) & 0x3F];
            }
        }
        // padding
        for (; index < out.length; index++) {
            out[index] = '=';
        }

        return new String(out);
    }

    // requires the Server-Bind license
    public void useServerBind() throws OZServletException {
    	// Every server-export path calls this before doing any work. Without the server-bind
    	// license the request fails with this message.
    	if(!LicenseHandler.isServerBind)
    		throw new OZServletException("License Fail : Not supported \u2018USE-SERVERBIND\u2019 License.");
    }
    
    /**
     * Checks that a guest user carries the required HTTP session.
     */
    public static void guestSessionCheck(OZHttpServletRequest req, Environment cpenv, String[] sessionKey, OZLog log) throws OZCPException{
        
        // Applies only when the user is exactly 'guest', and an empty key list skips the check. A
        // missing session, or a session holding none of the keys, passes only for IPs the policy
        // allows; otherwise it throws with code 10101015. Example: keys [a, b], session holds only
        // b: j=0 misses and j=1 breaks.
        if (req != null && "guest".equals (cpenv.getUser())) {
          int sLen = sessionKey.length;
          if (sLen == 0){
          } else {
              OZHttpSession session = req.getSession (false);
              if (session == null) {
                  if (!ResourceManager.getInstance().getSecurityPolicyManagerEx().isAllowedGuestIP(req.getRemoteAddr())) {
                      String msg = "Guest users will need the http session.";
                      log.error (msg + " Request ip is [" + req.getRemoteAddr() + "]");
                      throw new OZCPException (10101015, msg);
                  } else {
                      log.info ("HTTP Session value does not exist. But [" + req.getRemoteAddr() + "] IP was allowed.");
                  }
              } else {
                  int j;
                  for(j = 0; j < sessionKey.length; j++) {
                    if(session.getAttribute(sessionKey[j]) != null) {
                      break;  
                    }
                    if(j==(sessionKey.length-1)) {
                        if (!ResourceManager.getInstance().getSecurityPolicyManagerEx().isAllowedGuestIP(req.getRemoteAddr())) {
                            String msg = "Guest users will need the http session.";
                            log.error (msg + " Request ip is [" + req.getRemoteAddr() + "]");
                            throw new OZCPException (10101015, msg);
                        } else {
                            log.info ("HTTP Session value does not exist. But [" + req.getRemoteAddr() + "] IP was allowed.");
                        }
                    }
                  }
              }
              log.debug ("Check the guest user's session was successful.");
          }
        }

        // For any user with an existing session, the session's max inactive interval is copied
        // into the environment. A failure there is only logged as a warning.
        if (req != null) {
            OZHttpSession session = req.getSession (false);
            if (session != null) {
              try {
              cpenv.setServerSessionTimeOut(session.getMaxInactiveInterval());
              } catch(Exception e) {
            	  log.warn("Session timeout setting error.");
              }
            }
        }
    }

    /**
     * Returns the input unchanged when gzip is off or the input is null. Otherwise it returns a
     * new array holding the whole input compressed in memory with GZIP.
     */
    private byte[] compressIfNeeded(final byte[] result, boolean isGzip, OZLog log) throws IOException{
    	
        if(isGzip && result != null) {
            log.debug("GZIP data compression.");
            byte[] tmp = null;
            final ByteArrayOutputStream boass = new ByteArrayOutputStream();
            final GZIPOutputStream gz = new GZIPOutputStream(boass);
            gz.write(result);
            gz.close();
            tmp = boass.toByteArray();
            boass.close();
            return tmp;
        }
        return result;
    }
    
    /**
     * Copies in 2048-byte chunks. With gzip, os is wrapped and closed through the wrapper; without
     * gzip, os stays open for the caller. Any Throwable during the copy is swallowed, and the
     * input stream is always closed.
     */
    private void copyStream(final InputStream in, final OutputStream os, final boolean isGzip) throws IOException {
        
        GZIPOutputStream gz = null;
        try {
            if (isGzip && in != null) {
                gz = new GZIPOutputStream (os);
                final byte[] b = new byte[2048];
                int rlt = 0, total = 0;
                while (( rlt = in.read(b)) != -1) {
                    gz.write(b, 0, rlt);
                }
                gz.close();
            } else {
                final byte[] b = new byte[2048];
                int rlt = 0, total = 0;
                while (( rlt = in.read(b)) != -1) {
                    os.write(b, 0, rlt);
                }
            }
        } catch (Throwable t) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (gz != null) {
                try {
                    gz.close();
                } catch (Exception e) {
                }
            }
        } 
    }
    
    /**
     * Any non-empty ie_image_url returns true, even when the session holds no such attribute;
     * nothing is written then. A found entry is sent as image/jpg, whatever its real format.
     * getSession() creates a session when none exists.
     */
    public boolean doImageSessionProcess(OZHttpServletRequest req, OZHttpServletResponse rsp) throws OZServletException, IOException {
        
        String ie_image_url = req.getParameter("ie_image_url");
        if (ie_image_url != null && !"".equals(ie_image_url)) {
            Object o = req.getSession().getAttribute(ie_image_url);
            if (o != null) {
                rsp.setContentType("image/jpg");
                byte[] data = (byte[]) o;
                OutputStream out = rsp.getOutputStream();
                out.write(data);
                out.close();
            }
            return true;
        }
        return false;
    }
    
    public Object getHttpServlet() {
        return this.httpServlet;
    }
    
    /**
     * Starts the SVG viewer health checker with the scheduler list, interval, retry count and
     * timeout from the SVG viewer manager. A running checker is shut down and replaced, so a
     * second call restarts it with current settings.
     */
    public static void healthCheckStart() {
        
        if (healthChecker == null) {

            healthChecker = new SchedulerCheckerExecutor(mngr.getSVGViewerManager().getSchedulerRoundRobin(), 
                                                         mngr.getSVGViewerManager().getInteval(), 
                                                         mngr.getSVGViewerManager().getRetry(),
                                                         mngr.getSVGViewerManager().getTimeout());
            healthChecker.ActiveTask();
        } else {

            healthChecker.shutdown();
            healthChecker = null;
            healthChecker = new SchedulerCheckerExecutor(mngr.getSVGViewerManager().getSchedulerRoundRobin(), 
                                                         mngr.getSVGViewerManager().getInteval(), 
                                                         mngr.getSVGViewerManager().getRetry(),
                                                         mngr.getSVGViewerManager().getTimeout());
            healthChecker.ActiveTask();
        }
    }

    /**
     * Starts the debug-file checker. An existing checker is stopped and replaced, so each call
     * restarts the schedule.
     */
    public static void viewerDebugFileCheck() {
        
        if (viewerDebugFileChecker == null) {
            viewerDebugFileChecker = new ViewerDebugChecker();
            viewerDebugFileChecker.scheduleCheck();
        } else {
            viewerDebugFileChecker.stop();
            viewerDebugFileChecker = new ViewerDebugChecker();
            viewerDebugFileChecker.scheduleCheck();
        }
    }
    
    /**
     * Shuts the checker down but keeps the reference, so a later start shuts it down again before
     * building a new one.
     */
    public static void healthCheckStop() {
        if (healthChecker != null) {
            healthChecker.shutdown();
        }
    }

    /**
     * Stops the checker but keeps the reference; viewerDebugFileCheck stops it again and replaces
     * it.
     */
    public static void viewerDebugFileCheckStop() {
        if (viewerDebugFileChecker != null) {
            viewerDebugFileChecker.stop();
        }
    }

}
