/*
 * Forwards a POST whose JSON body lists taskIDs to the scheduler as a type 214 request, adding the
 * request URI as serverURL. It returns the scheduler's JSON reply. Errors become a status 500 JSON
 * object with error code 1040607.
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

public class Pause extends BaseRestService {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".TASKPAUSE");
	private static final String[] baseParams = new String[] { "ip", "port", "taskIDs" };

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		// POST is matched in any letter case, for example "post"; call sends nothing for any other
		// method.
		if (req.getMethod().equalsIgnoreCase("POST")) {
			sendAsJson(res, modify(req));
		}
	}

	public String modify(OZHttpServletRequest request) {// Pause
		String response = "";
		JsonObject error = new JsonObject();
		String body = getBody(request);

		try {
			String serverURL = getRequestURI(request);
			JsonObject requestParam = new JsonObject(body);
			// serverURL is added before validation, so only ip, port and taskIDs must come from
			// the caller.
			requestParam.put("serverURL", serverURL);
			this.validParameter(requestParam, baseParams);
			// ip and port are read from the parsed body, which is why getChannelEx takes the JSON
			// object instead of the request.
			SCHDTCPChannel schdTcpChannel = this.getChannelEx(requestParam);

			Socket socket = schdTcpChannel.connect();
			OZSCHDRequestWebConsoleTask req = new OZSCHDRequestWebConsoleTask();
			req.setType(214);
			req.setJsonString(requestParam.toString());
			schdTcpChannel.sendMessage(socket, req);
			OZSCHDResponseWebConsoleTask resp = (OZSCHDResponseWebConsoleTask) schdTcpChannel.receiveMessage(socket);
			response = resp.getJsonString();
		} catch (Exception e) {
			// Only the exception itself is logged here, whereas the GET handlers also pass its
			// message separately.
			log.error(e);
			Hashtable baseParamSet = new Hashtable<String, String>();
			int errorCode = getErrorCode(e, baseParamSet, 1040607);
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
