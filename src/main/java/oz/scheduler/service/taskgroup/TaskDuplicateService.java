/*
 * Exposes one handler that copies a task group on a given scheduler server and reports the outcome
 * as a JSON status object. duplicateTask parses the JSON parameter, resolves the server with the
 * inherited getServerInfo, and passes both group names to TaskManager's copyGroup.
 */
package oz.scheduler.service.taskgroup;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.scheduler.ServerInfo;
import oz.scheduler.main.TaskManager;
import oz.scheduler.api.BaseHandler;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class TaskDuplicateService extends BaseHandler {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".TaskDuplicate");

	/* ******************************************************************************************************************** */
	/**
	 * Task Group 명을 복사한다.
	 *
	 * @param param 필수 parameter.
	 *
	 * @param param.taskGroupName 복사할 Group 명.
	 * @param param.newTaskGroupName 복사될 새로운 Group 명.
	 * @param param.serverURL {@link "스케줄러 정보"}
	 * <pre>
	 * {
	 *  "ID": "",
	 *  "IP": "127.0.0.1",
	 *  "PORT": 8003,
	 *  "URL": "",
	 *  "IS_DAEMON": false
	 * }
	 * </pre>
	 */
	@SuppressWarnings("static-access")
	public JsonObject duplicateTask(String param) {
		// Every path returns res: status 200 with errorCode 0 on success, or status 500 with the
		// exception message and a selected error code on failure.
		JsonObject res = new JsonObject();
		try {
			JsonObject paramJson = new JsonObject(param);
			String taskGroupName = paramJson.getString("taskGroupName");
			String newTaskGroupName  = paramJson.getString("newTaskGroupName");
			ServerInfo serverURL = this.getServerInfo(paramJson.getString("serverURL"));
			TaskManager.getInstance().copyGroup(serverURL, taskGroupName, newTaskGroupName);
			res.putInt("status"    , 200);
			res.put("message"   , "");
			res.putInt("errorCode" , 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// If a JsonException occurs while building the error reply, it is swallowed, so the
			// caller may receive a partly filled object.
			try {
				res.putInt("status", 500);
				res.put("message", e.getMessage());
				JsonObject errorCodeMap = new JsonObject();
				// This table, the exception and the default 1040806 are passed to the inherited
				// getErrorCode, which chooses the errorCode reported.
				errorCodeMap.putInt("location to the same place"	, 1040809);
				errorCodeMap.putInt("no source directory."		, 1040807);
				errorCodeMap.putInt("create the directory"		, 1040808);
				errorCodeMap.putInt("copy scheduled task."		, 1040605);
				res.putInt("errorCode", getErrorCode(errorCodeMap, e, 1040806));
			} catch (JsonException e1) {}
		}
		return res;
	}



}
