/*
 * Reads the holiday and holiday group maps from the TaskHolidayLoader singleton and returns them
 * as JSON. The result is a two-element array: first an object whose HOLIDAY key holds one entry
 * per holiday with its name, base day, type, start and end, then an object whose "group" key holds
 * one tree-style node per group. Missing maps are treated as empty, and any failure is logged and
 * reported as status 500 with code 1040501.
 */
package oz.scheduler.task.console;

import com.forcs.log4oz.OZLog;

import java.util.Iterator;

import oz.framework.log.OZLogManager;
import oz.scheduler.api.BaseHandler;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.scheduler.holiday.TaskHolidayLoader;
import oz.util.OZMap;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

/**
 *
 * 태스크 휴일 정보
 */
public class HolidayList extends BaseHandler {
    private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".HolidayList");

    /**
     * 휴일설정 그룹,휴일 목록
     */
    public JsonObject getHolidayList() {
        JsonObject result = new JsonObject();
        try {
            TaskHolidayLoader loader = TaskHolidayLoader.getInstance();
            OZMap holidays = loader.getHolidays();

            JsonArray resultArray = new JsonArray();
            JsonObject holiday = new JsonObject();
            JsonObject holidayGroup = new JsonObject();
            JsonArray holidayArray = new JsonArray();
            JsonArray holidayGroupArray = new JsonArray();

            if (holidays == null) {
                // Replacing null with an empty map keeps the response shape, so both elements are
                // still sent, each with an empty array.
                holidays = new OZMap();
            }

            // 휴일 목록(공휴일, 기념일 등)
            Iterator<String> it = holidays.keys();

            while (it.hasNext()) {
                String holidayName = it.next();
                // The value is cast to TaskHolidayInfo; any other stored type throws
                // ClassCastException, caught below as a 500 response.
                TaskHolidayInfo holidayInfo = (TaskHolidayInfo) holidays.get(holidayName);

                JsonObject holidayJson = new JsonObject();
                holidayJson.put(NAME, holidayInfo.getName());
                holidayJson.put(BASEDAY, holidayInfo.getBaseDay());
                holidayJson.put(TYPE, holidayInfo.getType());
                holidayJson.put(START, holidayInfo.getStart());
                holidayJson.put(END, holidayInfo.getEnd());

                holidayArray.add(holidayJson);
            }

            holiday.put(HOLIDAY, holidayArray);

            // 휴일 그룹 목록
            OZMap holidayGroups = loader.getHolidayGroups();
            if (holidayGroups == null) {
                holidayGroups = new OZMap();
            }

            it = holidayGroups.keys();
            while (it.hasNext()) {
                String holidayGroupName = it.next();
                TaskHolidayGroupInfo holidayGroupInfo = (TaskHolidayGroupInfo) holidayGroups.get(holidayGroupName);

                JsonObject categoryJson = new JsonObject();
                // Group nodes use the same ID/NAME/PARENT_ID shape as file tree nodes, all
                // parented to "/", forming a single level under a root.
                categoryJson.put(ID, holidayGroupInfo.getName());
                categoryJson.put(NAME, holidayGroupInfo.getName());
                categoryJson.put(PARENT_ID, "/");

                holidayGroupArray.add(categoryJson);
            }

            holidayGroup.put("group", holidayGroupArray);

            // 결과 JsonArray 생성
            resultArray.add(holiday);
            // Holidays are always added at index 0 and groups at index 1.
            resultArray.add(holidayGroup);

            result.put("result", resultArray);
            result.put("status", 200);
            result.put("message", "");
            result.put("errorCode", 0);
        } catch (Exception e) {
            log.error(e.getMessage(), e);

            try {
                result.put("status", 500);
                result.put("message", e.getMessage());
                result.put("errorCode", 1040501);
            } catch (JsonException e1) {
            }
        }

        return result;
    }
}
