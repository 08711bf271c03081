/*
 * Serves a REST endpoint that lists, adds, renames or updates, and removes scheduler server
 * entries held by the SchedulerManager that ResourceManager provides. call routes each HTTP method
 * to one handler, which builds a JSON reply with status, message and errorCode and hands its
 * string to sendAsJson. Add and modify read the JSON body and copy the three managerKeys into an
 * OZAttributeList. They check alias uniqueness against the current config, then let
 * SchedulerManager change its in-memory list and rewrite its file. Failures are logged and turned
 * into a 500 reply with a per-operation error code.
 */
package oz.webconsole.v1.config.scheduler;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;
import java.util.Iterator;

import oz.framework.log.OZLogManager;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.OZAttributeList;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;

public class List extends BaseRestService {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".SchedulerList");
	
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res) {
		
		// Methods other than GET, POST, PUT and DELETE fall through without writing any response.
		if (req.getMethod().equalsIgnoreCase("GET")) {
			sendAsJson(res, getManager(req));
		} else if (req.getMethod().equalsIgnoreCase("POST")) {
			sendAsJson(res, addManager(req));
		} else if (req.getMethod().equalsIgnoreCase("PUT")) {
			sendAsJson(res, modifyManager(req));
		} else if (req.getMethod().equalsIgnoreCase("DELETE")) {
			sendAsJson(res, removeManager(req));
		}
	}
	
	
	/**
	 * Returns every configured scheduler server as a result array with one object per alias:
	 * aliasName plus each managerKeys value, typed by its text.
	 */
	public String getManager(OZHttpServletRequest req) {
		JsonObject msg = new JsonObject();
		try {
			SchedulerManager schdInfo = ResourceManager.getInstance().getSchedulerManager();
			OZAttributeList list = schdInfo.getManagerConfig();
			JsonArray jsonArray = new JsonArray();
			// split groups the flat alias.key entries by alias, and each group's namespace is the
			// alias name.
			OZAttributeList[] items = list.split();
			if(null != items && 0 != items.length){
				for (int i = 0, len = items.length; i < len; i++) {					
					JsonObject item = new JsonObject();
					item.put("aliasName", items[i].getNamespace());
					for(String key : managerKeys){
						String value = getAttr(items[i],key,"");
						if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")){
			    			item.put(key, value.equalsIgnoreCase("true"));
			    		}else if (value.length() > 0 && value.matches("^[0-9]*$")) {
							item.put(key, StringUtil2.parseInt(value, 0));
						}else{
			    			item.put(key, value);
			    		}	
					}
					
					// Forces active to a boolean in every item, so anything not reading as true
					// ends as false.
					item.put("active", item.optString("active", "false").equalsIgnoreCase("true"));
					
					// Index i keeps the array in the order in which split returned the aliases.
					jsonArray.put(i, item);	
				}
			}
			
			msg.put("result", jsonArray);
			msg.put("status", 200);
			msg.put("message", "");
			msg.put("errorCode", 0);
		}catch(Exception ex){
			logger.error(ex);
			try{
				// getErrorCode is given 1040101 as this handler's own code; if building the error
				// JSON fails, msg is returned with only the fields filled so far.
				int errorCode = getErrorCode(ex, new Hashtable(),1040101);
				
				msg.put("status", 500);
				msg.put("message", ex.getMessage());
				msg.put("errorCode", errorCode);
			}catch(JsonException jsonex){
				//DO NOTHING
			}	
		}
		return msg.toString();
	}
	
	
	
    /**
     * The three per-alias keys that add and modify copy from the request and that getManager
     * reports; SchedulerManager writes these same keys to its file.
     */
    private static final String[] managerKeys = new String[]{
    	SchedulerManager.KEY_SCHEDULER_IP,
    	SchedulerManager.KEY_SCHEDULER_PORT,
    	SchedulerManager.KEY_ACTIVE
    };	

	/**
	 * Updates one entry and may rename it: aliasName names the existing entry and modifyAliasName
	 * the name it should have afterwards.
	 */
	public String modifyManager(OZHttpServletRequest req) {
		JsonObject msg = new JsonObject();
		
		String body = getBody(req);
		try{
			JsonObject in = new JsonObject(body);
			validParameter(in, managerKeys);
			
			OZAttributeList newSchdInfoList = new OZAttributeList();
			for(String key : managerKeys){
				// Values go in as the parsed JSON objects; they are not converted to text here.
				newSchdInfoList.put(key, in.get(key));
			}
			String oldAliasName = in.optString("aliasName", "");
			String newAliasName = in.optString("modifyAliasName", "");
			
			
			//Alias Name must be unique.
            SchedulerManager schdInfo = ResourceManager.getInstance().getSchedulerManager();
			OZAttributeList list = schdInfo.getManagerConfig();
			OZAttributeList[] items = list.split();
			if(null != items && 0 != items.length){
				for (OZAttributeList item : items) {
					String aliasName = item.getNamespace();
					// The clash check runs only on a real rename and ignores case, so renaming
					// server1 to Server1 skips it, while renaming server1 to server2 fails with
					// 1040106 if server2 exists.
					if(!(oldAliasName.equalsIgnoreCase(newAliasName))){
						if(aliasName.equalsIgnoreCase(newAliasName)){
							throw new ApiException(1040106,"Scheduler server alias already exists");
						}
					}
				}
			}
			
			// Removing the old keys, writing the new ones and rewriting the configuration file all
			// happen inside modifySchedulerInfo.
			ResourceManager.getInstance().getSchedulerManager().modifySchedulerInfo(oldAliasName,newAliasName, newSchdInfoList);
			
			msg.put("status", 200);
			msg.put("message", "");
			msg.put("errorCode", 0);
		}catch(Exception ex){
			logger.error(ex);
			try{
				int errorCode = getErrorCode(ex, new Hashtable(), 1040104);					
				msg.put("status", 500);
				msg.put("message", ex.getMessage());
				msg.put("errorCode", errorCode);
			}catch(JsonException jsonex){
				//DO NOTHING
			}
		}
		return msg.toString();
	}
	
	
	
	/**
	 * Creates a new alias from the body's aliasName and the three managerKeys; a missing aliasName
	 * falls back to an empty string.
	 */
	public String addManager(OZHttpServletRequest req) {
		JsonObject msg = new JsonObject();
		
		String body = getBody(req);
		try{
			JsonObject in = new JsonObject(body);
			validParameter(in, managerKeys);
			
			OZAttributeList newSchdInfoList = new OZAttributeList();
			for(String key : managerKeys){
				newSchdInfoList.put(key, in.get(key));
			}
			String aliasName = in.optString("aliasName", "");

			//Alias Name must be unique.
			SchedulerManager schdInfo = ResourceManager.getInstance().getSchedulerManager();
			OZAttributeList list = schdInfo.getManagerConfig();
			OZAttributeList[] items = list.split();
			if(null != items && 0 != items.length){
				for (OZAttributeList item : items) {
					// Duplicates are found regardless of case, so adding SERVER1 when server1
					// exists is rejected with 1040106.
					if(item.getNamespace().equalsIgnoreCase(aliasName)){
						throw new ApiException(1040106,"Scheduler server alias already exists");
					}
				}
			}
			
			ResourceManager.getInstance().getSchedulerManager().addSchedulerInfo( aliasName, newSchdInfoList);
			
			msg.put("status", 200);
			msg.put("message", "");
			msg.put("errorCode", 0);
		}catch(Exception ex){
			logger.error(ex);
			try{
				int errorCode = getErrorCode(ex, new Hashtable(),1040103);
				msg.put("status", 500);
				msg.put("message", ex.getMessage());
				msg.put("errorCode", errorCode);
			}catch(JsonException jsonex){
				//DO NOTHING
			}
		}
		return msg.toString();
	}	
	
	
	/**
	 * Removes the scheduler servers whose alias names are passed as a JSON array,
	 * e.g. [{aliasName:'server1'},{aliasName:'server2'}]
	 * 
	 * @param req
	 * @return
	 */
	public String removeManager(OZHttpServletRequest req) {
		JsonObject msg = new JsonObject();
		String body = getBody(req);
		try {	
			
			JsonArray in = new JsonArray(body);
			String key = "aliasName";
			validParameter(in, new String[] { key });
			
			JsonObject element = null;
			String aliasName = null;

			// Each element is read as a JSON object, and the removals run one by one. Each removal
			// rewrites the configuration file, so if a later one fails the earlier ones stay
			// saved.
			Iterator<JsonObject> elements = (Iterator<JsonObject>)in.iterator();
			while(elements.hasNext()){
				element = elements.next();
				aliasName = element.getString(key);
				ResourceManager.getInstance().getSchedulerManager().removeSchedulerInfo(aliasName);
			}
			
			msg.put("status", 200);
			msg.put("message", "");
			msg.put("errorCode", 0);
		}catch(Exception e){
			logger.error(e);
			try{
				int errorCode = getErrorCode(e, new Hashtable(),1040105);
				msg.put("status", 500);
				msg.put("message", e.getMessage());
				msg.put("errorCode", errorCode);
			}catch(JsonException jsonex){
				//DO NOTHING
			}
		}
		return msg.toString();
	}

}
