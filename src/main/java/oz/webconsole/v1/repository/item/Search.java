/*
 * Runs a repository search for a GET and returns each hit as JSON. The request's filters go
 * straight to searchItem, and only options is converted to an int and masked. Each result becomes
 * one JSON object shaped by its kind: a current item carries category and check-out fields, and a
 * history entry carries version and check-in fields. Errors yield status 500 with a code from
 * getErrorCode.
 */
package oz.webconsole.v1.repository.item;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.info.IOZHistoryInfo;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.ISearchResult;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Search extends BaseRestService {
  
private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + Search.class.getSimpleName());
	
	@Override
  public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
    if (req.getMethod().equals("GET")) {
      sendAsJson(resp, getSearch(req));
    } 
  }
  
  public String getSearch(OZHttpServletRequest req) {
    String sCID = getParameter(req, "cID");
    String ssCheckOut = getParameter(req, "checkOutUser");
    String ssStartDate = getParameter(req, "startDate");
    String ssEndDate = getParameter(req, "endDate");
    // A missing or non-numeric options value is parsed through parseIntOrZero before masking.
    int nOpt = StringUtil2.parseIntOrZero(getParameter(req, "options"));
    String ssFileFilter = getParameter(req, "fileFilter");
    String ssOrKeyword = getParameter(req, "searchText");
    
    JsonObject json = new JsonObject();
    try {
      OZRepositoryAdapterManager repositoryAdapterManager = OZRepositoryAdapterFactory.getInstance();
      // Running index for the JSON array, advanced once per search result.
      int no = 0;
      // option bit 0x80 is always cleared before searching
      ISearchResult[] searchResults = repositoryAdapterManager.searchItem(sID, sID, sCID, ssCheckOut, ssStartDate, ssEndDate, (nOpt & (~0x80)), ssFileFilter, ssOrKeyword);
      JsonArray array = new JsonArray();
      for(ISearchResult searchResult : searchResults){
        JsonObject itemInfoJson = new JsonObject();
        // iteminfo 1 marks a current item record, which includes its category (pID, pName),
        // check-out state and permission.
        if(searchResult.isItemInfo()){
          itemInfoJson.putInt("iteminfo", 1);
          IOZItemInfo itemInfo = searchResult.getItemInfo();
          itemInfoJson.put("id", itemInfo.getItemID());
          itemInfoJson.put("name", itemInfo.getItemName());
          itemInfoJson.put("pID", itemInfo.getCategoryID());
          itemInfoJson.put("pName", itemInfo.getCategoryName());
          itemInfoJson.put("updateTime", itemInfo.getUpdateTime());
          itemInfoJson.put("desc", itemInfo.getDesc() == null ? "" : itemInfo.getDesc());
          itemInfoJson.put("comment", itemInfo.getComment() == null ? "" : itemInfo.getComment());
          itemInfoJson.put("createUserID", itemInfo.getCreateUserID());
          itemInfoJson.put("checkOutUser", itemInfo.getCheckOutUser());
          itemInfoJson.put("checkOutLocalPath", itemInfo.getCheckOutLocalPath() == null ? "" : itemInfo.getCheckOutLocalPath());
          itemInfoJson.put("isCheckOut", itemInfo.isCheckOut());
          itemInfoJson.put("isDeletable", itemInfo.isDeletable());
          itemInfoJson.putInt("perm", itemInfo.getPerm());
          itemInfoJson.put("isItem", true);
        }else if(searchResult.isHistoryInfo()){
          itemInfoJson.putInt("iteminfo", 2);
          IOZHistoryInfo historyInfo = searchResult.getHistoryInfo();
          itemInfoJson.put("id", historyInfo.getItemID());
          itemInfoJson.put("name", historyInfo.getItemName());
          itemInfoJson.putInt("version", historyInfo.getHistoryItemVersion());
          itemInfoJson.put("updateTime", historyInfo.getHistoryCheckInTime());
          itemInfoJson.put("checkInUser", historyInfo.getHistoryCheckInUser());
          itemInfoJson.put("comment", historyInfo.getHistoryCheckInComment());
          itemInfoJson.put("isItem", true);
        }
        // A result that is neither kind is still appended as an empty object, so the array length
        // always equals the number of results.
        array.put(no++, itemInfoJson);
      }
      json.put("result", array);
      json.putInt("status", 200);
      json.put("message", "");
      json.putInt("errorCode", 0);
    } catch (Exception e) {
    	log.error(e);
    	 // The map pairs the message text "doesn't have valid format" with code 1020603. It is
    	 // passed to getErrorCode together with the fallback 1020602.
    	 Hashtable<String, Integer> ErrorMap = new Hashtable<String, Integer>();
    	 ErrorMap.put("doesn't have valid format", 1020603);
    	 int errCode = getErrorCode(e, ErrorMap, 1020602);
      try {
        json.putInt("status", 500);
        json.put("message", e.getMessage());
        json.putInt("errorCode", errCode);
      } catch (JsonException e1) {
      }
    }
    return json.toString();
  }
}
