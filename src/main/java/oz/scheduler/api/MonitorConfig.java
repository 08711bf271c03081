/*
 * Reads and writes the monitor settings kept in the log configuration and returns each result as a
 * JSON reply for the web console. getMonitorConfig turns every stored value into a boolean, an
 * integer or a string, and splits the point setting into per-stage flags. saveMonitorConfig writes
 * the same keys back from a JSON string and hands the whole configuration to ClientManager. Both
 * methods report success or failure through the same status, message and errorCode fields.
 */
package oz.scheduler.api;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.main.PropertiesManager;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class MonitorConfig extends BaseHandler {
	private static final OZLog	logger		= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Monitor");
	/**
	 * Both the read and the save loop walk this array, so a key added here is read and written
	 * with no other change.
	 */
	private static final String[]MONITOR_KEYS = new String[] { "MONITOR.Active", "MONITOR.File", "MONITOR.Append", "MONITOR.MaxBackupIndex", "MONITOR.MaxFileSize", "MONITOR.ImmediateFlush", "MONITOR.point" };
	/**
	 * Stage tokens looked for as substrings of the MONITOR.point value when the reply is built.
	 */
	private static final String[] MONITOR_STAGE = new String[] { "REQ", "EXE", "END" };

	public JsonObject getMonitorConfig() {
		JsonObject ret = new JsonObject();
		try {
			SortProperties lConf = PropertiesManager.getLogConfiguration(false);
			String val = "";
			for (String key : MONITOR_KEYS) {
				val = lConf.getProperty(key, "");
				// Any casing counts, so "TRUE" is returned as the JSON boolean true.
				if (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false")) {
					ret.put(key, val.equalsIgnoreCase("true"));
				} else if (val.length() > 0 && val.matches("^[0-9]*$")) {
					ret.put(key, StringUtil2.parseInt(val, 0));
				} else {
					// Stage flags are set only when the point value is neither boolean nor all
					// digits. For example, "REQ,END" gives REQ true, EXE false and END true. An
					// unset value gives all three false.
					if (key.equalsIgnoreCase("MONITOR.point")) {
						for (String stage : MONITOR_STAGE) {
							if (val.indexOf(stage) > -1) {
								ret.put(stage, true);
							} else {
								ret.put(stage, false);
							}
						}
						ret.put(key, val);
					} else {
						ret.put(key, val);
					}
				}
			}
			ret.put("status", 200);
			ret.put("message", "");
			ret.put("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// If building the error reply fails, that exception is ignored, and the caller gets
			// whatever fields were already put.
			try {
				ret.put("status", 500);
				ret.put("message", e.getMessage());
				JsonObject errDesc = new JsonObject();
				errDesc.put("file not found", 1041505);
				errDesc.put("IOException occured", 3000001);
				ret.put("errorCode", getErrorCode(errDesc, e, 1041501));
			} catch (JsonException je) {

			}
		}
		return ret;
	}

	public JsonObject saveMonitorConfig(final String issueData) {
		JsonObject ret = new JsonObject();
		try {
			JsonObject json = new JsonObject(issueData);
			SortProperties lConf = PropertiesManager.getLogConfiguration(false);
			String val = "";
			for (String key : MONITOR_KEYS) {
				// A key missing from the request is stored as an empty string, not left at its old
				// value. The REQ, EXE and END flags are not read here, so only the MONITOR.point
				// string sets the stages.
				val = json.getString(key, "");
				lConf.setProperty(key, val);
			}
			// The configuration is changed in memory first and takes effect only through this
			// call. If parsing or a lookup throws earlier, this call is never reached.
			ClientManager.getInstance().setLogConfigurationEx(lConf);
			ret.put("status", 200);
			ret.put("message", "");
			ret.put("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				ret.put("status", 500);
				ret.put("message", e.getMessage());
				JsonObject errDesc = new JsonObject();
				errDesc.put("file not found", 1041505);
				errDesc.put("IOException occured", 3000001);
				ret.put("errorCode", getErrorCode(errDesc, e, 1041502));
			} catch (JsonException je) {

			}
		}
		return ret;
	}
}
