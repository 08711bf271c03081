/*
 * Duplicates a set of tasks within a group on a chosen server. The request body supplies
 * taskGroupName, a taskIDs array and serverURL; the IDs are copied into a String array and passed
 * to TaskManager in a single duplicateTasks call. On failure the exception is logged and the
 * inherited getErrorCode turns it into a numeric code using a table keyed by message text, falling
 * back to 1040605.
 */
package oz.scheduler.task.console;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.scheduler.ServerInfo;
import oz.scheduler.api.BaseHandler;
import oz.scheduler.main.TaskManager;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

/**
 * Task 정보를 복제할 때 사용한다.
 */
public class TaskDuplicate extends BaseHandler {

    private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".TaskDuplicate");

    /**
     * 태스크 복제<br>
     * 해당 태스크를 복제한다.
     */
    public JsonObject duplicateTasks(String rBody) {
        JsonObject result = new JsonObject();
        try {
            JsonObject jsonObj = new JsonObject(rBody);
            // 소속 그룹 이름
            String groupName = jsonObj.getString("taskGroupName");
            // 대상 태스크 ID 목록
            JsonArray taskIDs = jsonObj.getArray("taskIDs");
            // The server URL is turned into a ServerInfo by the inherited getServerInfo before any
            // duplication work starts.
            ServerInfo serverInfo = getServerInfo(jsonObj.getString("serverURL"));

            TaskManager taskManager = TaskManager.getInstance();

            String[] tIDs = new String[taskIDs.size()];
            // An empty taskIDs array yields a zero-length array that is still passed to
            // duplicateTasks.
            for (int i = 0; i < taskIDs.size(); i++) {
                tIDs[i] = taskIDs.getString(i);
            }
            // 복제 수행
            taskManager.duplicateTasks(serverInfo, groupName, tIDs);

            result.put("status", 200);
            result.put("message", "");
            result.put("errorCode", 0);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try {
                result.put("status", 500);
                result.put("message", e.getMessage());

                JsonObject map = new JsonObject();
                // Keys are exception message texts and values the error codes reported for them;
                // getErrorCode uses this table with the caught exception.
                map.put("Scheduled task is not exist", 1040612);
                map.put("User has no authority", 1040615);
                map.put("Because launch type was changed to 'immediately'", 1040614);
                map.put("I/O error occured", 3000001);
                result.put("errorCode", getErrorCode(map, e, 1040605));
            } catch (JsonException e1) {
            }
        }

        return result;
    }
}
