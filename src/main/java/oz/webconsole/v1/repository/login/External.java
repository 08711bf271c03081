/*
 * Answers a GET with whether the repository's user adapter, cast to OZRepositoryUser, reports
 * external login. The reply carries isResult, status 200, an empty message and errorCode 0. Any
 * exception is logged and replaced by status 500 with the exception message and the fixed code
 * 1000012.
 */
package oz.webconsole.v1.repository.login;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryUser;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class External extends BaseRestService{
	private static final OZLog logger = OZLogManager
			.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".External");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		// Other HTTP methods receive nothing from this handler.
		if (req.getMethod().equals("GET")) {
			sendAsJson(resp, getExternalLogin(req));
		}
	}

	public String getExternalLogin(OZHttpServletRequest req) {
		JsonObject result = new JsonObject();
		try {
			// The cast throws ClassCastException if the configured user adapter is another type,
			// and the catch turns that into the 1000012 reply.
			boolean isResult = ((OZRepositoryUser)OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryUser()).isExternalLogin();
			result.put("isResult", isResult);
			result.putInt("status", 200);
			result.put("message", "");
			result.putInt("errorCode", 0);
		} catch (Exception e) {
			logger.error(e);
			int errorCode = 1000012;
			try {
				result.putInt("status", 500);
				result.put("message", e.getMessage());
				result.putInt("errorCode", errorCode);
			} catch (JsonException te) {
			}
		}

		return result.toString();
	}
}
