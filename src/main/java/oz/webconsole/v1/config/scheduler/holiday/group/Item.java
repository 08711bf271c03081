/*
 * Updates an item of a holiday group through PUT. modify parses the JSON body, adds the request
 * URI under serverURL, and checks for ip, port, groupName and item. It then sends the resulting
 * JSON to the scheduler over TCP with command value 250. The scheduler's JSON reply is returned
 * unchanged, and any exception becomes a status-500 JSON object with the message and an error
 * code.
 */
package oz.webconsole.v1.config.scheduler.holiday.group;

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

public class Item extends BaseRestService{
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".GroupItem");
	
	private static final String[] requiredParams = {"ip", "port", "groupName", "item"};
	
	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		// The method is compared without regard to case, so "put" is accepted too; other methods
		// send nothing.
		if(request.getMethod().equalsIgnoreCase("PUT")) sendAsJson(response, modify(request));
	}
	
	public String modify(OZHttpServletRequest request) {
		Socket socket = null;
		JsonObject jsonResp = new JsonObject();
		// The body is read before the try, so only the steps after it are covered by the catch.
		String reqBody = getBody(request);
		String result = "";
		
		try {
			String reqUri = getRequestURI(request);
			
			JsonObject reqJson = new JsonObject(reqBody);
			// serverURL is added before validation and travels to the scheduler inside the
			// payload; it is not a required field, so callers need not supply it.
			reqJson.put("serverURL", reqUri);
			validParameter(reqJson, requiredParams);
			
			SCHDTCPChannel channel = getChannelEx(reqJson);
			socket = channel.connect();
			
			OZSCHDRequestWebConsoleHoliday req = new OZSCHDRequestWebConsoleHoliday();
			req.setType(250); //명령값
			req.setJsonString(reqJson.toString());
			channel.sendMessage(socket, req);
			
			OZSCHDResponseWebConsoleHoliday res = (OZSCHDResponseWebConsoleHoliday)channel.receiveMessage(socket);
			result = res.getJsonString();
		} catch (Exception e) {
			logger.error(e);
			
			// This handler's default code is 1040513; if the JSON below fails, an empty string is
			// returned.
			int errorCode = this.getErrorCode(e, new Hashtable<String, Integer>(), 1040513);
			try {
				jsonResp.putInt("status", 500);
				jsonResp.put("message", e.getMessage());
				jsonResp.putInt("errorCode", errorCode);
				result = jsonResp.toString();
			} catch (JsonException json) { /*Nothing to do*/ }
		}
		
		return result;
	}
}
