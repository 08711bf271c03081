package oz.scheduler.api;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.scheduler.main.PropertiesManager;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonObject;

/**
 * The HTML5 viewer settings (html5manager.properties) for the web console: messages 202 (read) and 203 (change).
 */
public class Html5ViewerHandler extends BaseHandler {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Html5");
	private static final String[] KEYS = { "RepositoryFileRootPath", "ServerURL", "DeleteFileTime", "DeleteFileImmediately" };

	public JsonObject get() {
		JsonObject ret = new JsonObject();
		try {
			SortProperties props = PropertiesManager.getHtml5SVGViewerPropertiesWebconsole();
			for (int i = 0; i < KEYS.length; i++) {
				putValue(ret, KEYS[i], props.getProperty(KEYS[i], ""));
			}
			ret.putInt("status", 200);
			ret.put("message", "");
			ret.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			ret.putInt("status", 500);
			ret.put("message", e.getMessage());
			ret.putInt("errorCode", 1040401);
		}
		return ret;
	}

	public JsonObject post(String jsonString) {
		JsonObject ret = new JsonObject();
		try {
			JsonObject json = new JsonObject(jsonString);
			SortProperties props = PropertiesManager.getHtml5SVGViewerPropertiesWebconsole();
			for (int i = 0; i < KEYS.length; i++) {
				if (json.has(KEYS[i])) {
					props.setProperty(KEYS[i], json.optString(KEYS[i], ""));
				}
			}
			PropertiesManager.setHtml5SVGViewerProperties(props);
			ret.putInt("status", 200);
			ret.put("message", "");
			ret.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			ret.putInt("status", 500);
			ret.put("message", e.getMessage());
			ret.putInt("errorCode", 1040402);
		}
		return ret;
	}
}
