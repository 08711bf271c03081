/*
 * Answers a GET request with a JSON object saying whether a user is an admin of a group. call
 * hands the request to isGroupAdmin, which reads uID and gID, asks the repository's group adapter,
 * and turns either the answer or any exception into a JSON string that call sends back.
 */
package oz.webconsole.v1.repository.user;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryGroup;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.exception.ApiException;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;
import oz.webconsole.util.StringUtil2;

public class Groupadmin extends BaseRestService {

	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Groupadmin");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {

		// Only GET is answered; any other method returns without writing a response from here.
		if (req.getMethod().equals("GET")) {
			String jsonRes = isGroupAdmin(req);
			sendAsJson(res, jsonRes);
		}
	}

	/**
	 * Desc : 사용자가 그룹 관리자인지 체크한다.
	 */
	public String isGroupAdmin(OZHttpServletRequest req) {
		String uID = getParameter(req, "uID");
		String gID = getParameter(req, "gID");

		boolean result = false;
		JsonObject rv = new JsonObject();
		int status = 200;
		int errorCode = 0;
		String message = "";
		try {
			// parameter check
			if (StringUtil2.isBlank(uID)) {
				// A blank uID is rejected before gID is checked, so when both are blank the
				// reported code is 1010407.
				throw new ApiException(1010407, "empty value not allowed as an variable: uID");
			}
			if (StringUtil2.isBlank(gID)) {
				throw new ApiException(1010317, "empty value not allowed as an variable: gID");
			}
			OZRepositoryGroup groupRepo = (OZRepositoryGroup) OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryGroup();
			result = groupRepo.isUserGroupAdmin(sID, uID, gID);
			/**
			{
			  "isResult" : true,
			  "status" : 200,
			  "errorCode" : 0,
			  "message" : ""
			}
			 */
			rv.put("isResult", result);
			rv.putInt("status", 200);
			rv.putInt("errorCode", 0);
			rv.put("message", "");
		} catch (Exception e) {
			logger.error(e);
			Hashtable ht = new Hashtable();
			// getErrorCode derives the code from the exception, given ht and 1010311; every
			// failure reports status 500, and the JSON then has no isResult key.
			errorCode = getErrorCode(e, ht, 1010311);
			try {
				status = 500;
				message = e.getMessage();
				rv.putInt("status", status);
				rv.putInt("errorCode", errorCode);
				rv.put("message", message);
			} catch (JsonException ignored) {
			}
		}
		return rv.toString();

	}
}
