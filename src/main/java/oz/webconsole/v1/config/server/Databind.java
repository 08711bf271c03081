/*
 * Serves the data-binding settings over REST. GET reads three fixed keys from the resource
 * manager's data-bind properties and returns them as JSON. PUT parses a JSON body with those same
 * keys, applies them to the config and saves it. Both paths use the shared dataBindKeys list and
 * reply with status, errorCode and message: 200, 0 and "" on success, or 500 with a mapped error
 * code on any exception.
 */
package oz.webconsole.v1.config.server;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.databind.DataBindInfo;
import oz.framework.log.OZLogManager;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;

public class Databind extends BaseRestService {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Databind");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		// Requests other than GET and PUT get no response from this method.
		if (req.getMethod().equalsIgnoreCase("GET")) {
			super.sendAsJson(res, getDataBind(req));
		} else if ((req.getMethod().equalsIgnoreCase("PUT"))) {
			super.sendAsJson(res, modifyDataBind(req));
		}
	}

	public String getDataBind(OZHttpServletRequest req) {
		JsonObject jobj = new JsonObject();
		try {
			SortProperties properties = ResourceManager.getInstance().getDataBindInfoManager().getProperties();
			for (String key : dataBindKeys) {
				String value = properties.getProperty(key, "");
				// Only non-empty all-digit values become JSON ints, so "16" is sent as 16, while
				// "-1", "0.5" and "" stay strings.
				if (value.length() > 0 && value.matches("^[0-9]*$")) {
					jobj.putInt(key, StringUtil2.toInt(value, 0));
				} else {
					jobj.put(key, value);
				}
			}
			jobj.putInt("status", 200);
			jobj.putInt("errorCode", 0);
			jobj.put("message", "");
		} catch (Exception e) {
			log.error(e);
			try {
				// Reads pass 1030201 as the fallback error code, and writes pass 1030202.
				int errCode = this.getErrorCode(e, new Hashtable(), 1030201);
				jobj.putInt("status", 500);
				jobj.putInt("errorCode", errCode);
				jobj.put("message", e.getMessage());
			} catch (JsonException e1) {
			}
		}
		return jobj.toString();
	}

	private final static String[] dataBindKeys = { "ConcurrentFetchSize", "ConcurrentFirstRow", "NumericDecimalDisplayZero" };

	public String modifyDataBind(OZHttpServletRequest req) {
		JsonObject jobj = new JsonObject();
		String body = this.getBody(req);
		try {
			JsonObject jobj2 = new JsonObject(body);
			this.validParameter(jobj2, dataBindKeys);
			DataBindInfo inf = ResourceManager.getInstance().getDataBindInfoManager();
			SortProperties p = new SortProperties();
			for (String key : dataBindKeys) {
				// A key missing from the body is stored as "", so a PUT replaces all three
				// settings rather than patching some.
				p.setProperty(key, jobj2.getString(key, ""));
			}
			// The settings are updated in memory first, so the save writes out the new values.
			inf.updateConfig(p);
			inf.saveProperties();

			jobj.putInt("status", 200);
			jobj.putInt("errorCode", 0);
			jobj.put("message", "");
		} catch (Exception e) {
			log.error(e);
			try {
				int errCode = this.getErrorCode(e, new Hashtable(), 1030202);
				jobj.putInt("status", 500);
				jobj.putInt("errorCode", errCode);
				jobj.put("message", e.getMessage());
			} catch (JsonException e2) {
			}
		}
		return jobj.toString();

	}
}
