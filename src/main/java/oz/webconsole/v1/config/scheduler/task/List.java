/*
 * Answers a GET for one task group. It sends a type 206 request carrying the request URI and
 * taskGroupName to the scheduler over TCP and returns the reply's JSON string unchanged. Any
 * failure yields a status 500 JSON error instead.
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

public class List extends BaseRestService {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Tasklist");
	private static final String[] baseParams = new String[] { "ip", "port", "taskGroupName" };

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		// Only an exact "GET" is handled, and call sends nothing for any other method.
		if (req.getMethod().equals("GET")) {
			sendAsJson(res, getInfo(req));
		}
	}

	public String getInfo(OZHttpServletRequest request) {
		String response = "";

		try {
			// Parameters are checked before the channel is built, so if validParameter throws, the
			// scheduler is never contacted.
			this.validParameter(request, baseParams);
			String serverURL = getRequestURI(request);
			String taskGroupName = getParameter(request, "taskGroupName");

			SCHDTCPChannel tcpChannel = this.getChannel(request);

			Socket socket = tcpChannel.connect();
			OZSCHDRequestWebConsoleTask req = new OZSCHDRequestWebConsoleTask();
			req.setType(206);
			req.setServerURL(serverURL);
			req.setTaskGroupName(taskGroupName);
			tcpChannel.sendMessage(socket, req);

			OZSCHDResponseWebConsoleTask resp = (OZSCHDResponseWebConsoleTask) tcpChannel.receiveMessage(socket);

			response = resp.getJsonString();

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			Hashtable<String, String> baseParamSet = new Hashtable<String, String>();
			// Code 1040601 is passed with an empty table, and its result goes into the errorCode
			// field below.
			int errorCode = getErrorCode(e, baseParamSet, 1040601);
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
}
