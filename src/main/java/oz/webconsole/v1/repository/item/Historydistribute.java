/*
 * Handles a PUT whose JSON body names an item and a version, and asks the repository to distribute
 * that single version. It returns a JSON envelope whose message field holds the boolean result.
 * Failures are reported with status 500 and a code from getErrorCode, with 1020217 as the default.
 */
package oz.webconsole.v1.repository.item;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;

public class Historydistribute extends BaseRestService{
	private static final OZLog log=OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Type");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		if (req.getMethod().equals("PUT")){
			sendAsJson(resp, repositoryDistribute(req));
		}
	}

	public String repositoryDistribute(OZHttpServletRequest req){
		String body=getBody(req);
		JsonObject json=new JsonObject();
		try {
			JsonObject jobj=new JsonObject(body);
			validParameter(jobj, new String[]{"iID","itemVersion"});
			String iID=jobj.getString("iID");
			int itemVersion=jobj.getInt("itemVersion");
			// Same value that Download passes as VIEWER_TYPE_ETC.
			int fileType=65280;

			// The first array is passed empty, and only the one iID goes in the second.
			boolean rst=OZRepositoryAdapterFactory.getInstance().distributeItem(this.sID, new String[0], new String[]{iID},itemVersion, fileType);
			json.putInt("status",200);
			// A false result still yields status 200 and errorCode 0.
			json.put("message",rst);
			json.putInt("errorCode",0);
		}catch(Exception e){
			log.error(e);
			int errCode=getErrorCode(e, new Hashtable(),1020217);
			try{
				json.putInt("status",500);
				json.put("message", e.getMessage());
				json.putInt("errorCode",errCode);
			}catch(JsonException je){

			}
		}
		return json.toString();
	}
}
