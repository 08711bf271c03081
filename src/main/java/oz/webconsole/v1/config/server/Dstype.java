/*
 * Answers GET requests with a JSON list of data source vendors and the parameter keys each one
 * accepts, read from the static DataSourceManager.allowedKeys table. call passes only GET to
 * getVendor, and sendAsJson writes out the string it returns; for other methods call writes
 * nothing.
 */
package oz.webconsole.v1.config.server;

import com.forcs.log4oz.OZLog;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import oz.framework.config.DataSourceManager;
import oz.framework.log.OZLogManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Dstype extends BaseRestService
{
	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Dstype");

	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response)
	{
		if (request.getMethod().equalsIgnoreCase("GET"))
		{
			sendAsJson(response, getVendor(request));
		}
	}

	public String getVendor(OZHttpServletRequest request)
	{
		JsonObject json = new JsonObject();
		try
		{
			JsonArray allArray = new JsonArray();

			// Called only for its side effect before the static allowedKeys table is read; the
			// returned instance is not used.
			DataSourceManager.getInstance();
			Hashtable<String, String[]> allowedKey = (Hashtable<String, String[]>) DataSourceManager.allowedKeys;

			// Vendor names are copied and sorted so the result is alphabetical rather than in
			// Hashtable key order; an empty table yields an empty result array.
			Vector<String> sortedKey = new Vector<String>(allowedKey.keySet());
			Collections.sort(sortedKey);

			Iterator<String> iterNames = sortedKey.iterator();
			while (iterNames.hasNext())
			{
				String vendorName = iterNames.next();
				// Each vendor becomes an array of {vendorName} followed by one {key: ""} per
				// allowed key, skipping active in any case; e.g. keys url, ACTIVE, user give
				// [{vendorName}, {url:""}, {user:""}].
				JsonArray vendorArray = new JsonArray();
				JsonObject name = new JsonObject();
				name.put("vendorName", vendorName);
				vendorArray.put(name);
				String[] commonParam = allowedKey.get(vendorName);
				for (String eachKey : commonParam)
				{
					if (eachKey.equalsIgnoreCase("active"))
						continue;
					JsonObject tmpObj = new JsonObject();
					tmpObj.put(eachKey, "");
					vendorArray.put(tmpObj);
				}
				allArray.put(vendorArray);
			}
			json.put("result", allArray);
			json.putInt("status", HttpServletResponse.SC_OK);
			json.putInt("errorCode", 0);
			json.put("message", "");
		}
		catch (Exception e)
		{
			logger.error(e);
			try
			{
				Hashtable<String, Integer> h = new Hashtable<String, Integer>();
				// No message-to-code pairs are supplied here, only 1030905.
				int errCode = getErrorCode(e, h, 1030905);
				json.putInt("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				json.putInt("errorCode", errCode);
				json.put("message", e.getMessage());
			}
			catch (JsonException e1)
			{
			}
		}
		return json.toString();
	}
}
