/*
 * Handles a POST whose JSON body lists item IDs under "req". It asks the repository to package
 * those items and streams the returned data to the client as a download named
 * repository_files.zip. On a failure it writes a JSON status 500 envelope instead, so a successful
 * call sends no JSON at all.
 */
package oz.webconsole.v1.repository.item;

import com.forcs.log4oz.OZLog;

import java.io.InputStream;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;
import oz.webconsole.util.DownloadUtil;

public class Distibute extends BaseRestService{
	private final static OZLog log=OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Distibute");


	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		if (req.getMethod().equals("POST")) {
			distibuteItem(req, resp);
		}

	}

	public void distibuteItem(OZHttpServletRequest req, OZHttpServletResponse resp){
		String body=getBody(req);

		JsonObject responseJson=new JsonObject();
		try {
			JsonObject json = new JsonObject(body);
			// The body must contain a "req" array; its entries are read as strings in order.
			if(!json.has("req")) throw new ApiException(2010001, "empty value not allowed as an variable: req");
			JsonArray arr=json.getJsonArray("req");

			OZRepositoryAdapterManager rmgr = OZRepositoryAdapterFactory.getInstance();

			String[] iIDs=new String[arr.length()];

			for(int i=0;i<iIDs.length;i++){

				iIDs[i]=arr.getString(i);
			}
			// An empty array is rejected only after the copy loop, which does nothing when the
			// length is 0.
			if (iIDs.length==0) {
				throw new ApiException(1020223, "empty value not allowed as an variable: iID");
			}
			InputStream is=  rmgr.distributeRepository(sID, iIDs);

			// Headers are set before the body is copied, because they cannot change once the
			// output stream has been written.
			DownloadUtil.setDownloadHeaders(req, resp, "repository_files.zip");
			DownloadUtil.copyStream(resp.getOutputStream(),is,resp);
			resp.getOutputStream().flush();
		} catch (Exception e) {
			log.error(e.getMessage(),e);

			// Passes an empty message-to-code table, with 1020220 as the default code.
			int errCode=getErrorCode(e, new Hashtable(), 1020220);

			try {
				responseJson.putInt("status",500);

				responseJson.put("message", e.getMessage());

				responseJson.putInt("errorCode",errCode);
			}catch(JsonException je){

			}
			sendAsJson(resp, responseJson.toString());
		}
	}
}
