/*
 * Answers a GET with a JSON list of the repository items a user can reach under a category. It
 * walks each category the repository returns for that user and permission, and keeps only items
 * that are not checked out. call sends GET to getCheckoutItemList, which builds the JSON text that
 * sendAsJson writes; other HTTP methods get no response body from this class. Failures come back
 * as a status 500 envelope with an error code instead of an exception.
 */
package oz.webconsole.v1.repository.item;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;
import oz.webconsole.util.StringUtil2;

public class Checkoutlist extends BaseRestService{
	private static final OZLog log=OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Checkoutlist");


	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		if (req.getMethod().equals("GET")) {
			sendAsJson(resp, getCheckoutItemList(req));
		}

	}


	public String getCheckoutItemList(OZHttpServletRequest req){
		String userID=getParameter(req, "uID");
		String cID=getParameter(req, "cID");
		// A missing or non-numeric perm becomes 0 and is passed unchanged to both repository
		// lookups.
		int perm=StringUtil2.parseIntOrZero(getParameter(req, "perm"));


		JsonObject json=new JsonObject();
		try {
			// cID is checked before uID, so when both are blank the client sees the cID error
			// code.
			if(StringUtil2.isBlank(cID)) throw new ApiException(1020312,"empty value not allowed as an variable: cID");
			if(StringUtil2.isBlank(userID)) throw new ApiException(1010407,"empty value not allowed as an variable: uID");

			IOZCategoryInfoList cats;
			IOZItemInfoList itms;

			JsonArray items=new JsonArray();
			JsonObject item;
			int i=0;
			OZRepositoryAdapterManager rmgr=OZRepositoryAdapterFactory.getInstance();

			// Categories are fetched first and items are then looked up per returned category, so
			// an empty category list yields an empty result array rather than an error.
			cats=rmgr.getOZRepositoryAuthUserCategory().getCategoryListAuthToUserInCategory(sID,userID,cID,perm);
			for(IOZCategoryInfo info:cats.getCategoryInfos()){
				itms=rmgr.getOZRepositoryAuthUserCategory().getItemListAuthToUserInCategory(sID,userID,info.getCategoryID(),perm);
				for(IOZItemInfo ii:itms.getItemInfos()){
					// Only items whose isCheckOut is false are added, so every emitted entry
					// carries isCheckOut false.
					if(!ii.isCheckOut()){
						item=new JsonObject();
						item.put("id", ii.getItemID());
						item.put("name", ii.getItemName());
						item.put("pName", ii.getCategoryName());
						item.put("updateTime", ii.getUpdateTime());
						// A null desc, comment or local path becomes "", so these keys always hold
						// strings; the other fields are copied as returned.
						item.put("desc",(ii.getDesc()==null)?"":ii.getDesc());
						item.put("comment",(ii.getComment()==null)?"":ii.getComment());
						item.put("createUserID", ii.getCreateUserID());
						item.put("checkOutUser", ii.getCheckOutUser());
						item.put("checkOutLocalPath",(ii.getCheckOutLocalPath()==null)?"":ii.getCheckOutLocalPath());
						item.put("isCheckOut", ii.isCheckOut());
						item.put("isDeletable", ii.isDeletable());
						item.putInt("perm", ii.getPerm());
						// i counts across all categories, so the array stays dense: two items in
						// the first category and one in the second land at 0, 1 and 2.
						items.put(i++, item);
					}
				}
				itms=null;
			}
			cats=null;
			json.put("result", items);
			json.putInt("status",200);
			json.put("message","");
			json.putInt("errorCode",0);

		}catch(Exception e){
			log.error(e);
			// Passes an empty message-to-code table, with 1020211 as the default code.
			int errCode=getErrorCode(e, new Hashtable(),1020211);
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
