/*
 * Answers a GET request with a JSON summary of how many groups, users, categories and items the
 * repository holds. When the repository type number is 2 or higher, the counts come from four
 * count queries run in turn on one connection borrowed from the repository's database utility.
 * Each count is written into a JsonObject that also carries status, errorCode and message fields.
 * Any exception is logged and turned into a 500 response with a mapped error code. The finally
 * block then closes the result sets, then the statements, and hands the connection back.
 */
package oz.webconsole.v1.repository;

import com.forcs.log4oz.OZLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import oz.framework.db.OZConnection;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.rdb.OZRDBRepositoryAdapter;
import oz.framework.repositoryex.adapter.rdb.OZRDBUtil;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

/**
 * 리포지토리 상태 조회 (GET)
 *
 * @apiSuccess {Number} group 생성된 그룹 수
 * @apiSuccess {Number} user 생성된 사용자 수
 * @apiSuccess {Number} category 생성된 카테고리 수
 * @apiSuccess {Number} item 생성된 아이템 수
 */
public class Status extends BaseRestService {
    /**
     * The logger name is the framework log-version prefix followed by ".Status".
     */
    private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Status");

    @Override
    public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
        // Any method other than GET falls through, and this method writes nothing to the response.
        if ((req.getMethod().equals("GET") == true)) {
            sendAsJson(res, getStatus(req));
        }
    }

    /**
     * The group and category counts skip the row with id 0, and the user count skips id -1. The
     * item count includes every row.
     */
    static String groupCountSql = "select count(*) from oz_group where id != 0";
    static String userCountSql = "select count(*) from oz_user where id != -1";
    static String categoryCountSql = "select count(*) from oz_category where id != 0";
    static String itemCountSql = "select count(*) from oz_item";

    /**
     * When the repository type is below 2, the returned JSON holds only status, errorCode and
     * message, with no count keys.
     */
    public String getStatus(OZHttpServletRequest req) {

        JsonObject result = new JsonObject();

        OZConnection conn = null;
        PreparedStatement pstmtGroup = null;
        PreparedStatement pstmtUser = null;
        PreparedStatement pstmtCategory = null;
        PreparedStatement pstmtItem = null;
        OZRDBUtil dbu = null;

        ResultSet rsGroup = null;
        ResultSet rsUser = null;
        ResultSet rsCategory = null;
        ResultSet rsItem = null;

        try {

            OZRepositoryAdapterManager ozram = OZRepositoryAdapterFactory.getInstance();

            // counts are only available for an RDB repository
            if(ozram.getRepositoryTypeAsInt() >= 2) {
                // The cast expects an OZRDBRepositoryAdapter. Any other adapter throws
                // ClassCastException, which the catch turns into a 500 response.
                dbu = ((OZRDBRepositoryAdapter)ozram.getOZRepository()).db;
                // The connection taken here must be returned through dbu.freeConn, which the
                // finally block does.
                conn = dbu.getConn();
                pstmtGroup = conn.prepareStatement(groupCountSql);
                rsGroup = pstmtGroup.executeQuery();

                // count(*) normally returns exactly one row. The else branch writes 0 so the
                // "group" key is present even if no row comes back.
                if (rsGroup.next()) {
                    result.putInt("group", rsGroup.getInt(1));
                } else {
                    result.putInt("group", 0);
                }

                // Each query keeps its own statement and result-set variables so that finally can
                // close each one separately.
                pstmtUser = conn.prepareStatement(userCountSql);
                rsUser = pstmtUser.executeQuery();

                if (rsUser.next()) {
                    result.putInt("user", rsUser.getInt(1));
                } else {
                    result.putInt("user", 0);
                }

                pstmtCategory = conn.prepareStatement(categoryCountSql);
                rsCategory = pstmtCategory.executeQuery();

                if (rsCategory.next()) {
                    result.putInt("category", rsCategory.getInt(1));
                } else {
                    result.putInt("category", 0);
                }

                pstmtItem = conn.prepareStatement(itemCountSql);
                rsItem = pstmtItem.executeQuery();

                if (rsItem.next()) {
                    result.putInt("item", rsItem.getInt(1));
                } else {
                    result.putInt("item", 0);
                }
            }

            // These success fields are written only after every query above has completed without
            // an exception.
            result.putInt("status", 200);
            result.putInt("errorCode", 0);
            result.put("message", "");


        } catch (Exception e) {
            log.error(e);
            try {
                // The exception is passed with an empty map and the fallback code 1050003, and the
                // value returned becomes errorCode.
                int errorCode = this.getErrorCode(e, new Hashtable(), 1050003);
                // Counts written before the failure stay in the JSON. For example, if the user
                // query throws, "group" is still present alongside status 500.
                result.putInt("status", 500);
                result.putInt("errorCode", errorCode);
                result.put("message", e.getMessage());
            } catch (JsonException ignore) {
            }
        } finally {
            // Result sets are closed before their statements. Each close swallows its own
            // exception so the remaining cleanup still runs.
            if (rsGroup != null) {
                try {
                    rsGroup.close();
                } catch (Exception e) {
                }
                rsGroup = null;
            }

            if (rsUser != null) {
                try {
                    rsUser.close();
                } catch (Exception e) {
                }
                rsUser = null;
            }

            if (rsCategory != null) {
                try {
                    rsCategory.close();
                } catch (Exception e) {
                }
                rsCategory = null;
            }

            if (rsItem != null) {
                try {
                    rsItem.close();
                } catch (Exception e) {
                }
                rsItem = null;
            }

            if (pstmtGroup != null) {
                try {
                    pstmtGroup.close();
                } catch (Exception e) {
                }
                pstmtGroup = null;
            }

            if (pstmtUser != null) {
                try {
                    pstmtUser.close();
                } catch (Exception e) {
                }
                pstmtUser = null;
            }

            if (pstmtCategory != null) {
                try {
                    pstmtCategory.close();
                } catch (Exception e) {
                }
                pstmtCategory = null;
            }

            if (pstmtItem != null) {
                try {
                    pstmtItem.close();
                } catch (Exception e) {
                }
                pstmtItem = null;
            }

            // dbu is assigned before getConn is called, so if getConn throws, freeConn receives
            // conn while it is still null.
            if (dbu != null) {
                dbu.freeConn(conn);
                conn = null;
            }
        }

        // The same JSON string is returned on success, on error, and when no counts were gathered.
        return result.toString();
    }
}
