/*
 * Answers a GET with a thread listing from the scheduler. It opens a socket on the request's
 * scheduler channel, sends a web-console request of type 259, and returns the reply's JSON string
 * unchanged. Any failure in that exchange, including the cast of the reply, is logged and becomes
 * a JSON object with status 500, the exception message, and an error code that getErrorCode
 * computes from an empty table and 1041601.
 */
package oz.webconsole.v1.monitoring;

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

public class SchedulerThread extends BaseRestService {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".SchedulerThread");

	public SchedulerThread() {
		super();
	};

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		String method = req.getMethod();

		if (method.equals("GET")) {
			sendAsJson(res, getThreadList(req));
		}

	}

	public String getThreadList(OZHttpServletRequest req) {
		String result = "";
		try {
			SCHDTCPChannel tcpChannel = getChannel(req);

			Socket _socket = tcpChannel.connect();
			OZSCHDRequestWebConsoleFile schdReq = new OZSCHDRequestWebConsoleFile();

			schdReq.setType(259);
			// The reply is read from the same socket the request was written to, so the send must
			// come before the receive.
			tcpChannel.sendMessage(_socket, schdReq);
			OZSCHDResponseWebConsoleFile schdResp = (OZSCHDResponseWebConsoleFile) tcpChannel.receiveMessage(_socket);

			result = schdResp.getJsonString();
		} catch (Exception e) {

			logger.error(e.getMessage(), e);

			Hashtable<String, Integer> errorTable = new Hashtable<String, Integer>();
			int errorCode = getErrorCode(e, errorTable, 1041601);
			
			try {
				JsonObject jso = new JsonObject();
				jso.putInt("status", 500);
				jso.put("message", e.getMessage());
				jso.putInt("errorCode", errorCode);
				result = jso.toString();
			} catch (JsonException e1) {
			}

		}
		return result;
	}
}
