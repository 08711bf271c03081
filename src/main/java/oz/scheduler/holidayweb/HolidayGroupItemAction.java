package oz.scheduler.holidayweb;

import com.forcs.log4oz.OZLog;

import java.net.HttpURLConnection;

import oz.framework.log.OZLogManager;
import oz.scheduler.api.BaseHandler;
import oz.scheduler.holiday.TaskHolidayLoader;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

/**
 * Holiday Group Item 파라메터 파싱 및 JSON Response 메세지 작성
 */
public class HolidayGroupItemAction extends BaseHandler {
    
    private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".HolidayGropuItem");
    
    /**
     * 요청된 JSON 문자열에서 그룹명과 휴일 항목 목록을 읽어 해당 그룹에 휴일 항목을 추가한다.
     * 
     * @fn addGroupItems
     * @param data 요청 JSON 문자열
     * @return 처리 결과 JSON
     */
    public JsonObject addGroupItems(String data) {
        JsonObject json = new JsonObject();
        
        try {
            JsonObject object = new JsonObject(data);
            
            TaskHolidayLoader loader = TaskHolidayLoader.getInstance();
            // group
            String groupname = object.getString("groupName");
            // holiday items
            JsonArray holidays = object.getJsonArray(ITEM);
            String[] hds = new String[holidays.length()];
            for (int i = 0; i < holidays.length(); i++) {
                hds[i] = holidays.getString(i);
            }
            // add items
            loader.addHolidaysToGroup(groupname, hds);
            
            json.putInt("status", HttpURLConnection.HTTP_OK);
            json.put("message", "");
            json.putInt("errorCode", 0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            try {
                json.putInt("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
                json.put("message", e.getMessage());
                JsonObject e_mapping = new JsonObject();
                e_mapping.putInt("name is not exist", 1040514);
                json.putInt("errorCode", getErrorCode(e_mapping, e, 1040506));
            } catch (JsonException e1) {
            }
        }
        
        return json;
    }
}
