/*
 * Answers GET requests with every user the configured repository returns, as JSON. Each user
 * becomes an object in a "result" array, sent with status, message and errorCode. On failure the
 * reply holds only the error fields.
 */
package oz.webconsole.v1.repository.user;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;

public class Userinfolist extends BaseRestService {

	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Userinfolist");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {

		// Only GET produces a response; other methods return without writing anything.
		if (req.getMethod().equals("GET")) {
			String jsonRes = getUserInfoList(req);
			sendAsJson(res, jsonRes);
		}
	}


	/**
	 * Desc : 유저정보 리스트를 반환한다.
	 */

	public String getUserInfoList(OZHttpServletRequest req) {

		JsonObject jsonObject = new JsonObject();
		// These locals are read only in the catch block; the success path writes literal values.
		int status = 200; //success
		int errorCode = 0;
		String message = "";
		try {
			// get repository handler
			IOZUserInfoList users = OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryUser().getUserInfoList(sID);

			/** 반환 값 예시
			 result : [
			 {
				 "id": "oz",
				 "pwd": "",
				 "name": "oz",
				 "pID": "sys_group",
				 "pName": "sys_group",
				 "desc": "",
				 "updateUserTime": 10106,
				 "sessionID": "oz",
				 "loginEnabled": true,
				 "loginIP": "",
				 "lastLoginTime": 1409116588539,
				 "perm": 7,
				 "allowip": "",
				 "isItem": true
			 }
			 ],
			 "status" : 200,
			 "message" : "",
			 "errorCode" : 0
			 * */
			int i = 0;
			// The index i counts up from 0, so the array keeps the order that getUserInfos yields.
			JsonArray jsonArray = new JsonArray();
			for (IOZUserInfo user : users.getUserInfos()) {
				JsonObject jo = new JsonObject();
				jo.put("id", user.getUserID());
				// The password and session id are never copied from the user: both go out as empty
				// strings, and isItem is always true.
				jo.put("pwd", "");
				jo.put("name", user.getUserName());
				jo.put("pID", user.getGroupID());
				jo.put("pName", user.getGroupName());
				jo.put("desc", user.getDesc());
				jo.put("updateUserTime", user.getUpdateUserTime());
				jo.put("sessionID", "");
				jo.put("loginEnabled", user.isLoginEnabled());
				jo.put("loginIP", user.getLoginIP());
				jo.put("lastLoginTime", user.getLastLoginTime());
				// perm is written with putInt, so it appears as a JSON number.
				jo.putInt("perm", user.getPerm());
				jo.put("allowip", user.getAllowip());
				jo.put("isItem", true);
				jsonArray.put(i++, jo);
			}
			// The status fields are written after the array, so a failure while building users
			// leaves no result key in the reply.
			jsonObject.put("result", jsonArray);
			jsonObject.putInt("status", 200);
			jsonObject.put("message", "");
			jsonObject.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e);

			try {
				Hashtable ht = new Hashtable();
				// The error code comes from getErrorCode with the exception and 1010104; the
				// message is the exception's own message.
				errorCode = getErrorCode(e, ht, 1010104);
				status = 500;
				message = e.getMessage();
				jsonObject.putInt("status", status);
				jsonObject.put("message", message);
				jsonObject.putInt("errorCode", errorCode);
			} catch (JsonException ignored) {
			}
		}
		// Returned as a string for call to send; on a JsonException in the error path, the reply
		// may lack some fields.
		return jsonObject.toString();
	}

}
