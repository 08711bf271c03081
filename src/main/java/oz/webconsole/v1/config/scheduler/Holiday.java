/*
 * Manages the scheduler's holiday entries for the web console by forwarding getInfo, add, modify
 * and remove over a TCP channel. call maps GET, POST, PUT and DELETE to those four methods. Each
 * method uses OZSCHDRequestWebConsoleHoliday with its own type, from 231 to 234, and returns the
 * scheduler's JSON reply unchanged on success. getInfo takes its inputs from request parameters
 * and passes name as the task group name. The three writing methods parse a JSON body, validate it
 * and forward it re-serialized. Any exception becomes a status 500 object carrying the message and
 * an error code.
 */
package oz.webconsole.v1.config.scheduler;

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

public class Holiday extends BaseRestService {
	private static final OZLog log4 = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Holiday");



	/**
	 * Keys an added entry must carry; name, baseday, type, start and end reach the scheduler
	 * inside the forwarded body.
	 */
	private static final String[] addParams =
			new String[] { Const.IP, Const.PORT ,"name","baseday","type","start","end" };
	/**
	 * The same keys as addParams plus oldKey, which the scheduler receives in the body alongside
	 * the new values.
	 */
	private static final String[] modifyParams = 
			new String[] { Const.IP, Const.PORT , "oldKey", "name","baseday","type","start","end" };
	/**
	 * Used by getInfo as well as remove, since both require ip, port and name.
	 */
	private static final String[] removeParams = 
			new String[] { Const.IP, Const.PORT , "name" }; 

	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		// All four methods are matched case-sensitively. Any other method returns without calling
		// sendAsJson.
		if (request.getMethod().equals("GET")) {
			sendAsJson(response,this.getInfo(request));
			return;
		}
		if (request.getMethod().equals("POST")) {
			sendAsJson(response,this.add(request));
			return;
		}
		if (request.getMethod().equals("PUT")) {
			sendAsJson(response,this.modify(request));
			return;
		}
		if (request.getMethod().equals("DELETE")) {
			sendAsJson(response,this.remove(request));
			return;
		}
	}

	public String getInfo(OZHttpServletRequest request) {
		JsonObject jsonResult;
		SCHDTCPChannel channel;
		String result = "";
		try {
			// -------------------------------------------------------------------------
			// 파라미터 체크
			// -------------------------------------------------------------------------
			String tempGroupName = getParameter(request, "name");
			validParameter(request, removeParams);

			// -------------------------------------------------------------------------
			// OZSchd 동작
			// -------------------------------------------------------------------------
			channel = getChannel(request);
			Socket socket = channel.connect();
			OZSCHDRequestWebConsoleHoliday req = new OZSCHDRequestWebConsoleHoliday();
			// Of the four holiday requests, only 231 sends no JSON body, passing the name through
			// setTaskGroupName instead.
			req.setType(231);
			req.setTaskGroupName(tempGroupName);
			channel.sendMessage(socket, req);
			Object data = channel.receiveMessage(socket);
			OZSCHDResponseWebConsoleHoliday res = (OZSCHDResponseWebConsoleHoliday) data;
			result = res.getJsonString();
		} catch (Exception e) {
			log4.error(e.getMessage(), e);
			int errorCode = 1040501;// 휴일 목록 조회 오류
			// The default 1040501 is replaced by whatever getErrorCode returns for this exception.
			errorCode = getErrorCode(e, new Hashtable(), errorCode);
			try {
				jsonResult = new JsonObject();
				jsonResult.put("status", 500);
				jsonResult.put("message", e.getMessage());
				jsonResult.put("errorCode", errorCode);
				result = jsonResult.toString();
			} catch (JsonException jsonException) {
			}
		}

		return result;
	}


	public String add(OZHttpServletRequest request) {
		JsonObject jsonResult = new JsonObject();
		JsonObject body;
		SCHDTCPChannel channel;
		String result = "";
		String bodystr = getBody(request);
		try {
			// The body is parsed to check its keys and to choose the scheduler address.
			body = new JsonObject(bodystr);
			// -------------------------------------------------------------------------
			// 파라미터 체크
			// -------------------------------------------------------------------------

			validParameter(body, addParams);

			// -------------------------------------------------------------------------
			// OZSchd 동작
			// -------------------------------------------------------------------------
			channel = getChannelEx(body);
			Socket socket = channel.connect();
			OZSCHDRequestWebConsoleHoliday req = new OZSCHDRequestWebConsoleHoliday();
			req.setType(232);
			// The scheduler receives body.toString() rather than bodystr, so it gets the parsed
			// object re-serialized, with ip and port included.
			req.setJsonString(body.toString());
			channel.sendMessage(socket, req);
			Object data = channel.receiveMessage(socket);
			OZSCHDResponseWebConsoleHoliday res = (OZSCHDResponseWebConsoleHoliday) data;
			// On success the method returns this reply as is.
			result = res.getJsonString();
			// -------------------------------------------------------------------------
			// 정상 응답
			// -------------------------------------------------------------------------
			jsonResult.put("status", 200);
			jsonResult.put("message", "");
			jsonResult.put("errorCode", 0);
		} catch (Exception e) {
			log4.error(e);
			// The default codes differ by operation: 1040502 for add, 1040506 for modify and
			// 1040505 for remove.
			int errorCode = 1040502;// 휴일 목록 추가 오류
			errorCode = getErrorCode(e, new Hashtable(), errorCode);
			// If building the error object throws, result stays the empty string.
			try {
				jsonResult.put("status", 500);
				jsonResult.put("message", e.getMessage());
				jsonResult.put("errorCode", errorCode);
				result = jsonResult.toString();
			} catch (JsonException jsonException) {
			}
		}
		return result;
	}


	public String modify(OZHttpServletRequest request) {
		JsonObject jsonResult = new JsonObject();
		JsonObject body;
		SCHDTCPChannel channel;
		String result = "";
		String bodystr = getBody(request);
		try {
			body = new JsonObject(bodystr);
			// -------------------------------------------------------------------------
			// 파라미터 체크
			// -------------------------------------------------------------------------

			validParameter(body, modifyParams);

			// -------------------------------------------------------------------------
			// OZSchd 동작
			// -------------------------------------------------------------------------
			channel = getChannelEx(body);
			Socket socket = channel.connect();
			OZSCHDRequestWebConsoleHoliday req = new OZSCHDRequestWebConsoleHoliday();
			req.setType(233);
			// Type 233 carries the whole body, oldKey included.
			req.setJsonString(body.toString());
			channel.sendMessage(socket, req);
			Object data = channel.receiveMessage(socket);
			OZSCHDResponseWebConsoleHoliday res = (OZSCHDResponseWebConsoleHoliday) data;
			result = res.getJsonString();
			// -------------------------------------------------------------------------
			// 정상 응답
			// -------------------------------------------------------------------------
			jsonResult.put("status", 200);
			jsonResult.put("message", "");
			jsonResult.put("errorCode", 0);
		} catch (Exception e) {
			log4.error(e);
			int errorCode = 1040506;// 휴일 목록 변경 오류
			errorCode = getErrorCode(e, new Hashtable(), errorCode);
			try {
				jsonResult.put("status", 500);
				jsonResult.put("message", e.getMessage());
				jsonResult.put("errorCode", errorCode);
				result = jsonResult.toString();
			} catch (JsonException jsonException) {
			}
		}
		return result;
	}

	public String remove(OZHttpServletRequest request) {
		JsonObject jsonResult = new JsonObject();
		JsonObject body;
		SCHDTCPChannel channel;
		String result = "";
		// remove reads its data from a request body even though it serves DELETE.
		String bodystr = getBody(request);
		try {
			body = new JsonObject(bodystr);
			// -------------------------------------------------------------------------
			// 파라미터 체크
			// -------------------------------------------------------------------------

			validParameter(body, removeParams);

			// -------------------------------------------------------------------------
			// OZSchd 동작
			// -------------------------------------------------------------------------
			channel = getChannelEx(body);
			Socket socket = channel.connect();
			OZSCHDRequestWebConsoleHoliday req = new OZSCHDRequestWebConsoleHoliday();
			// removeParams requires only name beyond the address, but any extra keys in the body
			// are forwarded too, because the whole object is re-serialized.
			req.setType(234);
			req.setJsonString(body.toString());
			channel.sendMessage(socket, req);
			Object data = channel.receiveMessage(socket);
			OZSCHDResponseWebConsoleHoliday res = (OZSCHDResponseWebConsoleHoliday) data;
			result = res.getJsonString();
			// -------------------------------------------------------------------------
			// 정상 응답
			// -------------------------------------------------------------------------
			jsonResult.put("status", 200);
			jsonResult.put("message", "");
			jsonResult.put("errorCode", 0);
		} catch (Exception e) {
			log4.error(e);
			int errorCode = 1040505;// 휴일 목록 삭제 오류
			errorCode = getErrorCode(e, new Hashtable(), errorCode);
			try {
				jsonResult.put("status", 500);
				jsonResult.put("message", e.getMessage());
				jsonResult.put("errorCode", errorCode);
				result = jsonResult.toString();
			} catch (JsonException jsonException) {
			}
		}
		return result;
	}
}
