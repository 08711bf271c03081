/*
 * Resumes a list of scheduled tasks on a server chosen by URL through the ClientManager singleton.
 * It reports the outcome as a JSON object with status, message and errorCode. The request is
 * parsed in the same way as in the removal handler: IDs are copied from the request first, then
 * processed one by one.
 */
package oz.scheduler.task.console;

import com.forcs.log4oz.OZLog;

import javax.servlet.http.HttpServletResponse;

import oz.framework.log.OZLogManager;
import oz.scheduler.ServerInfo;
import oz.scheduler.cp.ClientManager;
import oz.scheduler.api.BaseHandler;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class TaskResumeHandler extends BaseHandler {
	
	private final static OZLog logger =OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".TASKRESUME");
	
	public JsonObject resumeTask(String paraObj)
	{
		JsonObject rtnJson = new JsonObject();
		try
		{
			JsonObject obj = new JsonObject(paraObj);
			ServerInfo serverInfo = this.getServerInfo(obj.getString("serverURL"));
			ClientManager manager = ClientManager.getInstance();
			JsonArray arr = obj.getJsonArray("taskIDs");
			String[] taskIDs = new String[arr.length()];
			for(int i=0;i<arr.length();i++)
			{
				taskIDs[i] = arr.getString(i);
			}
			String[] arrayOfString1;int j = (arrayOfString1 = taskIDs).length;
			// Tasks resume in array order. A failure stops the loop, leaving earlier tasks resumed
			// and later ones untouched. An empty array resumes nothing and still returns 200.
			for(int i=0;i<j;i++)
			{
				String taskID = arrayOfString1[i];
				manager.setTaskResume(serverInfo, taskID);
			}
			rtnJson.put("status", HttpServletResponse.SC_OK);
			rtnJson.put("message", "");
			rtnJson.put("errorCode", 0);
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			try{
				rtnJson.put("status", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				rtnJson.put("message", e.getMessage());
				rtnJson.put("errorCode", 1040606);
				// maps known error messages to their error codes
				JsonObject errCode = new JsonObject();
				errCode.put("Scheduled task is not exist",1040612);
				errCode.put("User has no authority.",1040615);
				errCode.put("Task is runnning.",1040613);
				// 1040606 is the default passed in for exceptions whose message is not among the
				// listed ones.
				int errorCode = this.getErrorCode(errCode, e, 1040606);
				rtnJson.put("errorCode", errorCode);
			}catch(JsonException je){
			}
		}
		return rtnJson;
	}
}
