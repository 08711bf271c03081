/*
 * Handles a JSON request to move tasks: it reads a task group name, an array of task IDs and a
 * server key, resolves that key to a ServerInfo, and asks the TaskManager singleton to transfer
 * the tasks. It always returns a result object with status, message and errorCode, whether the
 * transfer succeeds or fails.
 */
package oz.scheduler.task.console;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.scheduler.ServerInfo;
import oz.scheduler.main.TaskManager;
import oz.scheduler.api.BaseHandler;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class TaskTransferHandler extends BaseHandler {
	private static final OZLog LOGGER = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".TaskTransfer");

	public JsonObject transferTasks(String jsonStr) {
		JsonObject result = new JsonObject();
		try {
			JsonObject requestJson = new JsonObject(jsonStr);
			String taskGroupName = requestJson.getString("taskGroupName");
			JsonArray taskIDsArray = requestJson.getJsonArray("taskIDs");
			String serverKey = requestJson.getString("serverURL");
			ServerInfo serverInfo = getServerInfo(serverKey);
			TaskManager manager = TaskManager.getInstance();
			// The JSON array is copied into a String[] because the manager's transfer call takes
			// an array.
			String[] taskIDs = new String[taskIDsArray.length()];
			for (int i = 0; i < taskIDsArray.length(); i++) {
				taskIDs[i] = taskIDsArray.getString(i);
			}
			manager.transferTasks(serverInfo, taskGroupName, taskIDs);
			result.put("status", 200);
			result.put("message", "");
			result.put("errorCode", 0);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			try {
				result.put("status", 500);
				result.put("message", e.getMessage());
				// The generic code is written first, so it stays in the result if building the
				// message map throws.
				result.put("errorCode", 1040604);
				JsonObject messageErrorCodeMap = new JsonObject();
				messageErrorCodeMap.put("Scheduled task is not exist", 1040612);
				messageErrorCodeMap.put("Task is runnning", 1040613);
				messageErrorCodeMap.put("Because launch type was changed to 'immediately'", 1040614);
				messageErrorCodeMap.put("I/O error occured.", 3000001);
				// 1040604 is passed as the fallback code for messages that match none of the map's
				// keys.
				int errorCode = getErrorCode(messageErrorCodeMap, e, 1040604);
				result.put("errorCode", errorCode);
			} catch (JsonException je) {}
		}
		return result;
	}
}
