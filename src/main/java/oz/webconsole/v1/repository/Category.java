/*
 * Serves a REST endpoint for repository categories. call sends GET, POST, PUT and DELETE to
 * handlers that read one category, create a batch, rename one and delete a batch, all through the
 * repository from OZRepositoryAdapterFactory and the inherited sID. Each handler builds a
 * JsonObject with status, errorCode and message and returns its string for sendAsJson. Exceptions
 * are caught inside the handler, logged and turned into status 500, with a code picked from
 * message fragments. Create reports item failures in a result array and keeps going, while delete
 * checks every id before making a single batch call.
 */
package oz.webconsole.v1.repository;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryCategory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.OZRepositoryCategory;
import oz.framework.repositoryex.adapter.RepositoryAuthInfoAccess;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Category extends BaseRestService {

    /**
     * The logger name is the framework log version followed by a fixed class suffix.
     */
    private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Category");

    /**
     * Any HTTP method other than these four leaves the response unwritten.
     */
    @Override
    public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
        if (req.getMethod().equals("GET")) {
            this.sendAsJson(resp, getCategory(req));
        } else if (req.getMethod().equals("POST")) {
            this.sendAsJson(resp, createCategory(req));
        } else if (req.getMethod().equals("PUT")) {
            this.sendAsJson(resp, modifyCategory(req));
        } else if (req.getMethod().equals("DELETE")) {
            this.sendAsJson(resp, deleteCategory(req));
        }
    }

    /**
     * 카테고리를 조회한다.
     */
    public String getCategory(OZHttpServletRequest req) {
        // The id comes from the query parameters, not from a body, because GET carries none.
        String cID = getParameter(req, "cID");
        JsonObject json = new JsonObject();

        try {
            // The ApiException is caught below, so a missing cID becomes a status 500 reply and is
            // never thrown to the caller.
            if (StringUtil2.isBlank(cID))
                throw new ApiException(1020312, "empty value not allowed as an variable: cID");

            IOZRepositoryCategory category = OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryCategory();
            IOZCategoryInfo cIfo = category.getCategoryInfo(sID, cID);   //카테고리 정보를 조회를 요청

            json.put("id", cIfo.getCategoryID());
            json.put("name", cIfo.getCategoryName());
            json.put("pID", cIfo.getParentCategoryID());
            json.put("comment", (cIfo.getComment() == null) ? "" : cIfo.getComment());    //comment오 null값이면 ""로 값설정
            json.put("time", cIfo.getUpdateTime());
            json.put("uID", cIfo.getCreateUserID());
            json.put("uName", cIfo.getCreateUserName());
            json.putInt("perm", cIfo.getPerm());
            // Every category reply sets this to true; Distribute's request items use the same flag
            // to mark containers.
            json.put("isContainer", true);

            json.putInt("status", 200);
            json.putInt("errorCode", 0);
            json.put("message", "");
        } catch (Exception e) {
            logger.error(e);
            Hashtable<String, Integer> errorMsg = new Hashtable<String, Integer>();

            // Messages containing this fragment get their own code; getErrorCode falls back to
            // 1020101 for anything else.
            errorMsg.put("a category", 1020311);
            int errCode = getErrorCode(e, errorMsg, 1020101);
            // JsonObject puts can throw JsonException, which is swallowed here, so the method
            // still returns whatever fields were already set.
            try {
                json.putInt("status", 500);
                json.putInt("errorCode", errCode);
                json.put("message", e.getMessage());
            } catch (JsonException je) {
            }
        }

        return json.toString();
    }

    /**
     * 카테고리를 생성한다.
     */
    public String createCategory(OZHttpServletRequest req) {
        // The caller's address is passed on to every repository call below.
        String remoteIP = req.getRemoteAddr();
        // The comment comes from the query string, not the body, and is shared by every category
        // in the batch; a blank value becomes "".
        String comment = getParameter(req, "comment");
        if(StringUtil2.isBlank(comment)) comment = "";
        String data = getBody(req);
        JsonObject json = new JsonObject();

        try {
            // data = {"req": [{"cName": ..., "pcID": ...}, ...]}
            JsonObject jsonReq = new JsonObject(data);

            OZRepositoryAdapterManager rpAdptMgr = OZRepositoryAdapterFactory.getInstance();
            // The repository type decides below whether parent permissions are copied; "NONE"
            // skips that step.
            String rpType = rpAdptMgr.getRepositoryType();

            IOZRepositoryCategory category = rpAdptMgr.getOZRepository().getRepositoryCategory();

            JsonArray reqArr = jsonReq.getJsonArray("req");  //call request data
            // Each item must carry both keys, checked before any category is created.
            validParameter(jsonReq.getJsonArray("req"), new String[]{"cName", "pcID"});
            String[] cName = new String[reqArr.length()];
            String[] pcID = new String[reqArr.length()];
            // result and errMsg line up index for index with the request array.
            int[] result = new int[cName.length]; // category error codes
            String[] errMsg = new String[cName.length]; // category ErrorMsg

            JsonArray resultArr = new JsonArray();

            // Each item is handled on its own: a validation failure writes an entry at the same
            // index and continues with the next item.
            for (int a = 0; a < reqArr.length(); a++) {
                JsonObject jobj = reqArr.getJsonObject(a);
                cName[a] = jobj.getString("cName");
                pcID[a] = jobj.getString("pcID");

                // A blank name is echoed back as id, with per-item errorCode 500 instead of a
                // repository code.
                if (StringUtil2.isBlank(cName[a])) {
                    JsonObject jsonRes = new JsonObject();
                    jsonRes.put("id", cName[a]);
                    jsonRes.putInt("errorCode", 500);
                    jsonRes.put("errorMsg", "empty value not allowed as an variable: cName");
                    resultArr.put(a, jsonRes);
                    continue;
                } else if (StringUtil2.isBlank(pcID[a])) {
                    JsonObject jsonRes = new JsonObject();
                    jsonRes.put("id", pcID[a]);
                    jsonRes.putInt("errorCode", 500);
                    jsonRes.put("errorMsg", "empty value not allowed as an variable: pID");
                    resultArr.put(a, jsonRes);
                    continue;
                } else {
                    try {

                        // The message of a failed name check becomes this item's errorMsg instead
                        // of aborting the request.
                        StringUtil2.validateName(cName[a], "can't create category", "category", 1020312, 1020313, 1020314);
                    } catch (Exception e) {
                        JsonObject jsonRes = new JsonObject();
                        jsonRes.put("id", cName[a]);
                        jsonRes.putInt("errorCode", 500);
                        jsonRes.put("errorMsg", e.getMessage());
                        resultArr.put(a, jsonRes);
                        continue;
                    }

                    // The limit counts bytes in the platform default charset, so multi-byte
                    // characters count more than once; for example, a 200-byte parent id plus a
                    // 60-byte name gives 200+1+60 = 261 > 255 and is rejected.
                    if ((pcID[a] + "/" + cName[a]).getBytes().length > 255) {
                        JsonObject jsonRes = new JsonObject();
                        jsonRes.put("id", cName[a]);
                        jsonRes.putInt("errorCode", 500);
                        jsonRes.put("errorMsg", "Full path(Parent Category Name + Category Name) is too long.");
                        resultArr.put(a, jsonRes);
                        continue;
                    }

                    // Single-element arrays act as out-parameters, because the repository call
                    // takes parallel arrays and is invoked here one item at a time.
                    int[] oneResult = new int[1];
                    String[] oneMsg = new String[1];
                    String[] newCID = ((OZRepositoryCategory)category).createCategory(sID, new String[]{cName[a]}, new String[]{pcID[a]}, comment, oneResult, oneMsg, remoteIP, true);    //카테고리 생성 요청
                    result[a] = oneResult[0];
                    errMsg[a] = oneMsg[0];

                    // A nonzero repository code is replaced by a console code found from the
                    // message text before any "//"; 1020301 is the default.
                    if (result[a] != 0)
                        result[a] = this.mapErrorCode(StringUtil2.stripAfterDoubleSlash(errMsg[a]), 1020301);

                    JsonObject jsonRes = new JsonObject();
                    // newCID[0] is the id of the created category, also used below to grant
                    // permissions.
                    jsonRes.put("id", newCID[0]);
                    jsonRes.putInt("errorCode", result[a]);
                    jsonRes.put("errorMsg", StringUtil2.stripAfterDoubleSlash(errMsg[a]));

                    if (!rpType.equalsIgnoreCase("NONE")) {
                        //새로 생성한 카테고리에 부모 카테고리의 권한을 복사한다
                        //부모의 사용자 권한리스트 가져옴
                        IOZUserInfoList uList = ((RepositoryAuthInfoAccess)rpAdptMgr.getOZRepositoryAuthUserCategory()).listUserInfosOfGroup(sID, pcID[a], 1, true);

                        // For each user listed for the parent, access on the new id is checked
                        // with that user's perm; "perm" is overwritten on every pass, so the entry
                        // keeps only the last result or error text.
                        if (uList.getSize() > 0) {
                            for (IOZUserInfo uInfo : uList.getUserInfos()) {
                                int type = 0;
                                try {
                                    jsonRes.put("perm", ((RepositoryAuthInfoAccess)rpAdptMgr.getOZRepositoryAuthUserCategory()).checkCategoryAccess(sID, uInfo.getUserID(), newCID[0], uInfo.getPerm(), remoteIP, true));
                                } catch (Exception e) {
                                    jsonRes.put("perm", StringUtil2.stripAfterDoubleSlash(e.getMessage()));
                                }
                            }
                        }

                        //그룹 권한리스트 가져옴
                        IOZGroupInfoList gList = ((RepositoryAuthInfoAccess)rpAdptMgr.getOZRepositoryAuthGroupCategory()).listGroupInfosOfUser(sID, pcID[a], 1, true);

                        // The group pass runs after the user pass, so any group result replaces
                        // the user result held in "perm".
                        if (gList.getSize() > 0) {
                            for (IOZGroupInfo grpInfo2 : gList.getGroupInfos()) {
                                int type = 0;
                                try {
                                    jsonRes.put("perm", ((RepositoryAuthInfoAccess)rpAdptMgr.getOZRepositoryAuthGroupCategory()).checkItemAccess(sID, newCID[0], grpInfo2.getGroupID(), grpInfo2.getPerm(), remoteIP, true));
                                } catch (Exception e) {
                                    jsonRes.put("perm", StringUtil2.stripAfterDoubleSlash(e.getMessage()));
                                }
                            }
                        }
                    }


                    // Successful and failed repository results both land at the request's index.
                    resultArr.put(a, jsonRes);
                }
            }

            // The overall status stays 200 even if every item failed; clients must read each
            // entry's errorCode.
            json.put("result", resultArr);
            json.putInt("status", 200);
            json.putInt("errorCode", 0);
            json.put("message", "");

        } catch (Exception e) {
            logger.error(e);
            Hashtable<String, Integer> errorMsg = new Hashtable<String, Integer>();

            // These fragments cover whole-request failures such as bad JSON or repository
            // exceptions; 1020301 is the default.
            errorMsg.put("Category Name is null.", 1020313);
            errorMsg.put("WRITE permission", 1020310);
            errorMsg.put("characters are reserved character", 1020314);
            errorMsg.put("already exists", 1020302);

            int errCode = getErrorCode(e, errorMsg, 1020301);
            try {
                json.putInt("status", 500);
                json.putInt("errorCode", errCode);
                json.put("message", e.getMessage());
            } catch (JsonException je) {
            }
        }
        return json.toString();
    }

    /**
     * 카테고리 이름을 수정한다.
     */
    public String modifyCategory(OZHttpServletRequest req) {
        String remoteIP = req.getRemoteAddr();
        String data = getBody(req);
        JsonObject json = new JsonObject();

        try {
            // Every field, the comment included, comes from the JSON body, unlike create and
            // delete, which read the comment from the query.
            JsonObject job = new JsonObject(data);
            String cID, newcName, comment;

            validParameter(job, new String[]{"cID", "newCName", "comment"});

            cID = job.getString("cID");
            newcName = job.getString("newCName");
            comment = job.getString("comment");

            if (StringUtil2.isBlank(cID))
                throw new ApiException(1020312, "empty value not allowed as an variable: cID");

            if (StringUtil2.isBlank(newcName))
                throw new ApiException(1020313, "empty value not allowed as an variable: newCName");

            try {

                // The exception is rethrown unchanged, so the outer catch maps its message to a
                // code.
                StringUtil2.validateName(newcName, "can't update category", "category", 1020312, 1020313, 1020314);
            } catch (Exception e) {
                throw e;
            }

            // The length check pairs the category id, not a parent, with the new name; a 10-byte
            // id and a 250-byte name give 10+1+250 = 261 bytes and are rejected.
            if ((cID + "/" + newcName).getBytes().length > 255) {
                throw new ApiException(1020313, "Category Name is too long.");
            }

            IOZRepositoryCategory category = OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryCategory();
            OZRepositoryCategory oz_category = (OZRepositoryCategory) category;
            // The reply's id is the value returned here, not the cID from the request.
            String newcID = oz_category.modifyCategoryName(sID, cID, newcName, comment, remoteIP);

            json.put("id", newcID);
            json.putInt("status", 200);
            json.putInt("errorCode", 0);
            json.put("message", "");
        } catch (Exception e) {
            logger.error(e);
            Hashtable<String, Integer> errorMsg = new Hashtable<String, Integer>();
            // Several fragments map to the same code; unmatched messages get 1020303.
            errorMsg.put("can not contain", 1020314);
            errorMsg.put("WRITE permission", 1020310);
            errorMsg.put("Illegal operation:", 1020311);
            errorMsg.put("not found", 1020311);
            errorMsg.put("already exists", 1020302);
            int errCode = getErrorCode(e, errorMsg, 1020303);
            try {
                json.putInt("status", 500);
                json.putInt("errorCode", errCode);
                json.put("message", e.getMessage());
            } catch (JsonException je) {
            }
        }
        return json.toString();
    }

    /**
     * 카테고리를 삭제한다 .
     */

    public String deleteCategory(OZHttpServletRequest req) {
        String remoteIP = req.getRemoteAddr();
        // As in create, a single query-string comment applies to the whole batch.
        String comment = getParameter(req, "comment");
        if(StringUtil2.isBlank(comment)) comment = "";
        String data = getBody(req);
        JsonObject json = new JsonObject();

        try {
            JsonObject job = new JsonObject(data);

            IOZRepositoryCategory category = OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryCategory();
            JsonArray reqArr = job.getJsonArray("req");
            validParameter(job.getJsonArray("req"), new String[]{"cID", "isDestroy"});

            String[] cID = new String[reqArr.length()];
            boolean[] fDestory = new boolean[reqArr.length()];
            int[] result = new int[cID.length];
            String[] errMsg = new String[cID.length];

            // Every id is checked before anything is deleted, so one blank cID aborts the whole
            // batch with no deletions made.
            for (int a = 0; a < reqArr.length(); a++) {
                JsonObject jobj = reqArr.getJsonObject(a);
                cID[a] = jobj.getString("cID");
                fDestory[a] = jobj.getBoolean("isDestroy");

                if (StringUtil2.isBlank(cID[a]))
                    throw new ApiException(1020312, "empty value not allowed as an variable: cID");
            }

            // One batch call fills result and errMsg per index as out-parameters and returns a
            // per-item boolean.
            boolean[] result2 = ((OZRepositoryCategory)category).deleteCategory(sID, cID, fDestory, comment, result, errMsg, remoteIP);

            JsonArray jsonArr = new JsonArray();

            // result has one slot per request item, so the reply entries match the request order.
            for (int a = 0; a < result.length; a++) {
                if (result[a] != 0)
                    result[a] = this.mapErrorCode(StringUtil2.stripAfterDoubleSlash(errMsg[a]), 1020305);

                JsonObject jsonTmp = new JsonObject();
                jsonTmp.put("isResult", result2[a]);
                jsonTmp.putInt("errorCode", result[a]);
                jsonTmp.put("errorMsg", StringUtil2.stripAfterDoubleSlash(errMsg[a]));
                jsonArr.put(a, jsonTmp);
            }

            // As in create, status 200 means the batch ran; each entry's errorCode gives the
            // item's outcome.
            json.put("result", jsonArr);
            json.putInt("status", 200);
            json.putInt("errorCode", 0);
            json.put("message", "");
        } catch (Exception e) {
            logger.error(e);
            Hashtable<String, Integer> errorMsg = new Hashtable<String, Integer>();

            // Fragments for whole-request failures; anything else gets 1020305.
            errorMsg.put("WRITE permission", 1020310);
            errorMsg.put("Can not find", 1020311);
            errorMsg.put("Can't delete Category", 1020311);

            int errCode = getErrorCode(e, errorMsg, 1020305);
            try {
                json.putInt("status", 500);
                json.putInt("errorCode", errCode);
                json.put("message", e.getMessage());
            } catch (JsonException je) {
            }
        }
        return json.toString();
    }

    /**
     * Checks fragments in a fixed order and the first match wins, so "WRITE permission ... already
     * exists" yields 1020310; text matching nothing returns defaultErrCode. Per-item messages use
     * this method, while whole-request exceptions go through getErrorCode.
     */
    private int mapErrorCode(String errMsg, int defaultErrCode) {
        int errorCode = defaultErrCode;

        if (errMsg.indexOf("WRITE permission") > -1)
            errorCode = 1020310;
        else if (errMsg.indexOf("Same category name") > -1 || errMsg.indexOf("name is exists") > -1 || errMsg.indexOf("Can not find") > -1 || errMsg.indexOf("Can't delete Category") > -1)
            errorCode = 1020311;
        else if (errMsg.indexOf("already exists") > -1)
            errorCode = 1020302;
        else if (errMsg.indexOf("another process") > -1)
            errorCode = 1020316;

        return errorCode;
    }


    /**
     * Parses a sample three-item create body and prints each name and parent id, for example
     * "cName=cname1\t pcid=pcid1", without touching the repository.
     */
    public static void main(String[] args) throws Throwable {
        String data = "{\"req\": [{\"cName\": \"cname1\",\"pcID\": \"pcid1\"},{\"cName\": \"cname2\",\"pcID\": \"pcid2\"},{\"cName\": \"cname3\",\"pcID\": \"pcid3\"}],\"comment\": \"\"}";
        JsonObject json = new JsonObject(data);

        JsonArray reqArr = json.getJsonArray("req");

        String Category_Name = "";
        String Category_pID = "";

        for (int a = 0; a < reqArr.length(); a++) {
            JsonObject item = reqArr.getJsonObject(a);
            Category_Name = item.getString("cName");
            Category_pID = item.getString("pcID");

            System.out.println("cName=" + Category_Name + "\t pcid=" + Category_pID);
        }
    }

}
