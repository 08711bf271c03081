/*
 * Serves an item's version history: GET lists the history entries, PUT rolls the item back to a
 * given version, and DELETE removes one history version. Each handler reads its input (query
 * parameter iID for GET, a JSON body for PUT and DELETE) and calls the repository's item-history
 * component with sID. It returns a JSON envelope with status and message, plus an errorCode for
 * GET and DELETE, which call sends with sendAsJson. Other HTTP methods get no response from this
 * class.
 */
package oz.webconsole.v1.repository.item;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryItemHistory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryItemHistory;
import oz.framework.repositoryex.info.IOZHistoryInfo;
import oz.framework.repositoryex.info.IOZHistoryInfoList;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;
import oz.webconsole.util.StringUtil2;

public class History extends BaseRestService{
	private static final OZLog log=OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".History");
	
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		if(req.getMethod().equals("GET")){
			sendAsJson(resp, getHistory(req));
		}else if (req.getMethod().equals("PUT")){
			sendAsJson(resp, rollbackItem(req));
		}else if (req.getMethod().equals("DELETE")){
			sendAsJson(resp, removeHistory(req));
		}
	}
	
	public String getHistory(OZHttpServletRequest req){
		String iID=getParameter(req, "iID");
		JsonObject json=new JsonObject();;
		try {
			// This ApiException carries no code; every failure in this handler is reported with
			// the fixed code 1020213.
			if(StringUtil2.isBlank(iID)) throw new ApiException("empty value not allowed as an variable: iID");
			
			IOZHistoryInfoList ozhil = OZRepositoryAdapterFactory.getInstance().getOZRepositoryItemHistory().getHistoryItemList(this.sID, iID);
			JsonArray items=new JsonArray();
			JsonObject item;
			int i=0;
			for(IOZHistoryInfo oi:ozhil.getHistoryInfos()){
				item=new JsonObject();
				// A history entry that fails to serialize is skipped without advancing i, so the
				// array stays dense.
				try {
					item.put("id", oi.getItemID());
					item.put("name", oi.getItemName());
					item.putInt("version", oi.getHistoryItemVersion());
					item.put("time", oi.getHistoryCheckInTime());
					item.put("checkInUser", oi.getHistoryCheckInUser());
					item.put("comment", oi.getHistoryCheckInComment());
					items.put(i++, item);
				}catch(JsonException e){
					e.printStackTrace();
				}
			}
			json.put("result",items);
			json.putInt("status",200);
			json.put("message","");
			json.putInt("errorCode",0);
		}catch(Exception e){
			log.error(e);
			try{
				json.putInt("status",500);
				json.put("message", e.getMessage());
				json.putInt("errorCode",1020213);
			}catch(JsonException je){
			}
		}
		return json.toString();
	}

	public String rollbackItem(OZHttpServletRequest req){
		String body=getBody(req);
		JsonObject json=new JsonObject();
		try {
			JsonObject jobj=new JsonObject(body);
			// All three keys are required by validParameter; iID is also checked for blankness
			// afterward.
			validParameter(jobj, new String[]{"iID","itemVersion","comment"});
			String iID=jobj.getString("iID");
			int itemVersion=jobj.getInt("itemVersion");
			String comment=jobj.getString("comment");
			if (StringUtil2.isBlank(iID)) {
				throw new ApiException("empty value not allowed as an variable: iID");
			}

			IOZRepositoryItemHistory itemhistory= OZRepositoryAdapterFactory.getInstance().getOZRepositoryItemHistory();
			// The history component is cast to OZRepositoryItemHistory to reach
			// hasTheItemByVersion, so a version with no history is rejected before any rollback is
			// tried.
			if(!((OZRepositoryItemHistory)itemhistory).hasTheItemByVersion(this.sID, iID, itemVersion)){
				throw new ApiException("Missing version history");
			}

			// 특정 버전 아이템 롤백.
			boolean rst = itemhistory.rollBackItem(this.sID, iID, itemVersion, comment);

			// isResult carries the repository's boolean, and a false result still reports status
			// 200.
			json.put("isResult", rst);
			json.putInt("status",200);
			json.put("message","");
		}catch(Exception e){
			// The rollback error envelope has no errorCode key, unlike those of GET and DELETE.
			log.error(e);
			try{
				json.putInt("status",500);
				json.put("message", e.getMessage());
			}catch(JsonException je){
			}
		}
		return json.toString();
	}

	public String removeHistory(OZHttpServletRequest req){
		String body=getBody(req);
		JsonObject json=new JsonObject();
		try {
			JsonObject jobj=new JsonObject(body);
			validParameter(jobj, new String[]{"iID","itemVersion"});
			String iID=jobj.getString("iID");
			int itemVersion=jobj.getInt("itemVersion");

			// Version 0 is refused before the iID check, so a request with both problems gets
			// 1020228.
			if(itemVersion==0) throw new ApiException(1020228,"The first version of the item is not deleted : iID");

			if (StringUtil2.isBlank(iID)) {
				throw new ApiException(1020223, "empty value not allowed as an variable: iID");
			}

			// 특정 버전 아이템 삭제
			boolean rst=OZRepositoryAdapterFactory.getInstance().getOZRepositoryItemHistory().removeHistoryItem(this.sID, iID, itemVersion);

			json.put("isResult",rst);
			json.putInt("status",200);
			json.put("message","");
		}catch(Exception e){
			log.error(e);
			// Pairs message texts with error codes for getErrorCode, with 1020214 as the default.
			Hashtable ht=new Hashtable();
			ht.put("Guest user can not", 1010419);
			ht.put("the last version", 1020228);
			int errCode=getErrorCode(e, ht, 1020214);
			try{
				json.putInt("status",500);
				json.put("message", e.getMessage());
				json.putInt("errorCode",errCode);
			}catch(JsonException je){
			}
		}
		return json.toString();
	}
}
