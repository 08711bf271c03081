/*
 * Lists the groups that hold permissions on one repository item, answering GET requests with a
 * JSON envelope. call sends GET requests to getGrouplist. getGrouplist reads iID and perm from the
 * request, asks the repository auth adapter for the matching groups and turns each group into a
 * JSON object. Any failure inside getGrouplist, including a blank iID, is caught there and
 * reported as status 500 with an error code, so a GET always receives a JSON body.
 */
package oz.webconsole.v1.repository.item.auth;

import com.forcs.log4oz.OZLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.RepositoryAuthInfoAccess;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Grouplist extends BaseRestService {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Grouplist");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		// Requests with any other method fall through, and this code writes no response for them.
		if (req.getMethod().equals("GET")) {
			String responseTxt = getGrouplist(req);
			sendAsJson(res, responseTxt);
		}
	}

	public String getGrouplist(OZHttpServletRequest req) {
		String iID = getParameter(req, "iID");
		int perm = StringUtil2.parseIntOrZero(getParameter(req, "perm"));
		IOZGroupInfoList groupInfoList;
		boolean async = true;
		JsonObject json = new JsonObject();

		try {
			// The check sits inside the try so that its ApiException reaches the shared catch and
			// becomes a 500 envelope carrying code 1010317.
			if (StringUtil2.isBlank(iID)) {
				throw new ApiException(1010317, "empty value not allowed as an variable: iID");
			}

			groupInfoList = ((RepositoryAuthInfoAccess) OZRepositoryAdapterFactory.getInstance().getOZRepositoryAuthGroupItem()).listGroupInfos(sID, iID, perm, async);

			JsonArray result = new JsonArray();
			int index = 0;
			IOZGroupInfo[] groupInfos = groupInfoList.getGroupInfos();
			for (IOZGroupInfo groupInfo : groupInfos) {
				JsonObject j = new JsonObject();
				j.put("id", groupInfo.getGroupID());
				j.put("name", groupInfo.getGroupName());
				j.put("pID", groupInfo.getParentGroupID());
				j.put("desc", groupInfo.getDesc());
				j.put("time", groupInfo.getUpdateTime());
				// gASize tells the client how many numbered admin pairs follow. For two admins the
				// object gains gAID1, gAName1, gAID2 and gAName2.
				j.putInt("gASize", groupInfo.getGroupAdminList().size());
				int i = 1;
				// group admins are written as numbered gAID/gAName pairs starting at 1
				HashMap tmp = groupInfo.getGroupAdminList();
				// The keys come from a HashMap, so which admin gets number 1 follows the map's
				// iteration order, not any sorting.
				Iterator it = tmp.keySet().iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					String value = (String) tmp.get(key);
					j.put("gAID" + i, key);
					j.put("gAName" + i, value);
					i++;
				}
				j.putInt("perm", groupInfo.getPerm());
				// Every group entry is flagged as a container. The user listing marks its entries
				// with isItem instead.
				j.put("isContainer", true);
				result.put(index++, j);
			}

			json.put("result", result);
			json.putInt("status", 200);
			json.put("message", "");
			json.putInt("errorCode", 0);
		} catch (Exception ex) {
			logger.error(ex);
			// getErrorCode chooses the code reported for this exception, with 1020405 passed in as
			// the default.
			int errorCode = getErrorCode(ex, new Hashtable<String, String>(), 1020405);

			try {
				json.putInt("status", 500);
				json.put("message", ex.getMessage());
				json.putInt("errorCode", errorCode);
			} catch (JsonException ignore) {
				// If even the error envelope cannot be built, only a stack trace is printed, and
				// the partly filled json is still returned.
				ex.printStackTrace();
			}
		}

		return json.toString();
	}
}
