/*
 * Answers GET requests with the items of the category named by cID: a JSON array with one object
 * per item, plus status fields. getItemList checks cID, fetches the item list from the
 * repository's category adapter, and copies each IOZItemInfo field by field into a JSON object.
 * call sends the resulting string through sendAsJson. A failure before the result is stored yields
 * status 500, with an error code from getErrorCode and a fallback of 1020308.
 */
package oz.webconsole.v1.repository.category;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Itemlist extends BaseRestService {

    private static final OZLog logger = OZLogManager.getLogger(
            OZSERVERFRAMEWORKVER.getLogVer() + ".Itemlist");

    @Override
    public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
        if (request.getMethod().equals("GET")) {
            sendAsJson(response, getItemList(request));
        }
    }

    /**
     * ----Response item----
     * @param request
     * @return {@code
                id : item id,
                name : item name,
                pName : category name,
                updateTime : item updated time,
                desc : item description,
                comment : item comment,
                createUserID : item create user id,
                checkOutUser : item check out user,
                checkOutLocalPath : item check out local path,
                isCheckOut : item is check out,
                isDeletable : item is deletable,
                perm : item current user permission,
                isItem : always true
     *  }
     *
     *
     */
    public String getItemList(OZHttpServletRequest request) {
        String strCID = getParameter(request, "cID");
        JsonObject rst = new JsonObject();

        try {
            // A blank cID fails fast with ApiException 1020312, which the outer catch reports as
            // status 500.
            if (StringUtil2.isBlank(strCID)) {
                throw new ApiException(1020312,
                        "empty value not allowed as an variable: cID");
            }
            IOZItemInfoList iList = OZRepositoryAdapterFactory.getInstance().getOZRepository()
                    .getRepositoryCategory().getItemListInCategory(sID, strCID);
            JsonArray array = new JsonArray();
            // index advances only after an item is fully written, so a skipped item leaves no gap
            // in the array.
            int index = 0;
            for (IOZItemInfo info : iList.getItemInfos()) {
                JsonObject item = new JsonObject();
                try {
                    item.put("id", info.getItemID());
                    item.put("name", info.getItemName());
                    item.put("pName", info.getCategoryName());                    
                    item.put("updateTime", info.getUpdateTime());
                    // desc, comment and checkOutLocalPath become empty strings when null, so the
                    // client always receives a string for them. The other fields are stored
                    // exactly as returned.
                    item.put("desc", (info.getDesc() == null ? "" : info.getDesc()));
                    item.put("comment", (info.getComment() == null ? "" : info.getComment()));
                    item.put("createUserID", info.getCreateUserID());
                    item.put("checkOutUser", info.getCheckOutUser());
                    item.put("checkOutLocalPath", (info.getCheckOutLocalPath() == null ? ""
                            : info.getCheckOutLocalPath()));
                    item.put("isCheckOut", info.isCheckOut());
                    item.put("isDeletable", info.isDeletable());
                    item.put("perm", info.getPerm());
                    // Subcategory entries carry no isItem key, so this flag is what marks an entry
                    // as an item.
                    item.put("isItem", true);
                    array.put(index++, item);
                } catch (JsonException e) {
                    // A JsonException drops only this one item after printing its stack trace. The
                    // rest of the list is still returned with status 200.
                    e.printStackTrace();
                }
            }
            rst.put("result", array);
            rst.put("status", 200);
            rst.put("message", "");
            rst.put("errorCode", 0);
        } catch (Exception e) {
            logger.error(e);
            // 1020308 is passed to getErrorCode as this service's default code.
            int iError = getErrorCode(e, new Hashtable(), 1020308);
            try {
                rst.put("status", 500);
                rst.put("message", e.getMessage());
                rst.put("errorCode", iError);
            } catch (JsonException ex) {
            }
        }
        return rst.toString();
    }
}
