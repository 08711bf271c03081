/*
 * Handles a GET for one stored version of an item. It reads iID and itemVersion from the query,
 * fetches that version's stream from the item-history component and sends it as a download named
 * after the last path segment of iID. Errors are not sent as JSON; a null stream is written
 * through DownloadUtil instead. rollbackItem builds a JSON rollback envelope, while call only
 * dispatches GET, to getHistoryVersion.
 */
package oz.webconsole.v1.repository.item;

import com.forcs.log4oz.OZLog;

import java.io.InputStream;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryItemHistory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.exception.ApiException;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;
import oz.webconsole.util.DownloadUtil;
import oz.webconsole.util.StringUtil2;

public class Historyversion extends BaseRestService{
	private static final OZLog log=OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Historyversion");
	
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		if(req.getMethod().equals("GET")){
			getHistoryVersion(req,resp);
		}
	}

	public void getHistoryVersion(OZHttpServletRequest req, OZHttpServletResponse resp){
		String iID=getParameter(req,"iID");
		// A missing or non-numeric itemVersion becomes 0.
		int itemVer=StringUtil2.parseIntOrZero(getParameter(req,"itemVersion"));
		String iName="";
		try {
			if (StringUtil2.isBlank(iID)) {
				throw new ApiException(1020223, "empty value not allowed as an variable: iID");
			}
			
			IOZRepositoryItemHistory m = OZRepositoryAdapterFactory.getInstance().getOZRepositoryItemHistory();
			
			
			
			// The name is set before the fetch, so the error path below can still use it.
			iName=StringUtil2.getLastPathSegment(iID);
			InputStream os=m.getItemByVersion(this.sID, iID, itemVer);
			DownloadUtil.setDownloadHeaders(req, resp, iName);
			// The stream goes to writeItemStreams first, and then copyStream copies it to the same
			// output, as in Download.
			DownloadUtil.writeItemStreams(resp.getOutputStream(), new InputStream[]{os}, resp, new String[]{iID});
			DownloadUtil.copyStream(resp.getOutputStream(), os, resp);
		}catch (Exception e) {
			log.error(e);
			
			try {
				// If the failure came before iName was set, the header and entry names are empty.
				DownloadUtil.setDownloadHeaders(req, resp, iName);
				DownloadUtil.writeItemStreams(resp.getOutputStream(), new InputStream[]{null}, resp, new String[]{iName});
			}catch(Exception ex){
			}
		}
	}

	public String rollbackItem(OZHttpServletRequest req){
		String body=getBody(req);
		JsonObject json=new JsonObject();
		try {
			JsonObject jobj=new JsonObject(body);
			validParameter(jobj, new String[]{"iID","itemVersion","comment"});
			String iID=jobj.getString("iID");
			int itemVersion=jobj.getInt("itemVersion");
			String comment=jobj.getString("comment");
			if (StringUtil2.isBlank(iID)) {
				throw new ApiException("empty value not allowed as an variable: iID");
			}
			
			// No version-existence check is made before the rollback here, unlike
			// History.rollbackItem, and every failure reports code 1020216.
			boolean rst = OZRepositoryAdapterFactory.getInstance().getOZRepositoryItemHistory().rollBackItem(this.sID, iID, itemVersion, comment);
			
			json.put("isResult", rst);
			json.putInt("status",200);
			json.put("message","");
			json.putInt("errorCode",0);
		}catch(Exception e){
			log.error(e);
			try{
				json.putInt("status",500);
				json.put("message", e.getMessage());
				json.putInt("errorCode",1020216);
			}catch(JsonException je){
			}
		}
		return json.toString();
	}
}
