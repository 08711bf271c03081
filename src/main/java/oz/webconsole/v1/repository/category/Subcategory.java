/*
 * Answers GET requests with the child categories of the category named by cID, and passes an
 * isRecursive flag on to the repository. getSubCategoryList reads both parameters and asks the
 * repository's category adapter for an IOZCategoryInfoList. It turns each entry into a JSON object
 * in a result array, and call sends the string through sendAsJson. An error up to and including
 * the fetch yields status 500, with an errorCode from getErrorCode and a fallback of 1020306.
 */
package oz.webconsole.v1.repository.category;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Subcategory extends BaseRestService {

    private static final OZLog logger = OZLogManager.getLogger(
            OZSERVERFRAMEWORKVER.getLogVer() + ".Subcategory");

    @Override
    public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
        if (request.getMethod().equals("GET")) {
            sendAsJson(response, getSubCategoryList(request));
        }
    }

    /**
     * ----Response item----
     * @param request
     * @return {@code
                id : category id,
                name : category name,
                pID : parent category id,
                comment : category comment,
                time : category update time,
                uID : category create user id,
                uName : category create user name,
                perm : category current user permission
     *  }
     *
     *
     */
    public String getSubCategoryList(OZHttpServletRequest request) {
        String strCID = getParameter(request, "cID");
        // isRecursive is parsed with false as the default and passed unchanged to
        // getCategoryListInCategory.
        boolean bIsRecursive = StringUtil2.parseBooleanOrDefault(getParameter(request, "isRecursive"), false);

        JsonObject rst = new JsonObject();
        try {
            // A blank cID is rejected with 1020312 before the repository is queried.
            if (StringUtil2.isBlank(strCID)) {
                throw new ApiException(1020312,
                        "empty value not allowed as an variable: cID");
            }
            IOZCategoryInfoList iList = OZRepositoryAdapterFactory.getInstance().getOZRepository()
                    .getRepositoryCategory().getCategoryListInCategory(sID, strCID, bIsRecursive);
            JsonArray array = new JsonArray();
            // index grows only after an entry is fully built, so a category whose fields fail to
            // serialize leaves no gap in the array.
            int index = 0;
            for (IOZCategoryInfo info : iList.getCategoryInfos()) {
                JsonObject category = new JsonObject();
                try {
                    category.put("id", info.getCategoryID());
                    category.put("name", info.getCategoryName());
                    category.put("pID", info.getParentCategoryID());
                    // Only comment is replaced by an empty string when null. The other fields are
                    // stored as the repository returns them.
                    category.put("comment", (info.getComment() == null ? "" : info.getComment()));
                    category.put("time", info.getUpdateTime());
                    category.put("uID", info.getCreateUserID());
                    category.put("uName", info.getCreateUserName());
                    category.put("perm", info.getPerm());
                    array.put(index++, category);
                } catch (JsonException e) {
                    e.printStackTrace();
                }
            }
            // A failure here is only printed, not turned into a 500. The response may then lack
            // some of result, status, message or errorCode.
            try {
                rst.put("result", array);
                rst.put("status", 200);
                rst.put("message", "");
                rst.put("errorCode", 0);
            } catch (JsonException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            logger.error(e);
            int iError = getErrorCode(e, new Hashtable(), 1020306);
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
