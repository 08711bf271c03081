/*
 * Serves a report export over HTTP. The constructor reads the document list from request
 * parameters, buildProperties turns that list into a property set, and sendExport runs the report
 * API and streams the output back. sendExport reads viewer.childcount, which buildProperties sets.
 * It also reads export.filename and export.format, which must arrive through the first document's
 * JSON parameters. The report API is reached by reflection, and its Method handles are cached in
 * static fields shared by every instance. Several outputs are zipped into one download, and any
 * failure in sendExport ends as a 404.
 */
package oz.server;

import com.forcs.log4oz.OZLog;
import com.forcs.zip.ZipEntry;
import com.forcs.zip.ZipOutputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import oz.OZThreadLocal;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.log.OZLogManager;
import oz.framework.svgviewer.SchedulerException2;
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

    public class ServerExport {
        /**
         * Each instance picks one of these two loggers into cat in its constructor, and takes the
         * debug one only when serverloglevel is forcedebug.
         */
        private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".RequestServerExport");
        private static final OZLog debugLogger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + OZThreadLocal.FORCEDEBUG + "RequestServerExport");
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
         * This is set before the lookup of setCharacterEncoding is tried, so a failed lookup is
         * never retried and the method stays null for the life of the class.
         */
        private static boolean encodingMethodResolved = false;
        private OZHttpServletRequest request = null;
        private OZHttpServletResponse response = null;
        private ReportContext context = null;
        private OZHttpServer server = null;
        private boolean checkSession = true;
        /**
         * These are parallel arrays filled by readParameters: index k holds the Base64 name from
         * ozd(k+1) and the JSON parameter array from param(k+1).
         */
        String[] documentNames = null;
        String[] documentParams = null;
        /**
         * Charset for zip entry names; when it is empty, collectExportBytes uses the zip stream's
         * default constructor.
         */
        private String zipEncoding = "";
        private static String zipEncodingKey = "zip.encoding";
        String logLevel = "";
        private static String jsonContentType = "application/json; charset=utf-8";

        /**
         * Encoding is applied before any parameter is read, because a servlet request's character
         * encoding only affects parameters read after it is set.
         */
        public ServerExport(OZHttpServletRequest request, OZHttpServletResponse response, OZHttpServer server) throws OZServletException {
            this.request = request;
            this.response = response;
            this.server = server;
            this.applyEncoding();
            this.logLevel = request.getParameter("serverloglevel");
            if (StringUtil2.isEmpty(this.logLevel)) {
                this.logLevel = "";
            }
            if (this.logLevel.equals("forcedebug")) {
                // setPriority changes the shared static debug logger, so it also affects other
                // instances that log through it.
                debugLogger.setPriority("FORCEDEBUG");
                this.cat = debugLogger;
            } else {
                this.cat = logger;
            }
            // This throws if the document parameters are incomplete, so a constructed instance
            // always has non-empty name and parameter arrays.
            this.readParameters();
        }

        /**
         * Unlike the other constructor, this one leaves server null, and it is passed as null to
         * runToServer. Session checking in buildProperties can be switched off through
         * checkSession.
         */
        public ServerExport(OZHttpServletRequest request, OZHttpServletResponse response, boolean checkSession, ReportContext context) throws OZServletException {
            this.request = request;
            this.response = response;
            this.checkSession = checkSession;
            this.context = context;
            this.applyEncoding();
            this.logLevel = request.getParameter("serverloglevel");
            if (StringUtil2.isEmpty(this.logLevel)) {
                this.logLevel = "";
            }
            if (this.logLevel.equals("forcedebug")) {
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
                if (!encodingMethodResolved && setCharacterEncodingMethod == null) {
                    encodingMethodResolved = true;
                    // getDeclaredMethod only sees methods declared on the request's own class, not
                    // inherited ones. If the lookup throws, the warning below is logged and
                    // construction continues without setting an encoding.
                    setCharacterEncodingMethod = this.request.getClass().getDeclaredMethod("setCharacterEncoding", String.class);
                }

                if (setCharacterEncodingMethod != null) {
                    setCharacterEncodingMethod.invoke(this.request, "UTF-8");
                }
            } catch (Exception error) {
                logger.warn(error.getMessage(), error);
            }
        }

        /**
         * Documents are numbered from 1 in the request, so doc.cnt=2 requires ozd1, param1, ozd2
         * and param2. A missing or zero count throws at once, and the first empty name or
         * parameter aborts construction.
         */
        private void readParameters() throws OZServletException {
            int count = StringUtil2.toInt(this.request.getParameter("doc.cnt"), 0);
            if (count == 0) {
                throw new OZServletException("The \"doc.cnt\" parameter not found.");
            }

            documentNames = new String[count];
            documentParams = new String[count];
            this.zipEncoding = this.request.getParameter(zipEncodingKey);
            if (StringUtil2.isEmpty(zipEncoding)) {
                zipEncoding = "";
            }

            for (int i = 0; i < documentNames.length; i++) {
                documentNames[i] = this.request.getParameter("ozd" + (i + 1));
                documentParams[i] = this.request.getParameter("param" + (i + 1));
                if (StringUtil2.isEmpty(documentNames[i]) || StringUtil2.isEmpty(documentParams[i])) {
                    throw new OZServletException("Document parameters not found.");
                }
            }
        }

        /**
         * Any Throwable, whether from reflection, JSON, encoding or writing, is logged and
         * answered with a 404 rather than rethrown.
         */
        public void sendExport(SortProperties props) {

            try {
                Hashtable conf = new Hashtable();
                String filename = props.getProperty("export.filename");
                String type = props.getProperty("export.format");
                // These fixed settings put the report API into a silent export with no dialogs.
                // Entries from props are copied in afterwards and replace any of these with the
                // same key.
                conf.put("export.format", type);
                conf.put("export.path", "C:/");
                conf.put("export.filename", filename);
                conf.put("information.debug", "debug");
                conf.put("export.mode", "silent");
                conf.put("export.confirmsave", "false");
                conf.put("applet.mode", "export");

                conf.put("applet.useprogressbar", "false");
                conf.put("applet.allowmultiframe", "true");
                conf.put("applet.showerrormessage", "false");
                conf.put("viewer.errorcommand", "true");
                String processorid = this.request.getParameter("processorid");
                if (!StringUtil2.isEmpty(processorid)) {
                    conf.put("global.processorid", processorid);
                }
                if (this.logLevel.equals("forcedebug")) {
                    conf.put("global.serverloglevel", this.logLevel);
                }
                int childCount = 0;
                // A missing or non-numeric viewer.childcount leaves childCount at 0, so no child
                // paths are added.
                String str = props.getProperty("viewer.childcount", "0");
                try {
                    childCount = Integer.parseInt(str);
                } catch (NumberFormatException ignored) {
                }

                // Each child document n gets childn.export.path, which mirrors the export.path
                // given to the main document.
                for (int i = 1; i <= childCount; ++i) {
                    props.put("child" + i + ".export.path", "C:/");
                }

                // Every property is copied into conf, overwriting a default of the same name.
                Enumeration definedValues = props.propertyNames().elements();
                String key = "";

                while (definedValues.hasMoreElements()) {
                    key = (String) definedValues.nextElement();
                    conf.put(key, props.getProperty(key, ""));
                }

                Object respData = null;
                this.cat.debug("OZ Report api server start.");
                // the report API is loaded by reflection and runs the export on the server
                Object ozreport = Class.forName("oz.api.OZReportAPI").newInstance();
                if (runToServerMethod == null) {
                    runToServerMethod = ozreport.getClass().getMethod("runToServer", Object.class, Object.class, Object.class, Hashtable.class, Object.class);
                }

                // runToServer returns a table that maps output names to byte arrays. The keys that
                // end in the requested format are the export results.
                Hashtable result = (Hashtable) runToServerMethod.invoke(ozreport, this.server, this.request, this.response, conf, this.cat);
                this.cat.debug("OZ Report api server finish.");
                Enumeration keys = result.keys();
                ArrayList<String> exportitems = new ArrayList();

                while (keys.hasMoreElements()) {

                    key = (String) keys.nextElement();
                    // The suffix match is case sensitive, so the format text must equal the key's
                    // ending exactly.
                    if (key.endsWith(type)) {
                        exportitems.add(key);
                    }
                }

                // The bytes are built from the result table before the filename and type are
                // switched to zip below.
                byte[] respData2 = this.collectExportBytes(result, type);
                // With more than one output, the download becomes a zip, so report.pdf is sent as
                // report.zip. The filename must contain a dot, otherwise substring throws and the
                // request ends in the 404 path.
                if (exportitems.size() > 1) {
                    filename = filename.substring(0, filename.lastIndexOf(".")) + ".zip";
                    type = "zip";
                }

                String userAgent = this.request.getHeader("user-agent");
                String contentDisposition = this.request.getParameter("OZ-Content-Disposition-Type");
                if (StringUtil2.isEmpty(contentDisposition)) {
                    contentDisposition = "attachment";
                }

                // A format with no mapping yields an empty content type.
                String contentType = this.contentTypeFor(type);
                String browserType = this.detectBrowser(userAgent);
                this.setNoCacheHeaders(this.response);
                this.response.setContentType(contentType);
                // Any '+' the encoder emits is turned into %20 so the name in Content-Disposition
                // decodes to a space.
                String tempFilename = FileNameEncoder.encode(filename, charset).replaceAll("\\+", "%20");
                // IE 5.5 gets a header without the disposition type. The other branches send the
                // requested type, which defaults to attachment.
                if (browserType.indexOf("MSIE 5.5") > -1) {
                    this.response.setHeader("Content-Disposition", "filename=" + tempFilename + ";");
                } else if (browserType.indexOf("MSIE") > -1) {
                    this.response.setHeader("Content-Disposition", contentDisposition + "; filename=" + tempFilename + ";");
                } else {
                    this.response.setHeader("Content-Disposition", contentDisposition + "; filename=" + tempFilename + ";");
                }

                // The content length is the exact byte count of the body written next.
                this.response.setContentLength(respData2.length);
                OutputStream out = this.response.getOutputStream();
                out.write(respData2);
                this.cat.debug("write Item size = " + respData2.length);
                out.close();
            } catch (Throwable error) {
                // Reflection wraps the report API's exceptions, so the cause is unwrapped to log
                // the API's own message.
                Throwable e = error;
                if (error instanceof InvocationTargetException) {
                    InvocationTargetException e2 = (InvocationTargetException) error;
                    if (e2.getTargetException() != null) {
                        e = e2.getTargetException();
                    }
                }

                this.cat.error("ServerExport Error :" + e.getMessage());
                try {
                    this.response.sendError(404);
                } catch (IOException ignored) {
                }
            }

        }

        private void setNoCacheHeaders(OZHttpServletResponse response) {
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            response.addHeader("Cache-Control", "post-check=0, pre-check=0");
            response.setHeader("Pragma", "no-cache");
            response.setDateHeader("Expires", 0L);
        }

        /**
         * Collects the result entries whose keys end in ext. Exactly one match is returned as raw
         * bytes. Zero or several are written into an in-memory zip, so no match yields an empty
         * archive rather than null.
         */
        private byte[] collectExportBytes(Hashtable result, String ext) throws SchedulerException2 {
            Enumeration keys = result.keys();
            ArrayList exportitems = new ArrayList();

            String item;
            while (keys.hasMoreElements()) {
                item = (String) keys.nextElement();
                if (item.endsWith(ext)) {
                    exportitems.add(item);
                }
            }

            if (exportitems.size() == 1) {
                byte[] respData2 = (byte[]) result.get(exportitems.get(0));
                return respData2;
            } else {
                Object respData = null;
                ZipOutputStream out = null;
                ByteArrayOutputStream byos = new ByteArrayOutputStream();

                try {
                    // zipEncoding comes from the zip.encoding request parameter.
                    if (!StringUtil2.isEmpty(this.zipEncoding)) {
                        out = new ZipOutputStream(new BufferedOutputStream(byos), this.zipEncoding);
                    } else {
                        out = new ZipOutputStream(new BufferedOutputStream(byos));
                    }

                    for (int j = 0; j < exportitems.size(); ++j) {
                        // the entry name is the result key without its first three characters
                        ZipEntry ze = new ZipEntry(((String) exportitems.get(j)).substring(3));
                        ze.setMethod(8);
                        out.putNextEntry(ze);
                        byte[] data = (byte[]) result.get(exportitems.get(j));
                        out.write(data, 0, data.length);
                        out.flush();
                        out.closeEntry();
                        out.flush();
                    }
                } catch (FileNotFoundException notFound) {
                    throw new SchedulerException2("Error occured during compressing file : " + notFound.getMessage());
                } catch (IOException ioError) {
                    throw new SchedulerException2("Error occured during compressing file : " + ioError.getMessage());
                } finally {
                    // Closing in finally flushes the buffered stream and finishes the archive
                    // before toByteArray is read below. An error while closing is ignored.
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    } catch (IOException ignored) {
                    }

                }

                return byos.toByteArray();
            }
        }

        /**
         * Matching is case-insensitive, so pdf and PDF both give application/pdf. Formats not
         * listed return an empty string.
         */
        private String contentTypeFor(String ext) {
            String s = "";

            if (ext.equalsIgnoreCase("HTML")) {
                s = "text/html";
            } else if (ext.equalsIgnoreCase("MHT")) {
                s = "text/html";
            } else if (ext.equalsIgnoreCase("PDF")) {
                s = "application/pdf";
            } else if (ext.equalsIgnoreCase("DOC")) {
                s = "application/doc";
            } else if (ext.equalsIgnoreCase("PPT")) {
                s = "application/ppt";
            } else if (ext.equalsIgnoreCase("XLS")) {
                s = "application/excel";
            } else if (ext.equalsIgnoreCase("HWP")) {
                s = "application/hwp";
            } else if (ext.equalsIgnoreCase("TIF")) {
                s = "image/tiff";
            } else if (ext.equalsIgnoreCase("CSV")) {
                s = "text/plain";
            } else if (ext.equalsIgnoreCase("TXT")) {
                s = "text/plain";
            } else if (ext.equalsIgnoreCase("JPG")) {
                s = "image/jpeg";
            } else if (ext.equalsIgnoreCase("GIF")) {
                s = "image/gif";
            } else if (ext.equalsIgnoreCase("PNG")) {
                s = "image/png";
            } else if (ext.equalsIgnoreCase("SVG")) {
                s = "image/svg+xml";
            } else if (ext.equalsIgnoreCase("xlsx")) {
                s = "application/xlsx";
            } else if (ext.equalsIgnoreCase("zip")) {
                s = "application/zip";
            }

            return s;
        }

        /**
         * MSIE 5.5 is tested first because that text also contains MSIE. A Trident token is
         * counted as MSIE as well, and any other agent gives an empty string.
         */
        private String detectBrowser(String userAgent) {
            String browserType = "";
            if (userAgent.indexOf("MSIE 5.5") > -1) {
                browserType = "MSIE 5.5";
            } else if (userAgent.indexOf("MSIE") >= 0 || userAgent.indexOf("Trident") >= 0) {
                browserType = "MSIE";
            }

            return browserType;
        }

        /**
         * The session check runs first and throws if it fails. The parameters of document 0 are
         * stored under their own keys and those of document i under the childi. prefix. For
         * example, param2 = ["export.format","pdf"] becomes child1.export.format=pdf.
         */
        public SortProperties buildProperties() throws Exception {

            if (this.checkSession) {
                this.checkSession(this.request);
            }

            SortProperties vProperties = new SortProperties();

            for (int i = 0; i < this.documentNames.length; ++i) {

                if (i == 0) {
                    vProperties.setProperty(connectionOpenFileKey, this.makeBinaryUrl(this.documentNames[i]));
                } else {
                    vProperties.setProperty(childPrefix + i + connectionOpenFileSuffix, this.makeBinaryUrl(this.documentNames[i]));
                }

                JSONArray jArrParam = this.parseJson(this.documentParams[i]);

                // The JSON array is read as flat key/value pairs, so an odd length makes get(j +
                // 1) throw a JSONException.
                for (int j = 0; j < jArrParam.length(); j = j + 2) {

                    if (i == 0) {
                        vProperties.setProperty(jArrParam.get(j).toString(), jArrParam.get(j + 1).toString());

                    } else {
                        vProperties.setProperty(childPrefix + i + "." + jArrParam.get(j).toString(), jArrParam.get(j + 1).toString());
                    }
                }
            }

            // The child count excludes the main document, so three documents give
            // viewer.childcount=2.
            vProperties.setProperty(childCountKey, this.documentNames.length - 1 + "");
            return vProperties;
        }

        /**
         * The check is skipped when no session keys are configured. Otherwise an existing session
         * is required, and the check passes as soon as any configured key has a non-null
         * attribute. It throws only when all are null, naming the last key. With keys [a, b] and
         * only b set, a is null, i moves to 1, b is found and the loop ends.
         */
        private void checkSession(OZHttpServletRequest request) throws OZServletException {

            String[] sessionvalues = ResourceManager.getInstance().getSecurityPolicyManagerEx().getSessionKeys();
            if (sessionvalues.length == 0) {

                this.cat.debug("Session does not check.");
                return;
            }

            // getSession(false) does not create a session, so a request without one fails here.
            OZHttpSession session = request.getSession(false);

            if (session == null) {
                String errMsg = "session is null.";
                this.cat.error(errMsg);
                throw new OZServletException(errMsg);
            }
            int i = 0;
            while (i < sessionvalues.length && session.getAttribute(sessionvalues[i]) == null) {

                if (i == sessionvalues.length - 1) {
                    String errMsg = "Session key [" + sessionvalues[i] + "] is null.";
                    this.cat.error(errMsg);
                    throw new OZServletException(errMsg);
                }
                i++;
            }

            this.cat.debug("session check is successed.");

        }

        /**
         * Decodes the Base64 document name and passes the bytes to the report API's
         * MakeOZBinaryURL, creating a new API instance on each call. Any failure is logged and an
         * empty string is returned, which then becomes the open-file value.
         */
        public String makeBinaryUrl(String value) {

            String filePath = "";
            Object ozreport = null;

            try {

                byte[] data = Base64.decode(value);
                ozreport = Class.forName("oz.api.OZReportAPI").newInstance();
                if (makeBinaryUrlMethod == null) {
                    makeBinaryUrlMethod = ozreport.getClass().getMethod("MakeOZBinaryURL", byte[].class);
                }

                filePath = (String) makeBinaryUrlMethod.invoke(ozreport, data);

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
