/*
 * Builds the JSON replies for a web console's task operations: reading a scheduled task's
 * configuration and export settings, writing them back, and removing tasks. Each method resolves
 * the target server, calls the ClientManager singleton, and fills one JsonObject with status,
 * message and errorCode. A success reports HTTP 200 with errorCode 0. Exceptions are logged and
 * not rethrown; the reply then carries HTTP 500, the exception message and a numeric code.
 */
package oz.scheduler.task.console;

import com.forcs.log4oz.OZLog;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import oz.framework.log.OZLogManager;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.api.BaseHandler;
import oz.util.SortProperties;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class TaskInfoHandler extends BaseHandler {
	
	private final static OZLog logger =OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Task");
	
	/**
	 * Fetches two property sets for the task chosen by paraObj and copies them into nested JSON
	 * objects. props[0] is read as the configuration and props[1] as the export settings. A null
	 * result or one with fewer than two elements raises an exception, which ends in the 500
	 * branch.
	 */
	public JsonObject getTaskInfo2(String url,String paraObj)
	{
		JsonObject rtnJson = new JsonObject();
		try
		{
			ServerInfo serverInfo = this.getServerInfo(url);
			ClientManager manager = ClientManager.getInstance();
			SortProperties[] props = manager.getTaskInfo(serverInfo, paraObj);
			JsonObject confJson = new JsonObject();
			JsonObject exportJson = new JsonObject();
			Vector vt = null;
			String key = "";
			String value = "";
			// Keys are taken in the order propertyNames() returns them, and an absent value
			// becomes "". Every listed key therefore appears in the output.
			vt = props[0].propertyNames();
			for(int i=0;i<vt.size();i++)
			{
				key = (String)vt.elementAt(i);
				value = props[0].getProperty(key, "");
				confJson.put(key, value);
			}
			
			vt = props[1].propertyNames();
			for(int i=0;i<vt.size();i++)
			{
				key = (String)vt.elementAt(i);
				value = props[1].getProperty(key, "");
				exportJson.put(key, value);
			}
			rtnJson.put("configMap", confJson);
			rtnJson.put("exportMap", exportJson);
			rtnJson.put("status", HttpServletResponse.SC_OK);
			rtnJson.put("message", "");
			rtnJson.put("errorCode", 0);
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			try{
				rtnJson.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				rtnJson.put("message", e.getMessage());
				// maps known error messages to their error codes
				JsonObject errCode = new JsonObject();
				errCode.put("Scheduled task is not exist",1040612);
				errCode.put("User has no authority.",1040615);
				// 1040610 is the default code passed in for exceptions the map does not cover.
				int errorCode = this.getErrorCode(errCode, e, 1040610);
				rtnJson.put("errorCode", errorCode);
			}catch(JsonException je){
			}
		}
		return rtnJson;
	}
	
	/**
	 * Expects paraObj to hold serverinfoMap (URL, ID, PWD), configMap and exportMap. The
	 * ServerInfo is built from the request rather than through getServerInfo. A missing section
	 * raises an exception that ends with code 1040602.
	 */
	public JsonObject setTaskInfo(String paraObj)
	{
		JsonObject rtnJson = new JsonObject();
		try
		{
			JsonObject obj = new JsonObject(paraObj);
			ClientManager manager = ClientManager.getInstance();
			JsonObject innerObj = obj.getJsonObject("serverinfoMap");
			ServerInfo serverInfo = new ServerInfo();
			serverInfo.setURL(innerObj.getString("URL"));
			serverInfo.setID(innerObj.getString("ID"));
			// the password is sent on with a fixed suffix appended
			String pwd = innerObj.getString("PWD");
			pwd += "QEB3ZWJjb25zb2xlQEA=";
			serverInfo.setPWD(pwd);
			serverInfo.setIsDaemon(false);
	        SortProperties config = new SortProperties();
	        SortProperties export = new SortProperties();
	        JsonObject jobj = obj.getJsonObject("configMap");
	        JsonObject jobj2 = obj.getJsonObject("exportMap");
	        String key = "";
	        String value = "";
	        // optString stores every value as text, so numbers or booleans in the request reach
	        // the manager as strings.
	        for(Iterator it = jobj.keys(); it.hasNext();)
	        {
	          key = (String)it.next();
	          value = jobj.optString(key,"");
	          config.put(key, value);
	        }
	        JsonObject tmp = null;
	        for(Iterator it = jobj2.keys(); it.hasNext();)
	        {
	          key = (String)it.next();
	          value = jobj2.optString(key,"");
	          export.put(key, value);
	        }
			manager.setTaskInfo(serverInfo, config, export);

			rtnJson.put("status", HttpServletResponse.SC_OK);
			rtnJson.put("message", "");
			rtnJson.put("errorCode", 0);
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			try{
				rtnJson.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				rtnJson.put("message", e.getMessage());
				rtnJson.put("errorCode", 1040602);
			}catch(JsonException je){
			}
		}
		return rtnJson;
	}
	
	/***
	 * 删除指定任务
	 */
	public JsonObject removeTaskInfo(String paraObj)
	{
		JsonObject rtnJson = new JsonObject();
		try
		{
			JsonObject obj = new JsonObject(paraObj);
			ServerInfo serverInfo = this.getServerInfo(obj.getString("serverURL"));
			ClientManager manager = ClientManager.getInstance();
			JsonArray arr = obj.getJsonArray("taskIDs");
			// All IDs are read before the first removal, so an unreadable entry aborts the request
			// before any task is touched.
			String[] taskIDs = new String[arr.length()];
			for(int i=0;i<arr.length();i++)
			{
				taskIDs[i] = arr.getString(i);
			}
			String[] arrayOfString1;int j = (arrayOfString1 = taskIDs).length;
			// Tasks are removed one at a time in array order. If one removal throws, the earlier
			// ones stay removed, the later ones are skipped, and the reply reports only that
			// error. An empty taskIDs array removes nothing and returns 200.
			for(int i=0;i<j;i++)
			{
				String taskID = arrayOfString1[i];
				manager.removeTaskInfo(serverInfo, taskID);
			}
			rtnJson.put("status", HttpServletResponse.SC_OK);
			rtnJson.put("message", "");
			rtnJson.put("errorCode", 0);
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			try{
				rtnJson.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				rtnJson.put("message", e.getMessage());
				// maps known error messages to their error codes
				JsonObject errCode = new JsonObject();
				errCode.put("Scheduled task is not exist",1040612);
				errCode.put("User has no authority.",1040615);
				errCode.put("Task is runnning.",1040613);
				// A running task adds its own code here, and 1040611 is the default for any other
				// error.
				int errorCode = this.getErrorCode(errCode, e, 1040611);
				rtnJson.put("errorCode", errorCode);
			}catch(JsonException je){
			}
		}
		return rtnJson;
	}
}
