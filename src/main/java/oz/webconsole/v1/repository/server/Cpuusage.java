/*
 * Answers GET requests with a JSON report of system CPU load as a percentage and the count of
 * available processors. The load comes from calling getSystemCpuLoad by reflection on the platform
 * OperatingSystemMXBean, and any exception turns the reply into a status 500 body.
 */
package oz.webconsole.v1.repository.server;

import com.forcs.log4oz.OZLog;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Cpuusage extends BaseRestService {
	private static final OZLog logger = OZLogManager
 	   .getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Cpuusage");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp){
		if (req.getMethod().equals("GET")){
			sendAsJson(resp , getSystemUage(req));
		}
	}
	
	private static Method systemCpuLoadMethod = null;
	public String getSystemUage(OZHttpServletRequest req) {
		JsonObject result = new JsonObject();
		try {
			JsonObject cpu = new JsonObject();

			OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			double used = 0.0;
			// getMethod throws NoSuchMethodException rather than returning null, so a missing
			// method goes to the catch block.
			systemCpuLoadMethod = operatingSystemMXBean.getClass().getMethod("getSystemCpuLoad");

			if (systemCpuLoadMethod != null) {
				// poll a bounded number of times until a positive load value is reported
				int attempts = 0;
				do {
					systemCpuLoadMethod.setAccessible(true);
					used = (Double) systemCpuLoadMethod.invoke(operatingSystemMXBean);

					try {
						Thread.sleep(10);
					} catch(InterruptedException ex) {
						ex.printStackTrace();
					}
				} while (!((used * 100) > 0) && ++attempts < 100);
			}			
			// The 0-to-1 load fraction is scaled to percent, so 0.25 is formatted from 25.0.
			cpu.put(Const.used, String.format(Const.format2f , (used * 100)));
			cpu.putInt(Const.count , operatingSystemMXBean.getAvailableProcessors());		
			
			result.put(Const.cpu, cpu);
			result.putInt("status", 200);
			result.put("message", "");
			result.putInt("errorCode", 0);
		} catch(Exception e) {
			logger.error(e);
			
			try{
				result.putInt("status", 500);
				result.put("message", e.getMessage());
				result.putInt("errorCode", 1050004);
				
			} catch(JsonException te){
			}			
		}

		return result.toString();		
	}
	
}
