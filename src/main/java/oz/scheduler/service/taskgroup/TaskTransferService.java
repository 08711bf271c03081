/*
 * Exposes one handler that moves a task group to a new location on a scheduler server and answers
 * with a JSON status object. transferTask parses the JSON parameter, resolves the server through
 * the inherited getServerInfo, and calls TaskManager's moveGroup, the same operation
 * TaskGroupService.renameTaskGroup uses.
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

public class TaskTransferService extends BaseHandler {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".TaskTransfer");

	/* ******************************************************************************************************************** */
	/**
	 * Task Group을 지정한 타겟 폴더로 이동한다.
	 *
	 * @param param {@link "필수 값"}
	 *
	 * @param param.taskGroupName 이동할 Group 명.
	 * @param param.newTaskGroupName 이동될 새로운 Group 명.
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
	 *
	 * @return {@link "결과값"}
	 */
	@SuppressWarnings("static-access")
	public JsonObject transferTask(String param) {
		// Returns status 200 with errorCode 0 on success, or status 500 with the exception message
		// and a selected code on failure.
		JsonObject res = new JsonObject();
		try {
			JsonObject paramJson = new JsonObject(param);
			String taskGroupName = paramJson.getString("taskGroupName");
			String newTaskGroupName  = paramJson.getString("newTaskGroupName");
			ServerInfo serverURL = this.getServerInfo(paramJson.getString("serverURL"));
			TaskManager.getInstance().moveGroup(serverURL, taskGroupName, newTaskGroupName);
			res.putInt("status"    , 200);
			res.put("message"   , "");
			res.putInt("errorCode" , 0);
		} catch (Exception e) {
			// The full stack trace is logged before the error reply is built, because the reply
			// carries only the message.
			logger.error(e.getMessage(), e);
			try {
				res.putInt("status", 500);
				res.put("message", e.getMessage());
				// Compared with renameTaskGroup's table, this one uses the shorter key characters
				// for 1040813 and has no entry for a missing source directory. getErrorCode falls
				// back to 1040805 when it picks none of these.
				JsonObject errorCodeMap = new JsonObject();
				errorCodeMap.putInt("location to the same place"				, 1040809);
				errorCodeMap.putInt("Directory already exists."				, 1040807);
				errorCodeMap.putInt("parent group can not be moved"			, 1040810);
				errorCodeMap.putInt("child group can not be moved"			, 1040811);
				errorCodeMap.putInt("characters"								, 1040813);
				res.putInt("errorCode", getErrorCode(errorCodeMap, e, 1040805));
			} catch (JsonException e1) {}
		}
		return res;
	}

}
