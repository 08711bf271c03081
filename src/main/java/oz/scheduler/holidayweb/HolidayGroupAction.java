/*
 * Serves holiday-group requests: one lookup that also answers for a root id, plus create, update
 * and delete, all through the TaskHolidayLoader singleton. A group is stored by name and holds
 * references, which are holiday names resolved against the loader's holiday map when the group is
 * read. Replies take the same shape as in the holiday handlers. On success they carry status 200,
 * an empty message and errorCode 0. On failure the exception is logged and they carry status 500,
 * the exception message and a code.
 */
package oz.scheduler.holidayweb;

import com.forcs.log4oz.OZLog;

import java.net.HttpURLConnection;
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
 * 휴일 그룹 조회, 생성, 수정, 삭제 동작 설명
 */
public class HolidayGroupAction extends BaseHandler {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".HolidayGroup");

	/**
	 * 요청된 id 형태로 태스크 휴일 그룹 정보를 반환받는다.
	 * id 가 "/" 이면 등록된 모든 휴일정보를 반환한다.
	 * 
	 * @fn getHolidayGroup
	 * @param id 휴일 그룹 이름 또는 "/"
	 * @return 휴일 그룹 정보와 처리 결과 JSON
	 */
	public JsonObject getHolidayGroup(String id) {
		JsonObject json = new JsonObject();
		try {

			TaskHolidayLoader loader = TaskHolidayLoader.getInstance();
			JsonArray items = new JsonArray();
			OZMap holidays = loader.getHolidays();

			// The id "/" stands for the root node. It gets ID and NAME "/" and an empty parent,
			// and its HOLIDAY array lists every registered holiday, not the groups.
			if (id.equalsIgnoreCase("/")) {
				json.put(ID, "/");
				json.put(NAME, "/");
				json.put(KEY_PID, "");
				if (holidays == null) {
					holidays = new OZMap();
				}
				Iterator hd_it = holidays.keys();
				while (hd_it.hasNext()) {
					String hd_key = (String) hd_it.next();
					TaskHolidayInfo hinfo = (TaskHolidayInfo) holidays.get(hd_key);
					JsonObject obj = new JsonObject();
					obj.put(NAME, hinfo.getName());
					obj.put(BASEDAY, hinfo.getBaseDay());
					obj.put(TYPE, hinfo.getType());
					obj.putInt(START, hinfo.getStart());
					obj.putInt(END, hinfo.getEnd());
					items.put(obj);
				}
				json.put(HOLIDAY, items);
			} else {
				// For any other id, the group map is scanned with a case-insensitive key match. A
				// found group is given parent "/" so that it hangs under the root node; with no
				// match, the reply holds only the status fields.
				OZMap groups = loader.getHolidayGroups();

				if (groups == null) {
					groups = new OZMap();
				}

				Iterator it = groups.keys();
				while (it.hasNext()) {
					String key = (String) it.next();
					TaskHolidayGroupInfo hinfo = (TaskHolidayGroupInfo) groups.get(key);
					if (!key.equalsIgnoreCase(id)) {
						continue;
					} else {
						json.put(ID, hinfo.getName());
						json.put(NAME, hinfo.getName());
						json.put(KEY_PID, "/");

						// Each reference name is looked up in the holiday map and expanded to full
						// holiday details, keeping the order that getReferences returns. A group
						// with no references yields an empty HOLIDAY array.
						String[] eventlist = hinfo.getReferences();

						for (String child : eventlist) {
							TaskHolidayInfo itemInfo = (TaskHolidayInfo) holidays.get(child);
							JsonObject obj = new JsonObject();
							obj.put(NAME, itemInfo.getName());
							obj.put(BASEDAY, itemInfo.getBaseDay());
							obj.put(TYPE, itemInfo.getType());
							obj.putInt(START, itemInfo.getStart());
							obj.putInt(END, itemInfo.getEnd());
							items.put(obj);
						}

						json.put(HOLIDAY, items);
						break;
					}
				}
			}

			json.putInt("status", HttpURLConnection.HTTP_OK);
			json.put("message", "");
			json.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				json.putInt("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
				json.put("message", e.getMessage());
				// Every lookup failure uses the fixed code 1040512.
				json.putInt("errorCode", 1040512);
			} catch (JsonException e1) {
			}
		}

		return json;
	}

	/**
	 * 요청된 json 메세지 형태로 태스크 휴일그룹을 생성한다.
	 * 
	 * @fn addHolidayGroup
	 * @param data 요청 JSON 문자열
	 * @return 처리 결과 JSON
	 */
	public JsonObject addHolidayGroup(String data) {
		JsonObject json = new JsonObject();

		try {
			JsonObject object = new JsonObject(data);
			TaskHolidayLoader loader = TaskHolidayLoader.getInstance();
			// group
			String groupname = object.getString("groupName");

			// add grop name
			TaskHolidayGroupInfo info = new TaskHolidayGroupInfo(groupname);
			// Only the name is taken from the request and no references are added here; the ITEM
			// list is read only by updateHolidayGroup.
			loader.addHolidayGroup(info);

			json.putInt("status", HttpURLConnection.HTTP_OK);
			json.put("message", "");
			json.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				json.putInt("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
				json.put("message", e.getMessage());
				JsonObject e_mapping = new JsonObject();
				// This table maps the duplicate-name message and the clash-with-holiday-name
				// message to their codes, with 1040508 passed for this operation.
				e_mapping.putInt("name is already exist", 1040509);
				e_mapping.putInt("HolidayGroup name must not be same with HoliydayItem", 1040503);
				json.putInt("errorCode", getErrorCode(e_mapping, e, 1040508));
			} catch (JsonException e1) {
			}
		}

		return json;
	}

	/**
	 * 요청된 json 메세지 형태로 태스크 휴일그룹정보를 수정한다.
	 * 
	 * @fn updateHolidayGroup
	 * @param data 요청 JSON 문자열
	 * @return 처리 결과 JSON
	 */
	public JsonObject updateHolidayGroup(String data) {
		JsonObject json = new JsonObject();

		try {
			JsonObject object = new JsonObject(data);
			TaskHolidayLoader loader = TaskHolidayLoader.getInstance();
			// group
			String groupname = object.getString("groupName");
			// ODLKEY names the group being replaced while groupName gives the name of the rebuilt
			// group. The loader receives the old key and the new object separately.
			String key = object.getString(ODLKEY);

			// add grop name
			TaskHolidayGroupInfo info = new TaskHolidayGroupInfo(groupname);
			// holiday items
			JsonArray holidays = object.getJsonArray(ITEM);
			// The group is rebuilt from scratch: each ITEM entry becomes a reference in array
			// order. An entry left out of ITEM is therefore not in the object passed to the
			// loader, and an empty ITEM array gives a group with no added references.
			for (int i = 0; i < holidays.length(); i++) {
				info.addReference(holidays.getString(i));
			}
			loader.updateHolidayGroup(key, info);

			json.putInt("status", HttpURLConnection.HTTP_OK);
			json.put("message", "");
			json.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				json.putInt("status", HttpURLConnection.HTTP_INTERNAL_ERROR);
				json.put("message", e.getMessage());
				JsonObject e_mapping = new JsonObject();
				// Besides the messages shared with addHolidayGroup, a missing-name message has its
				// own code 1040514; 1040510 is passed for this operation.
				e_mapping.putInt("name is not exist", 1040514);
				e_mapping.putInt("name is already exist", 1040509);
				e_mapping.putInt("HolidayGroup name must not be same with HoliydayItem", 1040503);
				json.putInt("errorCode", getErrorCode(e_mapping, e, 1040510));
			} catch (JsonException e1) {
			}
		}

		return json;
	}

	/**
	 * 요청된 JSON 문자열의 그룹명에 해당하는 태스크 휴일그룹을 삭제한다.
	 * 
	 * @fn deleteHolidayGroup
	 * @param data 요청 JSON 문자열
	 * @return 처리 결과 JSON
	 */
	public JsonObject deleteHolidayGroup(String data) {
		JsonObject json = new JsonObject();
		try {
			JsonObject object = new JsonObject(data);
			// group
			String groupname = object.getString("groupName");

			// remove grop name
			TaskHolidayLoader loader = TaskHolidayLoader.getInstance();
			// Deletes a single group named by groupName, unlike deleteHolidays, which takes an
			// array.
			loader.removeHolidayGroup(groupname);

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
				json.putInt("errorCode", getErrorCode(e_mapping, e, 1040511));
			} catch (JsonException e1) {
			}
		}
		return json;
	}
}
