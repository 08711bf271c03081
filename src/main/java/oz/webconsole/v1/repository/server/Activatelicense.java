/*
 * Handles a PUT that re-checks the server licence. The caller must first pass the repository's
 * isCheckAdmin test, with sID given as both arguments. LicenseHandler.checkEx then validates the
 * configured licence file with the LicenseManager key and option, and any non-empty message it
 * returns counts as failure. Success replies with status 200 and errorCode 0. Any exception
 * becomes status 500 with its message and a code from getErrorCode, whose fallback is 1090002.
 */
package oz.webconsole.v1.repository.server;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.license.LicenseManager;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.server.LicenseHandler;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Activatelicense extends BaseRestService {
	private static final OZLog logger = OZLogManager
 	   .getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Activatelicense");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp){
		if (req.getMethod().equals("PUT")) {
			sendAsJson(resp , activeteLicense(req));
		}
	}
	
	public String activeteLicense(OZHttpServletRequest req){
		JsonObject result = new JsonObject();
		try{
			// The privilege check runs first, so a non-admin never reaches the licence check; it
			// throws ApiException 1010206 instead.
			if(!OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryUser().isCheckAdmin(sID, sID)){
				throw new ApiException(1010206, "you do not have administrative privileges");
			}

			String errmsg = LicenseHandler.checkEx(ResourceManager.getInstance().getPathProperties().getLicenseFileName(), LicenseManager.getCheckKey(),LicenseManager.getCheckOption(), 1, null);
			if(!StringUtil2.isEmpty(errmsg))
				throw new ApiException(1090002, errmsg);		
			
			result.putInt("status", 200);
			result.put("message", "");
			result.putInt("errorCode", 0);
		} catch(Exception e) {
			logger.error(e);
			int errorCode = getErrorCode(e,new Hashtable(), 1090002);

			try{
				result.putInt("status", 500);
				result.put("message", e.getMessage());
				result.putInt("errorCode", errorCode);
			} catch(JsonException te){
			}
		}

		return result.toString();
	}

}
