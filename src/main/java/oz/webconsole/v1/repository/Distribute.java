/*
 * Handles PUT requests that list repository items and registers them for distributed processing in
 * one distributeItem call on the adapter manager. Each item is sorted into container or content
 * ids by its isContainer flag. The reply carries the boolean outcome in message, or status 500
 * with a code from getErrorCode if anything throws.
 */
package oz.webconsole.v1.repository;

import com.forcs.log4oz.OZLog;

import java.util.ArrayList;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Distribute extends BaseRestService {

    private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Type");

    @Override
    public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
        // Requests with any other method get no response body.
        if (req.getMethod().equals("PUT")) {
            this.sendAsJson(resp, repositoryDistribute(req));
        }
    }

    /**
     * 리포지토리 항목을 분산처리 등록한다.
     */
    public String repositoryDistribute(OZHttpServletRequest req) {
        String data = getBody(req);
        JsonObject json = new JsonObject();

        try {
            JsonObject jsonReq = new JsonObject(data);
            JsonArray reqArr = jsonReq.getJsonArray("req");

            ArrayList<String> containerArr = new ArrayList<String>();
            ArrayList<String> contentArr = new ArrayList<String>();

            // Both lists keep request order; an item lacking isContainer or iID ends the request
            // in the catch block.
            for (int a = 0; a < reqArr.length(); a++) {
                JsonObject jobj = reqArr.getJsonObject(a);
                boolean isContainer = jobj.getBoolean("isContainer");

                if (isContainer) {
                    containerArr.add(jobj.getString("iID"));
                } else {
                    contentArr.add(jobj.getString("iID"));
                }
            }

            OZRepositoryAdapterManager adapterImp = OZRepositoryAdapterFactory.getInstance();
            // Both arrays are passed even when empty; the last two arguments are the same for
            // every request.
            boolean result = adapterImp.distributeItem(sID, containerArr.toArray(new String[0]), contentArr.toArray(new String[0]), -1, 0xFF00);
            json.putInt("status", 200);
            json.putInt("errorCode", 0);
            // message holds the boolean from distributeItem, not text as in the other endpoints.
            json.put("message", result);
        } catch (Exception e) {
            logger.error(e);
            try {
                // An empty fragment table leaves getErrorCode only the exception and the default
                // 1020105 to work from.
                int errCode = getErrorCode(e, new Hashtable<String, Integer>(), 1020105);
                json.putInt("status", 500);
                json.putInt("errorCode", errCode);
                json.put("message", e.getMessage());
            } catch (JsonException je) {
            }
        }
        return json.toString();
    }
}
