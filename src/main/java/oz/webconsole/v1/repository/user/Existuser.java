/*
 * Answers GET requests with whether the user named by the uID request parameter exists. The name
 * must first be non-blank and pass validateName. The JSON carries isResult with status, errorCode
 * and message.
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

public class Existuser extends BaseRestService {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Existuser");
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		 if(req.getMethod().equals("GET")){
				String result=existUser(req);	
				sendAsJson(resp,result);
		 }
	}
	public String existUser(OZHttpServletRequest request){   
		String uID = getParameter(request,"uID");
		JsonObject jo=new JsonObject();
		try{
			if(StringUtil2.isBlank(uID))
				throw new ApiException(1010407,"empty value not allowed as an variable: uID");
            // validateName receives a context text, a label and the codes 1010407, 1010408 and
            // 1010409. Any exception it throws ends the request before the repository lookup.
            StringUtil2.validateName(uID, "user exist", "user", 1010407, 1010408, 1010409);
            IOZRepositoryUser  ozrepository=OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryUser();
            // hasTheUser is called through a cast to OZRepositoryUser, with the inherited sID and
            // the validated uID.
            boolean result = ((OZRepositoryUser)ozrepository).hasTheUser(sID,uID);
			jo.put("isResult",result);
			jo.putInt("status",200);
			jo.putInt("errorCode",0);
			jo.put("message","");
		}catch(Exception e){
			logger.error(e);
			// getErrorCode receives this table of text keys and the fallback 1010416, and its
			// result becomes errorCode.
			Hashtable<String,Integer> hashtable=new  Hashtable<String,Integer>();
			hashtable.put("name is null",1010407);
			hashtable.put("name is empty",1010407);
			hashtable.put("Reserved character is used",1010409);
			int ErrorCode=getErrorCode(e,hashtable,1010416);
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
