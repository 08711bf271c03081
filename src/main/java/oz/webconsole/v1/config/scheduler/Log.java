/*
 * Reads and changes the log settings of one scheduler server over its TCP channel. GET asks the
 * server for its log configuration and returns its JSON reply. PUT validates the body against
 * logKeys and forwards it unchanged as the new configuration. Each request opens a socket through
 * the channel, sends one OZSCHDRequestWebConsoleConfig and reads one response, in that order.
 * Errors become a JSON reply with status 500 and a per-operation error code.
 */
package oz.webconsole.v1.config.scheduler;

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

public class Log extends BaseRestService {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Log");
    /**
     * Keys a PUT body is checked against: ip and port of the target server, then the log settings
     * sent to it.
     */
    private static final String[] logKeys = new String[]{
    	"ip",
    	"port",
        "Priority",           		
        "REMOVE_PARAM_FILE",        
        "CONSOLE.Type",             	
        "CONSOLE.Layout",           	
        "CONSOLE.Async",            	
        "ROLLING_FILE.Type",        	
        "ROLLING_FILE.DatePattern", 	
        "ROLLING_FILE.Layout",      	
        "ROLLING_FILE.File",        	
        "ROLLING_FILE.Append",      	
        "ROLLING_FILE.MaxBackupIndex", 
        "ROLLING_FILE.MaxFileSize", 	
        "ROLLING_FILE.ImmediateFlush", 
        "ResultLog.MaxBackupIndex", 
        "ResultLog.MaxFileSize",    
        "ResultLog.RollingType",    
        "ResultLog.DatePattern",    
        "OZ_UDL.Active",            
        "OZ_UDL.Class" 
	};

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		
		// GET is matched with exact case and PUT regardless of case; other methods get no reply.
		if (req.getMethod().equals("GET")) {
			sendAsJson(res, getInfo(req));
		} else if (req.getMethod().equalsIgnoreCase("PUT")) {
			sendAsJson(res, modify(req));
		}
	}
	
	
	public String getInfo(OZHttpServletRequest req) {
		String resultJson = "";
		try {
			// The channel is built from the request itself here, while modify picks the server
			// from the JSON body.
			SCHDTCPChannel ch = getChannel(req);
			Socket cpSocket = ch.connect();
			
			OZSCHDRequestWebConsoleConfig request = 
				new OZSCHDRequestWebConsoleConfig();
			
			// log configuration info request
			request.setType(220);
			
			ch.sendMessage(cpSocket, request);

			OZSCHDResponseWebConsoleConfig response = 
				(OZSCHDResponseWebConsoleConfig)ch.receiveMessage(cpSocket);
			
			// The server's JSON is passed back as it is, with no status fields added here.
			resultJson = response.getJsonString();
		} 
		catch(Exception e){
			logger.error(e.getMessage(), e);

        	// 1041401 is this handler's own code for getErrorCode; if the error object can't be
        	// built, the method returns an empty string.
        	int errorCode = getErrorCode(e,new Hashtable(),1041401);
			try{
				JsonObject r = new JsonObject();
				r.put("status", 500);
				r.put("message", e.getMessage());
				r.put("errorCode", errorCode);
				
				resultJson = r.toString();
			}catch(JsonException jsonex){
				//DO NOTHING
			}
		}finally{
			
		}
		
		return resultJson;
	}

	
	public String modify(OZHttpServletRequest req) {
		JsonObject r = new JsonObject();
		
		String resultJson = "";
		
		String body = getBody(req);
		try{
			JsonObject in = new JsonObject(body);
			validParameter(in, logKeys);
			
			//Target OZSCHDServer
			SCHDTCPChannel ch = getChannelEx(in);
			Socket cpSocket = ch.connect();
			
			OZSCHDRequestWebConsoleConfig request = 
				new OZSCHDRequestWebConsoleConfig();
			
			// log configuration modify request
			request.setType(221);
			// The whole body, ip and port included, is what the server receives as its new
			// configuration.
			request.setJsonString(body);
			
			ch.sendMessage(cpSocket, request);

			OZSCHDResponseWebConsoleConfig response = 
				(OZSCHDResponseWebConsoleConfig)ch.receiveMessage(cpSocket);
			
			// On success the server's reply is returned; r is sent back only on failure.
			resultJson = response.getJsonString();
			
			r.put("status", 200);
			r.put("message", "");
			r.put("errorCode", 0);
		}catch(Exception e){
			logger.error(e);

        	int errorCode = getErrorCode(e,new Hashtable(),1041402);
			try{
				r.put("status", 500);
				r.put("message", e.getMessage());
				r.put("errorCode", errorCode);
				
				resultJson = r.toString();
			}catch(JsonException jsonex){
				//DO NOTHING
			}
		}
		return resultJson;
	}	
}
