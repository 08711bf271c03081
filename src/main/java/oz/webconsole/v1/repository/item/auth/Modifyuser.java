/*
 * Applies a batch of user permission changes to repository items, sent as a PUT whose JSON body
 * has a "req" array of entries with uID, iID and perm. modifyUserAuth validates all entries into
 * parallel arrays before calling the repository once per entry. A parse failure or a blank ID
 * rejects the whole request with status 500 before anything changes. Per-entry failures are turned
 * into error codes by matching phrases in the exception message and are recorded in that entry's
 * result, while the envelope keeps status 200.
 */
package oz.webconsole.v1.repository.item.auth;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repository.RepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Modifyuser extends BaseRestService {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Modifyuser");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		if (req.getMethod().equals("PUT")) {
			String responseTxt = modifyUserAuth(req);
			sendAsJson(res, responseTxt);
		}
	}

	@SuppressWarnings("unchecked")
	public String modifyUserAuth(OZHttpServletRequest req) {
		// The caller's remote address is passed to the repository as the user making each change.
		String user = req.getRemoteAddr();
		String body = getBody(req);
		JsonObject json = new JsonObject();
		try {
			JsonObject jsonObject = new JsonObject(body);

			validParameter(jsonObject.getJsonArray("req"), new String[] { "uID", "iID", "perm" });

			JsonArray jsonArray = jsonObject.getJsonArray("req");

			String[] uIDs = new String[jsonArray.length()]; // 유저IDs
			String[] iIDs = new String[jsonArray.length()]; // 오브젝트IDs
			int[] perm = new int[jsonArray.length()]; // 권한 IntIDs
			// Validation completes for all entries first, so one blank uID or iID anywhere in the
			// array stops the batch before any change is made.
			for (int i = 0; i < jsonArray.length(); i++) {
				JsonObject j = jsonArray.getJsonObject(i);
				uIDs[i] = j.getString("uID");
				iIDs[i] = j.getString("iID");
				perm[i] = j.getInt("perm");

				if (StringUtil2.isBlank(uIDs[i])) {
					throw new ApiException(1010407, "empty value not allowed as an variable: uID");
				}
				if (StringUtil2.isBlank(iIDs[i])) {
					throw new ApiException(1020223, "empty value not allowed as an variable: iID");
				}
			}

			OZRepositoryAdapterManager ozrAdapterManager = OZRepositoryAdapterFactory.getInstance();

			JsonArray result = new JsonArray();
			for (int i = 0; i < iIDs.length; i++) {
				JsonObject j = new JsonObject();
				boolean isResult = false;
				try {
					isResult = ozrAdapterManager.getOZRepositoryAuthUserItem().modifyItemUserAuth(sID, uIDs[i], iIDs[i], perm[i], user);
					j.put("errorMsg", "");
				} catch (Exception e) {
					// the repository reports the reason only in the message text
					if (e instanceof RepositoryException) {
						// indexOf > 0 matches only when the phrase appears after the first
						// character, so a message that starts with the phrase falls through to
						// 1020402. The phrases are tested in order, and the first match wins.
						if (e.getMessage().indexOf("guest account is not changable") > 0) {
							j.putInt("errorCode", 1010424);
						} else if (e.getMessage().indexOf("admin account is not changable") > 0) {
							j.putInt("errorCode", 1010209);
						} else if (e.getMessage().indexOf("is not permission by item") > 0) {
							j.putInt("errorCode", 1020221);
						} else {
							j.putInt("errorCode", 1020402);
						}
					} else {
						j.putInt("errorCode", 1020402);
					}
					// The message passes through stripAfterDoubleSlash before it is returned in
					// errorMsg.
					String msg = StringUtil2.stripAfterDoubleSlash(e.getMessage());
					j.put("errorMsg", msg);
				}
				// Unlike the group version, id here carries the user ID and iID carries the item.
				j.put("id", uIDs[i]);
				j.put("iID", iIDs[i]);
				j.put("isResult", isResult);
				result.put(i, j);
			}

			json.put("result", result);
			json.putInt("status", 200);
			json.put("message", "");
			json.putInt("errorCode", 0);
		} catch (Exception ex) {
			logger.error(ex);
			// Only failures outside the per-entry loop reach this point, reported with 1020402
			// passed in as the default code.
			int errorCode = getErrorCode(ex, new Hashtable<String, String>(), 1020402);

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
