/*
 * Relays browser requests for an SVG report viewer to a scheduler process over TCP and writes the
 * scheduler's reply back as JSON or as a streamed file. service picks one handler from whichever
 * function parameter is present. Each handler then chooses a logger from serverloglevel, checks
 * its token, JSON body or document parameters, checks the session, opens an SCHDTCPChannel, sends
 * one typed OZSCHDRequestSVGViewer and relays the answer. Requests that start work pick a
 * scheduler round-robin, with optional failover. Follow-up requests route by the scheduler piece
 * of the token. The instance also holds per-request data that it exposes through RequestContext.
 */
package oz.framework.svgviewer;

import com.forcs.log4oz.OZLog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.OZThreadLocal;
import oz.framework.cp.Crypto;
import oz.framework.cp.io.OZDataInputStream;
import oz.framework.cp.message.OZFrameworkConst;
import oz.framework.context.RequestContext;
import oz.framework.log.OZLogManager;
import oz.framework.log.RecentLogData;
import oz.scheduler.SchedulerException;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDRequestSVGViewer;
import oz.scheduler.cp.message.OZSCHDResponseSVGViewer;
import oz.server.OZHttpServer;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.server.servlet.OZHttpSession;
import oz.server.servlet.OZServletException;
import oz.util.OZServerSystem;
import oz.util.StreamUtil;
import oz.util.StringUtil2;
import oz.util.StringListCodec;
import oz.util.FilePathUtil;
import oz.util.FileNameEncoder;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * <PRE>
 *
 * SVGViewrService
 * 
 * </PRE>
 * 
 */
public class SVGViewerService implements OZFrameworkConst, RequestContext {

	/**
	 * Default logger, used by a handler when the request has no serverloglevel parameter. It is
	 * static, so every instance shares it.
	 */
	private static final OZLog serviceLog = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION+".SVGViewrService");
	/**
	 * Logger used when serverloglevel is non-empty. Each such handler sets its priority to
	 * FORCEDEBUG before using it. Because the logger is static, that priority stays on it for
	 * later requests; nothing here sets it back.
	 */
	private static final OZLog forceDebugLog = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + OZThreadLocal.FORCEDEBUG +"SVGViewrService");
	/**
	 * Logger for the current request, assigned at the top of every handler. urlDecode,
	 * readRequestBody and checkSession log through it, so they rely on a handler having set it
	 * first. It is null from construction until service runs a handler.
	 */
	protected OZLog cat = null;

	/**
	 * Function names that service dispatches on, ending with an empty string. They are joined into
	 * functionNamePattern below; codeForFunction maps the same names to service codes.
	 */
	public static String [] functionNames = {"newFrame", "checkStatus", "getPage",
		"requestExport", "checkExport", "getExport",
		"requestPrint", "checkPrint", "getPrint",
		"requestSchedulerPrint", "checkSchedulerPrint", "getSchedulerPrint",
		"requestSchedulerExport", "checkSchedulerExport", "getSchedulerExport",
		"requestSchedulerReflect", "checkSchedulerReflect", "getSchedulerReflect",
		"getMHTPage", "getIMAGE", "getPDFPage", ""};

	/**
	 * Content type for every successful JSON reply. charsetName is the encoding used for reply
	 * bodies, for URL decoding and for filename encoding.
	 */
	private static String jsonContentType = "application/json; charset=utf-8";
	private static String charsetName = "UTF-8";
	/**
	 * Separates the two pieces of a viewer token. Piece 0 is sent back to the scheduler as the
	 * token, and piece 1 selects which scheduler gets the request.
	 */
	private static String tokenSeparator = "@SEP@";
	private static String tokenParamName = "token";
	/**
	 * The second token that getExport and getPrint need to identify one finished export or print.
	 * Both are forwarded to the scheduler through setExportToken.
	 */
	private static String exportTokenParamName = "exporttoken";
	private static String printTokenParamName = "printtoken";
	/**
	 * Fragments for error replies, joined with a numeric code and an exception message. Example:
	 * jsonErrorPrefix + 27000006 + errMsgPrefix + "Token Value does not exist." + jsonInfoSuffix
	 * gives {"token":"","errcode":27000006,"errmsg":"Token Value does not exist.","info":null}.
	 * The message is inserted exactly as the exception returns it.
	 */
	private String jsonErrorPrefix = "{\"token\":\"\",\"errcode\":";
	private String errMsgPrefix = ",\"errmsg\":\"";
	private String jsonInfoSuffix = "\",\"info\":null}";
	private String errcodeJsonPrefix = "{\"errcode\":";
	private String jsonSuffix = "\"}";

	/**
	 * Singleton fetched once in the constructor. Every handler gets the SVGViewerManager, and
	 * through it the scheduler round robin, from this object.
	 */
	ResourceManager resourceManager;

	/**
	 * Name given at construction. getServiceCode turns it into a numeric code through
	 * codeForFunction, which matches it by prefix.
	 */
	public String serviceName;

	/**
	 * Request parameter whose value getExport and getSchedulerExport forward as the char set. An
	 * absent or empty value is sent as "".
	 */
	private static String zipEncodingParamName = "zip.encoding";

	/**
	 * All function names joined with the separator "(.)*|" into one regex string, then compiled
	 * once when the class loads. Both fields are public and static, so any caller can match
	 * against them.
	 */
	public static String functionNamePattern = FilePathUtil.join(functionNames, "(.)*|");
	public static Pattern functionNamePatternCompiled = Pattern.compile(functionNamePattern);

	/**
	 * Reflective handle to the two-argument URLDecoder.decode. urlDecode looks it up on first use
	 * and caches it here for every instance.
	 */
	private static Method urlDecodeMethod = null;

	/**
	 * Every handler reads this parameter. It goes into the first debug line through bracketPrefix
	 * and is forwarded to the scheduler with each message.
	 */
	private static String processorIdParamName = "processorid";

	/**
	 * Both fields are static and shared by all instances. The three requestScheduler handlers set
	 * charEncodingSet before looking up the method, so the lookup runs at most once per class
	 * load, even if it fails.
	 */
	private static Method setCharacterEncodingMethod = null;
	private static boolean charEncodingSet = false;

	/**
	 * Set through setHttpServer and setCurrentRequest. The RequestContext getters read them; this
	 * class's handlers never do.
	 */
	private OZHttpServer httpServer;
	private OZHttpServletRequest currentRequest;
	/**
	 * Both fields keep their defaults, 0 and null, until setStartTime and setClientIP are called.
	 */
	long startTime = 0;
	String clientIP = null;

	/**
	 * Parameter text that readRequestBody last read and URL-decoded, reported by
	 * getServiceParameterString. Handlers that never read a body leave it unchanged.
	 */
	String serviceParameterString;

	private int serviceStatus;

	private RecentLogData recentLogData;

	private String errorMsg;

	/**
	 * getErrorCode returns this value, -1905 unless something assigns it. serviceStatus, errorMsg
	 * and errorStackTrace are likewise returned just as they are held.
	 */
	private int errorCode = -1905;

	private String errorStackTrace;

	/**
	 * Only stores the name and fetches the ResourceManager. No logger is chosen until service
	 * dispatches to a handler.
	 */
	public SVGViewerService(String svgViewServicName) {
		this.serviceName = svgViewServicName;
		resourceManager = ResourceManager.getInstance();
	}
	/**
	 * Tests the function parameters in a fixed order and runs only the first one present. Only
	 * presence counts; the parameter's value is ignored. A request carrying both checkStatus and
	 * getPage goes to checkStatus. getMHTPage, getPDFPage and getIMAGE are tested after the
	 * scheduler export names and before the reflect names. If no name matches, nothing is written
	 * to the response.
	 */
	public void service(OZHttpServletRequest request, OZHttpServletResponse response) throws OZServletException, IOException {
		if(request.getParameter("newFrame") != null){				//Frame 생성

			handleNewFrame(request, response);

		}else if(request.getParameter("checkStatus") != null){		//문서의 변환상태loading체크(json)

			handleCheckStatus(request, response);

		}else if(request.getParameter("getPage") != null){			//하나의 페이지를 전송

			handleGetPage(request, response);

		}else if(request.getParameter("requestExport") != null){	//Export 요청

			handleRequestExport(request, response);

		}else if(request.getParameter("checkExport") != null){		//Export 상태 체크

			handleCheckExport(request, response);

		}else if(request.getParameter("getExport") != null){		//Export 문서 받기

			handleGetExport(request, response);

		}else if(request.getParameter("requestPrint") != null){		//Print request

			handleRequestPrint(request, response);

		}else if(request.getParameter("checkPrint") != null){		//PRINT 상태 체크

			handleCheckPrint(request, response);

		}else if(request.getParameter("getPrint") != null){		//PRINT 문서 받기

			handleGetPrint(request, response);

		}else if(request.getParameter("requestSchedulerPrint") != null){		//requestSchedulerPrint request

			handleRequestSchedulerPrint(request, response);

		}else if(request.getParameter("checkSchedulerPrint") != null){		//checkSchedulerPrint 상태 체크

			handleCheckSchedulerPrint(request, response);

		}else if(request.getParameter("getSchedulerPrint") != null){		//getSchedulerPrint 문서 받기

			handleGetSchedulerPrint(request, response);

		}else if(request.getParameter("requestSchedulerExport") != null){		//requestSchedulerExport request

			handleRequestSchedulerExport(request, response);

		}else if(request.getParameter("checkSchedulerExport") != null){		//checkSchedulerExport 상태 체크

			handleCheckSchedulerExport(request, response);

		}else if(request.getParameter("getSchedulerExport") != null){		//getSchedulerExport 문서 받기

			handleGetSchedulerExport(request, response);

		}
		else if(request.getParameter("getMHTPage") != null){		//getMHTPage

			handleGetMHTPage(request, response);

		}
		else if(request.getParameter("getPDFPage") != null){		//getPDFPage

			handleGetPDFPage(request, response);

		}
		else if(request.getParameter("getIMAGE") != null){		//getIMAGE

			handleGetImage(request, response);

		}
		else if(request.getParameter("requestSchedulerReflect") != null){		//requestSchedulerReflect request

			handleRequestSchedulerReflect(request, response);

		}else if(request.getParameter("checkSchedulerReflect") != null){		//checkSchedulerReflect 상태 체크

			handleCheckSchedulerReflect(request, response);

		}else if(request.getParameter("getSchedulerReflect") != null){		//getSchedulerReflect 문서 받기

			handleGetSchedulerReflect(request, response);

		}
	}

	/**
	 * URL 디코딩. Java 1.4 이상에서는 reflection으로 charsetName을 지정한 decode를 호출한다.
	 * @param str
	 */
	public String urlDecode(String str) {
		String result = "";
		try {
			if (OZServerSystem.IS_14_AND_OVER) {
				Class paramTypes[] = new Class[2];
				paramTypes[0] = String.class;
				paramTypes[1] = String.class;
				Object paramArgs[] = new Object[2];
				paramArgs[0] = str;
				paramArgs[1] = charsetName;

				// The class is resolved on every call, but the Method is looked up only once.
				// Because decode is static, invoke ignores the receiver passed in.
				Class enclosed = Class.forName("java.net.URLDecoder");
				if (urlDecodeMethod == null) {
					urlDecodeMethod = enclosed.getMethod("decode", paramTypes);
				}
				result = (String) urlDecodeMethod.invoke(enclosed, paramArgs);
			} else {
				result = URLDecoder.decode(str);
			}
		} catch (Exception e) {
			result = str;
			cat.error(e.getMessage(), e);
		}
		return result;
	}


	/**
	 * POST Body 또는 GET 파라미터 q의 내용을 읽고 URL 디코딩함
	 */
	private String readRequestBody(OZHttpServletRequest request, String funName) throws SchedulerException2 {
		// Reads the whole request body as characters. The InputStreamReader gets no charset, so
		// bytes are decoded with the platform default before URL decoding. If the decoded body is
		// empty, it uses the q parameter instead. Whichever text wins is stored through
		// setServiceParameterString. Handlers read the body before validating the token, so that
		// value is recorded even when the request then fails. A read or close failure becomes
		// SchedulerException2 with code 27000002.
		BufferedReader reader = null;
		StringBuffer buffer=new StringBuffer();
		try {
			InputStream is = request.getInputStream();
			if (is != null) {

				reader = new BufferedReader(new InputStreamReader(is));
				char[] charBuffer =  new char[128];
				int bytesRead = -1;
				// read returns -1 at end of stream, which ends the loop. Up to 128 chars are
				// appended on each pass.
				while ((bytesRead = reader.read(charBuffer)) > 0) {
					buffer.append(charBuffer, 0, bytesRead);
				}
			}
		} catch(IOException ex) {
			throw new SchedulerException2(27000002, ex.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					throw new SchedulerException2(27000002, ex.getMessage());
				}
			}
		}

		String postParameterString = buffer.toString();
		// Only a non-empty body is decoded, so the debug line below shows the decoded text.
		if (!StringUtil2.isEmpty(postParameterString)) {
			postParameterString = urlDecode(postParameterString);
		}

		cat.debug(funName + " post : " + postParameterString);

		// An empty body and an absent q parameter both yield "". The handlers then reject that
		// with code 27000003.
		if (StringUtil2.isEmpty(postParameterString)) {
			postParameterString = request.getParameter("q") != null ? urlDecode(request.getParameter("q")) : "";
			cat.debug(funName + " get : " + postParameterString);
		}
		setServiceParameterString(postParameterString);

		return postParameterString;
	}

	/**
	 * Channel 을 생성한다.
	 */
	private SCHDTCPChannel createChannel(SchedulerInfo schedulerInfo) {
		// Any Throwable from the channel constructor is swallowed and null is returned. Callers
		// call connect on whatever comes back.
		SCHDTCPChannel channel = null;
		try {
			channel = new SCHDTCPChannel(schedulerInfo);
		} catch (Throwable e) {
			return null;
		}
		return channel;
	}

	/**
	 * String을 charsetName의 byte배열로 바꾸고, 클라이언트가 허용하면 gzip으로 압축하여 반환
	 */
	private byte[] encodeBodyString(OZHttpServletRequest request, OZHttpServletResponse response, String jsonStr) throws IOException {
		// Encodes the text as UTF-8 bytes and passes them through gzipIfAccepted. Callers take
		// Content-Length from the returned array, so the length is the compressed size when gzip
		// applies.
		return gzipIfAccepted(request, response, jsonStr.getBytes(charsetName));
	}

	/**
	 * A plain substring test on Accept-Encoding decides compression. "gzip, deflate" gives
	 * compressed bytes and a Content-Encoding: gzip header; "deflate" or no header returns the
	 * data untouched with no header. The header is set before the null check, so null data with
	 * gzip accepted still gets it.
	 */
	private byte[] gzipIfAccepted(OZHttpServletRequest request, OZHttpServletResponse response, byte[] data) throws IOException {
		String encodings = request.getHeader("Accept-Encoding");
		boolean gzip = false;
		if (encodings != null && encodings.indexOf("gzip") > -1) {
			response.setHeader("Content-Encoding", "gzip");
			gzip = true;
		}
		if (data == null || !gzip) {
			return data;
		}

		cat.debug("GZIP data compression.");

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		GZIPOutputStream gout = new GZIPOutputStream(output);
		gout.write(data);
		// Closing the GZIPOutputStream writes the gzip trailer. The byte array is taken only after
		// this, so it holds a complete gzip stream.
		gout.close();
		byte[] gzipData = output.toByteArray();
		output.close();
		return gzipData;
	}

	/**
	 * "MSIE 5.5" is tested first because any agent containing it also contains "MSIE". Any agent
	 * with "Trident" is also reported as "MSIE". All other agents give "", which sends the callers
	 * to their last branch.
	 */
	private String detectBrowser(String userAgent) {
		String agentString = "";
		if (userAgent.indexOf("MSIE 5.5") > -1) {
			agentString = "MSIE 5.5";
		} else if ((userAgent.indexOf("MSIE") > -1) || (userAgent.indexOf("Trident") > -1)) {
			agentString = "MSIE";
		}
		return agentString;
	}

	/**
	 * Matches the extension case-insensitively. HTML and MHT both map to text/html, and CSV and
	 * TXT both map to text/plain. An extension not listed, such as "docx", gives "", which is then
	 * set as the content type.
	 */
	private String contentTypeOf(String ext) {
		String contentType = "";
		if (ext.equalsIgnoreCase("HTML")) {
			contentType = "text/html";
		} else if (ext.equalsIgnoreCase("MHT")) {
			contentType = "text/html";
		} else if (ext.equalsIgnoreCase("PDF")) {
			contentType = "application/pdf";
		} else if (ext.equalsIgnoreCase("DOC")) {
			contentType = "application/doc";
		} else if (ext.equalsIgnoreCase("PPT")) {
			contentType = "application/ppt";
		} else if (ext.equalsIgnoreCase("XLS")) {
			contentType = "application/excel";
		} else if (ext.equalsIgnoreCase("HWP")) {
			contentType = "application/hwp";
		} else if (ext.equalsIgnoreCase("TIF")) {
			contentType = "image/tiff";
		} else if (ext.equalsIgnoreCase("CSV")) {
			contentType = "text/plain";
		} else if (ext.equalsIgnoreCase("TXT")) {
			contentType = "text/plain";
		} else if (ext.equalsIgnoreCase("JPG")) {
			contentType = "image/jpeg";
		} else if (ext.equalsIgnoreCase("GIF")) {
			contentType = "image/gif";
		} else if (ext.equalsIgnoreCase("PNG")) {
			contentType = "image/png";
		} else if (ext.equalsIgnoreCase("SVG")) {
			contentType = "image/svg+xml";
		} else if (ext.equalsIgnoreCase("xlsx")) {
			contentType = "application/xlsx";
		} else if (ext.equalsIgnoreCase("zip")) {
			contentType = "application/zip";
		}
		return contentType;
	}

	/**
	 * Writes the error replies. The text is encoded as UTF-8, echoed to standard output, written
	 * and the stream closed. Any exception is swallowed and nothing is logged.
	 */
	private void writeText(OZHttpServletResponse response, String str) {
		try{
			byte[] returnString;
			returnString = str.getBytes(charsetName);
			System.out.println(new String(returnString, "utf-8"));
			OutputStream out = response.getOutputStream();
			out.write(returnString, 0, returnString.length);
			out.close();
		}
		catch(Exception ex){
		}
	}

	/**
	 * Passes at once when no session check keys are configured. Otherwise it needs an existing
	 * session, which getSession(false) never creates, and at least one key attribute that is
	 * non-null. Trace with keys [a, b]: a absent and b present breaks at i=1 and passes. Both
	 * absent reaches i=1 == length-1 and throws 27000007 naming only b.
	 */
	private void checkSession(OZHttpServletRequest request) throws SchedulerException2 {
		String[] array = ResourceManager.getInstance().getSecurityPolicyManagerEx().getSessionCheckKeys();
		if (array.length == 0) {
			cat.debug("Session does not check.");
		} else {
			OZHttpSession session = request.getSession(false);
			if (session == null) {
				String message = "session is null.";
				cat.error(message);
				throw new SchedulerException2(27000007, message);
			}

			int i;
			for (i = 0; i < array.length; i++) {
				if (session.getAttribute(array[i]) != null) {
					break;
				}
				if (i == array.length-1) {
					String message = "Session key [" + array[i] + "] is null.";
					cat.error(message);
					throw new SchedulerException2(27000007, message);
				}
			}
			cat.debug("session check is successed.");
		}
	}

	/**
	 * Maps an absent parameter to "" so callers can log and forward it without null checks.
	 */
	private String getParamOrEmpty(OZHttpServletRequest request, String paramName) {
		String paramValue = request.getParameter(paramName);
		if (paramValue == null) {
			paramValue = "";
		}
		return paramValue;
	}
	
	/**
	 * Returns "" for an empty or null id, otherwise the id in brackets with a trailing space.
	 * Example: "P1" gives "[P1] ".
	 */
	public String bracketPrefix(String p) {
		
		if(StringUtil2.isEmpty(p)) {
			return "";
		}
		return "["+p+"] ";
	}

	/**
	 * Starts a new viewer frame. It needs a non-empty JSON body and a passing session check, then
	 * picks a scheduler round-robin. It sends message type 110 with the scheduler's alias and
	 * server URL, the session hash and the JSON, and relays the scheduler's JSON reply. Errors
	 * become {"token":"","errcode":...,"errmsg":...,"info":null}: 27000005 for I/O, 27000004 for
	 * SchedulerException, or the SchedulerException2 code.
	 */
	private void handleNewFrame(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request , processorIdParamName);
		String priority = getParamOrEmpty(request , "serverloglevel");
		// Every handler chooses its logger this way: no serverloglevel gives the shared default
		// logger; any value switches to the force-debug logger. That choice is stored in cat for
		// the rest of the request.
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [newFrame]");

		SVGViewerManager manager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;

		String result = "";
		Socket socket;

		try {
			String jsonStr = readRequestBody(request, "newFrame");
			// The empty-body check runs before checkSession, so a missing body reports 27000003
			// even when the session would also fail.
			if (StringUtil2.isEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);

			// Stays 0 when session binding is off or no session exists. With binding on,
			// bindTokenToSession uses the same session-id hash to decode tokens on follow-up
			// requests.
			int sessionHashCode = 0;
			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionBindingEnabled()) {
				OZHttpSession session = request.getSession(false);
				if (session != null) {
					sessionHashCode = session.getId().hashCode();
				}
			}

			// With the checker active, a connect failure moves on to the next round-robin
			// scheduler. The loop stops once the rotation hands back the same SchedulerInfo object
			// it started with, and rethrows the last failure. Trace with A, B, C starting at A: A,
			// B and C all fail, the next call returns A, A == first, so it throws. The comparison
			// is by identity, not equals.
			SchedulerInfo schedulerInfo = manager.getSchedulerRoundRobin().getSchedulerInfo();
			channel = createChannel(schedulerInfo);
			if(resourceManager.getSVGViewerManager().getCheckerActive()){
				SchedulerInfo firstSchedulerInfo = schedulerInfo;
				while(true){
					try {
						socket = channel.connect();
						break;
					} catch (SchedulerException e) {
						schedulerInfo = manager.getSchedulerRoundRobin().getSchedulerInfo();
						if (schedulerInfo == firstSchedulerInfo) {
							throw e;
						}
						channel = createChannel(schedulerInfo);
					}
				}
			}else{
				// With the checker inactive there is one attempt only. A failure propagates as
				// SchedulerException and is reported as 27000004.
				socket = channel.connect();
			}

			OZSCHDRequestSVGViewer requestData = new OZSCHDRequestSVGViewer();
			// The alias and server URL come from the scheduler that actually connected. After a
			// failover that is not the first one picked.
			requestData.setType(110);
			requestData.setAlias(schedulerInfo.getAlias());
			requestData.setJsonString(jsonStr);
			requestData.setServerURL(schedulerInfo.getServerUrl());
			requestData.setHashCode(sessionHashCode);
			requestData.setProcessorID(processorID);
			requestData.setPriority(priority);

			channel.sendMessage(socket, requestData);

			// receiveMessage is used for the JSON replies. The streaming handlers use
			// receiveMessageNotClose instead, because they read the body after this call.
			OZSCHDResponseSVGViewer responseData = (OZSCHDResponseSVGViewer)channel.receiveMessage(socket);
			result = responseData.getJsonString();
			// Compressing before Content-Length is set makes the header match the bytes that are
			// written.
			byte[] returnString = encodeBodyString(request, response, result);
			setNoCacheHeaders(response);
			OutputStream out;

			response.setContentType(jsonContentType);
			response.setContentLength(returnString.length);
			out = response.getOutputStream();
			out.write(returnString, 0, returnString.length);
			out.close();
		} catch (IOException ex) {
			result = jsonErrorPrefix + 27000005 + errMsgPrefix + ex.getMessage() + jsonInfoSuffix;
			writeText(response, result);
		} catch (SchedulerException ex) {
			result = jsonErrorPrefix + 27000004 + errMsgPrefix + ex.getMessage() + jsonInfoSuffix;
			writeText(response, result);
		} catch(SchedulerException2 ex) {
			result = jsonErrorPrefix + ex.getCode() + errMsgPrefix + ex.getMessage() + jsonInfoSuffix;
			writeText(response, result);
		}

		finally {
			// Logs the scheduler's JSON on success or the built error text on failure. The value
			// is still "" if an unchecked exception escapes.
			cat.debug("newFrmae return value="+result);
		}
	}

	/**
	 * Polls the state of a frame with message type 111. It needs a token parameter and a JSON
	 * body, and routes to the scheduler named in the token. The connection uses connect(5000)
	 * rather than the plain connect. Its error reply keeps the full status shape, with complete
	 * and total_complete false and the other fields null.
	 */
	private void handleCheckStatus(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request , "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [checkStatus]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		String returnString2 = "";
		Socket socket;
		try {
			String token = request.getParameter(tokenParamName);
			cat.debug("token:"+token);
			// The body is read before the token is checked, so the parameter text is recorded even
			// for a request that fails validation.
			String jsonStr = readRequestBody(request, "checkStatus");

			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);

			// With session binding on, the token is first decoded with the session hash. It is
			// then split at "@SEP@": for "t1@SEP@s2", "t1" goes to the scheduler and "s2" selects
			// it.
			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);
			// The lookup by name sends each follow-up to the scheduler named in the token, not to
			// the next one in the round robin.
			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);
			channel = createChannel(schedulerInfo);
			socket = channel.connect(5000);

			OZSCHDRequestSVGViewer viewerData = new OZSCHDRequestSVGViewer();
			viewerData.setType(111);
			viewerData.setToken(arrToken[0]);
			viewerData.setJsonString(jsonStr);
			viewerData.setProcessorID(processorID);
			viewerData.setPriority(priority);
			channel.sendMessage(socket, viewerData);

			OZSCHDResponseSVGViewer responseData = (OZSCHDResponseSVGViewer)channel.receiveMessage(socket);

			String returnString = responseData.getJsonString();

			byte [] output = encodeBodyString(request, response, returnString);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(output.length);

			OutputStream out = response.getOutputStream();
			out.write(output, 0, output.length);
			out.close();
		} catch (IOException ex) {
			// Example with an I/O message "reset":
			// {"docinfo":null,"complete":false,"doc_init":null,"doc_end":null,"paperinfo":null,"errcode":27000005,"errmsg":"reset","total_complete":false,"frame_end":null}.
			returnString2 = "{\"docinfo\":null,\"complete\":false,\"doc_init\":null,\"doc_end\":null,\"paperinfo\":null,\"errcode\":27000005,\"errmsg\":\""+ex.getMessage()+"\",\"total_complete\":false,\"frame_end\":null}";
			writeText(response, returnString2);
		} catch (SchedulerException ex) {
			returnString2 = "{\"docinfo\":null,\"complete\":false,\"doc_init\":null,\"doc_end\":null,\"paperinfo\":null,\"errcode\":27000004,\"errmsg\":\""+ex.getMessage()+"\",\"total_complete\":false,\"frame_end\":null}";
			writeText(response, returnString2);
		} catch(SchedulerException2 ex) {
			returnString2 = "{\"docinfo\":null,\"complete\":false,\"doc_init\":null,\"doc_end\":null,\"paperinfo\":null,\"errcode\":"+ex.getCode()+",\"errmsg\":\""+ex.getMessage()+"\",\"total_complete\":false,\"frame_end\":null}";
			writeText(response, returnString2);
		}
		finally {
			cat.debug("checkStatus return value=" + returnString2);
		}
	}

	/**
	 * Streams one page as SVG using message type 112. receiveMessageNotClose keeps the socket open
	 * so the page body can be read from the response stream. The inner finally then closes the
	 * stream and the socket. Failures become {"errcode":...,"errmsg":"..."} with the usual code
	 * mapping.
	 */
	private void handleGetPage(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request , "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [getPage]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		String returnString2 = "";
		Socket socket;

		int output = 0;
		boolean isSuccess = false;
		try {
			String token = request.getParameter(tokenParamName);
			cat.debug("token:"+token);
			String jsonStr = readRequestBody(request, "getPage");
			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);

			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);
			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);
			channel = createChannel(schedulerInfo);
			socket = channel.connect();

			OZSCHDRequestSVGViewer viewer = new OZSCHDRequestSVGViewer();
			viewer.setType(112);
			viewer.setToken(arrToken[0]);
			viewer.setJsonString(jsonStr);
			viewer.setProcessorID(processorID);
			viewer.setPriority(priority);

			channel.sendMessage(socket, viewer);

			// The result and error message are taken from the response header fields before any
			// body is read from dis.
			OZSCHDResponseSVGViewer responseData =  (OZSCHDResponseSVGViewer)channel.receiveMessageNotClose(socket);
			OZDataInputStream dis = responseData.getInputStream();

			String result = responseData.getResult();
			String errMsg = responseData.getErrMsg();

			try{
				// The status is checked before reading the size. The scheduler error text
				// "27000008" becomes code 27000008 with "Report has expired."; any other failure
				// becomes 27000004 carrying the scheduler's message. Both exceptions pass through
				// the inner finally, which closes the stream first.
				if (!result.equalsIgnoreCase("true")) {
					if (errMsg.equalsIgnoreCase("27000008")){
						cat.error("getPage Error :Report has expired.");
						throw new SchedulerException2((27000008), "Report has expired.");
					}
					cat.error("getPage Error :"+errorMsg);
					throw new SchedulerException2(27000004, errMsg);
				}

				// The size is read as an int prefix and only logged. The copy below runs until the
				// stream ends.
				int sourceSize = dis.readInt();

				setNoCacheHeaders(response);

				response.setContentType("image/svg+xml; charset=utf-8");
				OutputStream out = response.getOutputStream();
				String encodings = request.getHeader("Accept-Encoding");
				boolean gzip = false;
				// If the client accepts gzip, the bytes go out unchanged under Content-Encoding:
				// gzip. Otherwise StreamUtil.copyDecompressed expands them while copying. Either
				// way, output counts the bytes written.
				if (encodings != null && encodings.indexOf("gzip") > -1) {
					response.setHeader("Content-Encoding", "gzip");
					gzip = true;
				}
				if(gzip) {
					output = StreamUtil.copy(dis, out);
				} else {
					output = StreamUtil.copyDecompressed(dis, out);
				}

				response.setContentLength(output);

				cat.debug("write Item size = " + output + ", source size = " + sourceSize);

				out.close();
				isSuccess = true;
			}finally{
				// The stream is closed first. The socket is closed only when the stream closes
				// without an IOException. A close failure is logged as a warning and not rethrown.
				if(dis!=null){
					try {
						dis.close();
						cat.debug("Closed a input-stream.");
						if(socket!=null){
							try {
								socket.close();
								cat.debug("Released Socket");
							} catch (IOException e) {
								cat.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException e) {
						cat.warn("Fail to close a inpu-stream.", e);
					}
				}
			}
		} catch (IOException ex) {
			returnString2 = errcodeJsonPrefix + 27000005 + errMsgPrefix +ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} catch (SchedulerException ex) {
			returnString2 = errcodeJsonPrefix + 27000004 + errMsgPrefix +ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} catch(SchedulerException2 ex) {
			returnString2 = errcodeJsonPrefix + ex.getCode() + errMsgPrefix + ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} finally {
			// Logs the byte count on success, or the error text built in a catch block otherwise.
			if(isSuccess) {
				cat.debug("svg size = " + output);
			} else {
				cat.debug("getPage return value="+returnString2);
			}
		}
	}

	/**
	 * Asks the scheduler to start an export with message type 113. It needs a token and a JSON
	 * body, and relays the scheduler's JSON. Its error reply has the shape
	 * {"token":"","errcode":...,"errmsg":"..."}, without the info field that newFrame adds.
	 */
	private void handleRequestExport(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request , "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [requestExport]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		String returnString2 = "";
		Socket socket;
		try {
			String token = request.getParameter(tokenParamName);
			cat.debug("token:"+token);

			String jsonStr = readRequestBody(request, "requestExport");
			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);

			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);
			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);
			channel = createChannel(schedulerInfo);
			socket = channel.connect();

			OZSCHDRequestSVGViewer viewer = new OZSCHDRequestSVGViewer();
			viewer.setType(113);
			viewer.setToken(arrToken[0]);
			viewer.setJsonString(jsonStr);
			viewer.setProcessorID(processorID);
			viewer.setPriority(priority);

			channel.sendMessage(socket, viewer);

			OZSCHDResponseSVGViewer responseData = (OZSCHDResponseSVGViewer)channel.receiveMessage(socket);

			String returnString = responseData.getJsonString();

			byte [] output = encodeBodyString(request, response, returnString);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(output.length);

			OutputStream out = response.getOutputStream();
			out.write(output, 0, output.length);
			out.close();
		} catch (IOException ex) {
			returnString2 = jsonErrorPrefix + 27000005 + errMsgPrefix +ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} catch (SchedulerException ex) {
			returnString2 = jsonErrorPrefix + 27000004 + errMsgPrefix +ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} catch(SchedulerException2 ex) {
			returnString2 = jsonErrorPrefix + ex.getCode() + errMsgPrefix + ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} finally {
			cat.debug("requestExport return value="+returnString2);
		}
	}

	/**
	 * Polls an export with message type 114, using the plain connect. Error replies add
	 * "complete":false so a polling client sees the job as unfinished. Example:
	 * {"errcode":27000004,"errmsg":"...","complete":false}.
	 */
	private void handleCheckExport(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [checkExport]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		String returnString2 = "";
		Socket socket;
		try {
			String token = request.getParameter(tokenParamName);
			cat.debug("token:"+token);
			String jsonStr = readRequestBody(request, "checkExport");

			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);

			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);

			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);
			channel = createChannel(schedulerInfo);
			socket = channel.connect();
			OZSCHDRequestSVGViewer viewer = new OZSCHDRequestSVGViewer();

			viewer.setType(114);
			viewer.setToken(arrToken[0]);
			viewer.setJsonString(jsonStr);
			viewer.setProcessorID(processorID);
			viewer.setPriority(priority);

			channel.sendMessage(socket, viewer);

			OZSCHDResponseSVGViewer responseData = (OZSCHDResponseSVGViewer)channel.receiveMessage(socket);

			String returnString = responseData.getJsonString();

			byte [] output = encodeBodyString(request, response, returnString);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(output.length);

			OutputStream out = response.getOutputStream();
			out.write(output, 0, output.length);
			out.close();
		} catch (IOException ex) {
			returnString2 = errcodeJsonPrefix + 27000005 + errMsgPrefix +ex.getMessage()+"\",\"complete\":false}";
			writeText(response, returnString2);
		} catch (SchedulerException ex) {
			returnString2 = errcodeJsonPrefix+ 27000004 + errMsgPrefix +ex.getMessage()+"\",\"complete\":false}";
			writeText(response, returnString2);
		} catch(SchedulerException2 ex) {
			returnString2 = errcodeJsonPrefix+ex.getCode() + errMsgPrefix + ex.getMessage()+"\",\"complete\":false}";
			writeText(response, returnString2);
		} finally {
			cat.debug("checkExport return value="+returnString2);
		}
	}

	/**
	 * Downloads a finished export with message type 115. It needs the token and exporttoken
	 * parameters but no body, and forwards zip.encoding as the char set. Every failure, including
	 * a missing token, session or channel errors and runtime exceptions, ends in the outer catch.
	 * That catch logs the failure and sends HTTP 404 instead of JSON.
	 */
	private void handleGetExport(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [getExport]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		Socket socket;
		try{
			String token = request.getParameter(tokenParamName);
			String exportToken = request.getParameter(exportTokenParamName);
			String zipEncoding = request.getParameter(zipEncodingParamName);
			if(StringUtil2.isEmpty(zipEncoding)) {
				zipEncoding="";
			}

			cat.debug("token:"+token);
			cat.debug("export token:"+exportToken);

			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isEmpty(exportToken)) {
				throw new SchedulerException2(27000006, "Export token Value does not exist.");
			}

			checkSession(request);

			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);
			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);

			channel = createChannel(schedulerInfo);
			socket = channel.connect();

			OZSCHDRequestSVGViewer viewer = new OZSCHDRequestSVGViewer();
			viewer.setType(115);
			viewer.setToken(arrToken[0]);
			viewer.setExportToken(exportToken);
			viewer.setCharSet(zipEncoding);
			viewer.setProcessorID(processorID);
			viewer.setPriority(priority);

			channel.sendMessage(socket, viewer);

			OZSCHDResponseSVGViewer responseData =  (OZSCHDResponseSVGViewer)channel.receiveMessageNotClose(socket);
			OZDataInputStream dis = responseData.getInputStream();
			try{
				// Here the size prefix is read before the result check. On failure it gives the
				// length of the error text that follows in the stream.
				int sourceSize = dis.readInt();

				String result = responseData.getResult();
				String fileName = responseData.getExportFileName();

				if (!result.equalsIgnoreCase("true")) {
					byte[] buffer = new byte[sourceSize];
					int readbytes;
					// Keeps reading until sourceSize bytes are collected, because a single read
					// may return fewer. The text is then logged as UTF-8 and a 404 is sent.
					for(int length = 0 ; length < sourceSize ; length+= readbytes){
						readbytes = dis.read(buffer, length, sourceSize-length);
					}
					cat.error("getExport Error :"+new String(buffer, "UTF-8"));
					response.sendError(404);
					return;
				}

				cat.debug("fileName ="+fileName);

				String userAgent = request.getHeader("user-agent");
				String contentType2 = "";

				String contentDisposition = "attachment";

				// Lower-cases only the extension. Example: "Sales.Q1.PDF" has its last dot at 8,
				// so dotPos = 9, ext = "PDF" and the name becomes "Sales.Q1.pdf". A name with no
				// dot makes substring(0, -1) throw, which the outer catch turns into a 404.
				int dotPos = fileName.lastIndexOf(".") + 1;
				String ext = fileName.substring(dotPos);

				fileName = fileName.substring(0, dotPos-1) + "." + ext.toLowerCase();

				ext = ext.toLowerCase();
				contentType2 = contentTypeOf(ext);

				String browser = detectBrowser(userAgent);

				// Reads the header again instead of using userAgent. Agents containing "MSIE 8"
				// get the no-store header set; all others get the no-cache set.
				if (request.getHeader("user-agent").indexOf("MSIE 8") > -1) {
					setNoStoreHeaders(response);
				} else {
					setNoCacheHeaders(response);
				}

				response.setContentType(contentType2);

				// MSIE 5.5 gets only "filename=" with no disposition type. Other MSIE and Trident
				// agents get "attachment" with a percent-encoded name in which "+" is replaced by
				// "%20", so spaces stay spaces.
				if (browser.indexOf("MSIE 5.5") > -1) {
					String encodedFileName = FileNameEncoder.encode(fileName, charsetName);
					encodedFileName = encodedFileName.replaceAll("\\+", "%20");
					response.setHeader("Content-Disposition", "filename=" + encodedFileName + ";");
				} else if (browser.indexOf("MSIE") > -1) {
					String encodedFileName = FileNameEncoder.encode(fileName, charsetName);
					encodedFileName = encodedFileName.replaceAll("\\+", "%20");
					response.setHeader("Content-Disposition", contentDisposition + "; filename=" + encodedFileName + ";");
				} else {
					// For other browsers, the UTF-8 bytes of the name are wrapped as ISO-8859-1
					// chars, so a header written one byte per char carries raw UTF-8. Example: "é"
					// becomes the two chars "Ã©".
					String encodedFileName = new String(fileName.getBytes("UTF-8"), "8859_1");
					response.setHeader("Content-Disposition", contentDisposition + "; filename=" + encodedFileName + ";");
				}

				//Write
				OutputStream out = response.getOutputStream();

				// Copied without a Content-Length header and without decompression, unlike
				// getPrint, which sets the length from sourceSize.
				int output = StreamUtil.copy(dis, out);

				cat.debug("write Item size = " + output + ", source size = " + sourceSize);

				out.close();
			}finally{
				if(dis!=null){
					try {
						dis.close();
						cat.debug("Closed a input-stream.");
						if(socket!=null){
							try {
								socket.close();
								cat.debug("Released Socket");
							} catch (IOException e) {
								cat.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException e) {
						cat.warn("Fail to close a inpu-stream.", e);
					}
				}
			}
		}
		catch(Exception e){
			cat.error("getExport Error :"+e.getMessage());
			try {
				response.sendError(404);
			} catch (IOException e1) {
			}
		}

	}

	/**
	 * Starts a print job with message type 116. Validation, routing, the JSON reply and the error
	 * shape are the same as requestExport.
	 */
	private void handleRequestPrint(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [requestPrint]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		String returnString2 = "";
		Socket socket;
		try {
			String token = request.getParameter(tokenParamName);
			cat.debug("token:"+token);

			String jsonStr = readRequestBody(request, "requestPrint");
			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);

			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);
			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);
			channel = createChannel(schedulerInfo);
			socket = channel.connect();

			OZSCHDRequestSVGViewer viewer = new OZSCHDRequestSVGViewer();
			viewer.setType(116);
			viewer.setToken(arrToken[0]);
			viewer.setJsonString(jsonStr);
			viewer.setProcessorID(processorID);
			viewer.setPriority(priority);

			channel.sendMessage(socket, viewer);

			OZSCHDResponseSVGViewer responseData = (OZSCHDResponseSVGViewer)channel.receiveMessage(socket);

			String returnString = responseData.getJsonString();

			byte [] output = encodeBodyString(request, response, returnString);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(output.length);

			OutputStream out = response.getOutputStream();
			out.write(output, 0, output.length);
			out.close();
		} catch (IOException ex) {
			returnString2 = jsonErrorPrefix + 27000005 + errMsgPrefix +ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} catch (SchedulerException ex) {
			returnString2 = jsonErrorPrefix + 27000004 + errMsgPrefix +ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} catch(SchedulerException2 ex) {
			returnString2 = jsonErrorPrefix + ex.getCode() + errMsgPrefix + ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} finally {
			cat.debug("requestPrint return value="+returnString2);
		}
	}

	/**
	 * Polls a print job with message type 117, using connect(5000). Its error reply carries
	 * "complete":false, as checkExport's does.
	 */
	private void handleCheckPrint(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [checkPrint]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		String returnString2 = "";
		Socket socket;
		try {
			String token = request.getParameter(tokenParamName);
			cat.debug("token:"+token);
			String jsonStr = readRequestBody(request, "checkPrint");

			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);

			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);

			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);
			channel = createChannel(schedulerInfo);
			socket = channel.connect(5000);
			OZSCHDRequestSVGViewer viewer = new OZSCHDRequestSVGViewer();
			viewer.setType(117);
			viewer.setToken(arrToken[0]);
			viewer.setJsonString(jsonStr);
			viewer.setProcessorID(processorID);
			viewer.setPriority(priority);

			channel.sendMessage(socket, viewer);

			OZSCHDResponseSVGViewer responseData = (OZSCHDResponseSVGViewer)channel.receiveMessage(socket);

			String returnString = responseData.getJsonString();

			byte [] output = encodeBodyString(request, response, returnString);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(output.length);

			OutputStream out = response.getOutputStream();
			out.write(output, 0, output.length);
			out.close();
		} catch (IOException ex) {
			returnString2 = errcodeJsonPrefix + 27000005 + errMsgPrefix +ex.getMessage()+"\",\"complete\":false}";
			writeText(response, returnString2);
		} catch (SchedulerException ex) {
			returnString2 = errcodeJsonPrefix+ 27000004 + errMsgPrefix +ex.getMessage()+"\",\"complete\":false}";
			writeText(response, returnString2);
		} catch(SchedulerException2 ex) {
			returnString2 = errcodeJsonPrefix+ex.getCode() + errMsgPrefix + ex.getMessage()+"\",\"complete\":false}";
			writeText(response, returnString2);
		} finally {
			cat.debug("checkPrint return value="+returnString2);
		}
	}

	/**
	 * Downloads a finished print as PDF with message type 118. The printtoken parameter is
	 * forwarded as the export token. Failures end in a 404 from the outer catch, as in getExport.
	 */
	private void handleGetPrint(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [getPrint]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		Socket socket;
		try{
			String token = request.getParameter(tokenParamName);
			String exportToken = request.getParameter(printTokenParamName);

			cat.debug("token:"+token);
			cat.debug("print token:"+exportToken);

			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isEmpty(exportToken)) {
				throw new SchedulerException2(27000006, "Export token Value does not exist.");
			}

			checkSession(request);

			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);
			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);

			channel = createChannel(schedulerInfo);
			socket = channel.connect();

			OZSCHDRequestSVGViewer viewer = new OZSCHDRequestSVGViewer();
			viewer.setType(118);
			viewer.setToken(arrToken[0]);
			viewer.setExportToken(exportToken);
			viewer.setProcessorID(processorID);
			viewer.setPriority(priority);
			channel.sendMessage(socket, viewer);

			OZSCHDResponseSVGViewer responseData =  (OZSCHDResponseSVGViewer)channel.receiveMessageNotClose(socket);
			OZDataInputStream dis = responseData.getInputStream();
			try{
				int sourceSize = dis.readInt();

				String result = responseData.getResult();
				String fileName = responseData.getExportFileName();

				if (!result.equalsIgnoreCase("true")) {
					byte[] buffer = new byte[sourceSize];
					int readbytes;
					for(int length = 0 ; length < sourceSize ; length+= readbytes){
						readbytes = dis.read(buffer, length, sourceSize-length);
					}
					cat.error("getPrint Error :"+new String(buffer, "UTF-8"));
					response.sendError(404);
					return;
				}

				cat.debug("fileName ="+fileName);

				String userAgent = request.getHeader("user-agent");
				// The disposition type comes from the OZ-Content-Disposition-Type parameter and
				// defaults to "inline". The content type is application/pdf whatever the file
				// extension is.
				String contentDisposition = request.getParameter("OZ-Content-Disposition-Type");
				if (StringUtil2.isEmpty(contentDisposition)) {
					contentDisposition = "inline";
				}
				String contentType2 = "application/pdf";
				int dotPos = fileName.lastIndexOf(".") + 1;
				String ext = fileName.substring(dotPos);
				fileName = fileName.substring(0, dotPos-1) + "." + ext.toLowerCase();
				String browser = detectBrowser(userAgent);

				if (request.getHeader("user-agent").indexOf("MSIE 8") > -1) {
					setNoStoreHeaders(response);
				} else {
					setNoCacheHeaders(response);
				}

				response.setContentType(contentType2);

				// The name is encoded once here. Only MSIE 5.5 gets a different header; the other
				// two branches write the same disposition and encoded name.
				String encodedFileName = FileNameEncoder.encode(fileName, charsetName);
				encodedFileName = encodedFileName.replaceAll("\\+", "%20");
				if (browser.indexOf("MSIE 5.5") > -1) {
					response.setHeader("Content-Disposition", "filename=" + encodedFileName + ";");
				} else if (browser.indexOf("MSIE") > -1) {
					response.setHeader("Content-Disposition", contentDisposition + "; filename=" + encodedFileName + ";");
				} else {
					response.setHeader("Content-Disposition", contentDisposition + "; filename=" + encodedFileName + ";");
				}

				// Content-Length is taken from the size prefix before copying, so it assumes the
				// stream then carries exactly sourceSize bytes.
				response.setContentLength(sourceSize);

				//Write
				OutputStream out = response.getOutputStream();

				int output = StreamUtil.copy(dis, out);

				cat.debug("write Item size = " + output + ", source size = " + sourceSize);

				out.close();
			}finally{
				if(dis!=null){
					try {
						dis.close();
						cat.debug("Closed a input-stream.");
						if(socket!=null){
							try {
								socket.close();
								cat.debug("Released Socket");
							} catch (IOException e) {
								cat.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException e) {
						cat.warn("Fail to close a inpu-stream.", e);
					}
				}
			}

		}
		catch(Exception e){
			cat.error("getPrint Error :"+e.getMessage());
			try {
				response.sendError(404);
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * Starts a scheduler print of several documents with message type 122. Documents come from
	 * ozd1..ozdN and param1..paramN, where N is doc.cnt, instead of a JSON body. Scheduler
	 * selection and failover are the same as newFrame, and the JSON reply and error shape are the
	 * same too.
	 */
	private void handleRequestSchedulerPrint(OZHttpServletRequest request, OZHttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [requestSchedulerPrint]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		try {
			// Looks up setCharacterEncoding by reflection on the request's runtime class, once for
			// the whole class. getDeclaredMethod finds only methods declared on that exact class,
			// not inherited ones. When found, every later call sets UTF-8 before any parameter is
			// read. Lookup or invoke failures are only logged as warnings.
			if (!charEncodingSet && setCharacterEncodingMethod == null) {
				charEncodingSet = true;
				setCharacterEncodingMethod = request.getClass().getDeclaredMethod("setCharacterEncoding", new Class[] {String.class});
			}
			if (setCharacterEncodingMethod != null) {
				setCharacterEncodingMethod.invoke(request, new Object[] {"UTF-8"});
			}
		} catch (Exception e) {
			cat.warn(e.getMessage(), e);
		}

		SCHDTCPChannel channel = null;
		String result = "";
		Socket socket;
		try {

			// An absent or non-numeric doc.cnt gives 0, which is rejected with 27000003. Example:
			// doc.cnt=2 reads ozd1, param1, ozd2 and param2. If any of them is empty, the request
			// fails with 27000003.
			int cnt = StringUtil2.toInt(request.getParameter("doc.cnt"), 0);

			if (cnt == 0)		throw new SchedulerException2(27000003, "The \"doc.cnt\" parameter not found.");

			String [] ozd = new String[cnt];
			String [] parmas = new String[cnt];
			for (int i = 0; i < ozd.length; i++) {
				ozd[i] = request.getParameter("ozd" + (i+1));
				parmas[i] = request.getParameter("param" + (i+1));
				if (StringUtil2.isEmpty(ozd[i]) || StringUtil2.isEmpty(parmas[i])) throw new SchedulerException2(27000003, "Document parameters not found.");
			}

			checkSession(request);

			int sessionHashCode = 0;
			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionBindingEnabled()) {
				OZHttpSession session = request.getSession(false);
				if (session != null) {
					sessionHashCode = session.getId().hashCode();
				}
			}

			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo();
			channel = createChannel(schedulerInfo);
			if(resourceManager.getSVGViewerManager().getCheckerActive()){
				SchedulerInfo firstSchedulerInfo = schedulerInfo;
				while(true){
					try {
						socket = channel.connect();
						break;
					} catch (SchedulerException e) {
						schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo();
						if (schedulerInfo == firstSchedulerInfo) {
							throw e;
						}
						channel = createChannel(schedulerInfo);
					}
				}
			}else{
				socket = channel.connect();
			}

			OZSCHDRequestSVGViewer requestData = new OZSCHDRequestSVGViewer();
			// All N documents travel in one message, along with the count, the alias and server
			// URL of the connected scheduler, and the session hash.
			requestData.setType(122);
			requestData.setAlias(schedulerInfo.getAlias());
			requestData.setServerURL(schedulerInfo.getServerUrl());
			requestData.setDocCnt(cnt);
			requestData.setOZDS(ozd);
			requestData.setParmas(parmas);
			requestData.setHashCode(sessionHashCode);
			requestData.setProcessorID(processorID);
			requestData.setPriority(priority);

			channel.sendMessage(socket, requestData);

			OZSCHDResponseSVGViewer responseData = (OZSCHDResponseSVGViewer)channel.receiveMessage(socket);
			result = responseData.getJsonString();

			byte[] returnString = encodeBodyString(request, response, result);
			setNoCacheHeaders(response);
			OutputStream out;

			response.setContentType(jsonContentType);
			response.setContentLength(returnString.length);
			out = response.getOutputStream();
			out.write(returnString, 0, returnString.length);
			out.close();

		} catch (IOException ex) {
			result = jsonErrorPrefix + 27000005 + errMsgPrefix + ex.getMessage() + jsonInfoSuffix;
			writeText(response, result);
		} catch (SchedulerException ex) {
			result = jsonErrorPrefix + 27000004 + errMsgPrefix + ex.getMessage() + jsonInfoSuffix;
			writeText(response, result);
		} catch(SchedulerException2 ex) {
			result = jsonErrorPrefix + ex.getCode() + errMsgPrefix + ex.getMessage() + jsonInfoSuffix;
			writeText(response, result);
		} finally {
			cat.debug("requestSchedulerPrint return value=" + result);
		}

	}

	/**
	 * Polls a scheduler print with message type 123. It needs only the token: no body is read, so
	 * serviceParameterString is not updated. It uses connect(5000), and errors carry
	 * "complete":false.
	 */
	private void handleCheckSchedulerPrint(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [checkSchedulerPrint]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		String returnString2 = "";
		Socket socket;
		try {
			String token = request.getParameter(tokenParamName);
			cat.debug("token:"+token);

			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			checkSession(request);

			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);

			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);
			channel = createChannel(schedulerInfo);
			socket = channel.connect(5000);
			OZSCHDRequestSVGViewer viewer = new OZSCHDRequestSVGViewer();
			viewer.setType(123);
			viewer.setToken(arrToken[0]);
			viewer.setProcessorID(processorID);
			viewer.setPriority(priority);

			channel.sendMessage(socket, viewer);

			OZSCHDResponseSVGViewer responseData = (OZSCHDResponseSVGViewer)channel.receiveMessage(socket);

			String returnString = responseData.getJsonString();

			byte [] output = encodeBodyString(request, response, returnString);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(output.length);

			OutputStream out = response.getOutputStream();
			out.write(output, 0, output.length);
			out.close();
		} catch (IOException ex) {
			returnString2 = errcodeJsonPrefix + 27000005 + errMsgPrefix +ex.getMessage()+"\",\"complete\":false}";
			writeText(response, returnString2);
		} catch (SchedulerException ex) {
			returnString2 = errcodeJsonPrefix+ 27000004 + errMsgPrefix +ex.getMessage()+"\",\"complete\":false}";
			writeText(response, returnString2);
		} catch(SchedulerException2 ex) {
			returnString2 = errcodeJsonPrefix+ex.getCode() + errMsgPrefix + ex.getMessage()+"\",\"complete\":false}";
			writeText(response, returnString2);
		} finally {
			cat.debug("checkSchedulerPrint return value="+returnString2);
		}
	}

	/**
	 * Downloads a scheduler print as PDF with message type 124, using the token alone and no print
	 * token. It always uses the no-cache headers, with no MSIE 8 branch, and sets Content-Length
	 * from the size prefix.
	 */
	private void handleGetSchedulerPrint(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [getSchedulerPrint]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		Socket socket;
		try{
			String token = request.getParameter(tokenParamName);
			cat.debug("token:"+token);

			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			checkSession(request);

			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);

			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);
			channel = createChannel(schedulerInfo);
			socket = channel.connect();

			OZSCHDRequestSVGViewer viewer = new OZSCHDRequestSVGViewer();
			viewer.setType(124);
			viewer.setToken(arrToken[0]);
			viewer.setProcessorID(processorID);
			viewer.setPriority(priority);

			channel.sendMessage(socket, viewer);

			OZSCHDResponseSVGViewer responseData =  (OZSCHDResponseSVGViewer)channel.receiveMessageNotClose(socket);
			OZDataInputStream dis = responseData.getInputStream();
			try{
				int sourceSize = dis.readInt();

				String result = responseData.getResult();
				String fileName = responseData.getExportFileName();

				if (!result.equalsIgnoreCase("true")) {
					byte[] buffer = new byte[sourceSize];
					int readbytes;
					for(int length = 0 ; length < sourceSize ; length+= readbytes){
						readbytes = dis.read(buffer, length, sourceSize-length);
					}
					cat.error("getSchedulerPrint Error :"+new String(buffer, "UTF-8"));
					response.sendError(404);
					return;
				}

				cat.debug("fileName ="+fileName);

				String userAgent = request.getHeader("user-agent");
				String contentDisposition = request.getParameter("OZ-Content-Disposition-Type");
				if (StringUtil2.isEmpty(contentDisposition)) {
					contentDisposition = "inline";
				}
				String contentType2 = "application/pdf";
				int dotPos = fileName.lastIndexOf(".") + 1;
				String ext = fileName.substring(dotPos);
				fileName = fileName.substring(0, dotPos-1) + "." + ext.toLowerCase();
				String browser = detectBrowser(userAgent);

				response.setContentType(contentType2);

				String encodedFileName = FileNameEncoder.encode(fileName, charsetName);
				encodedFileName = encodedFileName.replaceAll("\\+", "%20");
				if (browser.indexOf("MSIE 5.5") > -1) {
					response.setHeader("Content-Disposition", "filename=" + encodedFileName + ";");
				} else if (browser.indexOf("MSIE") > -1) {
					response.setHeader("Content-Disposition", contentDisposition + "; filename=" + encodedFileName + ";");
				} else {
					response.setHeader("Content-Disposition", contentDisposition + "; filename=" + encodedFileName + ";");
				}

				setNoCacheHeaders(response);

				response.setContentLength(sourceSize);

				//Write
				OutputStream out = response.getOutputStream();

				int output = StreamUtil.copy(dis, out);

				cat.debug("write Item size = " + output + ", source size = " + sourceSize);

				out.close();
			}finally{
				if(dis!=null){
					try {
						dis.close();
						cat.debug("Closed a input-stream.");
						if(socket!=null){
							try {
								socket.close();
								cat.debug("Released Socket");
							} catch (IOException e) {
								cat.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException e) {
						cat.warn("Fail to close a inpu-stream.", e);
					}
				}
			}
		}
		catch(Exception e){
			cat.error("getSchedulerPrint Error :"+e.getMessage());
			try {
				response.sendError(404);
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * Starts a scheduler export of several documents with message type 125. Its parameter
	 * handling, failover and reply are the same as requestSchedulerPrint; only the message type
	 * differs.
	 */
	private void handleRequestSchedulerExport(OZHttpServletRequest request, OZHttpServletResponse response) {

		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [requestSchedulerExport]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		try {
			if (!charEncodingSet && setCharacterEncodingMethod == null) {
				charEncodingSet = true;
				setCharacterEncodingMethod = request.getClass().getDeclaredMethod("setCharacterEncoding", new Class[] {String.class});
			}
			if (setCharacterEncodingMethod != null) {
				setCharacterEncodingMethod.invoke(request, new Object[] {"UTF-8"});
			}
		} catch (Exception e) {
			cat.warn(e.getMessage(), e);
		}

		SCHDTCPChannel channel = null;
		String result = "";
		Socket socket;
		try {

			int cnt = StringUtil2.toInt(request.getParameter("doc.cnt"), 0);

			if (cnt == 0)		throw new SchedulerException2(27000003, "The \"doc.cnt\" parameter not found.");

			String [] ozd = new String[cnt];
			String [] parmas = new String[cnt];
			for (int i = 0; i < ozd.length; i++) {
				ozd[i] = request.getParameter("ozd" + (i+1));
				parmas[i] = request.getParameter("param" + (i+1));
				if (StringUtil2.isEmpty(ozd[i]) || StringUtil2.isEmpty(parmas[i])) throw new SchedulerException2(27000003, "Document parameters not found.");
			}

			checkSession(request);

			int sessionHashCode = 0;
			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionBindingEnabled()) {
				OZHttpSession session = request.getSession(false);
				if (session != null) {
					sessionHashCode = session.getId().hashCode();
				}
			}

			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo();
			channel = createChannel(schedulerInfo);
			if(resourceManager.getSVGViewerManager().getCheckerActive()){
				SchedulerInfo firstSchedulerInfo = schedulerInfo;
				while(true){
					try {
						socket = channel.connect();
						break;
					} catch (SchedulerException e) {
						schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo();
						if (schedulerInfo == firstSchedulerInfo) {
							throw e;
						}
						channel = createChannel(schedulerInfo);
					}
				}
			}else{
				socket = channel.connect();
			}

			OZSCHDRequestSVGViewer requestData = new OZSCHDRequestSVGViewer();
			requestData.setType(125);
			requestData.setAlias(schedulerInfo.getAlias());
			requestData.setServerURL(schedulerInfo.getServerUrl());
			requestData.setDocCnt(cnt);
			requestData.setOZDS(ozd);
			requestData.setParmas(parmas);
			requestData.setHashCode(sessionHashCode);
			requestData.setProcessorID(processorID);
			requestData.setPriority(priority);

			channel.sendMessage(socket, requestData);

			OZSCHDResponseSVGViewer responseData = (OZSCHDResponseSVGViewer)channel.receiveMessage(socket);
			result = responseData.getJsonString();

			byte[] returnString = encodeBodyString(request, response, result);
			setNoCacheHeaders(response);
			OutputStream out;

			response.setContentType(jsonContentType);
			response.setContentLength(returnString.length);
			out = response.getOutputStream();
			out.write(returnString, 0, returnString.length);
			out.close();

		} catch (IOException ex) {
			result = jsonErrorPrefix + 27000005 + errMsgPrefix + ex.getMessage() + jsonInfoSuffix;
			writeText(response, result);
		} catch (SchedulerException ex) {
			result = jsonErrorPrefix + 27000004 + errMsgPrefix + ex.getMessage() + jsonInfoSuffix;
			writeText(response, result);
		} catch(SchedulerException2 ex) {
			result = jsonErrorPrefix + ex.getCode() + errMsgPrefix + ex.getMessage() + jsonInfoSuffix;
			writeText(response, result);
		} finally {
			cat.debug("requestSchedulerExport return value=" + result);
		}
	}

	/**
	 * Polls a scheduler export with message type 126. It needs only the token, uses connect(5000),
	 * and its errors carry "complete":false.
	 */
	private void handleCheckSchedulerExport(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [checkSchedulerExport]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		String returnString2 = "";
		Socket socket;
		try {
			String token = request.getParameter(tokenParamName);
			cat.debug("token:"+token);

			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			checkSession(request);

			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);

			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);
			channel = createChannel(schedulerInfo);
			socket = channel.connect(5000);
			OZSCHDRequestSVGViewer viewer = new OZSCHDRequestSVGViewer();
			viewer.setType(126);
			viewer.setToken(arrToken[0]);
			viewer.setProcessorID(processorID);
			viewer.setPriority(priority);

			channel.sendMessage(socket, viewer);

			OZSCHDResponseSVGViewer responseData = (OZSCHDResponseSVGViewer)channel.receiveMessage(socket);

			String returnString = responseData.getJsonString();

			byte [] output = encodeBodyString(request, response, returnString);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(output.length);

			OutputStream out = response.getOutputStream();
			out.write(output, 0, output.length);
			out.close();
		} catch (IOException ex) {
			returnString2 = errcodeJsonPrefix + 27000005 + errMsgPrefix +ex.getMessage()+"\",\"complete\":false}";
			writeText(response, returnString2);
		} catch (SchedulerException ex) {
			returnString2 = errcodeJsonPrefix+ 27000004 + errMsgPrefix +ex.getMessage()+"\",\"complete\":false}";
			writeText(response, returnString2);
		} catch(SchedulerException2 ex) {
			returnString2 = errcodeJsonPrefix+ex.getCode() + errMsgPrefix + ex.getMessage()+"\",\"complete\":false}";
			writeText(response, returnString2);
		} finally {
			cat.debug("checkSchedulerExport return value="+returnString2);
		}
	}

	/**
	 * Downloads a scheduler export with message type 127, forwarding zip.encoding as the char set.
	 * Unlike the other scheduler downloads, the content type follows the file extension.
	 */
	private void handleGetSchedulerExport(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [getSchedulerExport]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		Socket socket;
		try{
			String token = request.getParameter(tokenParamName);
			String zipEncoding = request.getParameter(zipEncodingParamName);
			if(StringUtil2.isEmpty(zipEncoding)) {
				zipEncoding="";
			}

			cat.debug("token:"+token);

			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			checkSession(request);

			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);
			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);

			channel = createChannel(schedulerInfo);
			socket = channel.connect();

			OZSCHDRequestSVGViewer viewer = new OZSCHDRequestSVGViewer();
			viewer.setType(127);
			viewer.setToken(arrToken[0]);
			viewer.setCharSet(zipEncoding);
			viewer.setProcessorID(processorID);
			viewer.setPriority(priority);

			channel.sendMessage(socket, viewer);

			OZSCHDResponseSVGViewer responseData =  (OZSCHDResponseSVGViewer)channel.receiveMessageNotClose(socket);
			OZDataInputStream dis = responseData.getInputStream();
			try{
				int sourceSize = dis.readInt();

				String result = responseData.getResult();
				String fileName = responseData.getExportFileName();

				if (!result.equalsIgnoreCase("true")) {
					byte[] buffer = new byte[sourceSize];
					int readbytes;
					for(int length = 0 ; length < sourceSize ; length+= readbytes){
						readbytes = dis.read(buffer, length, sourceSize-length);
					}
					cat.error("getSchedulerExport Error :"+new String(buffer, "UTF-8"));
					response.sendError(404);
					return;
				}

				cat.debug("fileName ="+fileName);

				String userAgent = request.getHeader("user-agent");
				String contentDisposition = request.getParameter("OZ-Content-Disposition-Type");
				if (StringUtil2.isEmpty(contentDisposition)) {
					contentDisposition = "inline";
				}

				int dotPos = fileName.lastIndexOf(".") + 1;
				String ext = fileName.substring(dotPos);
				fileName = fileName.substring(0, dotPos-1) + "." + ext.toLowerCase();
				String browser = detectBrowser(userAgent);

				// ext still has its original case, which is fine because contentTypeOf compares
				// case-insensitively. An extension that is not listed sets an empty content type.
				response.setContentType(contentTypeOf(ext));

				String encodedFileName = FileNameEncoder.encode(fileName, charsetName);
				encodedFileName = encodedFileName.replaceAll("\\+", "%20");
				if (browser.indexOf("MSIE 5.5") > -1) {
					response.setHeader("Content-Disposition", "filename=" + encodedFileName + ";");
				} else if (browser.indexOf("MSIE") > -1) {
					response.setHeader("Content-Disposition", contentDisposition + "; filename=" + encodedFileName + ";");
				} else {
					response.setHeader("Content-Disposition", contentDisposition + "; filename=" + encodedFileName + ";");
				}

				setNoCacheHeaders(response);

				response.setContentLength(sourceSize);

				//Write
				OutputStream out = response.getOutputStream();

				int output = StreamUtil.copy(dis, out);

				cat.debug("write Item size = " + output + ", source size = " + sourceSize);

				out.close();
			}finally{
				if(dis!=null){
					try {
						dis.close();
						cat.debug("Closed a input-stream.");
						if(socket!=null){
							try {
								socket.close();
								cat.debug("Released Socket");
							} catch (IOException e) {
								cat.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException e) {
						cat.warn("Fail to close a inpu-stream.", e);
					}
				}
			}

		}
		catch(Exception e){
			cat.error("getSchedulerExport Error :"+e.getMessage());
			try {
				response.sendError(404);
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * 페이지를 MHT(text/html)로 전송. 이미지는 getIMAGE 요청 URL로 참조된다.
	 * @param request
	 * @param response
	 */
	private void handleGetMHTPage(OZHttpServletRequest request, OZHttpServletResponse response) {
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [getMHTPage]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		String returnString2 = "";
		Socket socket;
		int output = 0;
		boolean isSuccess = false;
		try {
			String token = request.getParameter(tokenParamName);
			cat.debug("token:"+token);

			String jsonStr = readRequestBody(request, "getMHTPage");
			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);
			String baseURL = buildBaseUrl(request);
			baseURL += "?getIMAGE&token="+token;

			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);
			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);
			channel = createChannel(schedulerInfo);
			socket = channel.connect();

			OZSCHDRequestSVGViewer viewer = new OZSCHDRequestSVGViewer();
			viewer.setType(128);
			viewer.setToken(arrToken[0]);
			viewer.setJsonString(jsonStr);
			viewer.setRequestURI(baseURL);
			viewer.setProcessorID(processorID);
			viewer.setPriority(priority);

			channel.sendMessage(socket, viewer);

			OZSCHDResponseSVGViewer  responseData =  (OZSCHDResponseSVGViewer)channel.receiveMessageNotClose(socket);
			OZDataInputStream dis = responseData.getInputStream();

			String result = responseData.getResult();
			String errMsg = responseData.getErrMsg();

			try{
				if (!result.equalsIgnoreCase("true")) {
					if (errMsg.equalsIgnoreCase("27000008")){
						cat.error("getMHTPage Error :Report has expired.");
						throw new SchedulerException2((27000008), "Report has expired.");
					}
					cat.error("getMHTPage Error :"+errorMsg);
					throw new SchedulerException2(27000004, errMsg);
				}

				int sourceSize = dis.readInt();

				setNoCacheHeaders(response);

				// The second setContentType replaces this one, so the response goes out as
				// text/html.
				response.setContentType("message/rfc822");

				response.setContentType("text/html");
				OutputStream out = response.getOutputStream();
				String encodings = request.getHeader("Accept-Encoding");
				boolean gzip = false;
				if (encodings != null && encodings.indexOf("gzip") > -1) {
					response.setHeader("Content-Encoding", "gzip");
					gzip = true;
				}
				response.setHeader("Content-Disposition", "inline;");
				if(gzip) {
					output = StreamUtil.copy(dis, out);
				} else {
					output = StreamUtil.copyDecompressed(dis, out);
				}

				response.setContentLength(output);

				cat.debug("write Item size = " + output + ", source size = " + sourceSize);

				out.close();
				isSuccess = true;
			}finally{
				if(dis!=null){
					try {
						dis.close();
						cat.debug("Closed a input-stream.");
						if(socket!=null){
							try {
								socket.close();
								cat.debug("Released Socket");
							} catch (IOException e) {
								cat.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException e) {
						cat.warn("Fail to close a inpu-stream.", e);
					}
				}
			}
		} catch (IOException ex) {
			returnString2 = errcodeJsonPrefix + 27000005 + errMsgPrefix+ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} catch (SchedulerException ex) {
			returnString2 = errcodeJsonPrefix + 27000004 + errMsgPrefix+ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} catch(SchedulerException2 ex) {
			returnString2 = errcodeJsonPrefix + ex.getCode() + errMsgPrefix + ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} finally {
			if (isSuccess) {
				cat.debug("mht size = " + output);
			} else {
				cat.debug("getMHTPage return value="+returnString2);
			}
		}
	}


	/**
	 * Fetches one image with message type 129. Only the token is required. docindex, pagenum,
	 * htmlstatus and filename are forwarded as received, even when they are null. The bytes are
	 * always decompressed while copying and served as image/jpeg, whatever Accept-Encoding says.
	 */
	private void handleGetImage(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [getImage]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		String returnString2 = "";
		Socket socket;

		int output = 0;
		boolean isSuccess = false;
		try {
			String token = request.getParameter(tokenParamName);
			String docindex = request.getParameter("docindex");
			String pagenum = request.getParameter("pagenum");
			String htmlstatus = request.getParameter("htmlstatus");
			String filename = request.getParameter("filename");
			cat.debug("token;"+token+";docindex="+docindex+";pagenum="+pagenum+";htmlstatus="+htmlstatus+";filename="+filename);

			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}
			checkSession(request);

			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);
			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);
			channel = createChannel(schedulerInfo);
			socket = channel.connect();

			OZSCHDRequestSVGViewer viewer = new OZSCHDRequestSVGViewer();
			viewer.setType(129);
			viewer.setToken(arrToken[0]);
			viewer.setDocindex(docindex);
			viewer.setPagenum(pagenum);
			viewer.setHtmlStatus(htmlstatus);
			viewer.setFileName(filename);
			viewer.setProcessorID(processorID);
			viewer.setPriority(priority);

			channel.sendMessage(socket, viewer);

			OZSCHDResponseSVGViewer responseData =  (OZSCHDResponseSVGViewer)channel.receiveMessageNotClose(socket);
			OZDataInputStream dis = responseData.getInputStream();

			String result = responseData.getResult();
			String errMsg = responseData.getErrMsg();

			try{
				if (!result.equalsIgnoreCase("true")) {
					if (errMsg.equalsIgnoreCase("27000008")){
						cat.error("getImage Error :Report has expired.");
						throw new SchedulerException2((27000008), "Report has expired.");
					}
					cat.error("getImage Error :"+errorMsg);
					throw new SchedulerException2(27000004, errMsg);
				}

				int sourceSize = dis.readInt();

				setNoCacheHeaders(response);

				response.setContentType("image/jpeg");
				OutputStream out = response.getOutputStream();
				output = StreamUtil.copyDecompressed(dis, out);

				response.setContentLength(output);

				cat.debug("write Item size = " + output + ", source size = " + sourceSize);

				out.close();
				isSuccess = true;
			}finally{
				if(dis!=null){
					try {
						dis.close();
						cat.debug("Closed a input-stream.");
						if(socket!=null){
							try {
								socket.close();
								cat.debug("Released Socket");
							} catch (IOException e) {
								cat.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException e) {
						cat.warn("Fail to close a inpu-stream.", e);
					}
				}
			}
		} catch (IOException ex) {
			returnString2 = errcodeJsonPrefix + 27000005 + errMsgPrefix +ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} catch (SchedulerException ex) {
			returnString2 = errcodeJsonPrefix + 27000004 + errMsgPrefix +ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} catch(SchedulerException2 ex) {
			returnString2 = errcodeJsonPrefix + ex.getCode() + errMsgPrefix + ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} finally {
			if(isSuccess) {
				cat.debug("svg size = " + output);
			} else {
				cat.debug("getImage return value="+returnString2);
			}
		}
	}

	/**
	 * Streams one page as PDF with message type 130. It needs a token and a JSON body. The bytes
	 * are copied unchanged, with no Accept-Encoding check, and served inline.
	 */
	private void handleGetPDFPage(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [getPDFPage]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		String returnString2 = "";
		Socket socket;

		int output = 0;
		boolean isSuccess = false;
		try {
			String token = request.getParameter(tokenParamName);
			cat.debug("token:"+token);
			String jsonStr = readRequestBody(request, "getPDFPage");
			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			if (StringUtil2.isEmpty(jsonStr)) {
				throw new SchedulerException2(27000003, "JSON Value does not exist.");
			}

			checkSession(request);
			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);
			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);
			channel = createChannel(schedulerInfo);
			socket = channel.connect();

			OZSCHDRequestSVGViewer viewer = new OZSCHDRequestSVGViewer();
			viewer.setType(130);
			viewer.setToken(arrToken[0]);
			viewer.setJsonString(jsonStr);
			viewer.setProcessorID(processorID);
			viewer.setPriority(priority);

			channel.sendMessage(socket, viewer);
			OZSCHDResponseSVGViewer responseData =  (OZSCHDResponseSVGViewer)channel.receiveMessageNotClose(socket);
			OZDataInputStream dis = responseData.getInputStream();

			String result = responseData.getResult();
			String errMsg = responseData.getErrMsg();

			try{
				if (!result.equalsIgnoreCase("true")) {
					if (errMsg.equalsIgnoreCase("27000008")){
						cat.error("getPDFPage Error :Report has expired.");
						throw new SchedulerException2((27000008), "Report has expired.");
					}
					cat.error("getPDFPage Error :"+errorMsg);
					throw new SchedulerException2(27000004, errMsg);
				}

				int sourceSize = dis.readInt();

				setNoCacheHeaders(response);

				response.setContentType("application/pdf");
				OutputStream out = response.getOutputStream();

				response.setHeader("Content-Disposition", "inline;");
				// Content-Length is taken from the number of bytes copied.
				output = StreamUtil.copy(dis, out);
				response.setContentLength(output);

				cat.debug("write Item size = " + output + ", source size = " + sourceSize);
				out.close();
				isSuccess = true;
			}finally{
				if(dis!=null){
					try {
						dis.close();
						cat.debug("Closed a input-stream.");
						if(socket!=null){
							try {
								socket.close();
								cat.debug("Released Socket");
							} catch (IOException e) {
								cat.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException e) {
						cat.warn("Fail to close a inpu-stream.", e);
					}
				}
			}
		} catch (IOException ex) {
			returnString2 = errcodeJsonPrefix + 27000005 + errMsgPrefix +ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} catch (SchedulerException ex) {
			returnString2 = errcodeJsonPrefix + 27000004 + errMsgPrefix +ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} catch(SchedulerException2 ex) {
			returnString2 = errcodeJsonPrefix + ex.getCode() + errMsgPrefix + ex.getMessage()+jsonSuffix;
			writeText(response, returnString2);
		} finally {
			if (isSuccess) {
				cat.debug("pdf size = " + output);
			} else {
				cat.debug("getPDFPage return value="+returnString2);
			}
		}
	}

	/**
	 * Sends PDF content given in the pdf parameter, together with filename, using message type
	 * 133. Both parameters must be non-empty, or the request fails with 27000003. Charset setup,
	 * failover and the JSON reply are the same as requestSchedulerPrint.
	 */
	private void handleRequestSchedulerReflect(OZHttpServletRequest request, OZHttpServletResponse response) {

		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [requestSchedulerReflect]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		try {
			if (!charEncodingSet && setCharacterEncodingMethod == null) {
				charEncodingSet = true;
				setCharacterEncodingMethod = request.getClass().getDeclaredMethod("setCharacterEncoding", new Class[] {String.class});
			}
			if (setCharacterEncodingMethod != null) {
				setCharacterEncodingMethod.invoke(request, new Object[] {"UTF-8"});
			}
		} catch (Exception e) {
			cat.warn(e.getMessage(), e);
		}

		SCHDTCPChannel channel = null;
		String result = "";
		Socket socket;
		try {
			String fileName = getParamOrEmpty(request, "filename");

			if (StringUtil2.isEmpty(fileName))
				throw new SchedulerException2(27000003, "filename parameters not found.");

			String pdf = getParamOrEmpty(request, "pdf");

			if (StringUtil2.isEmpty(pdf))
				throw new SchedulerException2(27000003, "No PDF file content.");

			checkSession(request);

			int sessionHashCode = 0;
			if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionBindingEnabled()) {
				OZHttpSession session = request.getSession(false);
				if (session != null) {
					sessionHashCode = session.getId().hashCode();
				}
			}

			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo();
			channel = createChannel(schedulerInfo);
			if(resourceManager.getSVGViewerManager().getCheckerActive()){
				SchedulerInfo firstSchedulerInfo = schedulerInfo;
				while(true){
					try {
						socket = channel.connect();
						break;
					} catch (SchedulerException e) {
						schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo();
						if (schedulerInfo == firstSchedulerInfo) {
							throw e;
						}
						channel = createChannel(schedulerInfo);
					}
				}
			}else{
				socket = channel.connect();
			}

			OZSCHDRequestSVGViewer requestData = new OZSCHDRequestSVGViewer();
			requestData.setType(133);
			requestData.setAlias(schedulerInfo.getAlias());
			requestData.setServerURL(schedulerInfo.getServerUrl());
			requestData.setFileName(fileName);
			requestData.setPDFContent(pdf);
			requestData.setHashCode(sessionHashCode);
			requestData.setProcessorID(processorID);
			requestData.setPriority(priority);

			channel.sendMessage(socket, requestData);

			OZSCHDResponseSVGViewer responseData = (OZSCHDResponseSVGViewer)channel.receiveMessage(socket);
			result = responseData.getJsonString();

			byte[] returnString = encodeBodyString(request, response, result);
			setNoCacheHeaders(response);
			OutputStream out;

			response.setContentType(jsonContentType);
			response.setContentLength(returnString.length);
			out = response.getOutputStream();
			out.write(returnString, 0, returnString.length);
			out.close();

		} catch (IOException ex) {
			result = jsonErrorPrefix + 27000005 + errMsgPrefix + ex.getMessage() + jsonInfoSuffix;
			writeText(response, result);
		} catch (SchedulerException ex) {
			result = jsonErrorPrefix + 27000004 + errMsgPrefix + ex.getMessage() + jsonInfoSuffix;
			writeText(response, result);
		} catch(SchedulerException2 ex) {
			result = jsonErrorPrefix + ex.getCode() + errMsgPrefix + ex.getMessage() + jsonInfoSuffix;
			writeText(response, result);
		} finally {
			cat.debug("requestSchedulerReflect return value=" + result);
		}

	}

	/**
	 * Polls that job with message type 134. It needs only the token, uses connect(5000), and its
	 * errors carry "complete":false.
	 */
	private void handleCheckSchedulerReflect(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [checkSchedulerReflect]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		String returnString2 = "";
		Socket socket;
		try {
			String token = request.getParameter(tokenParamName);
			cat.debug("token:"+token);

			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			checkSession(request);

			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);

			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);
			channel = createChannel(schedulerInfo);
			socket = channel.connect(5000);
			OZSCHDRequestSVGViewer viewer = new OZSCHDRequestSVGViewer();
			viewer.setType(134);
			viewer.setToken(arrToken[0]);
			viewer.setProcessorID(processorID);
			viewer.setPriority(priority);

			channel.sendMessage(socket, viewer);

			OZSCHDResponseSVGViewer responseData = (OZSCHDResponseSVGViewer)channel.receiveMessage(socket);

			String returnString = responseData.getJsonString();

			byte [] output = encodeBodyString(request, response, returnString);

			setNoCacheHeaders(response);
			response.setContentType(jsonContentType);
			response.setContentLength(output.length);

			OutputStream out = response.getOutputStream();
			out.write(output, 0, output.length);
			out.close();
		} catch (IOException ex) {
			returnString2 = errcodeJsonPrefix + 27000005 + errMsgPrefix +ex.getMessage()+"\",\"complete\":false}";
			writeText(response, returnString2);
		} catch (SchedulerException ex) {
			returnString2 = errcodeJsonPrefix+ 27000004 + errMsgPrefix +ex.getMessage()+"\",\"complete\":false}";
			writeText(response, returnString2);
		} catch(SchedulerException2 ex) {
			returnString2 = errcodeJsonPrefix+ex.getCode() + errMsgPrefix + ex.getMessage()+"\",\"complete\":false}";
			writeText(response, returnString2);
		} finally {
			cat.debug("checkSchedulerReflect return value="+returnString2);
		}
	}

	/**
	 * Downloads the job's result as PDF with message type 135. The flow is the same as
	 * getSchedulerPrint: disposition from the parameter, length from the size prefix, and a 404 on
	 * any failure.
	 */
	private void handleGetSchedulerReflect(OZHttpServletRequest request, OZHttpServletResponse response){
		String processorID = getParamOrEmpty(request, processorIdParamName);
		String priority = getParamOrEmpty(request, "serverloglevel");
		if(StringUtil2.isEmpty(priority)) {
			cat = serviceLog;			
		}else {
			forceDebugLog.setPriority("FORCEDEBUG");
			cat = forceDebugLog;
		}

		cat.debug(bracketPrefix(processorID)+"Function Type [getSchedulerReflect]");

		SVGViewerManager svgViewerManager = resourceManager.getSVGViewerManager();

		SCHDTCPChannel channel = null;
		Socket socket;
		try{
			String token = request.getParameter(tokenParamName);
			cat.debug("token:"+token);

			if (StringUtil2.isEmpty(token)) {
				throw new SchedulerException2(27000006, "Token Value does not exist.");
			}

			checkSession(request);

			token = bindTokenToSession(request, token);
			String[] arrToken = StringListCodec.split(token, tokenSeparator);

			SchedulerInfo schedulerInfo = svgViewerManager.getSchedulerRoundRobin().getSchedulerInfo(arrToken[1]);
			channel = createChannel(schedulerInfo);
			socket = channel.connect();

			OZSCHDRequestSVGViewer viewer = new OZSCHDRequestSVGViewer();
			viewer.setType(135);
			viewer.setToken(arrToken[0]);
			viewer.setProcessorID(processorID);
			viewer.setPriority(priority);

			channel.sendMessage(socket, viewer);

			OZSCHDResponseSVGViewer responseData =  (OZSCHDResponseSVGViewer)channel.receiveMessageNotClose(socket);
			OZDataInputStream dis = responseData.getInputStream();
			try{
				int sourceSize = dis.readInt();

				String result = responseData.getResult();
				String fileName = responseData.getExportFileName();

				if (!result.equalsIgnoreCase("true")) {
					byte[] buffer = new byte[sourceSize];
					int readbytes;
					for(int length = 0 ; length < sourceSize ; length+= readbytes){
						readbytes = dis.read(buffer, length, sourceSize-length);
					}
					cat.error("getSchedulerReflect Error :"+new String(buffer, "UTF-8"));
					response.sendError(404);
					return;
				}

				cat.debug("fileName ="+fileName);

				String userAgent = request.getHeader("user-agent");
				String contentDisposition = request.getParameter("OZ-Content-Disposition-Type");
				if (StringUtil2.isEmpty(contentDisposition)) {
					contentDisposition = "inline";
				}
				String contentType2 = "application/pdf";
				int dotPos = fileName.lastIndexOf(".") + 1;
				String ext = fileName.substring(dotPos);
				fileName = fileName.substring(0, dotPos-1) + "." + ext.toLowerCase();
				String browser = detectBrowser(userAgent);

				response.setContentType(contentType2);

				String encodedFileName = FileNameEncoder.encode(fileName, charsetName);
				encodedFileName = encodedFileName.replaceAll("\\+", "%20");
				if (browser.indexOf("MSIE 5.5") > -1) {
					response.setHeader("Content-Disposition", "filename=" + encodedFileName + ";");
				} else if (browser.indexOf("MSIE") > -1) {
					response.setHeader("Content-Disposition", contentDisposition + "; filename=" + encodedFileName + ";");
				} else {
					response.setHeader("Content-Disposition", contentDisposition + "; filename=" + encodedFileName + ";");
				}

				setNoCacheHeaders(response);

				response.setContentLength(sourceSize);

				//Write
				OutputStream out = response.getOutputStream();

				int output = StreamUtil.copy(dis, out);

				cat.debug("write Item size = " + output + ", source size = " + sourceSize);

				out.close();
			}finally{
				if(dis!=null){
					try {
						dis.close();
						cat.debug("Closed a input-stream.");
						if(socket!=null){
							try {
								socket.close();
								cat.debug("Released Socket");
							} catch (IOException e) {
								cat.warn("Fail to close socket.", e);
							}
						}
					} catch (IOException e) {
						cat.warn("Fail to close a inpu-stream.", e);
					}
				}
			}
		}
		catch(Exception e){
			cat.error("getSchedulerReflect Error :"+e.getMessage());
			try {
				response.sendError(404);
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * Matches names by prefix, so "getPage=1" still gives 1903. Null or empty gives -1, as does
	 * any unknown name. getMHTPage and getIMAGE both return 1922. The order of the tests is safe
	 * because no function name is a prefix of one tested earlier.
	 */
	public int codeForFunction(String controllerName) {
		if (controllerName == null || "".equals(controllerName)) {
			return -1;
		} else if (controllerName.startsWith("newFrame")) {
			return 1901;
		} else if (controllerName.startsWith("checkStatus")) {
			return 1902;
		} else if (controllerName.startsWith("getPage")) {
			return 1903;
		} else if (controllerName.startsWith("requestExport")) {
			return 1904;
		} else if (controllerName.startsWith("checkExport")) {
			return 1905;
		} else if (controllerName.startsWith("getExport")) {
			return 1906;
		} else if (controllerName.startsWith("requestPrint")) {
			return 1907;
		} else if (controllerName.startsWith("checkPrint")) {
			return 1908;
		} else if (controllerName.startsWith("getPrint")) {
			return 1909;
		} else if (controllerName.startsWith("requestSchedulerPrint")) {
			return 1914;
		} else if (controllerName.startsWith("checkSchedulerPrint")) {
			return 1915;
		} else if (controllerName.startsWith("getSchedulerPrint")) {
			return 1916;
		} else if (controllerName.startsWith("requestSchedulerExport")) {
			return 1918;
		} else if (controllerName.startsWith("checkSchedulerExport")) {
			return 1919;
		} else if (controllerName.startsWith("getSchedulerExport")) {
			return 1920;
		} else if (controllerName.startsWith("getMHTPage")) {
			return 1922;
		} else if (controllerName.startsWith("getIMAGE")) {
			return 1922;
		} else if (controllerName.startsWith("getPDFPage")) {
			return 1924;
		} else if (controllerName.startsWith("requestSchedulerReflect")) {
			return 1925;
		} else if (controllerName.startsWith("checkSchedulerReflect")) {
			return 1926;
		} else if (controllerName.startsWith("getSchedulerReflect")) {
			return 1927;
		} else {
			return -1;
		}
	}
	private String buildBaseUrl(OZHttpServletRequest request) {
		String baseURL = request.getScheme() + "://" + request.getServerName();
		if (request.getServerPort() != 80 && request.getServerPort() != 443) {
			baseURL += ":" + request.getServerPort();
		}
		baseURL += request.getRequestURI();
		return baseURL;
	}

	/**
	 * setHeader replaces earlier Cache-Control values and addHeader then appends a second one.
	 * Expires is set as a date header with the value 0.
	 */
	private void setNoCacheHeaders(OZHttpServletResponse response) {
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.addHeader("Cache-Control", "post-check=0, pre-check=0");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
	}

	/**
	 * Decodes the token with the hash of the current session id only when binding is enabled and a
	 * session exists. In every other case the token is returned unchanged. This hash is the same
	 * value the start requests send to the scheduler.
	 */
	private String bindTokenToSession(OZHttpServletRequest request, String token) {
		if (ResourceManager.getInstance().getSecurityPolicyManagerEx().isSessionBindingEnabled()) {
			OZHttpSession session = request.getSession(false);
			if (session != null) {
				token = Crypto.decodeToken(token, session.getId().hashCode());
			}
		}
		return token;
	}

	private void setNoStoreHeaders(OZHttpServletResponse response) {
		response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		response.addHeader("Cache-Control", "post-check=0, pre-check=0");
		response.setHeader("Pragma", "");
		response.setDateHeader("Expires", 0);

	}

	/**
	 * A null currentRequest or a failed cast is caught and returns null instead of throwing.
	 */
	@Override
	public HttpServletRequest getHttpRequest() {
		try {
			return (HttpServletRequest)currentRequest.getHttpServletRequest();
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Returns null rather than throwing when no server has been set or its servlet has another
	 * type.
	 */
	@Override
	public HttpServlet getHttpServlet() {
		try {
			return (HttpServlet)httpServer.getHttpServlet();
		} catch (Exception e) {
			return null;
		}
	}
	public void setHttpServer(OZHttpServer httpServer) {
		this.httpServer = httpServer;
	}
	public OZHttpServer getHttpServer() {
		return httpServer;
	}
	public void setCurrentRequest(OZHttpServletRequest request) {
		this.currentRequest = request;
	}
	public OZHttpServletRequest getCurrentRequest() {
		return this.currentRequest;
	}
	/**
	 * No user is known to this service, so "" is reported.
	 */
	@Override
	public String getUser() {
		return "";
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	@Override
	public long getStartTime() {
		return startTime;
	}
	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}
	@Override
	public String getClientIP() {
		return clientIP;
	}
	/**
	 * Derived from the construction name, not from the function of the request being handled.
	 */
	@Override
	public int getServiceCode() {
		return codeForFunction(serviceName);
	}

	public void setServiceParameterString(String parameterString) {
		this.serviceParameterString = parameterString;
	}
	@Override
	public String getServiceParameterString() {
		return serviceParameterString;
	}
	@Override
	public int getServiceStatus() {
		return serviceStatus;
	}
	/**
	 * No database sessions are involved here, so "" is reported; getDBConns below does the same.
	 */
	@Override
	public String getDBSessionIDList() {
		return "";
	}
	public void setRecentLogData(RecentLogData recentLogData) {
		this.recentLogData = recentLogData;
	}
	@Override
	public RecentLogData getRecentLogData() {
		return this.recentLogData;
	}
	@Override
	public String getErrorMsg() {
		return errorMsg;
	}
	@Override
	public int getErrorCode() {
		return errorCode;
	}
	public String getErrorStackTrace() {
		return errorStackTrace;
	}
	/**
	 * Reports the calling thread, so it is only meaningful on the thread that is handling the
	 * request.
	 */
	@Override
	public String getThreadName() {
		return Thread.currentThread().getName();
	}
	@Override
	public String getDBConns() {
		return "";
	}
	/**
	 * Returns the wrapper objects themselves without unwrapping them, unlike getHttpRequest and
	 * getHttpServlet; getHttpServlet_Servlet5 below does the same.
	 */
	@Override
	public Object getHttpRequest_Servlet5() {
		return getCurrentRequest();
	}
	@Override
	public Object getHttpServlet_Servlet5() {
		return getHttpServer();
	}

}
