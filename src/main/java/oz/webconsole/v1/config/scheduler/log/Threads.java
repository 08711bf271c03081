/*
 * Serves a GET endpoint that asks a scheduler, over TCP at the given "ip" and "port", for a thread
 * dump. The scheduler's reply is rewrapped as JSON with status 200, the dump's file name and the
 * dump text. Any failure becomes a status-500 JSON with the message and an error code.
 */
package oz.webconsole.v1.config.scheduler.log;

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

public class Threads extends BaseRestService {
	
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".log.Thread_Dump");
	private static final String[] requiredParams = new String[] { "ip", "port" };

	public Threads() {
	}

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		// Only GET is handled; other methods return without writing a body.
		if (req.getMethod().equalsIgnoreCase("GET")) {
			sendAsJson(resp, getThreadDump(req));
		}
	}

	/**
	 * Builds the JSON itself from the response fields instead of passing a scheduler JSON string
	 * through.
	 */
	public String getThreadDump(OZHttpServletRequest req) {
		String jsonString = "";
		SCHDTCPChannel channel = null;
		Socket socket = null;
		OZSCHDRequestWebConsoleFile request = null;
		OZSCHDResponseWebConsoleFile response = null;
		try {
			validParameter(req, requiredParams);
			channel = getChannel(req);
			socket = channel.connect();

			request = new OZSCHDRequestWebConsoleFile();
			// request type 256: thread dump of the scheduler
			request.setType(256);
			channel.sendMessage(socket, request);

			response = (OZSCHDResponseWebConsoleFile) channel.receiveMessage(socket);
			// the scheduler answers 256 with the dump (result, errMsg, fileName, dump), not with JSON
			if (!"true".equalsIgnoreCase(response.getResult())) throw new Exception(response.getErrMsg());
			// fileName and result are taken straight from the response with no further processing.
			JsonObject jo = new JsonObject();
			jo.putInt("status", 200);
			jo.put("fileName", response.getFileName());
			jo.put("result", response.getThreadDump());
			jsonString = jo.toString();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// No extra mapping is supplied, so the code falls back to 1100002 unless getErrorCode
			// derives one from the exception.
			int errorCode = getErrorCode(e, new Hashtable(), 1100002);
			// If this error JSON cannot be built, the method returns the empty string it started
			// with.
			try {
				JsonObject jo = new JsonObject();
				jo.putInt("status", 500);
				jo.put("message", e.getMessage());
				jo.putInt("errorCode", errorCode);
				jsonString = jo.toString();
			} catch (JsonException ignored) {
			}
		}
		return jsonString;
	}
}
