/*
 * Answers GET requests with the number of admin accounts the repository reports for the inherited
 * sID. The number goes under count, with status 200, errorCode 0 and an empty message.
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
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Admincount  extends BaseRestService {
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Admincount");
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		if(req.getMethod().equals("GET")){
			String result=getAdminCount(req);	
			sendAsJson(resp,result);
		}
	}
	public String getAdminCount(OZHttpServletRequest request){
		JsonObject jo=new JsonObject();
		try{
			// getAdminCount is reached through a cast to OZRepositoryUser. A failure in the cast
			// or the query lands in the catch. There, count is absent, status is 500, and
			// getErrorCode picks the code from the exception, a one-entry table and the fallback
			// 1010100.
			IOZRepositoryUser  ozrepository=OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryUser();
			int result=((OZRepositoryUser)ozrepository).getAdminCount(sID);
			jo.putInt("count",result);
			jo.putInt("status",200);
			jo.putInt("errorCode",0);
			jo.put("message","");
		}catch(Exception e){
			logger.error(e);
			Hashtable<String,Integer> hashtable=new  Hashtable<String,Integer>();
			hashtable.put("WRITE permission",1010206);
			int ErrorCode=getErrorCode(e,hashtable,1010100);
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
