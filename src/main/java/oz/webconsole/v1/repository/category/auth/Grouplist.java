/*
 * Handles a GET that lists the account groups holding rights on one category, with each group's
 * administrators and its permission. call hands the request to getGrouplist, which reads cID and
 * perm from the query and asks the auth-group-category repository accessor for the groups, passing
 * the inherited sID field. Each group is turned into a flat JSON object and added to a result
 * array. Every response carries status, message and errorCode, and result appears only on success.
 */
package oz.webconsole.v1.repository.category.auth;

import com.forcs.log4oz.OZLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.RepositoryAuthInfoAccess;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Grouplist extends BaseRestService {

	private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".Grouplist");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		
		// Only GET gets a response body here; for any other method call returns without calling
		// sendAsJson.
		if(req.getMethod().equals("GET")){
			sendAsJson(res, getGrouplist(req));
		}
	}
	
	/**
	 * 카테고리에 대한 계정그룹 및 관리자 정보를 가져오는 API
	 * @param req
	 * @return
	 */
	public String getGrouplist(OZHttpServletRequest req){
		String catID = getParameter(req, "cID");
		int perm = StringUtil2.parseIntOrZero(getParameter(req, "perm"));
        JsonObject o = new JsonObject();
        
        try{
        	// The blank check throws inside the try, so a missing cID goes to the catch below and
        	// becomes a status 500 response whose message names cID.
        	if(StringUtil2.isBlank(catID)){
        		throw new ApiException(1020312, "empty value not allowed as an variable: cID");
        	}
        	
        	RepositoryAuthInfoAccess RepositoryAuth = (RepositoryAuthInfoAccess)OZRepositoryAdapterFactory.getInstance().getOZRepositoryAuthGroupCategory();
			IOZGroupInfoList groupList = RepositoryAuth.listGroupInfosOfUser(sID, catID, perm, true);

        	JsonArray groups = new JsonArray();
        	int j=0;
        	for(IOZGroupInfo info : groupList.getGroupInfos()){
        		JsonObject rs = new JsonObject();
        		rs.put("id", info.getGroupID());		
        		rs.put("name", info.getGroupName());
        		rs.put("pID", info.getParentGroupID());
        		rs.put("desc", info.getDesc());
        		rs.put("time", info.getUpdateTime());
        		// gASize tells the client how many numbered pairs follow. With two admins it is 2
        		// and the object carries gAID1, gAName1, gAID2 and gAName2. Numbering starts at 1
        		// and follows HashMap key order, so which admin gets which number is not fixed.
        		rs.putInt("gASize", info.getGroupAdminList().size());  //gAID1, gAName1, ... , gAID2, gAName2, ....

        		HashMap<String, String> gAdminLists = info.getGroupAdminList();
        		Iterator<String> gAdminListsID = gAdminLists.keySet().iterator();
        		for(int i=1; gAdminListsID.hasNext(); i++){
        			String key = gAdminListsID.next();
        			String name = gAdminLists.get(key);
        			rs.put("gAID"+i, key);
        			rs.put("gAName"+i, name);
        		}
        		rs.putInt("perm", info.getPerm());  //마지막으로 계정 그룹 권한
        		rs.put("isContainer", true);
        		groups.put(j++, rs);
        	}
        	o.put("result", groups);
        	o.putInt("status", 200);
        	o.put("message", "");
        	o.putInt("errorCode", 0);
        }
        catch(Exception ex){
        	logger.error(ex);
        	Hashtable errorTable = new Hashtable();
        	// getErrorCode picks the errorCode from the exception and is given 1020409 for this
        	// API; a failed response has no result key.
        	int code = getErrorCode(ex, errorTable, 1020409);
        	try {
        		o.putInt("status", 500);
        		o.put("message", ex.getMessage());
        		o.putInt("errorCode", code);
			} catch (JsonException e) {
				e.printStackTrace();
			}
        }
        return o.toString();
	}

		
}
