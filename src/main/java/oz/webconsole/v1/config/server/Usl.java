/*
 * Serves GET and PUT requests for the user security logic settings and answers both with a JSON
 * string carrying status, errorCode and message. A GET reads three fixed keys from the
 * configuration held by the USL manager and converts each value to a boolean, integer or string. A
 * PUT parses the request body, builds a Properties with those same keys, saves it through the
 * manager, then copies the new values into the manager's configuration.
 */
package oz.webconsole.v1.config.server;

import com.forcs.log4oz.OZLog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import oz.framework.log.OZLogManager;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

/**
 * Reads and modifies the user security logic (USL) settings.
 */
public class Usl extends BaseRestService{ // NOPMD - suppressed AtLeastOneConstructor

	/** Logger */
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Usl");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		// Any method other than GET or PUT falls through both branches and sends nothing.
		if(req.getMethod().equalsIgnoreCase("GET")) { //get settings

			this.sendAsJson(resp, getUSL(req));

		} else if(req.getMethod().equalsIgnoreCase("PUT")) { //modify Usl

			this.sendAsJson(resp, modifyUSL(req));
		}
	}

	/** USL Keys */
	private static final String[] uslKeys = {"UseUserSecurityLogicVer30", "OZDefault_SERVER", "OZDefault_CLIENT"};

	public String getUSL(OZHttpServletRequest req) {
		JsonObject jsonResp = new JsonObject();
		try {
			Properties properties = ResourceManager.getInstance().getUSLManager().getConfiguration();
			String value;

			for (String key : uslKeys) {
				// A missing key reads as "", so it reaches the last branch and is sent as an empty
				// string.
				value = properties.getProperty(key, "");
				// "true"/"false" in any case become JSON booleans, a digits-only value such as
				// "12" becomes the int 12, and anything else, for example "abc" or "", is sent
				// unchanged as text.
				if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
					jsonResp.put(key, value.equalsIgnoreCase("true"));
				} else if (value.length() > 0 && value.matches("^[0-9]*$")) {
					jsonResp.putInt(key, StringUtil2.toInt(value, 0));
				} else {
					jsonResp.put(key, value);
				}
			}

			jsonResp.putInt("status", 200);
			jsonResp.putInt("errorCode", 0);
			jsonResp.put("message", "");
		} catch (Exception e) {
			logger.error(e);
			Hashtable<String, String> params = new Hashtable<String, String>();
			try {
				// 1030501 is passed as the fallback code for getErrorCode; if building the error
				// JSON throws, the response keeps whatever fields were already set.
				int errorCode = this.getErrorCode(e, params, 1030501);
				jsonResp.putInt("status", 500);
				jsonResp.putInt("errorCode", errorCode);
				jsonResp.put("message", e.getMessage());
			} catch (JsonException je) {
				// ignore
			}
		}

		return jsonResp.toString();
	}
	
	public String modifyUSL(OZHttpServletRequest req) {
		JsonObject jsonResp = new JsonObject();
		String body = this.getBody(req);

		try {
			JsonObject parameter = new JsonObject(body);
			// Validation runs against the parsed body before anything is saved, so a rejected body
			// reaches the catch and nothing is written.
			validParameter(parameter, uslKeys);

			Properties props = new Properties();
			for (String key : uslKeys) {
				// A key absent from the body is stored as "", not left out.
				props.setProperty(key, parameter.optString(key, ""));
			}

			ResourceManager.getInstance().getUSLManager().saveProperty(props);
			Properties properties = ResourceManager.getInstance().getUSLManager().getConfiguration();
			// Only names already present in the manager's configuration are updated here; a key it
			// does not yet hold is not added by this loop.
			for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements();) {
				String propName = (String) e.nextElement();

				if (props.getProperty(propName) != null)
					properties.put(propName, props.getProperty(propName));
			}

			jsonResp.putInt("status", 200);
			jsonResp.putInt("errorCode", 0);
			jsonResp.put("message", "");
		} catch (Exception e) {
			logger.error(e);
			Hashtable<String, String> params = new Hashtable<String, String>();
			try {
				// Same error handling as the read path, with 1030502 as the fallback code.
				int errorCode = this.getErrorCode(e, params, 1030502);
				jsonResp.putInt("status", 500);
				jsonResp.putInt("errorCode", errorCode);
				jsonResp.put("message", e.getMessage());
			} catch (JsonException je) {
				// ignore
			}
		}

		return jsonResp.toString();
	}
}
