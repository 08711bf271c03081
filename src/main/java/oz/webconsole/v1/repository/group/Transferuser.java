/*
 * Handles PUT requests that move a batch of users into one target group, and answers with a JSON
 * result for each user. call passes PUT requests to transferUer. transferUer reads new_gID and a
 * req array of uID/gID pairs from the body, looks up the target group once, then checks and
 * transfers each user in turn through the repository group adapter. Exceptions from the transfer
 * call are recorded in that user's entry and the batch goes on. Any other exception turns the
 * whole reply into status 500.
 */
package oz.webconsole.v1.repository.group;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryGroup;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryGroup;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Transferuser extends BaseRestService {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Transferuser");

	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		String method = request.getMethod();


		// Only PUT is answered; other methods return without writing a response here.
		if (method.equals("PUT")) {
			String result = transferUer(request);
			sendAsJson(response, result);
		}
	}

	public String transferUer(OZHttpServletRequest request)
	{
		// The caller's address goes with every transferUser and removeGroupAdmin call below.
		String sIP = request.getRemoteAddr();
		String body = getBody(request);

		JsonObject res = new JsonObject();

		try {

			// A body parse failure or a blank new_gID ends in the outer catch, which gives status
			// 500 and no per-user results.
			JsonObject jobj = new JsonObject(body);

			String src_gID = null;
			String new_gID = jobj.getString("new_gID");

			if (StringUtil2.isBlank(new_gID))
				throw new ApiException(1010317, "empty value not allowed as an variable: new_gID");

			JsonArray jrequests = jobj.getJsonArray("req");
			// Both arrays follow request order, so index i pairs a user with its source group, and
			// the same index places that user's entry in result.
			String[] userIDs = new String[jrequests.length()];
			String[] src_gIDs = new String[jrequests.length()];
			for (int i = 0; i < jrequests.length(); ++i) {
				JsonObject user = jrequests.get(i);
				userIDs[i] = user.getString("uID");
				src_gIDs[i] = user.getString("gID");
			}

			IOZRepositoryGroup rpg_iozgroup = OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryGroup();

			// Looked up once before the loop; every user is compared with this group and moved
			// into it.
			IOZGroupInfo newGroup = rpg_iozgroup.getGroupInfo(sID, new_gID);

			JsonArray result = new JsonArray();

			for (int i=0; i < userIDs.length; i++)
			{
				boolean isResult = false;

				JsonObject userObject = new JsonObject();

				// A blank uID is rejected without an errorCode field, while a blank gID below adds
				// errorCode 2010001.
				if (StringUtil2.isBlank(userIDs[i])) {

					userObject.put("id", userIDs[i]);
					userObject.put("isResult", false);
					userObject.put("errorMsg", "empty value not allowed as an variable: uID");
					result.put(i, userObject);

					continue;

				} else {
					if (StringUtil2.isBlank(src_gIDs[i])) {

						userObject.put("id", userIDs[i]);
						userObject.put("isResult", false);
						userObject.put("errorMsg", "empty value not allowed as an variable: gID");
						userObject.put("errorCode", 2010001);
						result.put(i, userObject);

						continue;
					}
				}

				src_gID = src_gIDs[i];

				//src path
				if (src_gID.equals(newGroup.getGroupID())) {
					userObject.put("id", userIDs[i]);
					userObject.put("isResult", true);
					userObject.put("errorMsg", "");
					userObject.put("errorCode", 0);

					result.put(i, userObject);

					continue;
				}


				// The limit counts bytes from getBytes in the platform default charset, so a
				// multibyte character counts more than once; group name sales with user bob gives
				// sales/bob, 9 bytes, well under 255.
				String newPath = newGroup.getGroupName() + "/" + userIDs[i];
				byte[] bb = newPath.getBytes();

				if (bb.length > 255) {
					userObject.put("id", userIDs[i]);
					userObject.put("isResult", false);
					userObject.put("errorMsg", "Full path(Group Name + User ID) is too long.");
					userObject.put("errorCode", 1010405);

					result.put(i, userObject);

					continue;
				}

				int errorCode = 0;

				try {
					// Group admin rights in the source group are removed only after a successful
					// transfer, so a failed move leaves them in place.
					isResult = ((OZRepositoryGroup)rpg_iozgroup).transferUser(sID, userIDs[i], new_gID, sIP);

					if ((isResult) && (((OZRepositoryGroup)rpg_iozgroup).isUserGroupAdmin(sID, userIDs[i], src_gIDs[i]))) {
						((OZRepositoryGroup)rpg_iozgroup).removeGroupAdmin(sID, userIDs[i], src_gIDs[i], sIP);
					}

					userObject.put("errorMsg", "");
					userObject.put("errorCode", 0);
				} catch (Exception e) {
					// Default failure code; an OZRepositoryException whose message contains
					// permission to group after its first character gets 1010314 instead.
					errorCode = 1010404;
					if ((e instanceof OZRepositoryException)) {
						if (e.getMessage().indexOf("permission to group") > 0) {
							errorCode = 1010314;
						}

					}
					userObject.put("errorCode", errorCode);

					isResult = false;
					userObject.put("errorMsg", StringUtil2.stripAfterDoubleSlash(e.getMessage()));
				}

				// id and isResult are set after the try, so both the success path and the
				// caught-failure path write them.
				userObject.put("id", userIDs[i]);
				userObject.put("isResult", isResult);
				result.put(i, userObject);
			}


			res.put("result", result);
			res.put("status", 200);
			res.put("message", "");
			res.put("errorCode", 0);

		} catch (Exception e)
		{
			logger.error(e);
			Hashtable msgMap = new Hashtable();

			// 1010404 is the fallback code passed to getErrorCode.
			int errorCode = getErrorCode(e, msgMap, 1010404);
			// A JsonException while writing the error reply is ignored, so the reply may lack
			// these fields.
			try {
				res.put("status", 500);
				res.put("message", e.getMessage());
				res.put("errorCode", errorCode);
			} catch (JsonException je) {
			}

		}
		return res.toString();
	}
}
