/*
 * Pauses tasks on a chosen scheduler server. The request body supplies serverURL and a taskIDs
 * array, and each ID is sent to ClientManager.setTaskPause one at a time in array order. The first
 * failing request ends the loop, so tasks before it stay paused while the response reports status
 * 500 with a code picked by getErrorCode, defaulting to 1040607.
 */
package oz.scheduler.task.console;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.scheduler.ServerInfo;
import oz.scheduler.api.BaseHandler;
import oz.scheduler.cp.ClientManager;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

/**
 * 태스크 일시 정지
 */
public class TaskPause extends BaseHandler {

    private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".TASKPAUSE");

    /**
     * <p>태스크 정지</p>
     */
    public JsonObject pauseTasks(String rBody) {
        JsonObject result = new JsonObject();
        try {
            JsonObject jsonObj = new JsonObject(rBody);

            ServerInfo serverInfo = getServerInfo(jsonObj.getString("serverURL"));

            ClientManager cpManager = ClientManager.getInstance();

            JsonArray taskIDs = jsonObj.getArray("taskIDs");
            String[] tIDs = new String[taskIDs.size()];
            for (int i = 0; i < taskIDs.size(); i++) {
                tIDs[i] = taskIDs.getString(i);
            }
            // 스케줄 서버에 태스크 정지 요청
            for (String taskID : tIDs) {
                cpManager.setTaskPause(serverInfo, taskID);
            }

            result.put("status", 200);
            result.put("message", "");
            result.put("errorCode", 0);
        }  catch (Exception e) {
            log.error(e.getMessage(), e);

            try {
                result.put("status", 500);
                result.put("message", e.getMessage());

                JsonObject map = new JsonObject();
                map.put("Scheduled task is not exist", 1040612);
                map.put("User has no authority", 1040615);
                // The key text is kept exactly as written, since it is matched against exception
                // messages.
                map.put("Task is runnning", 1040613);
                map.put("I/O error occured", 3000001);
                result.put("errorCode", getErrorCode(map, e, 1040607));
            } catch (JsonException e1) {
            }
        }

        return result;
    }
}
