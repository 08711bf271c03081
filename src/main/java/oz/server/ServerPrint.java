/*
 * Serves server-side printing as a PDF over HTTP. The constructor reads the document list from
 * request parameters, buildProperties turns it into properties, and sendPrint runs the report API
 * and streams a single PDF back, shown inline by default. The main document and every child are
 * told to save into one file with the same name, and that file's bytes are taken from the result
 * under one path key. Reflective Method handles are cached in static fields shared by all
 * instances, and any failure in sendPrint ends as a 404.
 */
package oz.server;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import oz.OZThreadLocal;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.server.servlet.OZHttpSession;
import oz.server.servlet.OZServletException;
import oz.util.FileNameEncoder;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import org.json.JSONArray;
import org.json.JSONException;
import oz.version.OZSERVERFRAMEWORKVER;

public class ServerPrint {
    private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".RequestServerPrint");
    private static final OZLog debugLogger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + OZThreadLocal.FORCEDEBUG + "RequestServerPrint");
    protected OZLog cat = null;

    private static String childPrefix = "child";
    private static String connectionOpenFileKey = "connection.openfile";
    private static String connectionOpenFileSuffix = ".connection.openfile";
    private static String childCountKey = "viewer.childcount";
    /**
     * Reflective handles to the report API are resolved on first use and then shared by every
     * instance and thread of this class.
     */
    private static Method runToServerMethod = null;
    private static Method makeBinaryUrlMethod = null;
    private static String charset = "UTF-8";
    private static Method setCharacterEncodingMethod = null;
    /**
     * This is set before the lookup is tried, so a failed lookup of setCharacterEncoding is never
     * retried.
     */
    private static boolean encodingMethodResolved = false;
    private OZHttpServletRequest request = null;
    private OZHttpServletResponse response = null;
    private OZHttpServer server = null;
    private ReportContext context = null;
    private boolean checkSession = true;
    /**
     * These are parallel arrays: index k holds the Base64 name from ozd(k+1) and the JSON
     * parameter array from param(k+1).
     */
    String[] documentNames = null;
    String[] documentParams = null;
    String logLevel = "";

    /**
     * Encoding is applied before any parameter is read, because a servlet request's character
     * encoding only affects parameters read after it is set.
     */
    public ServerPrint(OZHttpServletRequest request, OZHttpServletResponse response, OZHttpServer server) throws OZServletException {

        this.request = request;
        this.response = response;
        this.server = server;
        this.applyEncoding();
        this.logLevel = request.getParameter("serverloglevel");
        if(StringUtil2.isEmpty(this.logLevel)) {
            this.logLevel = "";
        }

        if(this.logLevel.equals("forcedebug")) {
            // setPriority changes the shared static debug logger, so it also affects other
            // instances that log through it.
            debugLogger.setPriority("FORCEDEBUG");
            this.cat = debugLogger;
        } else {
            this.cat = logger;
        }
        this.readParameters();

    }

    /**
     * This constructor leaves server null, and it is passed as null to runToServer. checkSession
     * decides whether buildProperties verifies the session.
     */
    public ServerPrint(OZHttpServletRequest request, OZHttpServletResponse response, boolean checkSession,  ReportContext context) throws OZServletException {

        this.request = request;
        this.response = response;
        this.checkSession = checkSession;
        this.context = context;
        this.applyEncoding();
        this.logLevel = request.getParameter("serverloglevel");
        if(StringUtil2.isEmpty(this.logLevel)) {
            this.logLevel = "";
        }

        if(this.logLevel.equals("forcedebug")) {
            debugLogger.setPriority("FORCEDEBUG");
            this.cat = debugLogger;
        } else {
            this.cat = logger;
        }
        this.readParameters();
    }

    private void applyEncoding() {
        // the request type may not expose setCharacterEncoding directly, so it is looked up once by reflection
        try {
            if(!encodingMethodResolved && setCharacterEncodingMethod == null) {
                encodingMethodResolved = true;
                // getDeclaredMethod only sees methods declared on the request's own class. If the
                // lookup throws, a warning is logged and construction continues.
                setCharacterEncodingMethod = this.request.getClass().getDeclaredMethod("setCharacterEncoding", String.class);
            }

            if(setCharacterEncodingMethod != null) {
                setCharacterEncodingMethod.invoke(this.request, "UTF-8");
            }
        } catch (Exception error) {
            logger.warn(error.getMessage(), error);
        }
    }

    /**
     * Documents are numbered from 1 in the request, so doc.cnt=2 needs ozd1, param1, ozd2 and
     * param2. i only advances when both values are non-empty, so the first gap throws. A missing
     * or zero count throws at once.
     */
    private void readParameters() throws OZServletException {
        int count = StringUtil2.toInt(this.request.getParameter("doc.cnt"), 0);
        if(count == 0) {
            throw new OZServletException("The \"doc.cnt\" parameter not found.");
        } else {
            this.documentNames = new String[count];
            this.documentParams = new String[count];
            int i = 0;

            while(i < this.documentNames.length) {
                this.documentNames[i] = this.request.getParameter("ozd" + (i + 1));
                this.documentParams[i] = this.request.getParameter("param" + (i + 1));
                if(!StringUtil2.isEmpty(this.documentNames[i]) && !StringUtil2.isEmpty(this.documentParams[i])) {
                    ++i;
                } else {
                    throw new OZServletException("Document parameters not found.");
                }
            }
        }
    }

    /**
     * Any Throwable is logged and answered with a 404 rather than rethrown.
     */
    public void sendPrint(SortProperties props) {

        try {
            Hashtable conf = new Hashtable();
            Object respData = null;
            String filename = props.getProperty("export.filename");
            // These fixed settings force a silent PDF export into a single file. Props are copied
            // over them afterwards, so a parameter with the same key replaces a setting here.
            conf.put("export.format", "pdf");
            conf.put("export.path", "C:/");
            conf.put("export.filename", filename);
            conf.put("export.saveonefile", "true");
            conf.put("information.debug", "debug");
            // This is the key under which the result table is read for the PDF. On a
            // backslash-separator platform it is C:\report.pdf, and on a slash-separator platform
            // it is C:/report.pdf.
            String outputPath = "C:" + File.separator + filename;
            conf.put("export.mode", "silent");
            conf.put("export.confirmsave", "false");
            conf.put("applet.mode", "export");
            conf.put("applet.useprogressbar", "false");
            conf.put("applet.allowmultiframe", "true");
            conf.put("applet.showerrormessage", "false");
            conf.put("viewer.errorcommand", "true");
            conf.put("html5svgviewer.command", "pdf_print");
            String processorid = this.request.getParameter("processorid");
            if(!StringUtil2.isEmpty(processorid)) {
                conf.put("global.processorid", processorid);
            }

            if(this.logLevel.equals("forcedebug")) {
                conf.put("global.serverloglevel", this.logLevel);
            }

            String str;
            int i;
            int childCount = 0;
            
            // A missing or non-numeric viewer.childcount leaves childCount at 0.
            str = props.getProperty("viewer.childcount", "0");

            try {
                childCount = Integer.parseInt(str);
            } catch (NumberFormatException ignored) {
            }

            // Each child gets the same one-file PDF settings and the same file name as the main
            // document, so they all target the single output file.
            for(i = 1; i <= childCount; ++i) {
                props.put("child" + i + ".export.saveonefile", "true");
                props.put("child" + i + ".export.format", "pdf");
                props.put("child" + i + ".export.filename", filename);
                props.put("child" + i + ".information.debug", "debug");
            }

            // Every property is copied into conf, overwriting a fixed setting of the same name.
            Enumeration definedValues = props.propertyNames().elements();
            String key = "";

            while(definedValues.hasMoreElements()) {
                key = (String)definedValues.nextElement();
                conf.put(key, props.getProperty(key, ""));
            }

            Object respObject = null;
            this.cat.debug("OZ Report api server start.");

            // the report API is loaded by reflection and renders the PDF on the server
            Object ozreport = Class.forName("oz.api.OZReportAPI").newInstance();
            if(runToServerMethod == null) {
                runToServerMethod = ozreport.getClass().getMethod("runToServer", Object.class, Object.class, Object.class, Hashtable.class, Object.class);
            }

            Hashtable result = (Hashtable)runToServerMethod.invoke(ozreport, this.server, this.request, this.response, conf, this.cat);
            this.cat.debug("OZ Report api server finish.");

            // If no entry has that key, respData2 is null, and reading its length below throws,
            // which ends in the 404 path.
            byte[] respData2 = (byte[])result.get(outputPath);
            
            String userAgent = this.request.getHeader("user-agent");
            String contentDisposition = this.request.getParameter("OZ-Content-Disposition-Type");
            if(StringUtil2.isEmpty(contentDisposition)) {
                // The default here is inline, unlike the attachment default used for export
                // downloads.
                contentDisposition = "inline";
            }

            String contentType = "application/pdf";
            String browserType = this.detectBrowser(userAgent);
            this.setNoCacheHeaders(this.response);
            this.response.setContentType(contentType);
            // Any '+' the encoder emits becomes %20 so the name decodes to a space.
            String tempFilename = FileNameEncoder.encode(filename, charset).replaceAll("\\+", "%20");
            // IE 5.5 gets a header without the disposition type. The other branches send the
            // requested type.
            if(browserType.indexOf("MSIE 5.5") > -1) {
                this.response.setHeader("Content-Disposition", "filename=" + tempFilename + ";");
            } else if(browserType.indexOf("MSIE") > -1) {
                this.response.setHeader("Content-Disposition", contentDisposition + "; filename=" + tempFilename + ";");
            } else {
                this.response.setHeader("Content-Disposition", contentDisposition + "; filename=" + tempFilename + ";");
            }

            this.response.setContentLength(respData2.length);
            OutputStream out = this.response.getOutputStream();
            out.write(respData2);
            this.cat.debug("write Item size = " + respData2.length);
            out.close();
            
        } catch (Throwable error) {
            Throwable e = error;
            // Reflection wraps the report API's exceptions, so the cause is unwrapped to log the
            // API's own message.
            if(error instanceof InvocationTargetException) {
                InvocationTargetException e2 = (InvocationTargetException)error;
                if(e2.getTargetException() != null) {
                    e = e2.getTargetException();
                }
            }

            this.cat.error("ServerPrint Error :" + e.getMessage());

            try {
                this.response.sendError(404);
            } catch (IOException ignored) {
            }
        }

    }

    /**
     * Expires 0 is the epoch, which marks the response as already expired alongside the no-cache
     * headers.
     */
    private void setNoCacheHeaders(OZHttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.addHeader("Cache-Control", "post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0L);
    }

    /**
     * MSIE 5.5 is tested first because that text also contains MSIE. Trident also counts as MSIE,
     * and any other agent gives an empty string.
     */
    private String detectBrowser(String userAgent) {
        String browserType = "";
        if(userAgent.indexOf("MSIE 5.5") > -1) {
            browserType = "MSIE 5.5";
        } else if(userAgent.indexOf("MSIE") >= 0 || userAgent.indexOf("Trident") >= 0) {
            browserType = "MSIE";
        }

        return browserType;
    }

    /**
     * After the optional session check, document 0's JSON pairs are stored under their own keys
     * and document i's under the childi. prefix. For example, param2 = ["export.filename","a.pdf"]
     * becomes child1.export.filename=a.pdf. An odd-length array makes get(j + 1) throw.
     */
    public SortProperties buildProperties() throws Exception {

        if(this.checkSession) {
            this.checkSession(this.request);
        }

        SortProperties vProperties = new SortProperties();

        for(int i = 0; i < this.documentNames.length; ++i) {
            if(i == 0) {
                vProperties.setProperty(connectionOpenFileKey, this.makeBinaryUrl(this.documentNames[i]));
            } else {
                vProperties.setProperty(childPrefix + i + connectionOpenFileSuffix, this.makeBinaryUrl(this.documentNames[i]));
            }

            JSONArray jArrParam = this.parseJson(this.documentParams[i]);

            for(int j = 0; j < jArrParam.length(); j = j + 2) {
                if(i == 0) {
                    vProperties.setProperty(jArrParam.get(j).toString(), jArrParam.get(j + 1).toString());
                } else {
                    vProperties.setProperty(childPrefix + i + "." + jArrParam.get(j).toString(), jArrParam.get(j + 1).toString());
                }
            }
        }

        // The child count excludes the main document, so two documents give viewer.childcount=1.
        vProperties.setProperty(childCountKey, this.documentNames.length - 1 + "");
        return vProperties;
    }

    /**
     * With no configured session keys, nothing is checked. Otherwise getSession(false) must find
     * an existing session, and the check passes once any configured key has a non-null attribute.
     * It throws only when every key is null, naming the last one.
     */
    private void checkSession(OZHttpServletRequest request) throws OZServletException {

        String[] sessionvalues = ResourceManager.getInstance().getSecurityPolicyManagerEx().getSessionKeys();
        if(sessionvalues.length == 0) {
            this.cat.debug("Session does not check.");
        } else {
            OZHttpSession session = request.getSession(false);
            if(session == null) {
                String errMsg = "session is null.";
                this.cat.error(errMsg);
                throw new OZServletException(errMsg);
            }

            int i = 0;

            while(i < sessionvalues.length && session.getAttribute(sessionvalues[i]) == null) {
                if(i == sessionvalues.length - 1) {
                    String errMsg = "Session key [" + sessionvalues[i] + "] is null.";
                    this.cat.error(errMsg);
                    throw new OZServletException(errMsg);
                }
                ++i;
            }

            this.cat.debug("session check is successed.");
        }
    }

    /**
     * Decodes the Base64 name and passes the bytes to MakeOZBinaryURL on a fresh API instance. Any
     * failure is logged and an empty string is returned instead.
     */
    public String makeBinaryUrl(String value) {
        String filePath = "";
        Object ozreport = null;
        try {
            byte[] data = Base64.decode(value);
            ozreport = Class.forName("oz.api.OZReportAPI").newInstance();
            if(makeBinaryUrlMethod == null) {
                makeBinaryUrlMethod = ozreport.getClass().getMethod("MakeOZBinaryURL", byte[].class);
            }

            filePath = (String)makeBinaryUrlMethod.invoke(ozreport, data);
        } catch (Throwable e) {
            this.cat.error("OZ Viewer MakeOZBinaryURL Error :" + e.getLocalizedMessage(), e);
        }

        return filePath;
    }

    /**
     * This throws a JSONException when value is not a JSON array.
     */
    public JSONArray parseJson(String value) throws JSONException {

        JSONArray jArr = new JSONArray(value);
        return jArr;
    }
}
