/*
 * Answers a GET with a summary of server state and licensed features. It reports the repository
 * type string, the number of HTML5 SVG viewer aliases, an active handler count and the total
 * checked-out database connections across all pools. It also gives YES or NO for four
 * LicenseHandler feature flags, with all keys taken from Const. Any exception is logged and
 * answered with status 500, its message and code 1050006.
 */
package oz.webconsole.v1.repository.server;

import com.forcs.log4oz.OZLog;

import oz.framework.db.ConnectionPoolStatus;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.LicenseHandler;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Licensesummary extends BaseRestService {
	private static final OZLog logger = OZLogManager
 	   .getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Licensesummary");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp){
		if (req.getMethod().equals("GET")) {
			sendAsJson(resp , getServceinfo(req));
		}
	}
	
	public String getServceinfo(OZHttpServletRequest req){
		JsonObject result = new JsonObject();
		try{
			ResourceManager res = ResourceManager.getInstance();
			OZRepositoryAdapterManager repositoryadmanager = OZRepositoryAdapterFactory.getInstance();
			String repostype  = repositoryadmanager.getRepositoryType();
			ConnectionPoolStatus[] status = res.getPoolManager().getPoolStatusList();
			int Checkout = 0;

			// Sums checked-out connections across every pool: pools with 2 and 3 checked out give
			// 5, and no pools give 0.
			for(ConnectionPoolStatus s : status) {
				 Checkout += (s.getCheckedOutConnectionCount());
			}

			result.put(Const.RepositoryType,repostype);
			result.putInt(Const.HTML5SVG,res.getSVGViewerManager().getAliasList().length);
			// Reports getRunningCount() plus one, so a running count of 4 is shown as 5.
			result.putInt(Const.ActiveHandlerCounter,res.getMonitor().getRunningCount()+1);
			result.putInt(Const.DBCheckoutTotalCount,Checkout);
			// Each static LicenseHandler flag becomes the string YES when true and NO otherwise.
			result.put(Const.Usee_Form,LicenseHandler.isEform ? Const.YES : Const.NO);
			result.put(Const.UseServerBind,LicenseHandler.isServerBind ? Const.YES : Const.NO);
			result.put(Const.UseSubmonitor,LicenseHandler.isSubMonitor ? Const.YES : Const.NO);
			result.put(Const.Usewebservice,LicenseHandler.isWebService ? Const.YES : Const.NO);


			result.putInt("status", 200);
			result.put("message", "");
			result.putInt("errorCode", 0);
		} catch(Exception e) {
			logger.error(e);
			
			try{
				result.putInt("status", 500);
				result.put("message", e.getMessage());
				result.putInt("errorCode", 1050006);				
			} catch(JsonException te){
			}
		}

		return result.toString();
	}

}
