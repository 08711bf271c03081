/*
 * Reads and writes the four healthcheck settings held by the SVGViewerManager as JSON. call sends
 * GET to getChecker and PUT to modifyChecker, and writes nothing for other methods. Both handlers
 * return a JSON string with status, errorCode and message. When an exception is caught they switch
 * to status 500 and an error code. A JsonException raised while writing that error is swallowed,
 * which leaves whatever fields were already set.
 */
package oz.webconsole.v1.config.server;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import javax.servlet.http.HttpServletResponse;

import oz.framework.log.OZLogManager;
import oz.framework.svgviewer.SVGViewerManager;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.OZAttributeList;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

/**
 * Health Check 와 관련된 REST API
 */
public class Html5checker extends BaseRestService
{
	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Html5checker");

	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response)
	{
		if (request.getMethod().equalsIgnoreCase("GET"))
		{
			sendAsJson(response, getChecker(request));
		}
		else if (request.getMethod().equalsIgnoreCase("PUT"))
		{
			sendAsJson(response, modifyChecker(request));
		}
	}

	/**
	 * The fixed key set read by getChecker and passed to validParameter and saved by
	 * modifyChecker; adding a key here changes both the response and the saved properties.
	 */
	private final static String[] healthCheckKeys = new String[] { "healthcheck.active", "healthcheck.interval", "healthcheck.retry",
			"healthcheck.timeout" };

	/**
	 * Health Check 설정 조회
	 */
	public String getChecker(OZHttpServletRequest request)
	{
		JsonObject json = new JsonObject();
		try
		{
			SVGViewerManager svm = ResourceManager.getInstance().getSVGViewerManager();
			OZAttributeList list = svm.getHealthConfig();

			for (String key : healthCheckKeys)
			{
				// Each value is typed by its text: true or false in any case becomes a boolean, a
				// nonempty run of digits an int, anything else a string; e.g. "TRUE" gives true
				// and "30" gives 30, while "-1" and "" stay strings because the pattern has no
				// sign and empty fails the length check.
				String value = getAttr(list, key, "");
				if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
				{
					json.putBoolean(key, value.equalsIgnoreCase("true"));
				}
				else if (value.length() > 0 && value.matches("^[0-9]*$"))
				{
					json.putInt(key, StringUtil2.parseInt(value, 0));
				}
				else
				{
					json.put(key, value);
				}
			}

			// None of the four keys above is healthcheck.weighted, so it is added as false
			// whenever optString yields an empty string for it.
			if (json.optString("healthcheck.weighted").length() == 0)
			{
				json.putBoolean("healthcheck.weighted", false);
			}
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
				int errCode = getErrorCode(e, h, 1030807);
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

	/**
	 * Health Check 설정 수정
	 */
	public String modifyChecker(OZHttpServletRequest request)
	{
		JsonObject json = new JsonObject();

		// The body is read outside the try, so only parsing, validation and saving failures become
		// the error JSON.
		String body = getBody(request);
		try
		{
			JsonObject bodyObj = new JsonObject(body);
			validParameter(bodyObj, healthCheckKeys);

			SortProperties prop = new SortProperties();
			for (String key : healthCheckKeys)
			{
				// Keys missing from the body are saved as empty strings rather than left out.
				prop.setProperty(key, bodyObj.getStringOrDefault(key, ""));
			}
			ResourceManager rm = ResourceManager.getInstance();
			SVGViewerManager svm = rm.getSVGViewerManager();
			svm.saveHealthConfig(prop);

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
				int errCode = getErrorCode(e, h, 1030808);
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
