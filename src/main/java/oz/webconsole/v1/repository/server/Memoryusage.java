/*
 * Answers a GET with the JVM's heap figures from Runtime: total, free and used memory. Each is
 * given in whole megabytes with an "MB" suffix inside a "memory" object. Any exception is logged
 * and answered with status 500 and code 1050005.
 */
package oz.webconsole.v1.repository.server;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Memoryusage extends BaseRestService {
	private static final OZLog logger = OZLogManager
 	   .getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Memoryusage");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp){
		if (req.getMethod().equals("GET")){
			sendAsJson(resp , getSystemUage(req));
		}
	}

	public String getSystemUage(OZHttpServletRequest req) {
		JsonObject result = new JsonObject();
		try {		
			// 1048576 is the number of bytes in a megabyte, and integer division truncates:
			// 268435456 bytes gives "256MB" and 1572864 bytes gives "1MB".
			int mbInBytes = 1048576;

			Runtime runtime = Runtime.getRuntime();
			long total = runtime.totalMemory();
			long free = runtime.freeMemory();
			// Used memory is computed in bytes before rounding, so its MB figure need not equal
			// total MB minus free MB.
			long used = total - free;
			
			JsonObject memory = new JsonObject();			
			memory.put(Const.total, (total / mbInBytes)+Const.MB);
			memory.put(Const.free, (free / mbInBytes)+Const.MB);
			memory.put(Const.used, (used / mbInBytes)+Const.MB);
			
			result.put(Const.memory, memory);

			result.putInt("status", 200);
			result.put("message", "");
			result.putInt("errorCode", 0);
		} catch(Exception e) {			
			logger.error(e);
			
			try{
				result.putInt("status", 500);
				result.put("message", e.getMessage());
				result.putInt("errorCode", 1050005);
				
			} catch(JsonException te){
			}
		}

		return result.toString();
	}

}
