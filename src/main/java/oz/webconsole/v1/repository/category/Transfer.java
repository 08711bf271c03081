/*
 * Handles PUT requests that move one or more categories under a target category and reports the
 * outcome for each one. transferCategory parses the body as JSON and reads target_cID and the req
 * array of objects holding cID. Each entry either fails at once, counts as done when it already
 * sits under the target, or is moved through OZRepositoryCategory.transferCategory with the
 * caller's remote address. Failures for single entries stay in the result array under status 200.
 * Bad input or errors outside the loop give status 500.
 */
package oz.webconsole.v1.repository.category;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryCategory;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryCategory;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Transfer extends BaseRestService {

    private static final OZLog logger = OZLogManager.getLogger(
            OZSERVERFRAMEWORKVER.getLogVer() + ".Transfer");

    @Override
    public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
        if (request.getMethod().equals("PUT")) {
            sendAsJson(response, transferCategory(request));
        }
    }

    public String transferCategory(OZHttpServletRequest request) {
        String strClientIP = request.getRemoteAddr();
        String strBody = getBody(request);

        JsonObject rst = new JsonObject();
        try {
            JsonObject value = new JsonObject(strBody);
            // validParameter checks target_cID before it is read. A blank value is still rejected
            // separately with 1020312.
            validParameter(value, new String[]{"target_cID"});
            String strDstCID = value.getString("target_cID");
            if (StringUtil2.isBlank(strDstCID)) {
                throw new ApiException(1020312,
                        "empty value not allowed as an variable: target_cID");
            }
            IOZRepositoryCategory iCategory = OZRepositoryAdapterFactory.getInstance().getOZRepository()
                    .getRepositoryCategory();
            JsonArray array = value.getJsonArray("req");
            validParameter(array, new String[]{"cID"});
            // strCID and jArray share index i, so result entries line up one-to-one with the req
            // entries.
            String[] strCID = new String[array.length()];
            JsonArray jArray = new JsonArray();
            for (int i = 0; i < array.length(); ++i) {
                strCID[i] = array.getJsonObject(i).getString("cID");
                JsonObject category = new JsonObject();
                // A blank cID does not stop the batch. It gets isResult false and code 2010001,
                // and the remaining entries are still processed.
                if (StringUtil2.isBlank(strCID[i])) {
                    category.put("id", strCID[i]);
                    category.put("isResult", false);
                    category.put("errorCode", 2010001);
                    category.put("errorMsg", "empty value not allowed as an variable: cID");
                    jArray.put(i, category);
                } else {
                    boolean bResult = false;
                    String msg = "";
                    // iCode stays 200 for an entry that was moved or was already in place.
                    int iCode = 200;
                    try {
                        // When the category's parent already equals the target, success is
                        // recorded without calling transferCategory.
                        if (iCategory.getCategoryInfo(sID, strCID[i]).getParentCategoryID().equals(strDstCID)) {
                            bResult = true;
                        } else {
                            bResult = ((OZRepositoryCategory) iCategory)
                                    .transferCategory(sID, strCID[i], strDstCID,
                                    strClientIP);
                        }
                    } catch (Exception e) {
                        // The code starts at 1020304 and is refined by substrings of an
                        // OZRepositoryException message. "WRITE permission" gives 1010419, "Same
                        // category name" or "name is exists" gives 1020315, and "name is not
                        // exists" gives 1020311. A message holding both "WRITE permission" and
                        // "name is exists" yields 1010419, because that test runs first.
                        iCode = 1020304;
                        if (e instanceof OZRepositoryException) {
                            if(e.getMessage().indexOf("WRITE permission")>-1){
                                iCode = 1010419;
                            }else if ((e.getMessage().indexOf("Same category name")
                                    > -1) || (e.getMessage().indexOf("name is exists")
                                    > -1)) {
                                iCode = 1020315;
                            } else if (e.getMessage().indexOf("name is not exists")
                                    > -1) {
                                iCode = 1020311;
                            }
                        }
                        bResult = false;
                        msg = e.getMessage();
                    }
                    category.put("id", strCID[i]);
                    category.put("isResult", bResult);
                    category.put("errorCode", iCode);
                    category.put("errorMsg", msg);
                    jArray.put(i, category);
                }
            }
            rst.put("result", jArray);
            rst.put("status", 200);
            rst.put("message", "");
            rst.put("errorCode", 0);
        } catch (Exception e) {
            logger.error(e);
            try {
                // The fallback for the whole request reuses 1020304, the same default as a failed
                // single transfer.
                int iError = getErrorCode(e, new Hashtable(), 1020304);
                rst.put("status", 500);
                rst.put("message", e.getMessage());
                rst.put("errorCode", iError);
            } catch (JsonException ex) {
            }
        }
        return rst.toString();
    }
}
