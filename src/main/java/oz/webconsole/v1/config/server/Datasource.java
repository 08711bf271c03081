/*
 * Serves a REST endpoint that lists, adds, modifies and removes data sources held by the
 * DataSourceManager singleton, choosing the action from the HTTP method. Each action builds a JSON
 * object with status, errorCode and message (plus a result array when listing), and the dispatcher
 * sends its string form. For HTTP and FILE sources, the listing reports a vendor label with a
 * "-CSV" or "-XML" suffix, and that label is the key into DataSourceManager.allowedKeys. Add and
 * modify expect that suffixed label from the client and strip the suffix before storing. Failures
 * are logged and turned into status 500, with an error code chosen by getErrorCode from a table of
 * message texts and a default code.
 */
package oz.webconsole.v1.config.server;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.config.DataSourceManager;
import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;

public class Datasource extends BaseRestService {
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Datasource");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		// Only GET, POST, PUT and DELETE are handled; any other method falls through and this
		// method sends nothing.
		if (req.getMethod().equalsIgnoreCase("GET")) {
			super.sendAsJson(res, getDataSource(req));
		} else if ((req.getMethod().equalsIgnoreCase("POST"))) {
			super.sendAsJson(res, addDataSource(req));
		} else if ((req.getMethod().equalsIgnoreCase("PUT"))) {
			super.sendAsJson(res, modifyDataSource(req));
		} else if ((req.getMethod().equalsIgnoreCase("DELETE"))) {
			super.sendAsJson(res, removeDataSource(req));
		}
	}

	public String getDataSource(OZHttpServletRequest req) {
		JsonObject jobj = new JsonObject();
		try {
			JsonArray jarr = new JsonArray();
			DataSourceManager dsm = DataSourceManager.getInstance();
			// allowedKeys maps a vendor label, including the suffixed HTTP/FILE forms, to the
			// attribute names that are reported and accepted for it.
			Hashtable allowedKeys = (Hashtable) DataSourceManager.allowedKeys;
			for (String alias : dsm.getNamespaces()) {
				JsonObject jobj2 = new JsonObject();
				jobj2.put("aliasName", alias);
				String vendor = dsm.getVendor(alias);
				OZAttributeList att = dsm.getAttributes(alias);
				// The suffix depends on whether the source has a fieldDelimeter attribute: "FILE"
				// with that attribute becomes "FILE-CSV", and without it "FILE-XML"; other vendors
				// keep their name.
				String type = "XML";
				if (vendor.equalsIgnoreCase("HTTP") || vendor.equalsIgnoreCase("FILE")) {
					for (int i = 0, len = att.getLength(); i < len; i++) {
						if (att.getName(i).equalsIgnoreCase("fieldDelimeter")) {
							type = "CSV";
							break;
						}
					}
					vendor = vendor + "-" + type;
				}
				jobj2.put("vendor", vendor);
				// A vendor label with no entry here leaves keys null, so the loop throws and the
				// catch reports status 500 for the whole listing.
				String[] keys = (String[]) allowedKeys.get(vendor);
				for (String key : keys) {
					String value = att.getValue(key);
					if (value == null){
						value = "";
					}
					if ((value.equalsIgnoreCase("true")) || (value.equalsIgnoreCase("false"))) {
						jobj2.putBoolean(key, (value.equalsIgnoreCase("true")) ? true : false);
					} else if (value.length() > 0 && value.matches("^[0-9]*$") && !key.equals("ID") && !key.equals("PASSWORD")) {
						jobj2.putInt(key, StringUtil2.toInt(value, 0));
					} else {
						jobj2.put(key, value);
					}
				}
				// a data source without an "active" entry is reported as active
				if (jobj2.getText("active").length()==0){
					jobj2.putBoolean("active", true);
				}
				jarr.add(jobj2);
			}
			jobj.put("result", jarr);

			jobj.putInt("status", 200);
			jobj.putInt("errorCode", 0);
			jobj.put("message", "");
		} catch (Exception e) {
			log.error(e);

			try {
				// An empty table is passed, so the only code given is the default 1030401.
				int errCode = this.getErrorCode(e, new Hashtable(), 1030401);
				jobj.putInt("status", 500);
				jobj.putInt("errorCode", errCode);
				jobj.put("message", e.getMessage());
			} catch (JsonException e1) {
			}
		}
		return jobj.toString();
	}

	public String addDataSource(OZHttpServletRequest req) {
		JsonObject jobj = new JsonObject();
		String body = this.getBody(req);
		try {
			JsonObject jobj2 = new JsonObject(body);
			String alias = jobj2.getRequiredString("aliasName");
			String vendor = jobj2.getRequiredString("vendor");

			OZAttributeList p = new OZAttributeList();
			DataSourceManager dsm = DataSourceManager.getInstance();
			// The vendor must be the suffixed label, for example "FILE-CSV", for its allowed keys
			// to be found.
			String[] keys = (String[]) ((Hashtable) DataSourceManager.allowedKeys).get(vendor);
			this.validParameter(jobj2, keys);
			for (String key : keys) {
				p.put(key, jobj2.getText(key));
			}
			// The suffix is stripped only after the keys are looked up, so "FILE-CSV" is stored as
			// vendor "FILE", the same form getDataSource reads back.
			if(vendor.indexOf("-")>-1 ){
				vendor = vendor.substring(0, vendor.indexOf("-"));
			}
			dsm.addDataSource(alias, vendor, p);

			jobj.putInt("status", 200);
			jobj.putInt("errorCode", 0);
			jobj.put("message", "");
		} catch (Exception e) {
			log.error(e);
			try {
				Hashtable htKeyValue = new Hashtable();
				htKeyValue.put("data source is already existing", 1030407);
				int errCode = this.getErrorCode(e, htKeyValue, 1030402);
				jobj.putInt("status", 500);
				jobj.putInt("errorCode", errCode);
				jobj.put("message", e.getMessage());
			} catch (JsonException e1) {
			}
		}
		return jobj.toString();

	}

	public String modifyDataSource(OZHttpServletRequest req) {
		JsonObject jobj = new JsonObject();
		String body = this.getBody(req);
		try {
			JsonObject jobj2 = new JsonObject(body);
			String alias = jobj2.getRequiredString("aliasName");
			// aliasName names the existing source and modifyAliasName gives its new name; both are
			// required even when the name does not change.
			String new_alias = jobj2.getRequiredString("modifyAliasName");
			String vendor = jobj2.getRequiredString("vendor");

			OZAttributeList p = new OZAttributeList();
			DataSourceManager dsm = DataSourceManager.getInstance();
			String[] keys = (String[]) ((Hashtable) DataSourceManager.allowedKeys).get(vendor);
			this.validParameter(jobj2, keys);
			for (String key : keys) {
				p.put(key, jobj2.getText(key));
			}
			if(vendor.indexOf("-")>-1 ){
				vendor = vendor.substring(0, vendor.indexOf("-"));
			}
			dsm.modifyDataSource(alias, new_alias, vendor, p);

			jobj.putInt("status", 200);
			jobj.putInt("errorCode", 0);
			jobj.put("message", "");
		} catch (Exception e) {
			log.error(e);
			try {
				Hashtable htKeyValue = new Hashtable();
				htKeyValue.put("data source does not exist", 1030408);
				htKeyValue.put("data source is already existing", 1030407);
				int errCode = this.getErrorCode(e, htKeyValue, 1030403);
				jobj.putInt("status", 500);
				jobj.putInt("errorCode", errCode);
				jobj.put("message", e.getMessage());
			} catch (JsonException e1) {
			}
		}
		return jobj.toString();

	}

	public String removeDataSource(OZHttpServletRequest req) {
		JsonObject jobj = new JsonObject();
		String body = this.getBody(req);
		try {
			JsonArray jarr = new JsonArray(body);
			this.validParameter(jarr, new String[] { "aliasName" });
			DataSourceManager dsm = DataSourceManager.getInstance();
			JsonObject jobj2;
			// Sources are removed one by one, so if one removal throws, the earlier ones stay
			// removed and the later ones are not attempted.
			for (int i = 0; i < jarr.size(); i++) {
				jobj2 = jarr.getObject(i);
				dsm.removeDataSource(jobj2.getRequiredString("aliasName"));
			}

			jobj.putInt("status", 200);
			jobj.putInt("errorCode", 0);
			jobj.put("message", "");
		} catch (Exception e) {
			log.error(e);
			try {
				Hashtable htKeyValue = new Hashtable();
				htKeyValue.put("data source does not exist", 1030408);
				int errCode = this.getErrorCode(e, htKeyValue, 1030404);
				jobj.putInt("status", 500);
				jobj.putInt("errorCode", errCode);
				jobj.put("message", e.getMessage());
			} catch (JsonException e1) {
			}
		}
		return jobj.toString();
	}
}
