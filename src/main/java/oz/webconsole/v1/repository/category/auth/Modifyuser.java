/*
 * Handles a PUT that changes the permissions of user accounts on categories, several at once. The
 * JSON body holds a "req" array of objects with uID, cID and perm. modifyCategoryAuth checks every
 * entry first, then applies each one through the auth-user-category accessor's
 * checkCategoryAccess, using the inherited sID and the remote IP. Each entry's outcome is reported
 * separately, and known repository refusals are mapped to specific error codes.
 */
package oz.webconsole.v1.repository.category.auth;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repository.RepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.RepositoryAuthInfoAccess;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Modifyuser extends BaseRestService {

	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Modifyuser");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		
		if(req.getMethod().equals("PUT")){
			sendAsJson(res, modifyCategoryAuth(req));
		}
	}
	
	/**
	 * 카테고리에 대한 사용권한에 수정을 하는 API
	 * @param req
	 * @return
	 */
	public String modifyCategoryAuth(OZHttpServletRequest req){
		String IP = req.getRemoteAddr();
		String bodyParam = getBody(req);
		JsonObject o = new JsonObject();
		
		try{
			JsonObject js = new JsonObject(bodyParam);
			String[] allowParams = {"uID", "cID", "perm"};
			validParameter(js.getJsonArray("req"), allowParams);
			
			JsonArray modifyUserCategory = js.getJsonArray("req");

			String[] userIDs			= new String[modifyUserCategory.length()];
			String[] categoryIDs		= new String[modifyUserCategory.length()];
			int[] perms					= new int[modifyUserCategory.length()];
			
			// All entries are validated before any change, so a single blank uID or cID fails the
			// whole request with nothing applied.
			for(int i=0; i<modifyUserCategory.length(); i++){
				JsonObject a = modifyUserCategory.getJsonObject(i);
				userIDs[i]				= a.getString("uID");
				categoryIDs[i]			= a.getString("cID");
				perms[i]				= a.getInt("perm");
				
				if(StringUtil2.isBlank(userIDs[i])){
            		throw new ApiException(1010407, "empty value not allowed as an variable: uID");
            	}
            	if(StringUtil2.isBlank(categoryIDs[i])){
            		throw new ApiException(1020312, "empty value not allowed as an variable: cID");
            	}
			}
			
			OZRepositoryAdapterManager repoAdapter = OZRepositoryAdapterFactory.getInstance();
        	JsonArray userAuthCategoryResultArr = new JsonArray();
			for(int i=0; i<categoryIDs.length; i++){
				JsonObject resultuserAuthCategory = new JsonObject();
				boolean isResult=false;
				// The item-level code starts at 200, unlike the 0 used by the group endpoint, so a
				// successful item reports 200.
				int errorCode = 200;
				
        		try{
        			RepositoryAuthInfoAccess RepositoryAuth = (RepositoryAuthInfoAccess)repoAdapter.getOZRepositoryAuthUserCategory();
            		isResult = RepositoryAuth.checkCategoryAccess(sID, userIDs[i], categoryIDs[i], perms[i], IP, true);
            		resultuserAuthCategory.put("errorMsg", "");
        		}catch(Exception e){
        			resultuserAuthCategory.put("errorMsg", StringUtil2.stripAfterDoubleSlash(e.getMessage()));
        			errorCode = 1020406;
        			// Only a RepositoryException is refined, by searching its message, and the
        			// first match wins: "permission of guest" gives 1010419 (an account with lower
        			// permission), "permission of admin" gives 1010209 (a higher account), and
        			// "permission to category" gives 1010314 (no management right on the
        			// category). The phrase must be found after the first character of the
        			// message. Any other failure keeps 1020406.
        			if(e instanceof RepositoryException){
            			if (e.getMessage().indexOf("permission of guest") > 0) {
            				// 자신보다 권한이 낮은 계정에 대해서 적용할 수 없습니다.
            				errorCode=1010419;
            			}else if (e.getMessage().indexOf("permission of admin") > 0) {
            				// 자신보다 상위 계정에 대해 적용할 수 없습니다.
            				errorCode=1010209;
            			}else if (e.getMessage().indexOf("permission to category") > 0) {
            				// 해당 카테고리에 관리권한이 없습니다.
            				errorCode=1010314;
            			}
        			}
        		}
        		resultuserAuthCategory.putInt("errorCode",errorCode);
        		// In this result id is the user ID and iID is the category ID, the opposite of the
        		// group endpoint, where id is the category ID.
        		resultuserAuthCategory.put("id", userIDs[i]);
        		resultuserAuthCategory.put("iID", categoryIDs[i]);
        		resultuserAuthCategory.put("isResult", isResult);
        		userAuthCategoryResultArr.put(i, resultuserAuthCategory);
			}		
			o.put("result", userAuthCategoryResultArr);
        	o.putInt("status", 200);
        	o.put("message", "");
        	o.putInt("errorCode", 0);
		}
		catch(Exception e){
			logger.error(e);
        	Hashtable errorTable = new Hashtable();
        	// A request-level failure, such as unreadable JSON or a blank field, yields status
        	// 500, with 1020406 given to getErrorCode.
        	int code = getErrorCode(e, errorTable, 1020406);
        	try {
        		o.putInt("status", 500);
        		o.put("message", e.getMessage());
        		o.putInt("errorCode", code);
			} catch (JsonException e2) {
			}
		}
		return o.toString();
	}

}
