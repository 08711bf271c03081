package oz.scheduler.api;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.scheduler.main.PropertiesManager;
import oz.system2.LicenseChecker;
import oz.version.OZSCHEDULERVER;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonObject;

/**
 * The scheduler's licence for the web console (message 201): what the licence library answers for the
 * scheduler's licence file, checked as the start checks it (OZScheduler.lalala). PRODUCT names the
 * licensed product (the console's connect test reads it), RESULT is "OK" or the library's reason.
 * Not the same as oz.server.LicenseHandler, the server's own check.
 */
public class LicenseHandler2 extends BaseHandler {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".License");

	public JsonObject get() {
		JsonObject ret = new JsonObject();
		String licenseFile = PropertiesManager.getLicenseFilePath();
		try {
			Hashtable data = new Hashtable();
			data.put("MAJOR_VERSION", OZSCHEDULERVER.MAJOR_VERSION);
			data.put("MINOR_VERSION", OZSCHEDULERVER.MINOR_VERSION);
			data.put("VERSION", OZSCHEDULERVER.VER);
			data.put("OZLOG", logger);
			data.put("OZSCLOG", logger);
			data.put("SCHEDULER_VIEWERTYPE", PropertiesManager.getViewerType());

			String[][] info = new LicenseChecker().check(licenseFile, "OZSCHEDULER", OZSCHEDULERVER.MAJOR_VERSION, data);
			String product = "";
			String result = "";
			for (int i = 0; i < info[0].length; i++) {
				// the last entry decides, as at the start
				product = info[1][i];
				result = info[0][i] == null ? "OK" : info[0][i];
			}
			ret.put("PRODUCT", product);
			ret.put("RESULT", result);
			ret.put("LICENSE_FILE", licenseFile);
			ret.put("EXPIRE_DATE", LicenseChecker.getExpireDate());
			ret.putInt("status", 200);
			ret.put("message", "");
			ret.putInt("errorCode", 0);
		} catch (Exception e) {
			// LicenseException: the licence file is missing or can't be read
			logger.error(e.getMessage());
			ret.putInt("status", 500);
			ret.put("message", e.getMessage());
			ret.putInt("errorCode", 1040202);
		}
		return ret;
	}
}
