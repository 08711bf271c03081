/*
 * Answers GET requests with a flat JSON summary: server version, host, OS, Java runtime,
 * container, local addresses, license expiry and request base URL, together with status, errorCode
 * and message. Fields go straight into jo as they are computed. If one call throws, the fields
 * already added stay in the 500 response next to code 1050001 and the exception message.
 */
package oz.webconsole.v1.repository.server;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.system2.LicenseChecker;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.NetworkUtil;

public class Serversummary extends BaseRestService {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".ServiceInfo");
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		if(req.getMethod().equals("GET")){
			String result=getServceinfo(req);
			sendAsJson(resp,result);
		}
	}
	public String getServceinfo(OZHttpServletRequest request) {
		JsonObject jo=new JsonObject();
		try{
			StringBuffer sb=new StringBuffer();
			try{
				// For two entries the addresses are joined as "[1th]a,[2th]b". A RuntimeException
				// from the lookup appends a fixed notice instead.
				String ips[]=NetworkUtil.getLocalIpAddresses();
				for(int i=0;i<ips.length;i++){
					sb.append("["+(i+1)+"th]"+ips[i]);
					if((i + 1) < ips.length){
						sb.append(",");
					}
				}	
			}catch (RuntimeException re) {
				sb.append("Can not detect IP Address of this machine");
			}
			jo.put("OZ Server Version",OZSERVERFRAMEWORKVER.getVersion());
			jo.put("Hostname", NetworkUtil.getHostName2());
			jo.put("Hostname",NetworkUtil.getHostName2());
			jo.put("OS Name(ver)",System.getProperty("os.name") +" ("+ System.getProperty("os.version") + ")");
			jo.put("Java Vendor(ver)",System.getProperty("java.vendor")+" ("+System.getProperty("java.version")+")" );
			// A null context yields "unknown" for both the container and the running path.
			jo.put("Servlet Container",context == null ? "unknown" : context.getServerInfo());
			jo.put("Running Path",context == null ? "unknown" : context.getRealPath("/") );
			jo.put("system.IPs", sb.toString());
			jo.put("License Expiration Date", LicenseChecker.getExpireDate());
			jo.put("REQUEST-URI", NetworkUtil.getBaseUrl(request));
			jo.putInt("status",200);
			jo.putInt("errorCode",0);
			jo.put("message","");
		}catch(Exception e){
			logger.error(e);
			// A JsonException raised while writing the error fields is dropped, and the partial jo
			// is still returned.
			try{
				jo.putInt("status",500);
				jo.putInt("errorCode",1050001);
				jo.put("message",e.getMessage());
			}catch(JsonException k){
				
			}
		}
		return jo.toString();	
	}
}
