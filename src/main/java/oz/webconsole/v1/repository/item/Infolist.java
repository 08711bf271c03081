/*
 * Answers a GET with JSON details for a chosen set of repository items that a user can reach under
 * a category. getItemInfoList first rejects a blank uID or cID. It then asks the repository for
 * the categories inside cID that the user can access at the requested permission level. For each
 * of those categories it lists the accessible items and keeps only those whose ID appears among
 * the iID query values. Success and failure share one JSON envelope of result, status, message and
 * errorCode, and any exception produces status 500.
 */
package oz.webconsole.v1.repository.item;

import com.forcs.log4oz.OZLog;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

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

public class Infolist extends BaseRestService {
  
private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + Infolist.class.getSimpleName());

	@Override
  public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
    if (req.getMethod().equals("GET")) {
      sendAsJson(resp, getItemInfoList(req));
    } 
  }
  
  /**
   * Output follows the repository's category-then-item order, not the order of the iID values. A
   * requested ID that is not found, or not accessible, is simply absent from the result, with no
   * error.
   */
  public String getItemInfoList(OZHttpServletRequest req) {
    String sUID = getParameter(req, "uID");
    String sCID = getParameter(req, "cID");
    int nPerm = StringUtil2.parseIntOrZero(getParameter(req, "perm"));

    String iIDs[] = req.getParameterValues("iID");

    JsonObject json = new JsonObject();
    try {
      // Both blank checks run before any repository access. Each throws an ApiException with its
      // own code, which the catch below turns into the error envelope.
      if(StringUtil2.isBlank(sUID)){
    	  throw new ApiException(1020223, "empty value not allowed as an variable: uID");
      }
      if(StringUtil2.isBlank(sCID)){
    	  throw new ApiException(1020312, "empty value not allowed as an variable: cID");
      }
      JsonArray array = new JsonArray();
      int narraycount = 0;
      
      OZRepositoryAdapterManager repositoryAdapterManager = OZRepositoryAdapterFactory.getInstance();
      // The list view exists only for the contains checks below, and each check is a linear scan
      // over the requested IDs.
      List<String> strList = Arrays.asList(iIDs);
      
      // sID is an inherited field and is passed as the first argument of both authorization
      // queries. The same perm value filters both categories and items.
      IOZCategoryInfoList listArray = repositoryAdapterManager.getOZRepositoryAuthUserCategory().getCategoryListAuthToUserInCategory(sID, sUID, sCID, nPerm);
      for (IOZCategoryInfo categoryInfo : listArray.getCategoryInfos()) {
        for (IOZItemInfo itemInfo : repositoryAdapterManager.getOZRepositoryAuthUserCategory().getItemListAuthToUserInCategory(sID, sUID, categoryInfo.getCategoryID(), nPerm).getItemInfos()) {
          // A repeated iID value never duplicates an item, because each repository item is tested
          // once against the list.
          if(strList.contains(itemInfo.getItemID()))
          {
            JsonObject itemInfoJson = new JsonObject();
            itemInfoJson.put("id", itemInfo.getItemID());
            itemInfoJson.put("name", itemInfo.getItemName());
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
            // The counter advances only on a match, so the JSON array has no gaps.
            array.put(narraycount++, itemInfoJson);
          }
        }
      }
      listArray = null;
      json.put("result", array);
      json.putInt("status", 200);
      json.put("message", "");
      json.putInt("errorCode", 0);
    } catch (Exception e) {
    	log.error(e);
      // The map passed is empty, so only getErrorCode's own handling and the fallback 1020102
      // decide the code.
      int errCode = getErrorCode(e, new Hashtable<String, Integer>(), 1020102);
      try {
        json.putInt("status", 500);
        json.put("message", e.getMessage());
        json.putInt("errorCode", errCode);
      } catch (JsonException e1) {
        e.printStackTrace();
      }
    }
    return json.toString();
  }
}
