/*
 * Lists the contents of a scheduler category: a GET request with ip, port, name and type
 * parameters is validated, forwarded over TCP as a type 251 request carrying the name and type,
 * and the scheduler's JSON reply is sent back as is. Any failure becomes a JSON object with status
 * 500, the exception message and an error code that getErrorCode derives using 1041301.
 */
package oz.webconsole.v1.config.scheduler.file;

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

public class Categorylist extends BaseRestService {
	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".CategoryList");
	final private static String[] requiredParameters = {"ip","port", "name","type" };
	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		String method = request.getMethod();
		// Only GET is handled; other methods return without writing anything.
		if (method.equals("GET")) {
			String json = getInfo(request);
			sendAsJson(response, json);
		}
	}
	
	public String getInfo(OZHttpServletRequest request) {
		OZSCHDRequestWebConsoleFile req = null;
		OZSCHDResponseWebConsoleFile res = null;
		SCHDTCPChannel channel = null;
		Socket socket = null;
		String json = "";

		String taskGroupName = ""; 
		String itemType = "";
		try {
			// Validation comes first, so a missing parameter throws before a socket is opened and
			// ends in the error JSON below.
			validParameter(request, requiredParameters);
			taskGroupName = getParameter(request, "name");
			itemType = getParameter(request, "type");
	
			channel = getChannel(request);
			socket = channel.connect();
			req = new OZSCHDRequestWebConsoleFile();
			req.setType(251);
			req.setTaskGroupName(taskGroupName);
			req.setItemType(itemType);
			channel.sendMessage(socket, req);
			res = (OZSCHDResponseWebConsoleFile)channel.receiveMessage(socket);
			json = res.getJsonString();

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			int res_code = 1041301;
			int errorCode = getErrorCode(e, new Hashtable(), res_code);
			try {
				JsonObject jsonO = new JsonObject();
				jsonO.putInt("status", 500);
				jsonO.put("message", e.getMessage());
				jsonO.putInt("errorCode", errorCode);
				json = jsonO.toString();
			} catch (JsonException i) {
			}
		}
		return json;
	}
}
