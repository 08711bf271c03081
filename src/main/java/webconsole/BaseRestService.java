/*
 * Provides the shared base for REST service handlers. Subclasses implement call to handle one
 * request, using the helpers here to read the body or parameters, check required fields and open
 * scheduler TCP channels. Responses go out through the sendAs methods. Each of them adds wildcard
 * CORS headers when WebConstants.allowAllOrigins is set, sets the content type, writes the payload
 * and closes the writer or stream, so a response gets one body. Failures are raised as
 * ApiException codes, and getErrorCode maps caught exceptions back to numeric codes.
 */
package webconsole;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import oz.framework.log.OZLogManager;
import oz.framework.svgviewer.SchedulerInfo;
import oz.scheduler.SchedulerException;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.server.servlet.OZServletContext;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;
import org.json.JSONArray;
import org.json.JSONObject;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.exception.ApiException;
import oz.webconsole.util.CloseUtil;
import oz.webconsole.oauth.common.message.ApiResult;
import oz.webconsole.json.JsonArray;
import oz.webconsole.json.JsonObject;

public abstract class BaseRestService {
	
	/**
	 * The logger name is the log version prefix plus ".OZRestfulService", for example
	 * "oz80.OZRestfulService" with the default LOG_VERSION. It is resolved once, when the class
	 * loads.
	 */
	private final static OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".OZRestfulService");
	
	
	
	public static String CONTENTTYPE_JSON = "application/json; charset=utf-8";
	public static String CONTENTTYPE_CSV = "text/csv; charset=utf-8"; 
	protected static String APPLICATION_OCTETSTREAM = "application/octet-stream";
	public static String UTF8 = "UTF-8";
	protected static String fileDownType = "attachment";

	public static String ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
	public static String ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";
	public static String ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";
	
	public static String asterisksymbol = "*";
	
	protected String sID = "";
	
	protected boolean isValid = false;

	protected final static String EMPTY_ERROR_MSG = "empty value not allowed as an variable: "; 
	protected final static int VIEWER_TYPE_ETC = 0xff00;

	/**
	 * <b>functionDescription: </b> 요청 처리 서비스
	 * @param r
	 * @param w
	 * @category implement
	 */	
	public abstract void call(OZHttpServletRequest r, OZHttpServletResponse w);
	

	/**
	 * response json
	 * @param w
	 * @param json
	 */
	public void sendAsJson(OZHttpServletResponse w, String json) {
		// The CORS headers are added only when the global flag is on. All three are set to "*", so
		// any origin, method and header is allowed.
		if(WebConstants.allowAllOrigins) {
			w.setHeader(ACCESS_CONTROL_ALLOW_ORIGIN, asterisksymbol);
			w.setHeader(ACCESS_CONTROL_ALLOW_METHODS, asterisksymbol);
			w.setHeader(ACCESS_CONTROL_ALLOW_HEADERS, asterisksymbol);
		}
		w.setContentType(CONTENTTYPE_JSON);
		PrintWriter writer = null;
		try {
			
			// The writer is closed in finally, so a caller sends one complete payload per
			// response.
			writer  = w.getWriter();
			writer.print(json);
			writer.flush();
		} catch(IOException ioe) {
			// An IOException is only printed, so the caller gets no sign that the write failed.
			ioe.printStackTrace();
		} finally {
			CloseUtil.closeQuietly(writer);
		}
	}
	
	
	/**
	 * response json
	 * @param w
	 * @param json
	 */
	public void sendAsJson(OZHttpServletResponse w, OutputStream out, String json) {
		if(WebConstants.allowAllOrigins) {
			w.setHeader(ACCESS_CONTROL_ALLOW_ORIGIN, asterisksymbol);
			w.setHeader(ACCESS_CONTROL_ALLOW_METHODS, asterisksymbol);
			w.setHeader(ACCESS_CONTROL_ALLOW_HEADERS, asterisksymbol);
		}
		w.setContentType(CONTENTTYPE_JSON);
		try {
			
			// The text is encoded as UTF-8 bytes to match the charset declared in
			// CONTENTTYPE_JSON.
			out.write(json.getBytes(UTF8));
			out.flush();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		} finally {
			// The stream the caller passed in is closed here, so the caller must not use it
			// afterwards.
			CloseUtil.closeQuietly(out);
		}
	}
	
	protected OZServletContext context = null;
	
	/**
	 * The context is stored for subclasses to use and stays null until this is called.
	 */
	public void setContext(OZServletContext context) {
		this.context = context;
	}
	/**
	 * response csv
	 * @param w
	 * @param csv
	 * @param fileName
	 */
	public void sendAsCsv(OZHttpServletResponse w, String csv, String fileName) {
		if(WebConstants.allowAllOrigins) {
			w.setHeader(ACCESS_CONTROL_ALLOW_ORIGIN, asterisksymbol);
			w.setHeader(ACCESS_CONTROL_ALLOW_METHODS, asterisksymbol);
			w.setHeader(ACCESS_CONTROL_ALLOW_HEADERS, asterisksymbol);
		}
		w.setContentType(CONTENTTYPE_CSV);
		// The file name goes into the header as given. For example, "report.csv" gives
		// "attachment; filename=report.csv", which makes the client save the body as a download.
		w.setHeader("Content-Disposition","attachment; filename="+fileName);
		PrintWriter writer = null;
		try {
			
			writer  = w.getWriter();
			writer.print(csv);
			writer.flush();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		} finally {
			CloseUtil.closeQuietly(writer);
		}
	}

	public void sendAsJson(OZHttpServletResponse w, ApiResult result) {
		if(WebConstants.allowAllOrigins) {
			w.setHeader(ACCESS_CONTROL_ALLOW_ORIGIN, asterisksymbol);
			w.setHeader(ACCESS_CONTROL_ALLOW_METHODS, asterisksymbol);
			w.setHeader(ACCESS_CONTROL_ALLOW_HEADERS, asterisksymbol);
		}
		w.setContentType(CONTENTTYPE_JSON);
		// The status comes from the ApiResult and is set before the body is written, because
		// status and headers cannot change once the response is committed.
		w.setStatus(result.getStatusCode());
		PrintWriter writer = null;
		try {
			writer  = w.getWriter();
			writer.print(result.getBody());
			writer.flush();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		} finally {
			CloseUtil.closeQuietly(writer);
		}
	}
	
	
	
	
	/**
	 * URL-decodes as UTF-8, which turns %XX sequences into characters and '+' into a space. If the
	 * encoding is rejected, the input is returned unchanged.
	 */
	public String decode(String r) {
		try {
			return URLDecoder.decode(r,"UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return r;
		}
	}
	
	protected final static String POST_COLON = " post : ";
	protected final static String GET_COLON = " get : ";
	protected final static String Q = "q";
	protected final static String BLANK = "";
	protected final static String regExp = "^[0-9]*$";
	protected final static String KEY_TRUE = "true";
	protected final static String KEY_FALSE = "false";
	protected final static String get = "get";
	protected final static String SET = "set";
	protected final static String MESSAGE = "message";
	protected final static String STATUS = "status";
	protected final static String RESULT = "result";
	protected final static String ERRORCODE = "errorCode";
	protected final static String POST = "POST";
	protected final static String GET = "GET";
	protected final static String PUT = "PUT";
	protected final static String DELETE = "DELETE";
	protected final static String OPTIONS = "OPTIONS";
	protected final static String PATCH = "PATCH";

	protected final static String DOT = ".";
	/**
	 * <b>functionDescription: </b> response header nocache 설정
	 * 
	 * @param w
	 * @category implement
	 */
	protected void nocache(OZHttpServletResponse w) {
		// Cache-Control is first set and then given a second value, so both directives are sent.
		// Expires 0 means the epoch, so the content is already expired.
		w.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		w.addHeader("Cache-Control", "post-check=0, pre-check=0");
		w.setHeader("Pragma", "no-cache");
		w.setDateHeader("Expires", 0);
	}

	protected void nocacheIE8(OZHttpServletResponse w) {
		w.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		w.addHeader("Cache-Control", "post-check=0, pre-check=0");
		w.setHeader("Pragma", "");
		w.setDateHeader("Expires", 0);
	}
	
	/**
	 * Allows digits, ASCII letters, hyphen, underscore and the listed Unicode ranges, at any
	 * length including empty. It is used with String.matches, so the whole value must fit.
	 */
	protected final static String pattern = "[0-9|a-z|A-Z|\u3131-\u314e|\u314f-\u3163|\uac00-\ud79d|\\-_]*";
	
	protected static String PARAMETER ="parameter";
	public static String NAME ="name";
	protected static String VALUE ="value";
	protected static String BASEDAY ="baseday";
	protected static String TYPE ="type";
	protected static String START ="start";
	protected static String END ="end";
	protected static String ID ="id";
	protected static String PID = "pID";
	protected static String ITEM ="item";
	protected static String ODLKEY ="oldKey";
	protected static String HOLIDAY = "holiday";
	protected static String odiPrefix = "odi.";
	protected static String odePrefix = "ude.";
	protected static String connectionPrefix = "connection.args";
	protected static String childPrefix ="child";
	protected static String EQUAL_SIGN ="=";
	protected static String ODI_ODINAMES = "odi.odinames"; 
	protected static String ODI_NAME = "odi_name";
	
	protected static String SUFFIX_PCOUNT = ".pcount";
	protected static String SUFFIX_FRAMEWORKURL = ".frameworkurl";
	protected static String prefix_odi_parameter_name = "odi_parameter_name_";
	protected static String prefix_odi_parameter_value = "odi_parameter_value_";
	protected static String FORMAT = "format";
	protected static String DOT_ARGS = ".args";
	protected static String SLASH = "/";
	protected final static String SERVER_URL = "serverURL";
	
	
	/**
	 * Reads the whole request stream as UTF-8 in 128-char chunks. A read failure is logged, and
	 * whatever was read before it is kept.
	 */
	public String getBody(OZHttpServletRequest r) {
		String body = null;
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = null;

		try {
			InputStream inputStream = r.getInputStream();
			if (inputStream != null) {
				
				reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				char[] charBuffer = new char[128];
				int bytesRead = -1;
				while ((bytesRead = reader.read(charBuffer)) > 0) {
					sb.append(charBuffer, 0, bytesRead);
				}				
			}
		} catch (IOException ex) {
			log.warn(ex.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					log.warn(ex.getMessage());
				}
			}
		}

		body = sb.toString();
		
		// Every '%' and '+' is escaped before decoding so that decode gives back the literal text.
		// For example, "a+b%" becomes "a%2Bb%25" and decodes back to "a+b%". Without this, '+'
		// would turn into a space and a lone '%' would make URLDecoder throw
		// IllegalArgumentException.
		if(body.indexOf("%") > -1) body = body.replaceAll("%", "%25");
		if(body.indexOf("+") > -1) body = body.replaceAll("[+]", "%2B");
		
		if(!oz.webconsole.util.StringUtil2.isEmpty(body)) body = decode(body);
		log.debug(POST_COLON + body);
		
		
		// An empty body falls back to the "q" query parameter and then to "", so the result is
		// never null.
		if(oz.webconsole.util.StringUtil2.isEmpty(body)) {
			body = r.getParameter(Q) != null ? r.getParameter(Q) :BLANK;
			log.debug(GET_COLON + body);
		}
		return body;
	}
	
	public String getParameter(OZHttpServletRequest r, String name) {
		// A missing parameter becomes "" instead of null, so callers can call string methods on
		// the result without a null check.
		return r.getParameter(name) == null ? BLANK : r.getParameter(name);
	}
	
	/**
	 * Every missing name is collected before throwing, so one error lists them all. For example,
	 * with required {"ip","port"} and only ip sent, the message is "Missing parameters: port ".
	 * Only presence is checked, so a parameter with an empty value counts as present.
	 */
	public static void validParameter(OZHttpServletRequest r, String[] parameters) throws Exception {
		StringBuffer sbError = new StringBuffer();
		sbError.append("Missing parameters: ");
		boolean isMissingParameter = false;
		Map map = r.getParameterMap();
		for(String parameterName : parameters) {
			if(!map.containsKey(parameterName)) {
				sbError.append(parameterName).append(" ");
				isMissingParameter = true;
			}
		}
		if(isMissingParameter) throw new ApiException(sbError.toString());
	}

	/**
	 * json object
	 * 
	 * @param json
	 * @param parameters
	 * @throws Exception
	 */
	public static void validParameter(JSONObject json, String[] parameters) throws Exception {
		StringBuffer sbError = new StringBuffer();
		sbError.append("Missing parameters: ");
		boolean isMissingParameter = false;
		for(String parameterName : parameters) {
			if(!json.has(parameterName)) {
				sbError.append(parameterName).append(" ");
				isMissingParameter = true;
			}
		}
		// The JSON variants report missing fields with code 2010001.
		if(isMissingParameter) throw new ApiException(2010001, sbError.toString());
	}

	/**
	 * json object
	 * 
	 * @param json
	 * @param parameters
	 * @throws Exception
	 */
	public static void validParameter(JsonObject json, String... parameters) throws Exception {
		StringBuffer sbError = new StringBuffer();
		sbError.append("Missing parameters: ");
		boolean isMissingParameter = false;
		// The alias fields are checked against pattern before the required fields. An invalid
		// alias therefore fails with 1010103 even when fields are also missing.
		if(json.has("aliasName")){
			String aliasName = json.get("aliasName").toString();
			if(!aliasName.matches(pattern))
				throw new ApiException(1010103 , "Special characters cannot be used");	
		}
		if(json.has("modifyAliasName")){
			String aliasName = json.get("modifyAliasName").toString();
			if(!aliasName.matches(pattern))
				throw new ApiException(1010103 , "Special characters cannot be used");
		}
		for(String parameterName : parameters) {
			if(!json.has(parameterName)) {
				sbError.append(parameterName).append(" ");
				isMissingParameter = true;
			}
		}
		if(isMissingParameter) throw new ApiException(2010001, sbError.toString());
	}
	
	/**
	 * json object array
	 * 
	 * @param json
	 * @param parameters
	 * @throws Exception
	 */
	public static void validParameter(JSONArray json, String[] parameters) throws Exception {
		StringBuffer sbError = new StringBuffer();
		sbError.append("Missing parameters: ");
		boolean isMissingParameter = false;
		JSONObject object = null;
		// Every element is checked against every name, so a name missing from several elements is
		// listed once per element. For example, two elements without "id" give "Missing
		// parameters: id id ". An empty array always passes.
		for(int count = 0; count < json.length(); count++) {
			object = json.getJSONObject(count);
			for(String parameterName : parameters) {
				if(!object.has(parameterName)) {
					sbError.append(parameterName).append(" ");
					isMissingParameter = true;
				}
			}
		}
		if(isMissingParameter) throw new ApiException(2010001, sbError.toString());
	}
	
	/**
	 * json object array
	 * 
	 * @param json
	 * @param parameters
	 * @throws Exception
	 */
	public static void validParameter(JsonArray json, String... parameters) throws Exception {
		StringBuffer sbError = new StringBuffer();
		sbError.append("Missing parameters: ");
		boolean isMissingParameter = false;
		JsonObject object = null;
		// Uses the same per-element check as the JSONArray variant, but for the oz.webconsole.json
		// types.
		for(int count = 0; count < json.length(); count++) {
			object = json.getObject(count);
			for(String parameterName : parameters) {
				if(!object.has(parameterName)) {
					sbError.append(parameterName).append(" ");
					isMissingParameter = true;
				}
			}
		}
		if(isMissingParameter) throw new ApiException(2010001, sbError.toString());
	}
	/**
	 * Looks up "prefix.key". For example, prefix "odi" with key "name" reads "odi.name". A blank
	 * value is replaced by defValue.
	 */
	protected String getAttr(OZAttributeList attributes, String prefix, String key, String defValue) {
		String value = attributes.getValue(prefix + DOT + key); 
		if(StringUtil2.isBlank(value)) {
			value = defValue;
		}
		return value;
	}
	protected String getAttr(OZAttributeList attributes, String key, String defValue) {
		String value = attributes.getValue(key); 
		if(StringUtil2.isBlank(value)) {
			value = defValue;
		}
		return value;
	}
	protected SCHDTCPChannel getChannel(OZHttpServletRequest r) throws ApiException {
		SCHDTCPChannel channel = null;
		try {
			String serverIp = getParameter(r, "ip");
			// The port is parsed with 9521 as the default value, while ip is used as given,
			// possibly "".
			int port = StringUtil2.parseIntOrDefault(getParameter(r, "port"), 9521);
			SchedulerInfo schedulerInfo = new SchedulerInfo(serverIp, port, true, "");
			channel = new SCHDTCPChannel(schedulerInfo);
		} catch(Throwable t) {
			log.warn(t.getMessage(), t);
			throw new ApiException(1040003, EMPTY_ERROR_MSG);
		}
		return channel;
	}
	protected SCHDTCPChannel getChannelEx(JsonObject json) throws ApiException {
		SCHDTCPChannel channel = null;
		try {
			String serverIp = json.getString("ip");
			// Unlike getChannel, this variant has no default port. Any failure reading ip or port
			// from the JSON ends in the same 1040003 error.
			int port = json.getInt("port");
			SchedulerInfo schedulerInfo = new SchedulerInfo(serverIp, port, true, "");
			channel = new SCHDTCPChannel(schedulerInfo);
		} catch(Throwable t) {
			log.warn(t.getMessage(), t);
			throw new ApiException(1040003, EMPTY_ERROR_MSG);
		}
		return channel;
	}
	
	protected SCHDTCPChannel getChannel(String ip, int port) throws ApiException {
		SCHDTCPChannel channel = null;
		try {
			SchedulerInfo schedulerInfo = new SchedulerInfo(ip, port, true, "");
			channel = new SCHDTCPChannel(schedulerInfo);
		} catch(Throwable t) {
			log.warn(t.getMessage(), t);
			throw new ApiException(1040003, EMPTY_ERROR_MSG);
		}
		return channel;
	}
	
	protected String getRequestURI(OZHttpServletRequest request) {
		// The port is left out when it is 80 or 443, whatever the scheme.
		String result = request.getScheme() + "://" + request.getServerName();
		if(request.getServerPort() != 80 && request.getServerPort() != 443) {
			result += ":" + request.getServerPort();
		}
		String requestURI = request.getRequestURI();
		// One leading slash is dropped from a URI that starts with "//", so the joined URL keeps a
		// single slash after the host.
		if(requestURI.startsWith("//")) {
			requestURI = requestURI.substring(1);
		}
		result += requestURI;
		return result.substring(0, result.indexOf("/v1/config"));
	}
	
	/**
	 * 파일 스트림 get
	 * @param file
	 * @return
	 * @throws Exception
	 */
	protected InputStream getStream(File file) throws Exception {
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
			// mark(3) lets reset go back to the start after checkByteOrderMark reads up to three
			// bytes. When a mark is found, no reset is done, so the returned stream begins after
			// the mark.
			is.mark(3);
			if( !checkByteOrderMark(is) )
				is.reset();
		} catch( IOException ex ) {
			// The stream is closed before rethrowing, because the caller gets no reference to it
			// when this method fails.
			if(is != null) {
				try {
					is.close();
				} catch(IOException ignore) {}
			}
			log.error(ex.getMessage());
			// The IOException is logged and rethrown as a plain Exception whose message names
			// dbconfig.xml, whatever file was passed in.
			throw new Exception("dbconfig.xml format is wrong : " + ex.getMessage());
		}
		return is;
	}
	
	/**
	 * byte order mark
	 * @param stream
	 * @return
	 * @throws IOException
	 */
	protected boolean checkByteOrderMark(InputStream stream) throws IOException {
		// Reads two bytes first. If fewer than two can be read, it returns false at once.
		int nbyte = 2;
		
		byte[] bytes = new byte[nbyte];
		
		if( !(nbyte > stream.read(bytes, 0, nbyte)) ){
			// A two-byte mark returns true after only two bytes have been consumed, so a reader of
			// the stream starts right after it.
			if (((byte)0xff == bytes[0] && (byte)0xfe == bytes[1]) || ((byte)0xfe == bytes[0] && (byte)0xff == bytes[1])){
				if (log.isDebugEnabled()) {
					if(((byte)0xff == bytes[0] && (byte)0xfe == bytes[1]))	log.debug("Stream is composed of UTF-16 little endian");
					else if(((byte)0xfe == bytes[0] && (byte)0xff == bytes[1])) log.debug("Stream is composed of UTF-16 big endian");			
				}
				
				return true;
			}
			// A third byte is read only when the first two did not form a two-byte mark, to test
			// for the three-byte sequence.
			byte n = (byte)stream.read();
			
			if( -1 == n ) { return false; }
			
			if (((byte)0xef == bytes[0] && (byte)0xbb == bytes[1] && (byte)0xbf == n)){
				if (log.isDebugEnabled()) {
					log.debug("Stream is composed of UTF-8");
				}
				return true;
			}
		}
			
		return false;
	}
	
	/**
	 * 에러코드 return
	 * @param str
	 * @param ht
	 * @param defCode
	 * @return
	 */
	protected int getErrorCode(String str, Hashtable ht, int defCode) {
		String key = null;
		int returncode = defCode;
		// The first key found as a substring of str decides the code. For example, a table
		// {"timeout"→5} and str "read timeout" give 5, and no match gives defCode. Hashtable key
		// order is not insertion order, so when several keys match, which one wins is not fixed.
		Iterator its = ht.keySet().iterator();
		while(its.hasNext()) {
			key = (String)its.next();
			if(str.indexOf(key) > -1) {
				returncode = (Integer)ht.get(key);
				break;
			}
		}
		
		return returncode;
	}
	
	/**
	 * 에러 코드 return
	 * @param e
	 * @param ht
	 * @param defCode
	 * @return
	 */
	protected int getErrorCode(Exception e, Hashtable ht, int defCode) {
		String msg = null;
		String key = null;
		int returncode = defCode;
		
		msg = e.getMessage();
		// Precedence is: an ApiException's own code, with 0 replaced by defCode, then 1040002 for
		// any SchedulerException, then matching the message against the table as in the String
		// overload.
		if(e instanceof ApiException) {
			returncode = ((ApiException)e).getCode();
			if(returncode == 0) returncode = defCode;
		} else if(e instanceof SchedulerException) {
			returncode = 1040002;
		} else {
			Iterator its = ht.keySet().iterator();
			while(its.hasNext()) {
				key = (String)its.next();
				if(msg.indexOf(key) > -1) {
					returncode = (Integer)ht.get(key);
					break;
				}
			}
		}
		return returncode;
	}
}
