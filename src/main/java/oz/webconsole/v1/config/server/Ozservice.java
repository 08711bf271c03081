/*
 * For GET only, returns four switches from the web service manager's configuration as a JSON
 * object, plus status, errorCode and message fields; call ignores every other method.
 */
package oz.webconsole.v1.config.server;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Ozservice extends BaseRestService {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Ozservice");

	public Ozservice() {
	}

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {

		if(req.getMethod().equalsIgnoreCase("GET")){
			sendAsJson(res, getOZService(req));
		}
	}


	/**
	 * This is a read-only key list; this class has no PUT handler, so these values can only be
	 * viewed through it.
	 */
	private static final String[] configKeys = new String[] {
		"enable_ozserver",
		"enable_webservice",
		"dataservice_defaultType",
		"enable_webconsole"
	};

	public String getOZService(OZHttpServletRequest req) {
		JsonObject out = new JsonObject();
		try {
			SortProperties configProperty = ResourceManager.getInstance().getWebServiceManager().getConfiguration();

			for (String configKey : configKeys) {
				String value = configProperty.getProperty(configKey, "");
				
				// Values are typed the same way as in the monitor service: "true"/"false" in any
				// case become booleans, digit-only values such as "8080" become ints, and missing
				// keys come back as "".
				if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
				    out.put(configKey, value.equalsIgnoreCase("true"));
				else if (value.length() > 0 && value.matches("^[0-9]*$")) {
				    out.put(configKey,StringUtil2.toInt(value, 0));
				} else {
				    out.put(configKey, value);
				}
			}
			out.put("status", 200);
			out.put("errorCode", 0);
			out.put("message", "");
		}
		catch (Exception e) {
			logger.error(e);
			try {
				Hashtable errcodes = new Hashtable();
				// On failure the body carries status 500 and the code getErrorCode returns when
				// given an empty table and 1031401.
				int errCode = getErrorCode(e, errcodes, 1031401);
				out.put("status", 500);
				out.put("errorCode", errCode);
				out.put("message", e.getMessage());
			} catch (JsonException e1) {
			}
		}
		return out.toString();
	}
}
