/*
 * Lists, for a GET request, the checked-out items a user can reach under a category, ready for
 * check-in. It asks the repository for the categories the user may access under cID with the given
 * perm. It then fetches each category's accessible items and keeps only those marked as checked
 * out. Results are collected into one JSON array in category order, and failures become a status
 * 500 envelope whose code is chosen by getErrorCode.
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
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Checkinlist extends BaseRestService{
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Checkinlist");

	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		if(request.getMethod().equals("GET")){
			sendAsJson(response, getCheckInItemList(request));
		}
	}
	public String getCheckInItemList(OZHttpServletRequest request){
		String uID = getParameter(request, "uID");

		String cID = getParameter(request, "cID");
		// perm is passed unchanged to both repository lookups.
		int perm = StringUtil2.parseIntOrZero(getParameter(request, "perm"));
		
		JsonObject result 	= new JsonObject();
		try{
			// uID and cID are checked separately, so each blank value reports its own error code.
			if(StringUtil2.isBlank(uID)){
				throw new ApiException(1010407, "empty value not allowed as an variable: uID");
			}
			if(StringUtil2.isBlank(cID)){
				throw new ApiException(1020312, "empty value not allowed as an variable: cID");
			}
            
            JsonArray itemList = new JsonArray();
			OZRepositoryAdapterManager ozRepositoryAdapterManager=OZRepositoryAdapterFactory.getInstance();
			
            // The category list comes from getCategoryListAuthToUserInCategory for sID, uID, cID
            // and perm. Items are then fetched per returned category, with one repository call
            // each.
            IOZCategoryInfoList ozCategoryInfoList=ozRepositoryAdapterManager.getOZRepositoryAuthUserCategory().getCategoryListAuthToUserInCategory(sID,uID,cID,perm);
            IOZCategoryInfo[] ozCategoryinfos=ozCategoryInfoList.getCategoryInfos();
            // cnt counts only kept items, so the array has no gaps where items are skipped; e.g.
            // if the second of three items is not checked out, the kept ones land at 0 and 1.
            int cnt=0;
           
                for (IOZCategoryInfo ozCategoryinfo:ozCategoryinfos){
                	IOZItemInfo[] ozIteminfos =ozRepositoryAdapterManager.getOZRepositoryAuthUserCategory()
                			.getItemListAuthToUserInCategory(sID,uID,ozCategoryinfo.getCategoryID(),perm).getItemInfos();
			        
                	// only checked-out items can be checked in
                	for (IOZItemInfo ozIteminfo : ozIteminfos){
                		if(ozIteminfo.isCheckOut()){	
                			JsonObject checkInItem = new JsonObject();
                			checkInItem.put("id",ozIteminfo.getItemID());
                			checkInItem.put("name", ozIteminfo.getItemName());//item name
                			checkInItem.put("pName", ozIteminfo.getCategoryName());//category (parent) name
                			checkInItem.put("updateTime", ozIteminfo.getUpdateTime());
                			// A null desc, comment or local path is written as an empty string,
                			// while other fields are put as returned.
                			checkInItem.put("desc", ozIteminfo.getDesc()==null ? "" : ozIteminfo.getDesc());
                			checkInItem.put("comment", ozIteminfo.getComment()==null ? "" : ozIteminfo.getComment());
                			checkInItem.put("createUserID", ozIteminfo.getCreateUserID());
                			checkInItem.put("checkOutUser", ozIteminfo.getCheckOutUser());
                			checkInItem.put("checkOutLocalPath", ozIteminfo.getCheckOutLocalPath()==null ? "" : ozIteminfo.getCheckOutLocalPath());
                			checkInItem.put("isCheckOut", ozIteminfo.isCheckOut());
                			checkInItem.put("isDeletable", ozIteminfo.isDeletable());
                			checkInItem.putInt("perm", ozIteminfo.getPerm());
                			itemList.put(cnt++, checkInItem);
                		}
                	}
                }
                ozCategoryinfos=null;
                ozRepositoryAdapterManager=null;
			result.put("result",itemList);
			result.putInt("status", 200);
			result.put("message", "");
			result.putInt("errorCode", 0);
		}catch (Exception e) {
			log.error(e);
			Hashtable errorlist = new Hashtable();
			// Each entry pairs a message text with an error code, and the table plus 1020209 are
			// handed to getErrorCode to pick the reported code.
			errorlist.put("item list which has permission", 1020410);
			errorlist.put("fail to get child category", 1020411);
			int errorCode = getErrorCode(e, errorlist, 1020209);
			try {
				result.putInt("status", 500);
				result.put("message", e.getMessage());
				result.putInt("errorCode", errorCode);
			} catch (JsonException ex) {
				// If the error fields cannot be written, the original exception's stack trace is
				// printed and the partly filled result is still returned.
				e.printStackTrace();
			}
		}
		return result.toString();
	} 
}
