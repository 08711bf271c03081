/*
 * Serves group management requests as JSON: the inherited call entry point picks a handler by HTTP
 * method, and each handler reads, creates, renames or deletes groups through the repository group
 * manager, passing the inherited sID with each repository call. Every handler builds a JsonObject
 * holding status, errorCode and message and returns it as a string for sendAsJson. On success
 * status is 200 and errorCode 0. Any exception is logged and turned into status 500, with an
 * errorCode chosen by getErrorCode from a table of message fragments plus a per-handler default
 * code.
 */
package oz.webconsole.v1.repository;

import com.forcs.log4oz.OZLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryGroup;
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

public class Group extends BaseRestService
{
    /**
     * The logger name is the framework log version prefix followed by ".Group".
     */
    private final static OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Group");
    
    @Override
    public void call(OZHttpServletRequest req, OZHttpServletResponse resp)
    {
        if (req.getMethod().equals("GET")) 
        {
            sendAsJson(resp, getGroupInfo(req));
        }
        else if (req.getMethod().equals("POST")) 
        {
            sendAsJson(resp, createGroup(req));
        }
        else if (req.getMethod().equals("PUT")) 
        {
            sendAsJson(resp, modifyGroup(req));
        }
        else if (req.getMethod().equals("DELETE")) 
        {
            sendAsJson(resp, deleteGroup(req));
        }      
        else 
        {
            // Methods other than GET, POST, PUT and DELETE get no JSON body from this class.
            return;
        }
    }
    
    /**
     * Reads the group id from the gID request parameter and returns the group's fields, its admins
     * and its perm value as one flat JSON object.
     */
    public String getGroupInfo(OZHttpServletRequest req)
    {
        String gID = getParameter(req, "gID");
        JsonObject jsonResult = new JsonObject();
        
        try
        {
            if(StringUtil2.isBlank(gID))
            {
                // Validation failures are thrown rather than returned, so they flow into the catch
                // below and come back as status 500 with code 1010317.
                throw new ApiException(1010317, "empty value not allowed as an variable: gID");
            }
            
            IOZRepositoryGroup groupMgr = OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryGroup();
            IOZGroupInfo groupInfo = groupMgr.getGroupInfo(sID, gID);
            
            jsonResult.put("id", groupInfo.getGroupID());
            jsonResult.put("name", groupInfo.getGroupName());
            jsonResult.put("pID", groupInfo.getParentGroupID());
            jsonResult.put("desc", groupInfo.getDesc());
            jsonResult.put("time", groupInfo.getUpdateTime());
            
            // Admins are flattened into numbered keys instead of an array; two admins give gASize
            // 2 plus gAID1/gAName1 and gAID2/gAName2, in the HashMap's iteration order.
            jsonResult.putInt("gASize", groupInfo.getGroupAdminList().size());
            HashMap<?, ?> userHash = groupInfo.getGroupAdminList();
            Iterator<?> keys = userHash.keySet().iterator();
            // Numbering starts at 1, so the last suffix equals gASize.
            int cnt = 1;
            while(keys.hasNext())
            {
                String userID = (String)keys.next();
                String userName = (String)userHash.get(userID);
                jsonResult.put("gAID"+cnt, userID);
                jsonResult.put("gAName"+cnt, userName);
                cnt++;
            }
            
            jsonResult.putInt("perm", groupInfo.getPerm());

            jsonResult.putInt("status", 200);            
            jsonResult.putInt("errorCode", 0);            
            jsonResult.put("message", "");
        }
        catch(Exception e)
        {
            // Every failure reaches this catch, including the blank-gID check, so callers must
            // read errorCode to tell bad input from a missing group.
            logger.error(e);
            
            // Message fragments are paired with error codes and passed to getErrorCode together
            // with the default code 1010101.
            Hashtable<String, Integer> messages = new Hashtable<String, Integer>();            
            messages.put("not exist group", 1010316);
            int errorCode = getErrorCode(e, messages, 1010101); 
        
            try
            {
                jsonResult.putInt("status", 500);            
                jsonResult.putInt("errorCode", errorCode);            
                jsonResult.put("message", e.getMessage());
            }catch(JsonException ee){}
        }
        
        // If the JsonException below is swallowed, the returned object may be missing status or
        // errorCode.
        return jsonResult.toString();        
    }

    /**
     * Expects a JSON body with gName, pgID and desc, creates the group under parent pgID and
     * returns the new id; the caller's remote address is passed to the repository with the create.
     */
    public String createGroup(OZHttpServletRequest req)
    {
        String clientIP = req.getRemoteAddr();
        String body = getBody(req);
        JsonObject jsonResult = new JsonObject();
        
        try
        {
            JsonObject jsonObj = new JsonObject(body);
            // The key names required in the body are handed to validParameter before any value is
            // read.
            validParameter(jsonObj, new String[] { "gName", "pgID", "desc" });
            
            String gName = jsonObj.getString("gName");
            String pgID = jsonObj.getString("pgID");
            String desc = jsonObj.getString("desc");
            
            // 필수 파라미터가 없음
            if(StringUtil2.isBlank(gName))
            {
                throw new ApiException(1010318, "empty value not allowed as an variable: gName");
            }
            if(StringUtil2.isBlank(pgID))
            {
                throw new ApiException(1010320, "empty value not allowed as an variable: pgID");
            }            
            
            
            // The limit counts bytes in the platform default charset, not characters, so a name of
            // 43 three-byte characters (129 bytes) is rejected.
            if(gName.getBytes().length > 127)
            {
                throw new ApiException(1010307, "Group Name is too long.");
            }
            
            StringUtil2.validateName(gName, "can't create group", "group", 1010317, 1010318, 1010319);
             
            IOZRepositoryGroup groupMgr = OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryGroup();
            // The parent group is fetched only to measure the full path; a missing parent fails
            // here, before anything is created.
            IOZGroupInfo groupInfo = groupMgr.getGroupInfo(sID, pgID);
            
            // The combined "parent/name" path must fit in 255 bytes; a 200-byte parent name plus
            // "/" plus a 60-byte name gives 261 and is rejected.
            if(   (groupInfo.getGroupName() + "/" + gName).getBytes().length > 255)
            {
                throw new ApiException(1010307, "Full path(Parent Group Name + Group Name) is too long.");
            }
            
            // createGroup is called on the concrete OZRepositoryGroup, so a manager of any other
            // class raises ClassCastException, which is reported with the default code.
            String id = ((OZRepositoryGroup)groupMgr).createGroup(sID, gName, pgID, desc, clientIP);              
            
            jsonResult.put("id", id);
            jsonResult.putInt("status", 200);
            jsonResult.putInt("errorCode", 0);
            jsonResult.put("message", "");
        }
        catch(Exception e)
        {
            logger.error(e);
            
            Hashtable<String, Integer> messages = new Hashtable<String, Integer>();            
            messages.put("permission to group", 1010314);
            messages.put("already exists", 1010312);
            // Codes are looked up for permission and duplicate-name failures; any other failure
            // gets 1010306.
            int errorCode = getErrorCode(e, messages, 1010306);         
            
            try
            {
                jsonResult.putInt("status", 500);
                jsonResult.putInt("errorCode", errorCode);
                jsonResult.put("message", e.getMessage());
            }catch(JsonException ee){}
        }
         return jsonResult.toString();
    }
    
    /**
     * Renames group gID to gName and replaces its description, using the same byte limits as
     * createGroup.
     */
    public String modifyGroup(OZHttpServletRequest req)
    {
        String clientIP = req.getRemoteAddr();
        JsonObject jsonResult = new JsonObject();
        String body = getBody(req);
        
        try
        {
            JsonObject jsonObj = new JsonObject(body);
            validParameter(jsonObj, new String[] { "gID", "gName", "desc" });
            
            String gID = jsonObj.getString("gID");
            String gName = jsonObj.getString("gName");
            String desc = jsonObj.getString("desc");
            
            if(StringUtil2.isBlank(gID))
            {
                throw new ApiException(1010317, "empty value not allowed as an variable: gID");
            }
            if(StringUtil2.isBlank(gName))
            {
                throw new ApiException(1010318, "empty value not allowed as an variable: gName");
            }
            
            if(gName.getBytes().length > 127)
            {
                throw new ApiException(1010307, "Group Name is too long.");
            }
            
            StringUtil2.validateName(gName, "can't update groupname", "group", 1010317, 1010318, 1010319);
            
            IOZRepositoryGroup groupMgr = OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryGroup();
            IOZGroupInfo groupInfo = groupMgr.getGroupInfo(sID, gID);
            
            // The path check uses the parent's name here, because gName replaces this group's own
            // name.
            if(   (groupInfo.getParentGroupName() + "/" + gName).getBytes().length > 255)
            {
                throw new ApiException(1010307, "Full path(Parent Group Name + Group Name) is too long.");
            }
            
            // The rename runs first and the description is written to the id it returns, so a
            // failed rename leaves the description unchanged, but a failed description update
            // still leaves the rename in place while the response reports an error.
            String id = ((OZRepositoryGroup)groupMgr).modifyGroupName(sID, gID, gName, clientIP);
            ((OZRepositoryGroup)groupMgr).modifyGroupDesc(sID, id, desc);
            
            jsonResult.put("id", id);
            jsonResult.putInt("status", 200);
            jsonResult.putInt("errorCode", 0);
            jsonResult.put("message", "");
        }
        catch(Exception e)
        {
            logger.error(e);
            
            Hashtable<String, Integer> messages = new Hashtable<String, Integer>();            
            messages.put("permission to group", 1010314);
            messages.put("Root group could't change name", 1010315);
            messages.put("not found", 1010316);
            messages.put("already exists", 1010312);

            // The default code for failures not matched by the table is 1010309.
            int errorCode = getErrorCode(e, messages, 1010309);            
            
            try
            {
                jsonResult.putInt("status", 500);
                jsonResult.putInt("errorCode", errorCode);
                jsonResult.put("message", e.getMessage());
            }catch(JsonException ee){}
        }
        
        return jsonResult.toString();
    }

    /**
     * Expects a body of the form {"req":[id, ...]} and tries to delete each group, returning a
     * per-id result array.
     */
    public String deleteGroup(OZHttpServletRequest req)
    {
        String body = getBody(req);

        JsonObject jsonResult = new JsonObject();
        
        try
        {
            JsonObject jsonObj = new JsonObject(body);
            
            JsonArray jsonArray = jsonObj.getJsonArray("req");
            String[] gID = new String[jsonArray.size()];

            // Every id is checked before any deletion, so one blank entry aborts the whole request
            // and nothing is deleted.
            for (int i = 0; i < jsonArray.size(); i++)
            {
                gID[i] = jsonArray.get(i);
                if(StringUtil2.isBlank(gID[i]))
                {
                    throw new ApiException(1010318, "empty value not allowed as an variable: gID");
                }
            }

            IOZRepositoryGroup groupMgr = OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryGroup();
            JsonObject jsonItem = null;
            boolean deleteResult = false;
            JsonArray deleteResultArray = new JsonArray();
            
            // Each deletion has its own try, so one failing id does not stop the others, and the
            // overall status stays 200 even if every deletion fails.
            for(String id : gID)
            {
                jsonItem = new JsonObject();
                // The flag is reset per id so an earlier success cannot carry over into a later
                // failed item.
                deleteResult = false;
                try
                {
                    deleteResult = groupMgr.deleteGroup(sID, id);
                    jsonItem.put("errorMsg", "");
                }
                catch(Exception e)
                {
                    // The per-item error text is passed through stripAfterDoubleSlash before it is
                    // returned.
                    jsonItem.put("errorMsg", StringUtil2.stripAfterDoubleSlash(e.getMessage()));
                }
                
                jsonItem.put("id", id);
                jsonItem.put("isResult", deleteResult);
                // Inserting at the current size appends, keeping results in the request's id
                // order.
                deleteResultArray.add(deleteResultArray.size(), jsonItem);
            }

            jsonResult.put("result", deleteResultArray);
            jsonResult.putInt("status", 200);
            jsonResult.putInt("errorCode", 0);
            jsonResult.put("message", "");
        }
        catch (Exception e)
        {
            // This outer catch only sees failures that happen outside the per-id loop, such as a
            // malformed body, a blank id or a failed repository lookup.
            logger.error(e);
            
            Hashtable<String, Integer> messages = new Hashtable<String, Integer>();            
            messages.put("permission to group", 1010314);
            messages.put("group is not allowed", 1010315);
            messages.put("Can not find", 1010316);
            int errorCode = getErrorCode(e, messages, 1010308);  
            
            try
            {
                jsonResult.putInt("status", 500);
                jsonResult.putInt("errorCode", errorCode);
                jsonResult.put("message", e.getMessage());
            }catch(JsonException ee){}
        }

        return jsonResult.toString();
    }
}
