/*
 * Serves the database vendor configuration as JSON for GET requests. Each vendor from the DB
 * config manager becomes an array whose first element holds its name and whose later elements map
 * each item key to that item's default value. The string always carries status, errorCode and
 * message, with 200 and 0 on success or 500 and a derived code on failure.
 */
package oz.webconsole.v1.config.server;

import com.forcs.log4oz.OZLog;

import java.util.HashMap;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Vendor extends BaseRestService { // NOPMD - suppressed AtLeastOneConstructor

	/** Logger */
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Vendor");

	/**
	 * Only GET writes a response; any other method returns without sending anything.
	 */
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		if (req.getMethod().equalsIgnoreCase("GET")) { //get

			this.sendAsJson(resp, getVendor(req));
		}
	}

	public String getVendor(OZHttpServletRequest req) {
		JsonObject jsonResp = new JsonObject();

		try {
			JsonArray resources = new JsonArray();
			HashMap<String, oz.framework.db.Vendor> vendors = ResourceManager.getInstance().getOZDBConfigManager().getVendors();

			for (String vendorName : vendors.keySet()) {
				JsonArray jsonVendor = new JsonArray();
				jsonVendor.put(new JsonObject().put("vendorName", vendorName));

				oz.framework.db.Vendor vendor = vendors.get(vendorName);
				String[] itemKeys = (String[]) vendor.getItems().keySet().toArray(new String[vendor.getItems().size()]);
				for (String itemKey : itemKeys) {
					jsonVendor.put(new JsonObject().put(itemKey, vendor.getItem(itemKey).getDefaultValue()));
				}

				resources.put(jsonVendor);
			}

			// The result is attached only after every vendor is converted, so a failure midway
			// leaves no partial result in the response.
			jsonResp.put("result", resources);
			jsonResp.putInt("status", 200);
			jsonResp.putInt("errorCode", 0);
			jsonResp.put("message", "");
		} catch (Exception e) {
			logger.error(e);
			Hashtable<String, String> params = new Hashtable<String, String>();
			try {
				// The number passed as the third argument is this endpoint's code for
				// getErrorCode; a JsonException while filling these fields is swallowed.
				int errorCode = this.getErrorCode(e, params, 1030905);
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
