/*
 * Exposes a scheduler's holiday-group operations over REST. call sends GET, POST, PUT and DELETE
 * to getInfo, add, modify and remove. Each of these opens a TCP channel to the scheduler, sends
 * one holiday request message tagged with its own command value, and returns the JSON string from
 * the reply. GET takes its inputs from query parameters, while the other three parse the request
 * body as JSON and forward the whole body as the message payload. Each handler catches any
 * exception and returns a status-500 JSON object with the message and an error code, so the
 * failure does not escape call.
 */
package oz.webconsole.v1.config.scheduler.holiday;

import com.forcs.log4oz.OZLog;

import java.net.Socket;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDRequestWebConsoleHoliday;
import oz.scheduler.cp.message.OZSCHDResponseWebConsoleHoliday;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Group extends BaseRestService{

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Holiday");
	
	/**
	 * GET, POST and DELETE check these fields; PUT uses the wider updateParams instead.
	 */
	private static final String[] requiredParams = {"ip", "port", "groupName"};
	/**
	 * PUT also needs oldKey and item besides the new groupName.
	 */
	private static final String[] updateParams = {"ip", "port", "oldKey", "groupName", "item"};
	
	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		// Method names are matched case-sensitively, so a lowercase method or any other verb falls
		// through and nothing is sent from here.
		if(request.getMethod().equals("GET")) sendAsJson(response, getInfo(request));
		else if(request.getMethod().equals("POST")) sendAsJson(response, add(request));
		else if(request.getMethod().equals("PUT")) sendAsJson(response, modify(request));
		else if(request.getMethod().equals("DELETE")) sendAsJson(response, remove(request));
	}
	
	public String getInfo(OZHttpServletRequest request) {
		Socket socket = null;
		String result = "";
    	try {
			// groupName comes from the query parameters and is the only payload of this lookup; no
			// JSON body is forwarded.
			String groupName = getParameter(request, "groupName");
			validParameter(request, requiredParams);
    		SCHDTCPChannel channel = getChannel(request);
			socket = channel.connect();
			
			OZSCHDRequestWebConsoleHoliday req = new OZSCHDRequestWebConsoleHoliday();
			req.setType(235); //명령값
			req.setTaskGroupName(groupName);
			channel.sendMessage(socket, req);
			
			OZSCHDResponseWebConsoleHoliday res = (OZSCHDResponseWebConsoleHoliday)channel.receiveMessage(socket);
			result = res.getJsonString();
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
			
			// getErrorCode gets an empty lookup table and this handler's default 1040512; each
			// handler here passes a different default.
			int errorCode = this.getErrorCode(e, new Hashtable<String, Integer>(), 1040512);
			try {
				JsonObject errResult = new JsonObject();
				errResult.putInt("status", 500);
				errResult.put("message", e.getMessage());
				errResult.putInt("errorCode", errorCode);
				// If building the error JSON fails, result stays empty and an empty string is
				// returned.
				result = errResult.toString();
			} catch (JsonException json) { /*Nothing to do*/ }
		}
		
		return result;
	}
	
	public String add(OZHttpServletRequest request) {
		Socket socket = null;
		JsonObject jsonResp = new JsonObject();
		
		// The body is read outside the try, so only parsing and the later steps fall into the
		// catch below, where, for example, a malformed body yields the 500 error JSON.
		String reqBody = getBody(request);
		String result = "";
		try {
			JsonObject reqJson = new JsonObject(reqBody);
			
			validParameter(reqJson, requiredParams);
			
			// Unlike getInfo, the channel is built from the parsed body and not from the query
			// parameters.
			SCHDTCPChannel channel = getChannelEx(reqJson);
			socket = channel.connect();
			
			OZSCHDRequestWebConsoleHoliday req = new OZSCHDRequestWebConsoleHoliday();
			req.setType(236); //명령값
			// The whole validated body, including ip and port, is forwarded as the message
			// payload.
			req.setJsonString(reqJson.toString());
			channel.sendMessage(socket, req);
			
			OZSCHDResponseWebConsoleHoliday res = (OZSCHDResponseWebConsoleHoliday)channel.receiveMessage(socket);
			result = res.getJsonString();
		} catch (Exception e) {
			logger.error(e);
			int errorCode = this.getErrorCode(e, new Hashtable<String, Integer>(), 1040508);
			try {
				jsonResp.putInt("status", 500);
				jsonResp.put("message", e.getMessage());
				jsonResp.putInt("errorCode", errorCode);
				result = jsonResp.toString();
			} catch (JsonException json) { /*Nothing to do*/ }
		}
		
		return result;
	}
	
	public String modify(OZHttpServletRequest request) {
		Socket socket = null;
		JsonObject jsonResp = new JsonObject();
		String result = "";
		String reqBody = getBody(request);
		
		try {
			JsonObject reqJson = new JsonObject(reqBody);
			
			// The body is checked against updateParams before any connection is opened.
			validParameter(reqJson, updateParams);
			
			SCHDTCPChannel channel = getChannelEx(reqJson);
			socket = channel.connect();
			
			OZSCHDRequestWebConsoleHoliday req = new OZSCHDRequestWebConsoleHoliday();
			req.setType(237); //명령값
			req.setJsonString(reqJson.toString());
			channel.sendMessage(socket, req);
			
			OZSCHDResponseWebConsoleHoliday res = (OZSCHDResponseWebConsoleHoliday)channel.receiveMessage(socket);
			result = res.getJsonString();
		} catch (Exception e) {
			logger.error(e);
			int errorCode = this.getErrorCode(e, new Hashtable<String, Integer>(), 1040510);
			try {
				jsonResp.putInt("status", 500);
				jsonResp.put("message", e.getMessage());
				jsonResp.putInt("errorCode", errorCode);
				result = jsonResp.toString();
			} catch (JsonException json) { /*Nothing to do*/ }
		}
		
		return result;
	}
	
	public String remove(OZHttpServletRequest request) {
		Socket socket = null;
		JsonObject jsonResp = new JsonObject();
		String result = "";
		String reqBody = getBody(request);
		
		try {
			JsonObject reqJson = new JsonObject(reqBody);
			
			validParameter(reqJson, requiredParams);
			
			SCHDTCPChannel channel = getChannelEx(reqJson);
			socket = channel.connect();
			
			OZSCHDRequestWebConsoleHoliday req = new OZSCHDRequestWebConsoleHoliday();
			// DELETE checks the same fields as POST; only the command value and the default error
			// code differ.
			req.setType(238); //명령값
			req.setJsonString(reqJson.toString());
			channel.sendMessage(socket, req);
			
			OZSCHDResponseWebConsoleHoliday res = (OZSCHDResponseWebConsoleHoliday)channel.receiveMessage(socket);
			result = res.getJsonString();
		} catch (Exception e) {
			logger.error(e);
			int errorCode = this.getErrorCode(e, new Hashtable<String, Integer>(), 1040511);
			try {
				jsonResp.putInt("status", 500);
				jsonResp.put("message", e.getMessage());
				jsonResp.putInt("errorCode", errorCode);
				result = jsonResp.toString();
			} catch (JsonException json) { /*Nothing to do*/ }
		}
		
		return result;
	}
}
