/*
 * Fetches general information about the scheduling engine for the web console. A GET with ip and
 * port sends a single bodyless type 200 config message over a scheduler channel and returns the
 * JSON reply text unchanged. Any failure, including a reply of the wrong class, becomes a status
 * 500 object with the exception message and an error code that defaults to 1040201.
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

public class Info extends BaseRestService {
	/**
	 * The logger name ends in Schedulerinfo rather than in the class name, as the sibling
	 * endpoints' loggers do.
	 */
	private static final OZLog log6 = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Schedulerinfo");

	private static final String[] ipPortParams = new String[] { Const.IP, Const.PORT };


	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		// Only GET is answered; other methods return without writing anything.
		if (request.getMethod().equals("GET")) {
			sendAsJson(response, getInfo(request));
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
			// Type 200 is sent with no payload; License sends 201 through the same message
			// classes.
			req.setType(200);
			channel.sendMessage(socket, req);
			Object data = channel.receiveMessage(socket);
			OZSCHDResponseWebConsoleConfig res = (OZSCHDResponseWebConsoleConfig) data;
			result = res.getJsonString();

		} catch (Exception e) {
			log6.error(e.getMessage(), e);
			int errorCode = 1040201;// 스케줄링 엔진 정보 조회 오류
			// getErrorCode's result replaces the default, with an empty Hashtable passed in as in
			// every sibling endpoint.
			errorCode = getErrorCode(e, new Hashtable(), errorCode);
			try {
				jsonResult = new JsonObject();
				jsonResult.put("status", 500);
				jsonResult.put("message", e.getMessage());
				jsonResult.put("errorCode", errorCode);
				// If building this object throws, result stays the empty string.
				result = jsonResult.toString();
			} catch (JsonException jsonException) {
			}
		}

		return result;
	}
}
