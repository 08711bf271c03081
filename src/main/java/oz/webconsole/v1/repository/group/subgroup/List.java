/*
 * Serves GET requests by looking up the subgroups of the group named in the gID parameter and
 * returning them as a JSON envelope. call routes GET to getSubGroupList, and its string goes out
 * through sendAsJson; other methods get nothing written here. Each subgroup becomes one object
 * holding its fields and numbered admin entries. Any failure is turned into a status 500 envelope
 * instead of escaping.
 */
package oz.webconsole.v1.repository.group.subgroup;

import com.forcs.log4oz.OZLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryGroup;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class List extends BaseRestService{
	private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".SubgroupList");

	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		if(request.getMethod().equals("GET")){
			sendAsJson(response, getSubGroupList(request));
		}
		
	}
	/**
	 * Returns the subgroups of the group given by "gID" as a JSON string.
	 */
	public String getSubGroupList(OZHttpServletRequest request){
		String  gId      = getParameter(request, "gID");
		JsonObject result = new JsonObject();
		try{
			
			if(StringUtil2.isBlank(gId)){
				// A blank gID is rejected up front, and the catch below turns this into the 500
				// response.
				throw new ApiException(1010317, "empty value not allowed as an variable: gID");
			}
			
			// The repository group must be cast to OZRepositoryGroup to reach getSubGroupInfoList;
			// sID is not declared in this class and comes from BaseRestService.
			IOZGroupInfo[] groupInfos=((OZRepositoryGroup)OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryGroup())
					.getSubGroupInfoList(sID,gId).getGroupInfos();
			JsonArray subGroupList = new JsonArray();
			for(int i=0;i<groupInfos.length;i++){
				JsonObject subGroup = new JsonObject();
				IOZGroupInfo groupInfo=groupInfos[i];
				subGroup.put("id", groupInfo.getGroupID());
				subGroup.put("name", groupInfo.getGroupName());
				subGroup.put("pID", groupInfo.getParentGroupID());
				subGroup.put("desc", groupInfo.getDesc());
				subGroup.put("time", groupInfo.getUpdateTime());
				// gASize tells a client how many numbered gAID/gAName pairs follow, e.g. two
				// admins give gASize 2 plus gAID1, gAName1, gAID2 and gAName2.
				subGroup.putInt("gASize", groupInfo.getGroupAdminList().size());
				HashMap groupAdmins=groupInfo.getGroupAdminList();
				// Numbering starts at 1 and follows HashMap key order, so which admin gets which
				// number is not fixed.
				int index=1;
				for(Iterator iter = groupAdmins.keySet().iterator(); iter.hasNext();){
					String key = (String)iter.next();
					String value = (String)groupAdmins.get(key);
					subGroup.put("gAID"+index, key);
					subGroup.put("gAName"+index, value);
					index++;
				}
				subGroup.putInt("perm", groupInfo.getPerm());
				// Every subgroup is flagged as a container.
				subGroup.put("isContainer", true);
				subGroupList.put(i,subGroup);
			}
			result.put("result",subGroupList);
			result.putInt("status", 200);
			result.put("message", "");
			result.putInt("errorCode", 0);
		}catch (Exception e) {
			log.error(e);
			Hashtable errorlist = new Hashtable();
			// An empty table is passed, so the reported code comes from getErrorCode given only
			// the exception and 1010313.
			int errorCode = getErrorCode(e, errorlist, 1010313);
			try {
				// If writing these fields throws JsonException it is ignored, and whatever was
				// already put is returned.
				result.putInt("status", 500);
				result.put("message", e.getMessage());
				result.putInt("errorCode", errorCode);
			} catch (JsonException ex) {
			}
		}
		return result.toString();
	}
}
