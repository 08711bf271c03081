/*
 * On GET, triggers a full repository reload through OZRepositoryAdapterFactory and answers with a
 * JSON object holding result plus the usual status, errorCode and message fields.
 */
package oz.webconsole.v1.config.server;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Repositoryreload extends BaseRestService {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Repositoryreload");

	public Repositoryreload() {
	}

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {

		// A GET changes server state here; other methods do nothing.
		if (req.getMethod().equalsIgnoreCase("GET")) {
			sendAsJson(res, getRepositoryReload(req));
		}
	}

	public String getRepositoryReload(OZHttpServletRequest req) {
		JsonObject out = new JsonObject();
		try {
			OZRepositoryAdapterFactory.reloadRepository();
			// result is the string "true", not a JSON boolean, and it is absent from the failure
			// response.
			out.put("result", "true");
			out.put("status", 200);
		    out.put("errorCode", 0);
		    out.put("message", "");
		}
		catch (Exception e) {
			logger.error(e);
			try {
				Hashtable errcodes = new Hashtable();
				// A failed reload comes back as status 500 with the code getErrorCode returns when
				// given an empty table and 1030104.
				int errCode = getErrorCode(e, errcodes, 1030104);
				out.put("status", 500);
				out.put("errorCode", errCode);
				out.put("message", e.getMessage());
			} catch (JsonException e1) {

			}

		}

		return out.toString();
	}
}
