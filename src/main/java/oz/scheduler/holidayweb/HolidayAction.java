/*
 * Serves single-holiday requests for the web layer: one lookup and three changes, each going
 * through the TaskHolidayLoader singleton and each returning a JsonObject instead of throwing.
 * Every method ends its try block by writing status 200, an empty message and errorCode 0. Any
 * exception is logged and answered with status 500, the exception message and a numeric code.
 * Request bodies arrive as JSON text and are parsed, and every field is read, before the loader is
 * called, so a malformed body fails before any change.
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
 * 휴일작업 조회, 생성, 수정, 삭제 동작 설명
 */
public class HolidayAction extends BaseHandler {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Holiday");

	/**
	 * 요청된 id(대소문자 무시)에 해당하는 태스크 휴일정보를 JSON으로 반환한다.
	 * 
	 * @fn getHoliday
	 * @param id 휴일 이름
	 * @return 휴일정보와 처리 결과 JSON
	 */
	public JsonObject getHoliday(String id) {
		JsonObject json = new JsonObject();
		try {

			TaskHolidayLoader loader = TaskHolidayLoader.getInstance();
			OZMap holidays = loader.getHolidays();

			// A null map from the loader is swapped for an empty one, so the loop does not run and
			// the reply carries only the status fields.
			if (holidays == null) {
				holidays = new OZMap();
			}

			Iterator it = holidays.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				TaskHolidayInfo hinfo = (TaskHolidayInfo) holidays.get(key);
				// Keys are compared ignoring case, so id "NewYear" matches a stored key "newyear".
				// The first match fills the five holiday fields and stops the scan; when nothing
				// matches, those fields are absent.
				if (!id.equalsIgnoreCase(key)) {
					continue;
				} else {
					json.put(NAME, hinfo.getName());
					json.put(BASEDAY, hinfo.getBaseDay());
					json.put(TYPE, hinfo.getType());
					json.putInt(START, hinfo.getStart());
					json.putInt(END, hinfo.getEnd());
					break;
				}
			}

			json.putInt("status", HttpURLConnection.HTTP_OK);
			json.put("message", "");
			json.putInt("errorCode", 0);
		} catch (Exception e) {
			// Any failure is reported with the fixed code 1040501. If writing these fields fails
			// too, the object is returned with whatever it already held.
			logger.error(e.getMessage(), e);
			try {
				json.putInt("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
				json.put("message", e.getMessage());
				json.putInt("errorCode", 1040501);
			} catch (JsonException e1) {
			}
		}

		return json;
	}

	/**
	 * 요청된 json 메세지 형태로 태스크 휴일정보를 생성한다.
	 * 
	 * @fn addHoliday
	 * @param data 요청 JSON 문자열
	 * @return 처리 결과 JSON
	 */
	public JsonObject addHoliday(String data) {
		JsonObject json = new JsonObject();

		try {
			JsonObject object = new JsonObject(data);

			TaskHolidayLoader loader = TaskHolidayLoader.getInstance();
			// A missing or mistyped field throws while the info is being built, so nothing is
			// added.
			TaskHolidayInfo hinfo = new TaskHolidayInfo(object.getString(NAME));
			hinfo.setBaseDay(object.getString(BASEDAY));
			hinfo.setType(object.getString(TYPE));
			hinfo.setStart(object.getInt(START));
			hinfo.setEnd(object.getInt(END));

			loader.addHoliday(hinfo);

			json.putInt("status", HttpURLConnection.HTTP_OK);
			json.put("message", "");
			json.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				json.putInt("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
				json.put("message", e.getMessage());
				// getErrorCode receives a table from known exception messages to codes, together
				// with 1040502 for this operation. A duplicate name and a clash with a group name
				// each have their own entry.
				JsonObject e_mapping = new JsonObject();
				e_mapping.putInt("name is already exist", 1040503);
				e_mapping.putInt("TaskHoliday name must not be same with TaskHolidayGroup", 1040509);
				json.putInt("errorCode", getErrorCode(e_mapping, e, 1040502));
			} catch (JsonException e1) {
			}
		}

		return json;
	}

	/**
	 * 요청된 json 메세지 형태로 기존 키의 태스크 휴일정보를 수정한다.
	 * 
	 * @fn updateHoliday
	 * @param data 요청 JSON 문자열
	 * @return 처리 결과 JSON
	 */
	public JsonObject updateHoliday(String data) {
		JsonObject json = new JsonObject();

		try {
			JsonObject object = new JsonObject(data);

			TaskHolidayLoader loader = TaskHolidayLoader.getInstance();
			String name = object.getString(NAME);
			// The existing entry is named by the ODLKEY field while the replacement is built from
			// NAME, so the loader gets the old key and the new object separately.
			String key = object.getString(ODLKEY);
			TaskHolidayInfo hinfo = new TaskHolidayInfo(name);
			hinfo.setBaseDay(object.getString(BASEDAY));
			hinfo.setType(object.getString(TYPE));
			hinfo.setStart(object.getInt(START));
			hinfo.setEnd(object.getInt(END));

			loader.updateHoliday(key, hinfo);

			json.putInt("status", HttpURLConnection.HTTP_OK);
			json.put("message", "");
			json.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				json.putInt("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
				json.put("message", e.getMessage());
				JsonObject e_mapping = new JsonObject();
				e_mapping.putInt("name is already exist", 1040503);
				e_mapping.putInt("TaskHoliday name must not be same with TaskHolidayGroup", 1040509);
				// The message table is the same as in addHoliday, but 1040506 is passed as this
				// operation's code.
				json.putInt("errorCode", getErrorCode(e_mapping, e, 1040506));
			} catch (JsonException e1) {
			}
		}

		return json;
	}

	/**
	 * 요청된 JSON 문자열의 이름 목록에 해당하는 태스크 휴일정보를 삭제한다.
	 * 
	 * @fn deleteHolidays
	 * @param data 요청 JSON 문자열
	 * @return 처리 결과 JSON
	 */
	public JsonObject deleteHolidays(String data) {
		JsonObject json = new JsonObject();
		try {
			JsonObject object = new JsonObject(data);
			JsonArray array = object.getJsonArray(NAME);
			// NAME must hold an array of names here, not a string. An empty array yields an empty
			// names array that is still handed to the loader, and ["a","b"] becomes {"a","b"} in
			// the same order.
			String[] names = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				names[i] = array.getString(i);
			}

			TaskHolidayLoader loader = TaskHolidayLoader.getInstance();
			loader.removeHolidays(names);

			json.putInt("status", HttpURLConnection.HTTP_OK);
			json.put("message", "");
			json.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				json.putInt("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
				json.put("message", e.getMessage());
				JsonObject e_mapping = new JsonObject();
				e_mapping.putInt("name is already exist", 1040503);
				// Only the duplicate-name message has an entry for deletion; 1040505 is passed as
				// this operation's code.
				json.putInt("errorCode", getErrorCode(e_mapping, e, 1040505));
			} catch (JsonException e1) {
			}
		}
		return json;
	}

}
