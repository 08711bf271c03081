/*
 * Lists, adds, modifies and removes HTML5 manager entries kept in the SVGViewerManager, each
 * identified by an alias name. call routes GET, POST, PUT and DELETE to getManager, addManager,
 * modifyManager and removeManager, and sends their JSON string through sendAsJson. For other
 * methods it writes nothing. Every handler returns status, errorCode and message, and turns a
 * caught exception into status 500 with an error code.
 */
package oz.webconsole.v1.config.server;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import javax.servlet.http.HttpServletResponse;

import oz.framework.log.OZLogManager;
import oz.framework.svgviewer.SVGViewerManager;
import oz.framework.svgviewer.SchedulerInfo;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

/**
 * HTML5 Manager 와 관련된 REST API
 */
public class Html5manager extends BaseRestService
{
	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Html5manager");

	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response)
	{
		if (request.getMethod().equalsIgnoreCase("GET"))
		{
			sendAsJson(response, getManager(request));
		}
		else if (request.getMethod().equalsIgnoreCase("POST"))
		{
			sendAsJson(response, addManager(request));
		}
		else if (request.getMethod().equalsIgnoreCase("PUT"))
		{
			sendAsJson(response, modifyManager(request));
		}
		else if (request.getMethod().equalsIgnoreCase("DELETE"))
		{
			sendAsJson(response, removeManager(request));
		}
	}

	/**
	 * Keys copied from each stored entry into the GET result and from the request body on POST and
	 * PUT; the alias name travels separately as aliasName.
	 */
	private final static String[] managerKeys = new String[] { "html5manager_ip", "html5manager_port", "serverURL", "active" };

	/**
	 * HTML5 Manager 설정 조회
	 */
	public String getManager(OZHttpServletRequest request)
	{
		JsonObject json = new JsonObject();
		try
		{
			SVGViewerManager svm = ResourceManager.getInstance().getSVGViewerManager();
			OZAttributeList allList = ResourceManager.getInstance().getSVGViewerManager().getManagerConfig();
			JsonArray jsonArray = new JsonArray();
			// The combined config is split into one attribute list per entry, whose namespace
			// becomes its aliasName; a null or empty split leaves result as an empty array.
			OZAttributeList[] list = allList.split();

			if (null != list && 0 != list.length)
			{
				int len = list.length;
				for (int i = 0; i < len; i++)
				{

					JsonObject json1 = new JsonObject();
					json1.put("aliasName", list[i].getNamespace());
					for (String key : managerKeys)
					{
						// Typed as in the health check API, so a port of 8080 comes back as the
						// number 8080 while a dotted IP stays a string.
						String value = getAttr(list[i], key, "");
						if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
						{
							json1.putBoolean(key, value.equalsIgnoreCase("true"));
						}
						else if (value.length() > 0 && value.matches("^[0-9]*$"))
						{
							json1.putInt(key, StringUtil2.parseInt(value, 0));
						}
						else
						{
							json1.put(key, value);
						}
					}
					// Active 상태 표시
					// active 가 아닌 경우에만 스케줄러 상태 조회
					boolean operation = json1.getStringOrDefault("active", "false").equalsIgnoreCase("true");
					// active is stored back as a boolean with a missing value treated as false, so
					// clients see true or false there.
					json1.putBoolean("active", operation);
					// An active entry, or one with no SchedulerInfo for its alias, reports status
					// false.
					boolean serverStatus = false;
					if (!operation)
					{
						SchedulerInfo si = svm.getSchedulerRoundRobin().getSchedulerInfo(list[i].getNamespace(), false);
						if (si != null)
						{
							serverStatus = si.isAlive();
						}
					}
					json1.putBoolean("status", serverStatus);
					// Entries are placed by index so the result keeps the order returned by split.
					jsonArray.putAt(i, json1);
				}
			}
			json.put("result", jsonArray);
			json.putInt("status", HttpServletResponse.SC_OK);
			json.putInt("errorCode", 0);
			json.put("message", "");
		}
		catch (Exception e)
		{
			logger.error(e);
			try
			{
				json.putInt("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				// Unlike the other handlers, this one sets the fixed code 1030801 without calling
				// getErrorCode.
				json.putInt("errorCode", 1030801);
				json.put("message", e.getMessage());
			}
			catch (JsonException e1)
			{
			}
		}
		return json.toString();
	}

	/**
	 * HTML5 Manager 설정 수정
	 */
	public String modifyManager(OZHttpServletRequest request)
	{
		JsonObject json = new JsonObject();
		String body = getBody(request);
		try
		{
			JsonObject bodyObj = new JsonObject(body);
			validParameter(bodyObj, managerKeys);
			OZAttributeList list = new OZAttributeList();

			for (String key : managerKeys)
			{
				// All four keys are put into the list, each with whatever optString returns for
				// it, even when the body lacks it.
				list.put(key, bodyObj.optString(key));
			}
			String aliasName = bodyObj.getStringOrDefault("aliasName", "");
			String modifyAliasName = bodyObj.getStringOrDefault("modifyAliasName", "");
			// aliasName and modifyAliasName are handed over together, each defaulting to an empty
			// string when absent.
			ResourceManager.getInstance().getSVGViewerManager().modifySchedulerInfo(aliasName, modifyAliasName, list);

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
				// The table pairs message texts, spelled as they stand, with the codes 1030805 and
				// 1030806; 1030803 is passed alongside them.
				h.put("alias name is exits", 1030805);
				h.put("alias name is not exits", 1030806);
				int errCode = getErrorCode(e, h, 1030803);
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
	 * HTML5 Manager 설정 등록
	 */
	public String addManager(OZHttpServletRequest request)
	{
		JsonObject json = new JsonObject();
		String body = getBody(request);
		try
		{
			JsonObject bodyObj = new JsonObject(body);
			// If validParameter throws, the list is never built and nothing is added.
			validParameter(bodyObj, managerKeys);
			OZAttributeList list = new OZAttributeList();

			for (String key : managerKeys)
			{
				list.put(key, bodyObj.optString(key));
			}
			String aliasName = bodyObj.getStringOrDefault("aliasName", "");
			// The new entry is registered under aliasName, which defaults to an empty string when
			// the body lacks it.
			ResourceManager.getInstance().getSVGViewerManager().addSchedulerInfo(aliasName, list);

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
				h.put("alias name is exits", 1030805);
				int errCode = getErrorCode(e, h, 1030802);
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
	 * HTML5 Manager 설정 삭제
	 */
	public String removeManager(OZHttpServletRequest request)
	{
		JsonObject json = new JsonObject();

		String body = getBody(request);
		try
		{
			// DELETE takes a JSON array of objects, each with an aliasName, so several entries can
			// be removed in one request.
			JsonArray bodyArray = new JsonArray(body);
			validParameter(bodyArray, new String[] { "aliasName" });

			// Entries are removed one at a time; if a later removal throws, the earlier ones are
			// not undone here and the response reports the error.
			for (int i = 0; i < bodyArray.length(); i++)
			{
				JsonObject obj = bodyArray.getJsonObject(i);

				ResourceManager.getInstance().getSVGViewerManager().removeSchedulerInfo(obj.getString("aliasName"));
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
				h.put("alias name is not exits", 1030806);
				int errCode = getErrorCode(e, h, 1030804);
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
