/*
 * Handles a GET by sending a type-215 web console config request over TCP to the scheduler named
 * by the request's ip and port, and returns the scheduler's JSON reply. Any failure is logged and
 * turned into a JSON object holding status 500, the exception message and an error code from
 * getErrorCode, given 1040901.
 */
package oz.webconsole.v1.config.scheduler.parameter;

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
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;

public class Ude extends BaseRestService
{

	/** OZLog */
	private final static OZLog log11 = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".UdeParameter");
	
	/**
	 * validParameter checks both before a connection is opened.
	 */
	private final static String[] requiredParams = {"ip", "port"};
	
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res)
	{
		// Other methods send nothing back.
		if (req.getMethod().equals("GET"))
		{
			sendAsJson(res, getInfo(req));
		}
	}
	
	public String getInfo(OZHttpServletRequest req)
	{
		String msg = "";
		try
		{
			validParameter(req,requiredParams);
			SCHDTCPChannel client = getChannel(req);
			Socket socket = client.connect();
			OZSCHDRequestWebConsoleConfig rReq = new OZSCHDRequestWebConsoleConfig();
			rReq.setType(215);
			client.sendMessage(socket, rReq);
			
			// If the reply is another message type, the cast throws and the error JSON is built
			// instead.
			OZSCHDResponseWebConsoleConfig rRes = (OZSCHDResponseWebConsoleConfig) client.receiveMessage(socket);
			msg = rRes.getJsonString();
		}
		catch (Exception e)
		{
			log11.error(e.getMessage(), e);
			int eCode = getErrorCode(e, new Hashtable(), 1040901);
			// If building the error JSON fails, msg keeps its initial empty value, and that is
			// returned.
			try
			{
				JsonObject result = new JsonObject();
				result.putInt("status", 500);
				result.put("message", e.getMessage());
				result.putInt("errorCode", eCode);
				msg = result.toString();
			}
			catch (JsonException e2)
			{
			}
		}
		
		return msg;
	}
}
