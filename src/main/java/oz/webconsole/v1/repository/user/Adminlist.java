/*
 * Serves a REST endpoint that lists repository administrator accounts as JSON. call passes GET
 * requests to getAdminList, which fetches the admin list from the repository user adapter and maps
 * each user to a JSON object in an array under "result". The serialized envelope is then sent back
 * by call. Any exception is logged and turned into a status 500 envelope instead.
 */
package oz.webconsole.v1.repository.user;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryUser;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryUser;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Adminlist  extends BaseRestService {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Adminlist");
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		// Only GET produces a response body; any other method returns without writing anything.
		if(req.getMethod().equals("GET")){    
			String result = getAdminList(req);
			sendAsJson(resp,result);		
        }		
	}
	public String getAdminList(OZHttpServletRequest request){
		JsonObject jo=new JsonObject();
		try{
			IOZRepositoryUser ozrepository=OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryUser();
			// The cast means a repository user of another class throws ClassCastException, which
			// the catch below reports as a 500.
			IOZUserInfoList result = ((OZRepositoryUser)ozrepository).getAdminList(sID);
			JsonArray ja=new JsonArray();
			// index gives each user its array slot in iteration order: 0, 1, 2 and so on.
			int index=0;
			for(IOZUserInfo us:result.getUserInfos()){
			    JsonObject js=new JsonObject();
			    js.put("id",us.getUserID());	    
			    // Password and session ID are always sent as empty strings, whatever the stored
			    // user holds.
			    js.put("pwd","");
			    js.put("name",us.getUserName());
			    js.put("gID",us.getGroupID());
			    js.put("gName",us.getGroupName());
			    js.put("desc",us.getDesc());
			    js.put("updateUserTime", us.getUpdateUserTime());
			    js.put("sessionID","");
			    js.put("loginEnabled", us.isLoginEnabled());
			    js.put("loginIP",us.getLoginIP());
			    js.put("lastLoginTime", us.getLastLoginTime());
			    js.putInt("perm",us.getPerm());
			    js.put("allowip",us.getAllowip());
			    ja.put(index++,js);
			}
			jo.put("result",ja);
			jo.putInt("status",200);
			jo.putInt("errorCode",0);
			jo.put("message","");
		}catch(Exception e){
			 logger.error(e);
			 try{
	            Hashtable<String,Integer> hashtable=new Hashtable<String,Integer>(); 
	            // The code comes from getErrorCode, given an empty table and 1090005.
	            int ErrorCode=getErrorCode(e,hashtable,1090005); 
				jo.putInt("status",500);
				jo.putInt("errorCode",ErrorCode);
				jo.put("message",e.getMessage());
			 }catch(JsonException k2){
			 }
		}
		// On success the envelope carries status 200, errorCode 0 and an empty message.
		return jo.toString();
	}
}
