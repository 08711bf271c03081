/*
 * Answers GET requests with a JSON report on the running server, built by getServceinfo and
 * written by the inherited sendAsJson. The report holds three nested objects (version, system and
 * security) plus status, message and errorCode. The nested objects are attached to jo only after
 * every value has been gathered. A failure midway therefore returns only status 500, the exception
 * message and code 1050001.
 */
package oz.webconsole.v1.repository.server;

import com.forcs.log4oz.OZLog;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import oz.framework.log.OZLogManager;
import oz.server.LicenseHandler;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.system2.LicenseChecker;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.NetworkUtil;

public class Serverinfo   extends BaseRestService {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".ServiceInfo");
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		// Any other HTTP method falls through, and sendAsJson is not called here.
		if(req.getMethod().equals("GET")){
			String result=getServceinfo(req);
			sendAsJson(resp,result);
		}
	}	
	public String getServceinfo(OZHttpServletRequest request) {
		JsonObject jo=new JsonObject();
		try{
			ResourceManager resourceManager=ResourceManager.getInstance();
			StringBuffer sb=new StringBuffer();
			try{
				// Two addresses a and b come out as "[1th]a,[2th]b". Each entry gets its 1-based
				// position, and a comma goes only between entries. A RuntimeException from the
				// lookup appends a fixed notice instead.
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
			// Two of the three security flags become YES/NO strings here. isUSL stays a boolean
			// and is converted where it goes into h.
			String ispassword =resourceManager.getSecurityPolicyManagerEx().isAdminPasswordChanged()? "YES":"NO";
			boolean isUSL =resourceManager.getSecurityPolicyManagerEx().isUslUsed();
			String isSessionChecked =resourceManager.getSecurityPolicyManagerEx().isGuestSessionChecked()? "YES":"NO";
			OperatingSystemMXBean os=(OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
			
			JsonObject v=new JsonObject();
			v.put("OZ Server FrameWork Servlet",OZSERVERFRAMEWORKVER.getVersion());
			// When the server is bound, the viewer build number and version are read by reflection
			// from static fields. Any Throwable, such as the class being absent, is swallowed and
			// the key is left out of v.
			if(LicenseHandler.isServerBind){
				try {
					Class cls=Class.forName("oz.viewer.app.BuildVersion");
					v.put("OZ Server Binding",cls.getField("BUILD_OZ_NUMBER").get(null)+","+cls.getDeclaredField("BUILD_VERSION").get(null));
				} catch (Throwable e) {
				}
			}
			JsonObject k=new JsonObject();
			k.put("Hostname", NetworkUtil.getHostName2());
			k.put("OS Name(ver)",System.getProperty("os.name") +" ("+ System.getProperty("os.version") + ")");
			k.put("Java Vendor(ver)",System.getProperty("java.vendor")+" ("+System.getProperty("java.version")+")" );
			k.putInt("CPU Count",os.getAvailableProcessors());
			// A null context makes both the container and the path show "unknown".
			k.put("Servlet Container",context == null ? "unknown" : context.getServerInfo());
			k.put("Running Path",context == null ? "unknown" : context.getRealPath("/") );
			k.put("system.IPs", sb.toString());
			k.put("License Expiration Date", LicenseChecker.getExpireDate());
			k.put("REQUEST-URI", NetworkUtil.getBaseUrl(request));
			
			JsonObject h=new JsonObject();
			h.put("Admin account password is not default ", ispassword);
			h.put("Guest account http session checked ",isSessionChecked);
			h.put("USL used",(isUSL ? "YES": "NO"));
			
			jo.put("Server Version Information", v);
			jo.put("System Information", k);
			jo.put("Security Information", h);
			
			jo.putInt("status",200);
			jo.put("message","");
			jo.putInt("errorCode",0);
		}catch(Exception e){
			logger.error(e);
			// A JsonException while writing the error fields is ignored, so whatever jo already
			// holds is returned.
			try{
				jo.putInt("status",500);
				jo.put("message",e.getMessage());
				jo.putInt("errorCode",1050001);
			}catch(JsonException k){
				
			}
		}
		return jo.toString();	
	}
}
