/*
 * Answers a GET request with the current repository type number as JSON, read from the repository
 * adapter manager, along with status 200, errorCode 0 and an empty message. Any exception is
 * logged and becomes status 500 with an error code mapped from the fallback 1020103.
 */
package oz.webconsole.v1.repository;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

/**
 * 리포지토리 타입 조회 (GET)
 *
 * @apiSuccess {Number} repositoryType 현재 Repository Type
 */
public class Type extends BaseRestService {
    private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Type");

    @Override
    public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
        // Requests other than GET get no body from this method.
        if ((req.getMethod().equals("GET") == true)) {
            sendAsJson(res, getRepositoryType(req));
        }
    }

    public String getRepositoryType(OZHttpServletRequest req) {

        JsonObject result = new JsonObject();

        try {
            OZRepositoryAdapterManager ozram = OZRepositoryAdapterFactory.getInstance();
            // The type is written before the success fields, so a failure here leaves only the
            // error fields in the result.
            result.putInt("repositoryType", ozram.getRepositoryTypeAsInt());
            result.putInt("status", 200);
            result.putInt("errorCode", 0);
            result.put("message", "");

        } catch (Exception e) {
            log.error(e);
            try {
                // The exception is mapped with an empty map and the fallback 1020103, and
                // e.getMessage() becomes the message.
                int errorCode = this.getErrorCode(e, new Hashtable(), 1020103);
                result.putInt("status", 500);
                result.putInt("errorCode", errorCode);
                result.put("message", e.getMessage());
            } catch (JsonException ignore) {
            }
        }

        return result.toString();
    }
}
