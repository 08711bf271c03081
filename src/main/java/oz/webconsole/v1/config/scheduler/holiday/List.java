/*
 * Fetches holiday data from a scheduler as JSON without naming any group. A GET is answered by
 * getInfo, which checks for ip and port parameters, connects over TCP, and sends a holiday request
 * carrying only command value 239. It then relays the JSON string from the reply. A failure
 * becomes a status-500 JSON object with the exception message and an error code obtained with the
 * default 1040501.
 */
package oz.webconsole.v1.config.scheduler.holiday;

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

public class List extends BaseRestService{
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".HolidayList");
	
	private static final String[] requiredParams = {"ip", "port"};
	
	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		// Only an exact "GET" is handled; any other method sends nothing from here.
		if(request.getMethod().equals("GET")) sendAsJson(response, getInfo(request));
	}
	
	public String getInfo(OZHttpServletRequest request) {
		Socket socket = null;
		String result = "";
    	try {
			validParameter(request, requiredParams);
    		SCHDTCPChannel channel = getChannel(request);
			socket = channel.connect();
			
			// The request carries no payload beyond its command value, so the reply does not
			// depend on any group.
			OZSCHDRequestWebConsoleHoliday req = new OZSCHDRequestWebConsoleHoliday();
			req.setType(239); //명령값
			channel.sendMessage(socket, req);
			
			OZSCHDResponseWebConsoleHoliday res = (OZSCHDResponseWebConsoleHoliday)channel.receiveMessage(socket);
			result = res.getJsonString();
		} catch(Exception e) {
			// The full exception is logged here, unlike the body-based handlers, which log only
			// the exception object.
			logger.error(e.getMessage(), e);
			
			int errorCode = this.getErrorCode(e, new Hashtable<String, Integer>(), 1040501);
			try {
				JsonObject errResult = new JsonObject();
				errResult.putInt("status", 500);
				errResult.put("message", e.getMessage());
				errResult.putInt("errorCode", errorCode);
				// If the error JSON cannot be built, the caller receives an empty string.
				result = errResult.toString();
			} catch (JsonException json) { /*Nothing to do*/ }
		}
		
		return result;
	}
}
