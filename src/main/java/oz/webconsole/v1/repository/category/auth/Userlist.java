/*
 * Handles a GET that lists the user accounts holding rights on one category. getUserlist reads cID
 * and perm from the query and calls listUserInfosOfGroup on the auth-user-category accessor with
 * the inherited sID. It then copies each user's fields into a JSON object in a result array. The
 * response envelope matches the group list: status, message, errorCode, and result only on
 * success.
 */
package oz.webconsole.v1.repository.category.auth;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.RepositoryAuthInfoAccess;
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

public class Userlist extends BaseRestService {

	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Userlist");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {

		if(req.getMethod().equals("GET")){
			
			sendAsJson(res, getUserlist(req));
		}
	}
	
	/**
	 * 카테고리에 대한 계정 사용권한 리스트정보를 가져오는 API
	 * @param req
	 * @return
	 */
	public String getUserlist(OZHttpServletRequest req){
		String catID = getParameter(req, "cID");
		int perm = StringUtil2.parseIntOrZero(getParameter(req, "perm"));
        JsonObject o = new JsonObject();
        
        try{
        	// A blank cID is thrown inside the try, so it comes back as a status 500 JSON response
        	// rather than leaving the method.
        	if(StringUtil2.isBlank(catID)){
        		throw new ApiException(1020312, "empty value not allowed as an variable: cID");
        	}
        	RepositoryAuthInfoAccess RepositoryAuth = (RepositoryAuthInfoAccess)OZRepositoryAdapterFactory.getInstance().getOZRepositoryAuthUserCategory();

			IOZUserInfoList userList = RepositoryAuth.listUserInfosOfGroup(sID,catID,perm, true);       	
			JsonArray users = new JsonArray();
        	int j=0;

			for(IOZUserInfo info:userList.getUserInfos()){
				
        		JsonObject rs = new JsonObject();
        		rs.put("id", info.getUserID());		
        		// pwd and sessionID are written as empty strings rather than read from info, so
        		// clients always get these keys, but with no content.
        		rs.put("pwd", "");		//빈값
        		rs.put("name", info.getUserName());		
        		rs.put("pID", info.getGroupID());		
        		rs.put("pName", info.getGroupName());		
        		rs.put("desc", info.getDesc());		
        		rs.put("updateUserTime", info.getUpdateUserTime());
        		rs.put("sessionID", "");		//빈값
        		rs.put("loginEnabled", info.isLoginEnabled());
        		rs.put("loginIP", info.getLoginIP());
        		rs.put("lastLoginTime", info.getLastLoginTime());
        		rs.putInt("perm", info.getPerm());
        		rs.put("allowip", info.getAllowip());
        		// isItem marks each entry as a user, where the group list marks its entries with
        		// isContainer.
        		rs.put("isItem", true);
        		users.put(j++, rs);
			}	
			
			o.put("result", users);
        	o.putInt("status", 200);
        	o.put("message", "");
        	o.putInt("errorCode", 0);
        }
        catch(Exception ex){
        	logger.error(ex);
        	Hashtable errorTable = new Hashtable();
        	// getErrorCode chooses the errorCode and is given 1020407 for this API; no result key
        	// is written on failure.
        	int code = getErrorCode(ex, errorTable, 1020407);
        	try {
        		o.putInt("status", 500);
        		o.put("message", ex.getMessage());
        		o.putInt("errorCode", code);
			} catch (JsonException e) {
			}
        }
        return o.toString();
	}


}
