/*
 * Reads and updates the scheduler's HTML5 viewer settings for the web console by relaying requests
 * over a TCP channel. call sends GET to getInfo and PUT to modify. getInfo checks ip and port in
 * the query and sends a bodyless type 202 message. modify checks a JSON body for the address plus
 * four settings and forwards the raw body as type 203. Both return the scheduler's JSON string on
 * success, and a status 500 object with the message and an error code on any exception.
 */
package oz.webconsole.v1.config.scheduler;

import com.forcs.log4oz.OZLog;

import java.net.Socket;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDRequestWebConsoleConfig;
import oz.scheduler.cp.message.OZSCHDResponseWebConsoleConfig;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Html5 extends BaseRestService {
	private static final OZLog log5 = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Html5");

	private static final String[] ipPortParams = new String[] { Const.IP, Const.PORT };
	/**
	 * Keys a PUT body must carry. Only these four settings are checked, but the raw body is
	 * forwarded whole.
	 */
	private static final String[] modifyParams = new String[] { Const.IP, Const.PORT,
			"RepositoryFileRootPath", "ServerURL", "DeleteFileTime", "DeleteFileImmediately" };


	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		// GET is matched case-sensitively and PUT is not. Other methods return without calling
		// sendAsJson.
		if (request.getMethod().equals("GET")) {
			sendAsJson(response, getInfo(request));
			return;
		}
		if (request.getMethod().equalsIgnoreCase("PUT")) {
			sendAsJson(response, modify(request));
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
			validParameter(request, ipPortParams);

			// -------------------------------------------------------------------------
			// OZSchd 동작
			// -------------------------------------------------------------------------
			channel = getChannel(request);
			Socket socket = channel.connect();
			OZSCHDRequestWebConsoleConfig req = new OZSCHDRequestWebConsoleConfig();
			// Types 202 and 203 share OZSCHDRequestWebConsoleConfig with the engine configuration
			// endpoint, which uses 216 and 217.
			req.setType(202);
			channel.sendMessage(socket, req);
			Object data = channel.receiveMessage(socket);
			// A reply of any other class throws ClassCastException here, which becomes the 500
			// result.
			OZSCHDResponseWebConsoleConfig res = (OZSCHDResponseWebConsoleConfig) data;
			result = res.getJsonString();
		} catch (Exception e) {
			log5.error(e.getMessage(), e);
			int errorCode = 1040401;// HTML5뷰어 설정정보 조회 오류
			// The default 1040401 is replaced by whatever getErrorCode returns.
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

	public String modify(OZHttpServletRequest request) {
		JsonObject jsonResult = new JsonObject();
		JsonObject body;
		SCHDTCPChannel channel;
		String result = "";
		// Kept as text because this unparsed string, not the JsonObject, is what setJsonString
		// forwards.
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
			OZSCHDRequestWebConsoleConfig req = new OZSCHDRequestWebConsoleConfig();
			req.setType(203);
			// bodystr is sent rather than body.toString(), so the scheduler receives the text
			// exactly as the client sent it.
			req.setJsonString(bodystr);
			channel.sendMessage(socket, req);
			Object data = channel.receiveMessage(socket);
			OZSCHDResponseWebConsoleConfig res = (OZSCHDResponseWebConsoleConfig) data;
			result = res.getJsonString();
			// -------------------------------------------------------------------------
			// 정상 응답
			// -------------------------------------------------------------------------
			jsonResult.put("status", 200);
			jsonResult.put("message", "");
			jsonResult.put("errorCode", 0);
		} catch (Exception e) {
			log5.error(e);
			int errorCode = 1040402;// HTML5뷰어 설정정보 변경 오류
			// The default 1040402 is replaced by whatever getErrorCode returns.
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
