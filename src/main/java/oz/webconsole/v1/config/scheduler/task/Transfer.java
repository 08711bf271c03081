/*
 * Takes a PUT body naming a taskGroupName and taskIDs and relays it to the scheduler as one
 * message of type 213. It returns the scheduler's JSON reply as the response text. The request URI
 * is stored as serverURL before the required names are checked. Exceptions from any step are
 * turned into JSON with status 500, the exception message and an error code derived with default
 * 1040604.
 */
package oz.webconsole.v1.config.scheduler.task;

import com.forcs.log4oz.OZLog;

import java.net.Socket;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Transfer extends webconsole.BaseRestService {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".TaskTransfer");
	private static final String[] requiredParamNames = new String[] { "ip", "port", "taskGroupName", "taskIDs" };

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		// Only PUT is served, in any letter case, and other methods get no reply body from call.
		if (req.getMethod().equalsIgnoreCase("PUT"))
			sendAsJson(res, modify(req));
	}

	public String modify(OZHttpServletRequest req) {

		JsonObject json = null;
		String body = getBody(req);
		String rtn = "";
		oz.scheduler.cp.client.SCHDTCPChannel conn = null;

		try {
			String ip = getRequestURI(req);
			json = new JsonObject(body);
			json.put("serverURL", ip);

			// A missing ip, port, taskGroupName or taskIDs throws here, before any connection is
			// opened.
			validParameter(json, requiredParamNames);

			conn = getChannelEx(json);
			Socket so = conn.connect();

			oz.scheduler.cp.message.OZSCHDRequestWebConsoleTask req0 = new oz.scheduler.cp.message.OZSCHDRequestWebConsoleTask();
			req0.setType(213);
			req0.setJsonString(json.toString());
			conn.sendMessage(so, req0);

			// The cast expects a task response, and any other reply type is reported through the
			// catch.
			oz.scheduler.cp.message.OZSCHDResponseWebConsoleTask res0 = (oz.scheduler.cp.message.OZSCHDResponseWebConsoleTask) conn
					.receiveMessage(so);

			rtn = res0.getJsonString();

		} catch (Exception e) {
			log.error(e);
			Hashtable<String, String> map = new Hashtable<String, String>();
			int errorCode = getErrorCode(e, map, 1040604);
			json = null;
			try {
				json = new JsonObject();
				json.putInt("status", 500);
				json.put("message", e.getMessage());
				json.putInt("errorCode", errorCode);
				rtn = json.toString();
			} catch (JsonException ex) {
			}
		}

		return rtn;
	}

}
