package oz.scheduler.api;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.main.PropertiesManager;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonObject;

/**
 * The scheduler's log settings (scheduler_server_log.properties) for the web console: messages 220 (read)
 * and 221 (change). The monitor-log settings of the same file are MonitorConfig's.
 */
public class LogConfigHandler extends BaseHandler {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Log");
	private static final String[] LOG_KEYS = { "Priority", "REMOVE_PARAM_FILE", "CONSOLE.Type", "CONSOLE.Layout", "CONSOLE.Async",
			"ROLLING_FILE.Type", "ROLLING_FILE.DatePattern", "ROLLING_FILE.Layout", "ROLLING_FILE.File", "ROLLING_FILE.Append",
			"ROLLING_FILE.MaxBackupIndex", "ROLLING_FILE.MaxFileSize", "ROLLING_FILE.ImmediateFlush", "ResultLog.MaxBackupIndex",
			"ResultLog.MaxFileSize", "ResultLog.RollingType", "ResultLog.DatePattern", "OZ_UDL.Active", "OZ_UDL.Class" };

	public JsonObject get() {
		JsonObject ret = new JsonObject();
		try {
			SortProperties lConf = PropertiesManager.getLogConfiguration(false);
			for (int i = 0; i < LOG_KEYS.length; i++) {
				putValue(ret, LOG_KEYS[i], lConf.getProperty(LOG_KEYS[i], ""));
			}
			ret.putInt("status", 200);
			ret.put("message", "");
			ret.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			ret.putInt("status", 500);
			ret.put("message", e.getMessage());
			JsonObject errDesc = new JsonObject();
			errDesc.put("file not found", 1041405);
			errDesc.put("IOException occured", 3000001);
			ret.putInt("errorCode", getErrorCode(errDesc, e, 1041401));
		}
		return ret;
	}

	public JsonObject post(String jsonString) {
		JsonObject ret = new JsonObject();
		try {
			JsonObject json = new JsonObject(jsonString);
			SortProperties lConf = PropertiesManager.getLogConfiguration(false);
			for (int i = 0; i < LOG_KEYS.length; i++) {
				if (json.has(LOG_KEYS[i])) {
					lConf.setProperty(LOG_KEYS[i], json.optString(LOG_KEYS[i], ""));
				}
			}
			ClientManager.getInstance().setLogConfigurationEx(lConf);
			ret.putInt("status", 200);
			ret.put("message", "");
			ret.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			ret.putInt("status", 500);
			ret.put("message", e.getMessage());
			JsonObject errDesc = new JsonObject();
			errDesc.put("file not found", 1041405);
			errDesc.put("IOException occured", 3000001);
			ret.putInt("errorCode", getErrorCode(errDesc, e, 1041402));
		}
		return ret;
	}
}
