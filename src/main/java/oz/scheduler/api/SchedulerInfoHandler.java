package oz.scheduler.api;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.PropertiesManager;
import oz.system2.LicenseChecker;
import oz.version.OZSCHEDULERVER;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonObject;

/**
 * Scheduler information for the web console (message 200): the scheduler's version, the machine it runs on
 * and its settings files, in the form of the server's own information (webconsole Serverinfo).
 */
public class SchedulerInfoHandler extends BaseHandler {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Schedulerinfo");

	public JsonObject get() {
		JsonObject ret = new JsonObject();
		try {
			JsonObject version = new JsonObject();
			version.put(OZScheduler.isSVGSERVICE() ? "OZ HTML5 Manager" : "OZ Scheduler", OZSCHEDULERVER.getVersion());

			StringBuffer ips = new StringBuffer();
			try {
				String[] addresses = LicenseChecker.getSystemIPs();
				for (int i = 0; i < addresses.length; i++) {
					ips.append("[" + (i + 1) + "th]" + addresses[i]);
					if (i + 1 < addresses.length) {
						ips.append(",");
					}
				}
			} catch (RuntimeException re) {
				ips.append("Can not detect IP Address of this machine");
			}
			JsonObject system = new JsonObject();
			system.put("Hostname", LicenseChecker.getHostname());
			system.put("OS Name(ver)", System.getProperty("os.name") + " (" + System.getProperty("os.version") + ")");
			system.put("Java Vendor(ver)", System.getProperty("java.vendor") + " (" + System.getProperty("java.version") + ")");
			system.putInt("CPU Count", LicenseChecker.getAvailableProcessors());
			system.put("Running Path", PropertiesManager.getOZSchedulerHomePath());
			system.putInt("Scheduler Port", PropertiesManager.getSchedulerPortNo());
			system.put("system.IPs", ips.toString());
			system.put("License Expiration Date", LicenseChecker.getExpireDate());

			JsonObject files = new JsonObject();
			files.put("path.scheduler_log.file", PropertiesManager.getLogCfgFileName());
			files.put("path.scheduler.license", PropertiesManager.getLicenseFilePath());
			files.put("SchedulingInfoFilePath", PropertiesManager.getTaskInfoDir());
			files.put("RepositoryFileRootPath", PropertiesManager.getRepositoryRootDir());
			files.put("ViewerType", PropertiesManager.getViewerType());

			ret.put("Scheduler Version Information", version);
			ret.put("System Information", system);
			ret.put("Configuration Information", files);
			ret.putInt("status", 200);
			ret.put("message", "");
			ret.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			ret.putInt("status", 500);
			ret.put("message", e.getMessage());
			ret.putInt("errorCode", 1040201);
		}
		return ret;
	}
}
