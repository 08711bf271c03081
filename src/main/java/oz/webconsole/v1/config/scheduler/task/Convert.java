/*
 * Reads and updates a scheduler setting on behalf of REST calls by talking to the scheduler over
 * TCP. call sends a GET to getInfo and a PUT to modify, then writes the returned string as JSON.
 * Each handler checks its required keys and builds a channel from ip and port. It then sends one
 * OZSCHDRequestWebConsoleTask and returns the reply's JSON string. Any exception is logged and
 * becomes a JSON object holding status 500, the exception message and an error code.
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

public class Convert extends BaseRestService {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Taskconvert");
	/**
	 * Keys checked on the GET query parameters; the PUT body must also carry both file paths
	 * listed in convertParams.
	 */
	private static final String[] baseParams = new String[] { "ip", "port" };
	private static final String[] convertParams = new String[] { "ip", "port", "oldFilePath", "newFilePath" };

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		// The GET match is case-sensitive, unlike PUT, so a method of "get" matches neither branch
		// and nothing is sent, while "put" still reaches modify.
		if (req.getMethod().equals("GET")) {
			sendAsJson(res, getInfo(req));
		} else if (req.getMethod().equalsIgnoreCase("PUT")) {
			sendAsJson(res, modify(req));
		}
	}

	public String getInfo(OZHttpServletRequest request) {
		String response = "";

		try {
			this.validParameter(request, baseParams);
			SCHDTCPChannel tcpChannel = this.getChannel(request);

			Socket socket = tcpChannel.connect();
			OZSCHDRequestWebConsoleTask req = new OZSCHDRequestWebConsoleTask();
			req.setType(204);
			tcpChannel.sendMessage(socket, req);
			// A reply of any other message type throws ClassCastException, which the catch below
			// reports as a status 500 JSON error.
			OZSCHDResponseWebConsoleTask resp = (OZSCHDResponseWebConsoleTask) tcpChannel.receiveMessage(socket);

			response = resp.getJsonString();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			Hashtable<String, String> baseParamSet = new Hashtable<String, String>();
			// An empty table is passed together with 1040701, the code used by this read; the
			// update path passes 1040702 instead.
			int errorCode = getErrorCode(e, baseParamSet, 1040701);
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

	public String modify(OZHttpServletRequest request) {
		String response = "";
		JsonObject error = new JsonObject();
		String jsonString = getBody(request);

		try {
			JsonObject requestParam = new JsonObject(jsonString);
			this.validParameter(requestParam, convertParams);
			// The channel is built from the parsed body rather than the query string, because the
			// PUT parameters arrive as JSON.
			SCHDTCPChannel schdTcpChannel = this.getChannelEx(requestParam);

			Socket socket = schdTcpChannel.connect();
			OZSCHDRequestWebConsoleTask req = new OZSCHDRequestWebConsoleTask();
			req.setType(205);
			// The raw body text is forwarded as it was received, so any fields beyond the four
			// validated keys also reach the scheduler.
			req.setJsonString(jsonString);
			schdTcpChannel.sendMessage(socket, req);
			OZSCHDResponseWebConsoleTask resp = (OZSCHDResponseWebConsoleTask) schdTcpChannel.receiveMessage(socket);
			response = resp.getJsonString();
		} catch (Exception e) {
			log.error(e);
			Hashtable<String, String> baseParamSet = new Hashtable<String, String>();
			int errorCode = getErrorCode(e, baseParamSet, 1040702);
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
