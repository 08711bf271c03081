/*
 * Handles a PUT that changes the permissions of account groups on categories, several at once. The
 * JSON body holds a "req" array of objects with cID, gID and perm. modifyCategoryAuth first reads
 * and checks all entries into three parallel arrays, then applies each one through the
 * auth-group-category accessor's checkItemAccess, using the inherited sID and the caller's remote
 * IP. It returns one result object per entry, in request order.
 */
package oz.webconsole.v1.repository.category.auth;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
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

public class Modifygroup extends BaseRestService {

	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Modifygroup");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {

		if(req.getMethod().equals("PUT")){
			sendAsJson(res, modifyCategoryAuth(req));
		}
	}

	/**
	 * 카테고리에 대한 그룹권한에 수정을 하는 API
	 * @param req
	 * @return
	 */
	public String modifyCategoryAuth(OZHttpServletRequest req){
		String IP = req.getRemoteAddr();
		String bodyParam = getBody(req);
		JsonObject o = new JsonObject();
		
		try{
			JsonObject js = new JsonObject(bodyParam);
			
			String[] allowParams = {"cID", "gID", "perm"};
			// validParameter checks the req entries against allowParams before any value is read
			// from them.
			validParameter(js.getJsonArray("req"), allowParams);
			
			JsonArray modifyGroupCategory = js.getJsonArray("req");

			String[] categoryIDs		= new String[modifyGroupCategory.length()];
			String[] groupIDs			= new String[modifyGroupCategory.length()];
			int[] perms					= new int[modifyGroupCategory.length()];
			
			// This is the validation pass. Every entry is read and checked before the repository
			// is touched, so a single blank cID or gID anywhere fails the whole request and no
			// change is applied.
			for(int i=0; i<modifyGroupCategory.length(); i++){
				JsonObject a = modifyGroupCategory.getJsonObject(i);
				categoryIDs[i]			= a.getString("cID");
				groupIDs[i]				= a.getString("gID");
				perms[i]				= a.getInt("perm");
				
				if(StringUtil2.isBlank(categoryIDs[i])){
            		throw new ApiException(1020312, "empty value not allowed as an variable: cID");
            	}
            	if(StringUtil2.isBlank(groupIDs[i])){
            		throw new ApiException(1010317, "empty value not allowed as an variable: gID");            		
            	}
			}
			
			OZRepositoryAdapterManager repoAdapter = OZRepositoryAdapterFactory.getInstance();
        	JsonArray groupAuthCategoryResultArr = new JsonArray();
			// This is the apply pass. Each entry has its own try, so a failed change is recorded
			// in that entry's result object and the loop goes on with the next one; isResult stays
			// false for the failed entry.
			for(int i=0; i<categoryIDs.length; i++){
				JsonObject resultgroupAuthCategory = new JsonObject();
				boolean isResult=false;
				
        		try{
					isResult = ((RepositoryAuthInfoAccess)repoAdapter.getOZRepositoryAuthGroupCategory()).checkItemAccess(sID, categoryIDs[i], groupIDs[i], perms[i], IP, true);
					resultgroupAuthCategory.put("errorMsg","");
					resultgroupAuthCategory.putInt("errorCode",0);
				}catch(Exception e){
					// The repository message is shortened with stripAfterDoubleSlash. A failed
					// item gets errorCode 1020408, while a successful item carries 0.
					resultgroupAuthCategory.put("errorMsg", StringUtil2.stripAfterDoubleSlash(e.getMessage()));
					resultgroupAuthCategory.putInt("errorCode",1020408);
				}
				// Here id holds the category ID. Results sit at the same index i as their req
				// entry.
				resultgroupAuthCategory.put("id", categoryIDs[i]);
				resultgroupAuthCategory.put("gID", groupIDs[i]);
        		resultgroupAuthCategory.put("isResult", isResult);
        		groupAuthCategoryResultArr.put(i, resultgroupAuthCategory);
			}	
			o.put("result", groupAuthCategoryResultArr);
        	o.putInt("status", 200);
        	o.put("message", "");
        	o.putInt("errorCode", 0);
		}
		catch(Exception e){
			logger.error(e);
        	Hashtable errorTable = new Hashtable();
        	int code = getErrorCode(e, errorTable, 1020408);
        	try {
        		o.putInt("status", 500);
        		o.put("message", e.getMessage());
        		o.putInt("errorCode", code);
			} catch (JsonException e1) {
				e.printStackTrace();
			}
		}
		return o.toString();
	}
}
