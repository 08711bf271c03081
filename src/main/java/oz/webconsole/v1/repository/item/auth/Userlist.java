/*
 * Lists the users that hold permissions on one repository item, answering GET requests with a JSON
 * envelope. call sends GET requests to getUserlist. getUserlist requires a non-blank iID, passes
 * it with the perm value to the repository and emits one JSON object per user. Any failure is
 * caught inside getUserlist and returned as a status 500 envelope with an error code.
 */
package oz.webconsole.v1.repository.item.auth;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.RepositoryAuthInfoAccess;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Userlist extends BaseRestService {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Userlist");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		if (req.getMethod().equals("GET")) {
			String responseTxt = getUserlist(req);
			sendAsJson(res, responseTxt);
		}
	}

	public String getUserlist(OZHttpServletRequest req) {
		String iID = getParameter(req, "iID");
		int perm = StringUtil2.parseIntOrZero(getParameter(req, "perm"));
		IOZUserInfoList userInfoList;
		boolean async = true;
		JsonObject json = new JsonObject();
		try {
			if (StringUtil2.isBlank(iID)) {
				// A blank iID is rejected with code 1020223, and the rejection goes through the
				// same catch as repository failures.
				throw new ApiException(1020223, "empty value not allowed as an variable: iID");
			}

			// The adapter from getOZRepositoryAuthGroupItem is cast to RepositoryAuthInfoAccess to
			// reach listUserInfos. A failed cast also lands in the catch below.
			userInfoList = ((RepositoryAuthInfoAccess) OZRepositoryAdapterFactory.getInstance().getOZRepositoryAuthGroupItem()).listUserInfos(sID, iID, perm, async);

			JsonArray result = new JsonArray();
			int index = 0;
			IOZUserInfo[] userInfos = userInfoList.getUserInfos();
			for (IOZUserInfo userInfo : userInfos) {
				JsonObject j = new JsonObject();
				j.put("id", userInfo.getUserID());
				// pwd and sessionID are always sent as empty strings, so no password or session
				// value is taken from the user info.
				j.put("pwd", "");
				j.put("name", userInfo.getUserName());
				j.put("pID", userInfo.getGroupID());
				j.put("pName", userInfo.getGroupName());
				j.put("desc", userInfo.getDesc());
				j.put("updateUserTime", userInfo.getUpdateUserTime());
				j.put("sessionID", "");
				j.put("loginEnabled", userInfo.isLoginEnabled());
				j.put("loginIP", userInfo.getLoginIP());
				j.put("lastLoginTime", userInfo.getLastLoginTime());
				j.putInt("perm", userInfo.getPerm());
				j.put("allowip", userInfo.getAllowip());
				// Every user entry is flagged isItem, while group entries carry isContainer.
				j.put("isItem", true);
				result.put(index++, j);
			}

			json.put("result", result);
			json.putInt("status", 200);
			json.put("message", "");
			json.putInt("errorCode", 0);
		} catch (Exception ex) {
			logger.error(ex);
			// getErrorCode picks the reported code, with 1020403 passed in as the default.
			int errorCode = getErrorCode(ex, new Hashtable<String, String>(), 1020403);

			try {
				json.putInt("status", 500);
				json.put("message", ex.getMessage());
				json.putInt("errorCode", errorCode);
			} catch (JsonException ignore) {
			}
		}

		return json.toString();
	}
}
