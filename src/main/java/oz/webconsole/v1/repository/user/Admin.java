/*
 * Dispatches admin-account operations by HTTP method. GET checks whether uID is an admin, POST
 * adds uID as an admin, DELETE removes uID, and PUT changes the password of the inherited sID
 * account. Each handler validates its input and calls the repository user object from
 * OZRepositoryAdapterFactory. On success it returns isResult with status 200, errorCode 0 and an
 * empty message. On any exception it logs it and returns status 500 with the message. The code
 * comes from getErrorCode, which is given the exception, a per-handler table of text keys and a
 * fallback code.
 */
package oz.webconsole.v1.repository.user;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryUser;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryUser;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Admin  extends BaseRestService {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Grouplist");
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		// Methods other than these four fall through, and nothing is sent here.
		if(req.getMethod().equals("GET")){
			String result=isCheckAdmin(req);	
			sendAsJson(resp,result);
		}else if(req.getMethod().equals("POST")){
			String result=createAdmin(req);	
			sendAsJson(resp,result);
		}else if(req.getMethod().equals("DELETE")){
			String result=deleteAdmin(req);	
			sendAsJson(resp,result);
		}else if(req.getMethod().equals("PUT")){
			String result=updatePassword(req);	
			sendAsJson(resp,result);
		}
	}
	public String isCheckAdmin(OZHttpServletRequest req){
		// uID is read from the request parameters, and a blank value is rejected before the
		// repository is touched.
		String uID = getParameter(req,"uID");
		JsonObject jo=new JsonObject();
		try{
			if(StringUtil2.isBlank(uID)){
				throw new ApiException(1010407,"empty value not allowed as an variable: uID"); //INVALID USERNAME
			}
			// The check passes the inherited sID first and the requested uID second.
			boolean result=OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryUser().isCheckAdmin(sID,uID);
			jo.put("isResult",result);
			jo.putInt("status",200);
			jo.putInt("errorCode",0);
			jo.put("message","");
		}catch(Exception e){
			logger.error(e);
			Hashtable<String,Integer> hashtable=new Hashtable<String,Integer>();
			hashtable.put("user has name",1010415);
			int ErrorCode=getErrorCode(e,hashtable,1010206);
			try{
				jo.putInt("status",500);
				jo.putInt("errorCode",ErrorCode);
				jo.put("message",e.getMessage());
			}catch(JsonException k2){
			}
		}
		return jo.toString();
	}
	public String createAdmin(OZHttpServletRequest req){
		// The caller's remote address is passed to addAdmin together with the uID.
		String ip=req.getRemoteAddr();
		String data=getBody(req);
		JsonObject jo=new JsonObject();
		try{
			JsonObject json=new JsonObject(data);
			validParameter(json,new String[]{"uID"});
			String uID = json.getString("uID");
			// The blank check runs after validParameter and rejects an empty uID with code
			// 1010407.
			if(StringUtil2.isBlank(uID)){
				throw new ApiException(1010407,"empty value not allowed as an variable: uID"); //INVALID USERNAME
			}
			// addAdmin is called through a cast to OZRepositoryUser. If the repository returns
			// another implementation, the ClassCastException lands in the catch below.
			boolean result=((OZRepositoryUser)OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryUser()).addAdmin(sID,uID,ip);
			jo.put("isResult",result);
			jo.putInt("status",200);
			jo.putInt("errorCode",0);
			jo.put("message","");
		}catch(Exception e){
			logger.error(e);
			Hashtable<String,Integer> hashtable=new  Hashtable<String,Integer>();
			hashtable.put("WRITE permission",1010206);
			int ErrorCode=getErrorCode(e,hashtable,1010301);
			try{
				jo.putInt("status",500);
				jo.putInt("errorCode",ErrorCode);
				jo.put("message",e.getMessage());
			}catch(JsonException k2){
			}
		}
		return jo.toString();
	}
	public String deleteAdmin(OZHttpServletRequest req){
		String ip=req.getRemoteAddr();
		String data=getBody(req);
		JsonObject jo=new JsonObject();
		try{
			JsonObject json=new JsonObject(data);
			validParameter(json,new String[]{"uID"});
			String uID = json.getString("uID");
			if(StringUtil2.isBlank(uID)){
				throw new ApiException(1010407,"empty value not allowed as an variable: uID"); //INVALID USERNAME
			}
			IOZRepositoryUser  ozrepository=OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryUser();
			// With a count of 2 the removal proceeds. With 1 or 0 the ApiException is thrown
			// before removeAdmin is reached, so no account changes.
			int cnt= ((OZRepositoryUser)ozrepository).getAdminCount(sID);
			if(cnt<=1)
				throw new ApiException(1010208,"there must be at least one admin account"); // Removing an admin is not allowed if only one remains.
			boolean result=((OZRepositoryUser)ozrepository).removeAdmin(sID,uID,ip);
			jo.put("isResult",result);
			jo.putInt("status",200);
			jo.putInt("errorCode",0);
			jo.put("message","");
		}catch(Exception e){
			logger.error(e);
			Hashtable<String,Integer> hashtable=new  Hashtable<String,Integer>();
			hashtable.put("WRITE permission",1010206);
			int ErrorCode=getErrorCode(e,hashtable,1010202);
			try{
				jo.putInt("status",500);
				jo.putInt("errorCode",ErrorCode);
				jo.put("message",e.getMessage());
			}catch(JsonException k2){
			}
		}
		return jo.toString();
	}
	public String updatePassword(OZHttpServletRequest request){
		String IP = request.getRemoteAddr();
		JsonObject jo=new JsonObject();
		// In the body, pwd is checked as the existing password of sID, and oz_pass1 and oz_pass2
		// are the new password entered twice.
		String entry=getBody(request);
		try{
			JsonObject json=new JsonObject(entry);
			String pwd=json.getString("pwd");
			String pwd1    = json.getString("oz_pass1");
            String pwd2    = json.getString("oz_pass2");
            if(StringUtil2.isBlank(pwd))
                throw new ApiException(1010411, "empty value not allowed as an variable: pwd");  
            if(StringUtil2.isBlank(pwd1))
                throw new ApiException(1010421, "empty value not allowed as an variable: oz_pass1");
            if(StringUtil2.isBlank(pwd2))
                throw new ApiException(1010421, "empty value not allowed as an variable: oz_pass2");
            // The two new entries must match exactly, so any difference in case or whitespace
            // fails with 1010422.
            if(!pwd1.equals(pwd2))
                throw new ApiException(1010422, "The password you entered is incorrect.");
            IOZRepositoryUser repo=OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryUser();
           	// The existing password is verified first and admin status second. Only then is the
           	// password replaced with pwd1, so a failed check leaves the stored password untouched.
           	if(!repo.checkUserPwd(sID,sID,pwd))
           		throw new ApiException(1010420,"Password Authentication Failure for User");
            if(!repo.isCheckAdmin(sID, this.sID))
            	throw new ApiException(1010206, "you do not have administrative privileges"); 
            // An empty string goes as the third argument and pwd1 as the new value. The boolean
            // result becomes isResult.
            boolean result = ((OZRepositoryUser)repo).modifyUserPwd(sID, this.sID, "", pwd1, IP);
            jo.put("isResult",result);
            jo.putInt("status", 200);
            jo.putInt("errorCode",0);
            jo.put("message", "");
		}catch(Exception e){
			logger.error(e);
			Hashtable<String,Integer> hashtable=new Hashtable<String,Integer>();
			hashtable.put("password must be larger than",1010411);
			hashtable.put("permission to group",1010314);
			int ErrorCode=getErrorCode(e,hashtable,1090003);
			try{
				jo.putInt("status",500);
				jo.putInt("errorCode",ErrorCode);
				jo.put("message",e.getMessage());
			}catch(JsonException k2){
			}
		}
		return jo.toString();	
	}
}
