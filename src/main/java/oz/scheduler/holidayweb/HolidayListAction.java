/*
 * Returns every registered holiday as a flat JSON array under "result", read from the
 * TaskHolidayLoader singleton. On success the reply carries status 200, an empty message and
 * errorCode 0; after logging any exception it carries status 500 and code 1040501.
 */
package oz.scheduler.holidayweb;

import com.forcs.log4oz.OZLog;

import java.net.HttpURLConnection;
import java.util.Iterator;

import oz.framework.log.OZLogManager;
import oz.scheduler.api.BaseHandler;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.scheduler.holiday.TaskHolidayLoader;
import oz.util.OZMap;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

/**
 * 휴일 정보 리스트 정보를 JSON 문자열로 응답하기올 위한 클래스
 */
public class HolidayListAction extends BaseHandler {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".HolidayList");

	/**
	 * 등록된 holiday 정보 모두 반환 
	 * 
	 * @fn listHolidays
	 * @return 휴일 정보 목록과 처리 결과 JSON
	 */
	public JsonObject listHolidays() {
		JsonObject json = new JsonObject();
		try {

			TaskHolidayLoader loader = TaskHolidayLoader.getInstance();
			OZMap holidays = loader.getHolidays();
			JsonArray out_array = new JsonArray();
			// A null holiday map becomes an empty one, giving an empty result array rather than an
			// error.
			if (holidays == null) {
				holidays = new OZMap();
			}

			Iterator it = holidays.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				TaskHolidayInfo hinfo = (TaskHolidayInfo) holidays.get(key);
				// Each entry carries the same five fields that getHoliday returns for one holiday,
				// in the order the map's keys iterator yields them.
				JsonObject child_obj = new JsonObject();
				child_obj.put(NAME, hinfo.getName());
				child_obj.put(BASEDAY, hinfo.getBaseDay());
				child_obj.put(TYPE, hinfo.getType());
				child_obj.putInt(START, hinfo.getStart());
				child_obj.putInt(END, hinfo.getEnd());
				out_array.put(child_obj);
			}

			json.put("result", out_array);
			json.putInt("status", HttpURLConnection.HTTP_OK);
			json.put("message", "");
			json.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				json.putInt("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
				json.put("message", e.getMessage());
				// Shares error code 1040501 with getHoliday.
				json.putInt("errorCode", 1040501);
			} catch (JsonException e1) {
			}
		}
		return json;
	}
}
