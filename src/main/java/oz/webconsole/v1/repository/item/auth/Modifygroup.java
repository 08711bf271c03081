/*
 * Applies a batch of group permission changes to repository items, sent as a PUT whose JSON body
 * has a "req" array of entries with iID, gID and perm. modifyGroupAuth first validates every entry
 * and copies it into parallel arrays, then calls the repository once per entry and records each
 * outcome separately. A malformed body or a blank ID fails the whole request with status 500
 * before any change is made. Once the change loop starts, a failing entry only marks its own
 * result object, and the envelope stays at status 200.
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

public class Modifygroup extends BaseRestService {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Modifygroup");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		if (req.getMethod().equals("PUT")) {
			String responseTxt = modifyGroupAuth(req);
			sendAsJson(res, responseTxt);
		}
	}

	@SuppressWarnings("unchecked")
	public String modifyGroupAuth(OZHttpServletRequest req) {
		// The caller's remote address is passed to the repository as the user making each change.
		String user = req.getRemoteAddr();
		String body = getBody(req);
		JsonObject json = new JsonObject();

		try {
			JsonObject jsonObject = new JsonObject(body);

			validParameter(jsonObject.getJsonArray("req"), new String[] { "iID", "gID", "perm" });

			JsonArray jsonArray = jsonObject.getJsonArray("req");

			String[] iIDs = new String[jsonArray.length()]; // 오브젝트IDs
			String[] gIDs = new String[jsonArray.length()]; // 그룹IDs
			int[] perm = new int[jsonArray.length()]; // 권한 IntIDs
			// Every entry is checked before any modify call. A blank gID in the third entry
			// therefore rejects the whole batch, even when the first two entries are valid.
			for (int i = 0; i < jsonArray.length(); i++) {
				JsonObject j = jsonArray.getJsonObject(i);
				iIDs[i] = j.getString("iID");
				gIDs[i] = j.getString("gID");
				perm[i] = j.getInt("perm");

				if (StringUtil2.isBlank(iIDs[i])) {
					throw new ApiException(1020223, "empty value not allowed as an variable: iID");
				}
				if (StringUtil2.isBlank(gIDs[i])) {
					throw new ApiException(1010317, "empty value not allowed as an variable: gID");
				}
			}

			OZRepositoryAdapterManager ozRepositoryAdapterManager = OZRepositoryAdapterFactory.getInstance();

			JsonArray result = new JsonArray();
			for (int i = 0; i < iIDs.length; i++) {
				JsonObject j = new JsonObject();
				boolean isResult = false;
				try {
					// The auth group adapter is fetched from the manager again for each entry.
					isResult = ozRepositoryAdapterManager.getOZRepositoryAuthGroupItem().modifyItemGroupAuth(sID, gIDs[i], iIDs[i], perm[i], user);
					j.put("errorMsg", "");
				} catch (Exception e) {
					if (e instanceof RepositoryException) {
						RepositoryException re = (RepositoryException) e;
						// Repository error 10702009 is reported as 1020221. Every other failure,
						// whether from the repository or not, is reported as 1020404.
						if (re.getErrorCode() == 10702009) {
							j.putInt("errorCode", 1020221);
						} else {
							j.putInt("errorCode", 1020404);
						}
					} else {
						j.putInt("errorCode", 1020404);
					}
					// The exception message goes through stripAfterDoubleSlash before it is
					// returned to the client in errorMsg.
					String msg = StringUtil2.stripAfterDoubleSlash(e.getMessage());
					j.put("errorMsg", msg);
				}
				// Here id carries the item ID. A failed entry with iID "a" and gID "g1" yields id
				// "a", gID "g1", isResult false, and its errorCode and errorMsg.
				j.put("id", iIDs[i]);
				j.put("gID", gIDs[i]);
				j.put("isResult", isResult);
				result.put(i, j);
			}

			json.put("result", result);
			json.putInt("status", 200);
			json.put("message", "");
			json.putInt("errorCode", 0);
		} catch (Exception ex) {
			logger.error(ex);
			// This branch covers only failures before the per-entry loop or while building the
			// envelope, such as body parsing, validParameter or a blank ID.
			int errorCode = getErrorCode(ex, new Hashtable<String, String>(), 1020404);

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
