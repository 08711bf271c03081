/*
 * Exposes a scheduler category over REST: GET, POST and DELETE each open a TCP channel to a
 * scheduler, send one OZSCHDRequestWebConsoleFile and return the JSON string from the reply
 * unchanged. GET reads its values from request parameters, while POST and DELETE parse the request
 * body as JSON and forward that whole body. Each handler turns an exception into a JSON object
 * with status 500, the exception message and an error code, so callers receive JSON text unless
 * building that object fails, in which case an empty string is sent.
 */
package oz.webconsole.v1.config.scheduler.file;

import com.forcs.log4oz.OZLog;

import java.net.Socket;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDRequestWebConsoleFile;
import oz.scheduler.cp.message.OZSCHDResponseWebConsoleFile;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Category extends BaseRestService {
	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".ExportFile");
	
	/**
	 * Keys that validParameter checks before anything is sent; POST checks addParameters, while
	 * both GET and DELETE check removeParameters.
	 */
	final private static String[] addParameters = {"ip", "port", "parent","cname", "type" };
	final private static String[] removeParameters = {"ip", "port", "name","type" };
	
	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		String method = request.getMethod();
		// Any method other than GET, POST or DELETE falls through without writing a response.
		if (method.equals("GET")) {
			String json = getInfo(request);
			sendAsJson(response, json);
		} else if (method.equals("POST")) {
			sendAsJson(response, add(request));
		} else if (method.equals("DELETE")) {
			sendAsJson(response, remove(request));
		}
	}

	/**
	 * Query parameter names read by getInfo.
	 */
	private static String typeKey = "type";
	private static String nameKey = "name";
	public String getInfo(OZHttpServletRequest request) {
		OZSCHDRequestWebConsoleFile req = null;
		OZSCHDResponseWebConsoleFile res = null;
		SCHDTCPChannel channel = null;
		Socket socket = null;
		String json = "";

		String taskGroupName = ""; 
		String itemType = "";
		try {
			// GET therefore needs ip, port, name and type as request parameters; validation runs
			// before any connection is opened, so a missing one never reaches the scheduler and
			// ends in the error JSON below.
			validParameter(request, removeParameters);
			taskGroupName = getParameter(request, nameKey);
			itemType = getParameter(request, typeKey);
	
			channel = getChannel(request);
			socket = channel.connect();
			req = new OZSCHDRequestWebConsoleFile();
			// Type 224 carries the group name and item type as separate fields, unlike add and
			// remove, which send the whole body as a JSON string.
			req.setType(224);
			req.setTaskGroupName(taskGroupName);
			req.setItemType(itemType);
			channel.sendMessage(socket, req);
			// The reply is read on the same socket just used by sendMessage; if another message
			// class comes back, the cast throws ClassCastException, which the catch below turns
			// into error JSON.
			res = (OZSCHDResponseWebConsoleFile)channel.receiveMessage(socket);
			json = res.getJsonString();

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			int res_code = 1041303;
			// res_code goes to getErrorCode together with an empty Hashtable; GET and POST share
			// 1041303, DELETE uses 1041304.
			int errorCode = getErrorCode(e, new Hashtable(), res_code);
			try {
				JsonObject jsonO = new JsonObject();
				jsonO.putInt("status", 500);
				jsonO.put("message", e.getMessage());
				jsonO.putInt("errorCode", errorCode);
				json = jsonO.toString();
			} catch (JsonException i) {
			}
		}
		return json;
	}
	
	public String add(OZHttpServletRequest request) {
		JsonObject jsonResp = new JsonObject();
		
		String reqParam = getBody(request);
		String json = "";
		JsonObject body = null;
 
		OZSCHDRequestWebConsoleFile req = null;
		OZSCHDResponseWebConsoleFile res = null;
		SCHDTCPChannel channel = null;
		Socket socket = null;
		try {
			body = new JsonObject(reqParam);
			// The body is validated and then passed whole both to getChannelEx and, through
			// setJsonString, to the scheduler, so any extra keys in it are forwarded as well.
			validParameter(body, addParameters);
			channel = getChannelEx(body);
			socket = channel.connect();

			req = new OZSCHDRequestWebConsoleFile();
			req.setType(229);
			req.setJsonString(body.toString());
			
			channel.sendMessage(socket, req);
			res = (OZSCHDResponseWebConsoleFile)channel.receiveMessage(socket);
			json = res.getJsonString();
		} catch (Exception e) {
			logger.error(e);
			int res_code = 1041303;
			int errorCode = getErrorCode(e, new Hashtable(), res_code);
			try {
				jsonResp.putInt("status", 500);
				jsonResp.put("message", e.getMessage());
				jsonResp.putInt("errorCode", errorCode);
				json = jsonResp.toString();
			} catch (JsonException i) {
			}
		}

		return json;
	}
	
	public String remove(OZHttpServletRequest request) {
		JsonObject jsonResp = new JsonObject();
		
		String reqParam = getBody(request);
		String json = "";
		JsonObject body = null;
 
		OZSCHDRequestWebConsoleFile req = null;
		OZSCHDResponseWebConsoleFile res = null;
		SCHDTCPChannel channel = null;
		Socket socket = null;
		try {
			body = new JsonObject(reqParam);
			validParameter(body, removeParameters);
			channel = getChannelEx(body);
			socket = channel.connect();

			req = new OZSCHDRequestWebConsoleFile();
			// Type 230 with the body in the same form as add.
			req.setType(230);
			req.setJsonString(body.toString());
			
			channel.sendMessage(socket, req);
			res = (OZSCHDResponseWebConsoleFile)channel.receiveMessage(socket);
			json = res.getJsonString();
		} catch (Exception e) {
			logger.error(e);
			int res_code = 1041304;
			int errorCode = getErrorCode(e, new Hashtable(), res_code);
			try {
				jsonResp.putInt("status", 500);
				jsonResp.put("message", e.getMessage());
				jsonResp.putInt("errorCode", errorCode);
				json = jsonResp.toString();
			} catch (JsonException i) {
			}
		}

		return json;
	}	
}
