/*
 * Serves the monitor log settings as a REST resource. GET reads seven MONITOR.* keys from the
 * MonitorLogManager properties and returns them as typed JSON values. PUT writes a JSON body
 * holding the same keys back and then reloads the manager's configuration. Both paths share
 * monitorKeys and build the same status, errorCode and message fields: 200, 0 and "" on success,
 * or 500 with a looked-up code and the exception message on failure.
 */
package oz.webconsole.v1.config.server;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;
import java.util.Properties;

import oz.framework.context.MonitorLogManager;
import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Monitor extends BaseRestService {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Monitor");

	public Monitor() {
	}

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		// Only GET and PUT are handled; any other method falls through without calling sendAsJson.
		if(req.getMethod().equalsIgnoreCase("GET")){
			sendAsJson(res, getMonitor(req));
		}else if(req.getMethod().equalsIgnoreCase("PUT")){
			sendAsJson(res, modifyMonitor(req));
		}
	}


	/**
	 * This one key list drives both reading and writing, so a key added here is both returned by
	 * GET and written by PUT.
	 */
	private static final String[] monitorKeys = new String[] {
		"MONITOR.Active",
		"MONITOR.File",
		"MONITOR.Append",
		"MONITOR.MaxBackupIndex",
		"MONITOR.MaxFileSize",
		"MONITOR.ImmediateFlush",
		"MONITOR.TimePattern"
	};

	public String getMonitor(OZHttpServletRequest req) {
		JsonObject out = new JsonObject();
		try {
			SortProperties monitorProperty = MonitorLogManager.getInstance().getProperties();

			for (String monitorKey : monitorKeys) {
				String value = monitorProperty.getProperty(monitorKey, "");
				
				// Values are typed for JSON. "TRUE" or "false" in any case become booleans, and a
				// non-empty run of digits such as "10" becomes the int 10. Anything else stays a
				// string, including "-1" (the regex has no minus sign) and the "" default for a
				// missing key.
				if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
				    out.put(monitorKey, value.equalsIgnoreCase("true"));
				else if (value.length() > 0 && value.matches("^[0-9]*$")) {
				    out.put(monitorKey,StringUtil2.toInt(value, 0));
				} else {
				    out.put(monitorKey, value);
				}
			}
			out.put("status", 200);
			out.put("errorCode", 0);
			out.put("message", "");
		}
		catch (Exception e) {
			logger.error(e);
			// A JsonException while the error fields are written is swallowed, so the caller may
			// get a partly filled object.
			try {
				Hashtable errcodes = new Hashtable();
				int errCode = getErrorCode(e, errcodes, 1031201);
				out.put("status", 500);
				out.put("errorCode", errCode);
				out.put("message", e.getMessage());
			} catch (JsonException e1) {
			}
		}
		return out.toString();
	}

	public String modifyMonitor(OZHttpServletRequest req) {
		JsonObject out = new JsonObject();
        String input = getBody(req);

		try {
		    JsonObject in = new JsonObject(input);
		    validParameter(in, monitorKeys);
		
            Properties monitorProperty = new Properties();
            for (String monitorKey : monitorKeys) {
                // Every key is written, so a key missing from the body is saved as an empty
                // string.
                monitorProperty.setProperty(monitorKey, in.optString(monitorKey,""));
            }

			MonitorLogManager.getInstance().saveProperties(monitorProperty);
			MonitorLogManager.getInstance().loadConfiguration();
			out.put("status", 200);
			out.put("errorCode", 0);
			out.put("message", "");
		}
		catch (Exception e) {
			logger.error(e);
			try {
				Hashtable errcodes = new Hashtable();
				int errCode = getErrorCode(e, errcodes, 1031202);
				out.put("status", 500);
				out.put("errorCode", errCode);
				out.put("message", e.getMessage());
			} catch (JsonException e1) {
			}
		}
		return out.toString();
	}
}
