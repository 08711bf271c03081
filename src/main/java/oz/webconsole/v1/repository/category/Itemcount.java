/*
 * Answers GET requests with the number of items in the category named by the cID query parameter,
 * wrapped in a JSON status object. call sends getItemCount's string through the inherited
 * sendAsJson.
 */
package oz.webconsole.v1.repository.category;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Itemcount extends BaseRestService {

    private static final OZLog logger = OZLogManager.getLogger(
            OZSERVERFRAMEWORKVER.getLogVer() + ".ItemCount");

    @Override
    public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
        if (request.getMethod().equals("GET")) {
            sendAsJson(response, getItemCount(request));
        }
    }

    public String getItemCount(OZHttpServletRequest request) {
        String strCID = getParameter(request, "cID");
        JsonObject rst = new JsonObject();
        try {
            // A blank cID is rejected with ApiException 1020312 before the repository is touched.
            // The catch below turns it into a 500 response whose errorCode comes from
            // getErrorCode.
            if (StringUtil2.isBlank(strCID)) {
                throw new ApiException(1020312,
                        "empty value not allowed as an variable: cID");
            }
            int count = OZRepositoryAdapterFactory.getInstance().getOZRepository()
                    .getRepositoryCategory().getItemCountInCategory(sID, strCID);
            // The count goes under the key iCount, not count as in the category count service.
            rst.put("iCount", count);
            rst.put("status", 200);
            rst.put("message", "");
            rst.put("errorCode", 0);
        } catch (Exception e) {
            logger.error(e);
            // getErrorCode runs outside the inner try, with 1020309 as the fallback code.
            int iError = getErrorCode(e, new Hashtable(), 1020309);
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
