/*
 * Handles setup of an admin account. GET reports whether an account may still be created. POST
 * creates a user from uID and pwd through the repository reached via ResourceManager. Both return
 * JSON with isResult, status, errorCode and message, and both log failures and answer them with
 * status 500.
 */
package oz.webconsole.v1.repository.user;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.OZRepositoryException;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Createadmin  extends BaseRestService {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Createadmin");
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		if(req.getMethod().equals("GET")){ 
			String result=isCreate(req);	
			sendAsJson(resp,result);
		}else if(req.getMethod().equals("POST")){
			String result=createAdmin(req);	
			sendAsJson(resp,result);
		}
	}
	public String isCreate(OZHttpServletRequest req){
		JsonObject jo=new JsonObject();
		try{
			boolean result;
			try{
				// isResult is the negation of getAccountInitialize, so a repository reporting
				// false yields true. An OZRepositoryException counts as false and also yields
				// true, not an error. Other exceptions reach the outer catch with the fixed code
				// 1010207.
				result=ResourceManager.getInstance().getRepositoryAdapter().getOZRepository().getAccountInitialize();
			}catch (OZRepositoryException e) {
				result=false;
			}
			jo.put("isResult",!result);
			jo.putInt("status",200);
			jo.putInt("errorCode",0);
			jo.put("message","");
		}catch(Exception e){
			logger.error(e);
			try{
				jo.putInt("status",500);
				jo.putInt("errorCode",1010207);
				jo.put("message",e.getMessage());
			 }catch(JsonException k2){
			 }
		}
		return jo.toString();
	}
	public String createAdmin(OZHttpServletRequest req){
		String data=getBody(req);
		JsonObject jo=new JsonObject();
		try{
			JsonObject json=new JsonObject(data);
			validParameter(json,new String[]{"uID","pwd"});
			String uID = json.getString("uID");
			String pwd    = json.getString("pwd");
			// pwdConfirm is read without being listed as required, and the comparison below
			// rejects any value that differs from pwd with code 1000013.
			String pwdconfirm=json.getString("pwdConfirm");
			// Checks run in the order uID, pwd, then confirmation, and the first failure ends the
			// request before createUser runs.
			if(StringUtil2.isBlank(uID)){
				throw new ApiException(1010407,"empty value not allowed as an variable: uID"); //INVALID USERNAME
			}
			if(StringUtil2.isBlank(pwd))
                throw new ApiException(1010411, "empty value not allowed as an variable: pwd");
			if(!pwd.equals(pwdconfirm)){
				throw new ApiException(1000013, "Password and password confirmation do not match.");
			}
			boolean result=ResourceManager.getInstance().getRepositoryAdapter().getOZRepository().createUser(uID,pwd);
			jo.put("isResult",result);
			jo.putInt("status",200);
			jo.putInt("errorCode",0);
			jo.put("message","");
		}catch(Exception e){
			logger.error(e);
			Hashtable<String,Integer> hashtable=new  Hashtable<String,Integer>();
			hashtable.put("invalid username",1010407);
		    hashtable.put("invalid password",1010411);
		    hashtable.put("already exists.",1010406);
		    int ErrorCode=getErrorCode(e,hashtable,1010205);
			try{
				// Unlike the GET path, the error response here also sets isResult to false.
				jo.put("isResult",false);
				jo.putInt("status",500);
				jo.putInt("errorCode",ErrorCode);
				jo.put("message",e.getMessage());
			}catch(JsonException k2){
			}
		}
		return jo.toString();	
	}
}
