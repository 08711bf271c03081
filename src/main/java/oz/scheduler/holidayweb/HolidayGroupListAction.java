/*
 * Lists every holiday group as a tree node under the root "/" for the web layer, reading from the
 * TaskHolidayLoader singleton. The nodes are wrapped in "result" along with the usual status,
 * message and errorCode fields.
 */
package oz.scheduler.holidayweb;

import com.forcs.log4oz.OZLog;

import java.net.HttpURLConnection;
import java.util.Iterator;

import oz.framework.log.OZLogManager;
import oz.scheduler.api.BaseHandler;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayLoader;
import oz.util.OZMap;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

/**
 * 휴일 그룹 명칭 리스트 목록 출력 동작 설명 
 */
public class HolidayGroupListAction extends BaseHandler {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER .getLogVer() + ".HolidayGroupList");

	/**
	 * 등록된 태스크 휴일 그룹과 각 그룹의 휴일 항목 명칭을 JSON 문자열로 반환받는다.
	 * 
	 * @fn listHolidayGroups
	 * @return 휴일 그룹 목록과 처리 결과 JSON
	 */
	public JsonObject listHolidayGroups() {
		JsonObject json = new JsonObject();
		try {

			TaskHolidayLoader loader = TaskHolidayLoader.getInstance();
			OZMap holidaygroups = loader.getHolidayGroups();

			// A null group map is treated as empty, so the reply carries an empty result array
			// with status 200.
			if (holidaygroups == null) {
				holidaygroups = new OZMap();
			}

			JsonArray out_array = new JsonArray();
			Iterator it = holidaygroups.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				TaskHolidayGroupInfo hinfo = (TaskHolidayGroupInfo) holidaygroups.get(key);
				JsonObject child_obj = new JsonObject();
				child_obj.put(ID, hinfo.getName());
				child_obj.put(NAME, hinfo.getName());
				child_obj.put(KEY_PID, "/");

				// Unlike getHolidayGroup, only the referenced holiday names go into HOLIDAY, not
				// their details, so no lookup in the holiday map is made here.
				String[] itemlist = hinfo.getReferences();
				JsonArray item_list = new JsonArray();
				for (String item : itemlist) {
					item_list.put(item);
				}
				child_obj.put(HOLIDAY, item_list);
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
				// Failures use the fixed code 1040507.
				json.putInt("errorCode", 1040507);
			} catch (JsonException e1) {
			}
		}
		return json;
	}
}
