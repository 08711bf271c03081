/*
 * Handles task-group operations for REST calls: a GET read, plus POST, PUT and DELETE changes.
 * Each operation sends one OZSCHDRequestWebConsoleTask over a TCP channel and returns the reply's
 * JSON string. The GET path reads query parameters and sets typed fields on the request. The other
 * three parse the JSON body, add the request URI under serverURL and forward the whole object as a
 * JSON string. A failure in any step becomes a JSON object with status 500, the exception message
 * and an error code specific to the method.
 */
package oz.webconsole.v1.config.scheduler.task;

import com.forcs.log4oz.OZLog;

import java.net.Socket;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDRequestWebConsoleTask;
import oz.scheduler.cp.message.OZSCHDResponseWebConsoleTask;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Group extends BaseRestService {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".TaskGroup");
	/**
	 * Required keys for GET and DELETE; POST additionally needs targetGroupName and PUT needs
	 * newGroupName.
	 */
	private static final String[] baseParams = new String[] { "ip", "port", "taskGroupName" };
	private static final String[] targetParams = new String[] { "ip", "port", "taskGroupName", "targetGroupName" };
	private static final String[] renameParams = new String[] { "ip", "port", "taskGroupName", "newGroupName" };

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		// Only GET is compared case-sensitively: "delete" in lower case still reaches remove, but
		// "get" matches no branch and call sends nothing.
		if (req.getMethod().equals("GET")) {
			sendAsJson(res, getInfo(req));
		} else if (req.getMethod().equalsIgnoreCase("POST")) {
			sendAsJson(res, add(req));
		} else if (req.getMethod().equalsIgnoreCase("PUT")) {
			sendAsJson(res, modify(req));
		} else if (req.getMethod().equalsIgnoreCase("DELETE")) {
			sendAsJson(res, remove(req));
		}
	}

	public String getInfo(OZHttpServletRequest request) {
		String response = "";

		try {
			this.validParameter(request, baseParams);

			// The request URI travels as serverURL alongside the group name, so the scheduler
			// receives the URI this request arrived at.
			String serverURL = getRequestURI(request);
			String taskGroupName = getParameter(request, "taskGroupName");
			// A missing isRecursive parameter is parsed with false passed as the default.
			boolean isRecursive = StringUtil2
					.parseBooleanOrDefault(getParameter(request, "isRecursive"), false);

			SCHDTCPChannel schdTcpChnnel = this.getChannel(request);

			Socket socket = schdTcpChnnel.connect();
			OZSCHDRequestWebConsoleTask req = new OZSCHDRequestWebConsoleTask();
			req.setType(209);
			req.setServerURL(serverURL);
			req.setTaskGroupName(taskGroupName);
			req.setIsRecursive(isRecursive);
			schdTcpChnnel.sendMessage(socket, req);
			// A reply that is not an OZSCHDResponseWebConsoleTask raises ClassCastException, which
			// the catch handles like any other failure.
			OZSCHDResponseWebConsoleTask resp = (OZSCHDResponseWebConsoleTask) schdTcpChnnel.receiveMessage(socket);

			response = resp.getJsonString();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			Hashtable<String, String> baseParamSet = new Hashtable<String, String>();
			// Each method passes an empty table and its own code: 1040801 here, then 1040802,
			// 1040803 and 1040804 for add, remove and modify.
			int errorCode = getErrorCode(e, baseParamSet, 1040801);
			try {
				JsonObject json = new JsonObject();
				json.putInt("status", 500);
				json.put("message", e.getMessage());
				json.putInt("errorCode", errorCode);
				response = json.toString();
			} catch (JsonException j) {
			}
		} finally {

		}
		return response;
	}

	public String add(OZHttpServletRequest request) {
		String response = "";
		JsonObject error = new JsonObject();
		String body = getBody(request);

		try {
			String serverURL = getRequestURI(request);
			JsonObject requestParam = new JsonObject(body);
			// serverURL is added before validation and is not among targetParams, so the caller
			// never has to supply it.
			requestParam.put("serverURL", serverURL);
			this.validParameter(requestParam, targetParams);
			SCHDTCPChannel schdTcpChannel = this.getChannelEx(requestParam);

			Socket socket = schdTcpChannel.connect();
			OZSCHDRequestWebConsoleTask req = new OZSCHDRequestWebConsoleTask();
			req.setType(210);
			// The scheduler receives the augmented object, not the raw body, so serverURL is
			// always included.
			req.setJsonString(requestParam.toString());
			schdTcpChannel.sendMessage(socket, req);
			OZSCHDResponseWebConsoleTask resp = (OZSCHDResponseWebConsoleTask) schdTcpChannel.receiveMessage(socket);
			response = resp.getJsonString();
		} catch (Exception e) {
			log.error(e);
			Hashtable<String, String> baseParamSet = new Hashtable<String, String>();
			int errorCode = getErrorCode(e, baseParamSet, 1040802);
			try {
				error.putInt("status", 500);
				error.put("message", e.getMessage());
				error.putInt("errorCode", errorCode);
				response = error.toString();
			} catch (JsonException j) {
			}
		} finally {

		}
		return response;
	}

	public String remove(OZHttpServletRequest request) {// delete Group
		String response = "";
		JsonObject error = new JsonObject();
		String body = getBody(request);

		try {
			// Unlike add, the body is parsed before the URI is read, so a parse failure skips
			// getRequestURI entirely.
			JsonObject requestParam = new JsonObject(body);
			String serverURL = getRequestURI(request);
			requestParam.put("serverURL", serverURL);
			// DELETE is checked against baseParams, so only ip, port and taskGroupName are
			// required in the body.
			this.validParameter(requestParam, baseParams);
			SCHDTCPChannel schdTcpChannel = this.getChannelEx(requestParam);

			Socket socket = schdTcpChannel.connect();
			OZSCHDRequestWebConsoleTask req = new OZSCHDRequestWebConsoleTask();
			req.setType(212);
			req.setJsonString(requestParam.toString());
			schdTcpChannel.sendMessage(socket, req);
			OZSCHDResponseWebConsoleTask resp = (OZSCHDResponseWebConsoleTask) schdTcpChannel.receiveMessage(socket);
			response = resp.getJsonString();

			error.putInt("status", 200);
			error.put("message", "");

		} catch (Exception e) {
			log.error(e);
			Hashtable<String, String> baseParamSet = new Hashtable<String, String>();
			int errorCode = getErrorCode(e, baseParamSet, 1040803);
			try {
				error.putInt("status", 500);
				error.put("message", e.getMessage());
				error.putInt("errorCode", errorCode);
				response = error.toString();
			} catch (JsonException j) {
			}
		} finally {

		}
		return response;
	}

	public String modify(OZHttpServletRequest request) {// rename
		String response = "";
		JsonObject error = new JsonObject();
		String body = getBody(request);

		try {
			String serverURL = getRequestURI(request);
			JsonObject requestParam = new JsonObject(body);
			requestParam.put("serverURL", serverURL);
			// A rename requires newGroupName in the body in addition to the three base keys.
			this.validParameter(requestParam, renameParams);
			SCHDTCPChannel schdTcpChannel = this.getChannelEx(requestParam);

			Socket socket = schdTcpChannel.connect();
			OZSCHDRequestWebConsoleTask req = new OZSCHDRequestWebConsoleTask();
			req.setType(211);
			req.setJsonString(requestParam.toString());
			schdTcpChannel.sendMessage(socket, req);
			OZSCHDResponseWebConsoleTask resp = (OZSCHDResponseWebConsoleTask) schdTcpChannel.receiveMessage(socket);
			response = resp.getJsonString();
		} catch (Exception e) {
			log.error(e);
			Hashtable baseParamSet = new Hashtable<String, String>();
			int errorCode = getErrorCode(e, baseParamSet, 1040804);
			try {
				error.putInt("status", 500);
				error.put("message", e.getMessage());
				error.putInt("errorCode", errorCode);
				response = error.toString();
			} catch (JsonException j) {
			}
		} finally {

		}
		return response;
	}
}
