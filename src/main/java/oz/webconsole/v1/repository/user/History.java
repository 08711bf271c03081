/*
 * Returns one page of user activity history as JSON for a GET request. call passes the request to
 * getHistory, which requires page and per_page, hands them with the optional filters to the
 * repository's user adapter, and copies each returned entry into a JSON array under result. Any
 * exception, including a blank page or per_page, is logged and reported as status 500 with an
 * error code and message instead of a result.
 */
package oz.webconsole.v1.repository.user;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryUser;
import oz.framework.repositoryex.info.IOZUserHistoryInfo;
import oz.framework.repositoryex.info.IOZUserHistoryInfoList;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;
import oz.webconsole.util.StringUtil2;

public class History extends BaseRestService {

	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".History");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {

		// Non-GET requests get no response written by this method.
		if (req.getMethod().equals("GET")) {
			String jsonRes = getHistory(req);
			sendAsJson(res, jsonRes);
		}
	}

	/**
	 * Desc : 이력 정보를 반환한다.
	 */
	public String getHistory(OZHttpServletRequest req) {
		// parameters
		/**
		 uID         사용자 아이디
		 sDate       시작 날자
		 eDate       종료 날자
		 type      task category
		 ip          ip
		 page        페이지
		 per_page    페이지 사이즈
		 */
		String uID = getParameter(req, "uID");
		String sDate = getParameter(req, "sDate");
		String eDate = getParameter(req, "eDate");
		// The task-category filter arrives as the request parameter taskCategory and is passed on
		// as type.
		String type = getParameter(req, "taskCategory");
		String ip = getParameter(req, "ip");
		String page = getParameter(req, "page");
		String per_page = getParameter(req, "per_page");

		JsonObject jsonObject = new JsonObject();

		int status = 200; //success
		int errorCode = 0;
		String message = "";

		try {
			// parameter check
			if (StringUtil2.isBlank(page)) {
				throw new ApiException(2010001, "empty value not allowed as an variable: page");
			}
			if (StringUtil2.isBlank(per_page)) {
				throw new ApiException(2010001, "empty value not allowed as an variable: per_page");
			}
			// get repository handler
			OZRepositoryUser sysRepo = (OZRepositoryUser) OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryUser();
			IOZUserHistoryInfoList histories = sysRepo.getUserHistory(sID, uID, sDate, eDate, type, ip, page, per_page);

			/** 반환 값 예시
			 result : [
			 {
				 "createDate": 1409033078991,
				 "taskCategory": "PERMISSION",
				 "taskContent": "rid=100, rname=CONTACT, uid=admin, aft_type=1, aft_read=true, aft_execut=false, aft_delete=fa lse, aft_modify=false, aft_catread=false, aft_catmodify=false, aft_dept=0, aft_admin=false, aft_reserve1=false, bef_type=1, bef_read=true, bef_exe cut=false, bef_delete=false, bef_modify=false, bef_catread=false, bef_catmodify=false, bef_dept=0, bef_admin=false, bef_reserve1=false",
				 "ip": "0:0:0:0:0:0:0:1",
				 "uID": "admin"
			 }
			 ],
			 "status" : 200,
			 "errorCode" : 0,
			 "message" : ""
			 }**/
			int i = 0;
			// i gives each entry the next array index from 0, so the array keeps the repository's
			// order; an empty list still yields a result key holding an empty array.
			JsonArray jsonArray = new JsonArray();
			for (IOZUserHistoryInfo user : histories.getUserHistoryInfos()) {
				JsonObject jo = new JsonObject();
				jo.put("createDate", user.getCreateDate());
				jo.put("taskCategory", user.getTaskCategory());
				jo.put("taskContent", user.getTaskContent());
				jo.put("ip", user.getIp());
				jo.put("uID", user.getUserid());
				jsonArray.put(i++, jo);
			}
			jsonObject.put("result", jsonArray);
			jsonObject.putInt("status", 200);
			jsonObject.putInt("errorCode", 0);
			jsonObject.put("message", "");
		} catch (Exception e) {
			logger.error(e);

			Hashtable ht = new Hashtable();
			// Both blank-parameter checks share code 2010001; 1090005 is handed to getErrorCode
			// with the exception, and a JsonException while writing the error fields is dropped,
			// leaving whatever keys were already put.
			errorCode = getErrorCode(e, ht, 1090005);
			try {
				status = 500;
				message = e.getMessage();
				jsonObject.putInt("status", status);
				jsonObject.putInt("errorCode", errorCode);
				jsonObject.put("message", message);
			} catch (JsonException ignored) {
			}
		}
		return jsonObject.toString();
	}

}
