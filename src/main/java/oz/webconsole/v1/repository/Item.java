/*
 * Serves REST calls on repository items, routing GET, POST, PUT and DELETE to read,
 * create-or-check-in, rename/move and delete handlers that each return a JSON string for
 * sendAsJson. Every handler fills status, errorCode and message, and on failure passes the
 * exception with a per-method Hashtable of message fragments and a default code to getErrorCode.
 * Creation parses a multipart upload into a per-call temp directory and creates missing categories
 * along each path. It then matches uploaded files to entries by name suffix and either checks in
 * an existing item or creates a new one, optionally checking it out and copying the category's
 * user and group permissions. Streams and temp files are released in a finally block.
 */
package oz.webconsole.v1.repository;

import com.forcs.log4oz.OZLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryCategory;
import oz.framework.repositoryex.IOZRepositoryItem;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.OZRepositoryCategory;
import oz.framework.repositoryex.adapter.OZRepositoryItem;
import oz.framework.repositoryex.adapter.RepositoryAuthInfoAccess;
import oz.framework.repositoryex.info.IOZGroupInfo;
import oz.framework.repositoryex.info.IOZGroupInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.framework.repositoryex.info.IOZUserInfoList;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.path.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.upload.MultipartFormParser;
import oz.webconsole.util.DownloadUtil;
import oz.webconsole.util.StringUtil2;

public class Item extends BaseRestService {
	/**
	 * The logger name joins the framework's log version prefix with ".Item".
	 */
	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Item");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		
		// The comparisons are case-sensitive, and any other method falls through without writing a
		// response body.
		if (req.getMethod().equals("GET")) {
			sendAsJson(resp, getItem(req));
		} else if (req.getMethod().equals("POST")) {
			sendAsJson(resp, createItem(req));
		} else if (req.getMethod().equals("PUT")) {
			sendAsJson(resp, modifyItem(req));
		} else if (req.getMethod().equals("DELETE")) {
			sendAsJson(resp, deleteItem(req));
		}
	}

	/**
	 * Item를 조회하는 API호출을 처리한다.
	 * @return getItem API의 JSON Object 
	 */
	public String getItem(OZHttpServletRequest req) {
 
		// iID comes from the request parameters, and a blank value is rejected with 1020223 before
		// the repository is touched.
		String itemID = getParameter(req, "iID");
		JsonObject dataToSend = new JsonObject();

		try { 
			if (StringUtil2.isBlank(itemID)) {
				throw new ApiException(1020223, "empty value not allowed as an variable: iID");
			}
		 
			// The repository is fetched from the factory singleton on every call, not cached in a
			// field.
			IOZRepositoryItem item = OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryItem();
		
			// Any exception from this lookup or from reading itemInfo lands in the catch below,
			// which keeps the fields already put and overwrites status, errorCode and message.
			IOZItemInfo itemInfo = item.getItemInfo(sID, itemID);
			dataToSend.put("id", itemInfo.getItemID());
			dataToSend.put("name", itemInfo.getItemName());
			dataToSend.put("cID", itemInfo.getCategoryID());
			dataToSend.put("cName", itemInfo.getCategoryName());
			dataToSend.put("updateTime", itemInfo.getUpdateTime());
			dataToSend.put("desc", itemInfo.getDesc());
			dataToSend.put("comment", itemInfo.getComment());
			dataToSend.put("createUserID", itemInfo.getCreateUserID());
			dataToSend.put("createUserName", itemInfo.getCreateUserName());
			dataToSend.putInt("perm", itemInfo.getPerm());
			// isItem is always true in a successful reply from this handler.
			dataToSend.putBoolean("isItem", true);
			dataToSend.putInt("status", 200);
			dataToSend.putInt("errorCode", 0);
			dataToSend.put("message", "");
			
		} catch (Exception e) {
			logger.error(e);
			// getErrorCode receives this map and the default 1020102 to choose the code reported
			// with status 500.
			int errorCode = 1020102;
			Hashtable<String, Integer> errMap = new Hashtable<String, Integer>();
			errMap.put("not found", 1020222);
			
			errorCode = getErrorCode(e, errMap, errorCode);
			
			try {
				dataToSend.putInt("status", 500);
				dataToSend.putInt("errorCode", errorCode);
				dataToSend.put("message", e.getMessage());
			} catch (JsonException e1) {}
		}
		
		return dataToSend.toString();
	}
	
	/**
	 * Item을 추가하는 API호출을 처리한다.
	 */
	public String createItem(OZHttpServletRequest req) {

		// The remote address is passed as the acting user to every repository call made by this
		// request.
		String userID = req.getRemoteAddr();
		JsonObject dataToSend = new JsonObject();

		// Parse POST body with multipart/form-data request
		String tempDir = System.getProperty("java.io.tmpdir");
		// This adds a trailing separator only when java.io.tmpdir lacks one, so appending the
		// timestamp yields one path, e.g. "/tmp/" + "12345" gives "/tmp/12345" and uploadDir
		// "/tmp/12345/".
		if (!tempDir.endsWith(File.separator)) tempDir += File.separator;
		tempDir += System.currentTimeMillis();
		String uploadDir = tempDir + File.separator;

		MultipartFormParser parser = null;
		// The raw Vectors come from the parser, and the same index j pairs a file name with its
		// saved path.
		Vector _fileNames = null;
		Vector _filePaths = null;
		String comment = "";
		// These parallel arrays are indexed by the position i of an entry in the "req" array.
		String[] iNames = null;
		String[] pcIDs = null;
		String[] descs = null;
		boolean[] keepCheckOuts = null;
		InputStream[] iss = null;

    	// The same map serves the per-entry remap after the loop and the whole-request failure in
    	// the catch.
    	Hashtable errMap = new Hashtable();
    	errMap.put("not permission by item", 1020221);
    	errMap.put("checked out by another user", 1020226);
    	errMap.put("is not checked out", 1020227);
    	errMap.put("Category Name is null.", 1020313);
    	errMap.put("WRITE permission", 1020310);
    	errMap.put("characters are reserved character", 1020314);

		try {
			parser = new MultipartFormParser();
			parser.parse(req, uploadDir);
			
			_fileNames = parser.getFileNames();
			_filePaths = parser.getFilePaths();
			Hashtable items = parser.getFormFields();
			
			// Form field "q" carries the JSON request text holding "comment" and the "req" array.
			String sFormData = (String) items.get("q");
			JsonObject jsonReq = new JsonObject(sFormData);
			
			validParameter(jsonReq, "comment");
			comment = jsonReq.getString("comment");
			validParameter(jsonReq.getArray("req"), "iName", "cID", "desc");
			JsonArray reqJsonArr = jsonReq.getArray("req");
			iNames = new String[reqJsonArr.size()];
			pcIDs = new String[reqJsonArr.size()];
			descs = new String[reqJsonArr.size()];
			keepCheckOuts = new boolean[reqJsonArr.size()];
			for (int i = 0; i < reqJsonArr.size(); i++) {
				JsonObject d = reqJsonArr.getObject(i);
				iNames[i] = d.getString("iName");
				pcIDs[i] = d.getString("cID");
				// A cID of length 0 or 1, such as "/", is kept as is, and longer ones are
				// normalized.
				if (pcIDs[i].length() > 1) {
					pcIDs[i] = PathNormalizer.normalize(pcIDs[i]);
				}
				descs[i] = d.getString("desc");
				keepCheckOuts[i] = d.getBoolean("keepCheckOut");
			}
			OZRepositoryAdapterManager adapterManager = OZRepositoryAdapterFactory.getInstance();		
			String auth = adapterManager.getRepositoryType();
	        IOZRepositoryCategory category = adapterManager.getOZRepository().getRepositoryCategory();
	        IOZRepositoryItem item = adapterManager.getOZRepository().getRepositoryItem();
	    
			// A slot stays null for any entry skipped before a file is matched.
			iss = new InputStream[iNames.length];
			JsonArray as = new JsonArray();
			
			for (int i = 0; i < iNames.length; i++) {
				// These one-element out-arrays are filled by category creation, check-in, creation
				// and checkout for this entry, so a later call overwrites an earlier one.
				int[] errorCode = new int[1];   
				String[] aName = new String[1];
				
				if (StringUtil2.isBlank(iNames[i])) {
					JsonObject ai = new JsonObject();
					ai.put("id", iNames[i]);
					ai.putInt("errorCode", 2010002);
					ai.put("message", "empty value not allowed as an variable: iName");
					// setItem at index i keeps each result aligned with its request entry.
					as.setItem(i, ai);
					continue;
					
				} else if (StringUtil2.isBlank(pcIDs[i])) {
					JsonObject ai = new JsonObject();
					ai.put("id", iNames[i]);
					ai.putInt("errorCode", 2010002);
					ai.put("message", "empty value not allowed as an variable: cID");
					as.setItem(i, ai);
					continue;
				}
				boolean isExistCategory = false;
				
				//Category가 존재하는지 확인을 한다. Category가 없으면 새로 생성한다.
					String childPathPath = "/";
					String[] names = pcIDs[i].split("/");
					for(String n : names)
					{	
						if (n.equalsIgnoreCase("/") || StringUtil2.isBlank(n)) continue;
						
						isExistCategory = ((OZRepositoryCategory)category).hasTheCategory(sID, childPathPath+n);
						if(!isExistCategory)
						{
							// The parent is the prefix walked so far without its trailing slash,
							// so "b" is created under "/a" and a top-level segment under "/".
							String parent = childPathPath;
							if(!parent.equalsIgnoreCase("/"))		//맨 끝의 /를 필터링한다.
							{
								parent = parent.substring(0, parent.length()-1);
							}
							//loop하면서 없는 Category를 만들어준다.
							category.createCategory(sID, new String[]{n},new String[]{parent}, comment, errorCode, aName);
						} 
						childPathPath = childPathPath + n + "/";				//뒤에 /붙이는 작업
					}
				// getBytes uses the platform default charset, so multibyte names count more than
				// one byte per character, and categories created above stay even when this check
				// rejects the entry.
				String itemPath =  PathNormalizer.normalize("/"+pcIDs[i] + "/" + iNames[i]);
				if(itemPath.getBytes().length > 255)
				{
					JsonObject ai = new JsonObject();
					ai.put("id", iNames[i]);
					ai.putInt("errorCode", 1010405);
					ai.put("message", "Full path(Category Name + Item Name) is too long.");
					as.setItem(i, ai);
					continue;
				}
				
				//item이 있는 경우는 checkIn처리를 한다.
				if(item.hasTheItem(sID, itemPath)) {
					// The first uploaded name that the normalized "cID/iName" ends with is chosen,
					// e.g. "a/b/r1" matches the upload "r1".
					String fileName = PathNormalizer.normalize(pcIDs[i] + "/" + iNames[i]);
					int index1 = -1;
	 
					for (int j = 0; j < _fileNames.size(); j++) {
						if (fileName.endsWith((String) _fileNames.get(j))) { 
							iss[i]  = new BufferedInputStream(new java.io.FileInputStream((String)_filePaths.get(j)));
	            			// The mark limit is one more than the bytes available at open, so a
	            			// reset() after reading the whole file returns to its start.
	            			iss[i].mark(iss[i].available()+1); 
							
							break;
						}
					} // for j
					
					boolean[] ret = ((OZRepositoryItem) item).checkInItem(sID, new String[]{itemPath},  
					 		   new InputStream[]{iss[i]}, comment, new boolean[]{keepCheckOuts[i]}, errorCode, aName, userID);
					
					// ret has one result per path passed, and since only one path is sent, slot i
					// is written once, with the message trimmed by stripAfterDoubleSlash.
					for (int j = 0; j < ret.length; j++) {	  
						JsonObject ai = new JsonObject();
						ai.put("id", itemPath);
						ai.putBoolean("isResult", ret[j]);
						ai.putInt("errorCode", errorCode[j]);
						ai.put("message", StringUtil2.stripAfterDoubleSlash(aName[j]));
						as.setItem(i, ai);
					}
					continue;
				}
				
				//Item을 추가한다.
				int index = -1;
				
	 			 
				String fileName = PathNormalizer.normalize(pcIDs[i] + "/" + iNames[i]);
	 
				for (int j = 0; j < _fileNames.size(); j++) {
 					if (fileName.endsWith((String) _fileNames.get(j))) {  
 						index = j;
 						
						iss[i]  = new BufferedInputStream(new java.io.FileInputStream((String)_filePaths.get(index)));
	        			iss[i].mark(iss[i].available()+1);
	        			 
 						break;
 					}
 				}
				JsonObject ai = new JsonObject();
				// When no upload matches, the entry reports 500 under "errorMsg" rather than
				// "message".
				if (index == -1) {
					ai.put("id", pcIDs[i] + "/" + iNames[i]);
					ai.putInt("errorCode", 500);
					ai.put("errorMsg", "Missing attachment:" + iNames[i]);
				} else {  

					// One name is sent, so index 0 of the returned ID array is the new item's ID.
					String[] itemID = ((OZRepositoryCategory)category).createItemInCategory(sID, new String[]{iNames[i]}, 
							new String[]{descs[i]}, new String[]{pcIDs[i]}, new InputStream[]{iss[i]}, comment, errorCode, aName, userID);
					ai.put("id", itemID[0]);
	 				
					ai.putBoolean("keepCheckOut", keepCheckOuts[i]);
					ai.putBoolean("perm_grant", false);
					/**
					 * creatItem한 후 checkOut 한다.
					 */
					// Checkout item
					if(!auth.equalsIgnoreCase("NONE") && keepCheckOuts[i])
					{
						item.checkOutItem(sID, itemID, new String[]{""}, new long[]{0}, new String[]{""}, errorCode, aName); 
						if(errorCode[0] != 0 ){
							ai.putBoolean("keepCheckOut", false);	//checkOut에 실패하면 keepCheckOut을 false로 설정한다.
						}
				        	
					}
					// This holds the checkout's code when checkout ran, otherwise the creation's
					// code.
					ai.putInt("errorCode", errorCode[0]);
					ai.put("errorMsg", aName[0]);
					
	 				//auth가 none이 아니면 권한을 부여한다.
					if(!auth.equalsIgnoreCase("NONE")) {
					 	//폴더가 만들어졌으므로 폴더권한과 동일한 권한을 부여해준다.
						IOZUserInfoList userInfos = ((RepositoryAuthInfoAccess)adapterManager.getOZRepositoryAuthUserCategory()).listUserInfosOfGroup(sID, pcIDs[i], 1, true);
						if (userInfos.getSize() > 0) {
							IOZUserInfo[] children = userInfos.getUserInfos();
							
							for (int j = 0; j < children.length; j++) {
								try { 
					 				// perm_grant ends up holding the outcome of the last grant
					 				// attempted, either its boolean or the trimmed exception
					 				// message.
					 				ai.putBoolean("perm_grant", adapterManager.getOZRepositoryAuthUserItem().modifyItemUserAuth(sID, children[j].getUserID(), pcIDs[i] + "/" + iNames[i], children[j].getPerm(), userID));	
					 			} catch (Exception e) {
					 				ai.put("perm_grant", StringUtil2.stripAfterDoubleSlash(e.getMessage()));
					 			}
							}
						}
	
						IOZGroupInfoList groupInfos = ((RepositoryAuthInfoAccess)adapterManager.getOZRepositoryAuthGroupCategory()).listGroupInfosOfUser(sID, pcIDs[i], 1, true);
						if (groupInfos.getSize() > 0) {
							IOZGroupInfo[] children = groupInfos.getGroupInfos();
	
							for (int j = 0; j < children.length; j++) {
								try {
						 			ai.putBoolean("perm_grant", adapterManager.getOZRepositoryAuthGroupItem().modifyItemGroupAuth(sID, pcIDs[i] + "/" + iNames[i], children[j].getGroupID(), children[j].getPerm(), userID));
						 		} catch (Exception e) {
						 			ai.put("perm_grant", StringUtil2.stripAfterDoubleSlash(e.getMessage()));
						 		}
							}
						}
					}
				}
 				as.setItem(i, ai);
			}
			
			// Every positive code, whether from validation (2010002), the length check (1010405),
			// a missing attachment (500) or the repository, is replaced with getErrorCode's choice
			// from errMap, defaulting to 1020201, with the text taken from "message", then
			// "errorMsg", then "".
			for(int i = 0; i < as.size(); i++) {	//errorCode가 아닐경우 message로 구분한다.
				JsonObject ai = as.getObject(i);
				String message = ai.getStringOrDefault("message", ai.getStringOrDefault("errorMsg", ""));
				int ec = ai.getIntOrDefault("errorCode", 0);
				if(ec > 0)
				{
					ec = getErrorCode(message, errMap, 1020201);
					ai.putInt("errorCode", ec);
				}	
			}
			
			// The overall status stays 200 even when single entries failed, and per-entry outcomes
			// live only in "result".
			dataToSend.put("result", as);
			dataToSend.putInt("status", 200);
			dataToSend.putInt("errorCode", 0);
			dataToSend.put("message", "");
		} catch (Exception e) {
			logger.error(e);
			// This branch covers whole-request failures such as a parse error, a missing "q" or a
			// missing required field.
			int errorCode = 1020201;
			errorCode = getErrorCode(e, errMap, errorCode);
			
			try {
				dataToSend.putInt("status", 500);
				dataToSend.putInt("errorCode", errorCode);
				dataToSend.put("message", e.getMessage());
			} catch (JsonException e1) {}
		} finally {	
			// Each stream slot is closed with exceptions ignored, so a null slot from a skipped
			// entry does not stop the loop.
			if (iss != null) {
				for (InputStream is : iss) {
					try {
						is.close();
						is = null;
					} catch (Exception ex) {}
				}
			}
			
			//Remove temp files
			DownloadUtil.deleteRecursively(new File(uploadDir));
		}
		
		return dataToSend.toString();
	}

	/**
	 * Item을 변경하는 API호출을 처리한다.
	 */
	public String modifyItem(OZHttpServletRequest req) {
		String userID = req.getRemoteAddr();
		// The body must be JSON holding iID, iName, comment and pID.
		String sBody = getBody(req);
		JsonObject dataToSend = new JsonObject();
		
		Hashtable errMap = new Hashtable();
		errMap.put("Item ID", 1020223);
		errMap.put("New ItemName", 1020224);
		errMap.put("name can not contain", 1020225);
		errMap.put("not permission by item", 1020221);
		errMap.put("already exists", 1020202);
		errMap.put("not found", 1020222);
		errMap.put("WRITE permission", 1010424); 
		errMap.put("Same item name exist", 1020202);
		
		try {
			JsonObject jsonReq = new JsonObject(sBody);
			validParameter(jsonReq, "iID", "iName", "comment", "pID");
			String iID = jsonReq.getString("iID");
			String iName = jsonReq.getString("iName");
			String comment = jsonReq.getString("comment"); 
			String pID = jsonReq.getString("pID");
			
			if (StringUtil2.isBlank(iID)) {
				throw new ApiException(1020223, "empty value not allowed as an variable: iID");
			}
			if (StringUtil2.isBlank(pID)) { 
				throw new ApiException(1020312, "empty value not allowed as an variable: pID");
			}
			if (StringUtil2.isBlank(iName)) {
				throw new ApiException(1020224, "empty value not allowed as an variable: iName");
			}
			// This limit applies to the byte length of iName alone, counted in the platform
			// default charset.
			if(iName.getBytes().length > 255)
			{	
				throw new ApiException(1020219, "Full path(Category Name + Item Name) is too long.");
			}
			OZRepositoryAdapterManager adapterManager = OZRepositoryAdapterFactory.getInstance();
	        IOZRepositoryItem repositoryItem = adapterManager.getOZRepository().getRepositoryItem();
			IOZRepositoryCategory repositoryCategory = adapterManager.getOZRepository().getRepositoryCategory();

			IOZItemInfo itemInfo = repositoryItem.getItemInfo(sID, iID);
			if (itemInfo == null) {
				throw new ApiException(1020222, "Can not find specified item:"+ iID);
			}
		
			// Renaming runs before the transfer because it can yield a new ID, and the transfer
			// must move the item under that ID.
			String newID = itemInfo.getItemID();

			if (!(itemInfo.getItemName().equals(iName))) {
				newID = ((OZRepositoryItem)repositoryItem).modifyItemName(sID, iID, iName, comment, userID);
			}

			// pID is compared to the current category ID by exact string equality, so any textual
			// difference triggers a transfer.
			if (!(itemInfo.getCategoryID().equals(pID))) {
				((OZRepositoryCategory)repositoryCategory).transferItem(sID, new String[]{newID}, pID, userID);
			}
			
			dataToSend.put("id", newID);
			dataToSend.putInt("status", 200);
			dataToSend.putInt("errorCode", 0);
			dataToSend.put("message", "");
			
		} catch (Exception e) {
			logger.error(e);
			
			// Unmatched failures fall back to 1020203, and the "WRITE permission" entry maps to
			// 1010424 here rather than the value used in createItem.
			int errorCode = 1020203;
			errorCode = getErrorCode(e, errMap, errorCode);
			try {
				dataToSend.putInt("status", 500);
				dataToSend.putInt("errorCode", errorCode);
				dataToSend.put("message", e.getMessage());
			} catch (JsonException e1) {}
		}
		
		return dataToSend.toString();
	}
	
	/**
	 * Item을 삭제하는 API호출을 처리한다.
	 */
	public String deleteItem(OZHttpServletRequest req) {
		String userID = req.getRemoteAddr();
		// The comment comes from the query parameters, not the body, and a blank value becomes "".
		String sComment = getParameter(req, "comment");
		if (StringUtil2.isBlank(sComment)) sComment = "";

		String sBody = getBody(req);
		JsonObject dataToSend = new JsonObject();		
    	
    	Hashtable errMap = new Hashtable();
    	errMap.put("not permission by item", 1020221);
   
		try {
			System.gc();
			
			JsonObject jsonReq = new JsonObject(sBody);
			validParameter(jsonReq.getArray("req"), "iID", "isDestroy");
			OZRepositoryAdapterManager adapterManager = OZRepositoryAdapterFactory.getInstance();  
	        IOZRepositoryItem repositoryItem = adapterManager.getOZRepository().getRepositoryItem();

			JsonArray reqJsonArr = jsonReq.getArray("req");
			String[] iIDs = new String[reqJsonArr.size()];
			boolean[] isDestroys = new boolean[reqJsonArr.size()];
			int[] errorCode = new int[iIDs.length];
			String[] aName = new String[iIDs.length];
			
			for (int i = 0; i < reqJsonArr.size(); i++) {
				JsonObject d = reqJsonArr.getObject(i);
				// Each ID is URL-decoded as UTF-8, e.g. "%2Fa%2Fb" becomes "/a/b", and one blank
				// ID aborts the whole batch before anything is deleted.
				iIDs[i] = URLDecoder.decode(d.getString("iID"), "UTF-8");
				isDestroys[i] = d.getBoolean("isDestroy");
				if (StringUtil2.isBlank(iIDs[i])) {
					throw new ApiException(1020223, "empty value not allowed as an variable: iID");
				}
			}

			// The whole batch goes in one call, and ret, errorCode and aName come back aligned
			// with iIDs by index.
			boolean[] ret = ((OZRepositoryItem)repositoryItem).deleteItem(sID, iIDs, isDestroys, sComment, errorCode, aName, userID);
			JsonArray as = new JsonArray();
			for (int i = 0; i < iIDs.length; i++) {
				JsonObject ai = new JsonObject();
				ai.putBoolean("isResult", ret[i]);
				ai.putInt("errorCode", errorCode[i]);
				ai.put("errorMsg", StringUtil2.stripAfterDoubleSlash(aName[i]));
				as.setItem(i, ai);
			}
	
			// Here only "not permission by item" is mapped, and every other positive code becomes
			// 1020201.
			for(int i = 0; i < as.size(); i++) {	//errorCode가 아닐경우 message로 구분한다.
				JsonObject ai = as.getObject(i);
				String message = ai.getStringOrDefault("message", ai.getStringOrDefault("errorMsg", ""));
				int ec = ai.getIntOrDefault("errorCode", 0);
				if(ec > 0)
				{
					ec = getErrorCode(message, errMap, 1020201);
					ai.putInt("errorCode", ec);
				}	
			}
			
			dataToSend.put("result", as);
			dataToSend.putInt("status", 200);
			dataToSend.putInt("errorCode", 0);
			dataToSend.put("message", "");
			
		} catch (Exception e) {
			logger.error(e);
			// Whole-request failures such as an unparsable body default to 1020205.
			int errorCode = 1020205;
			errorCode = getErrorCode(e, errMap, errorCode);
			 
			try {
				dataToSend.putInt("status", 500);
				dataToSend.putInt("errorCode", errorCode);
				dataToSend.put("message", e.getMessage());
			} catch (JsonException e1) {} 
		} 
		
		return dataToSend.toString();
	}
	
	/**
	 * This standalone routine parses a sample request whose entries carry cName and pcID and
	 * prints each pair to standard output.
	 */
	public static void main(String arg[]) throws Throwable {

		  
		String jsonReqNew = "{"
				+ "\"req\": [{"
					+ "\"cName\": \"cname1\","
					+ "\"pcID\": \"pcid1\""
				 + "},{"
					+ "\"cName\": \"cname2\","
					+ "\"pcID\": \"pcid2\""
				 + "},{"
					+ "\"cName\": \"cname3\","
					+ "\"pcID\": \"pcid3\""
				+ "}],"
				+ "\"comment\": \"\""
			+ "}";

		 // The sample uses only the "req" array, and its "comment" value is never read.
		 JsonArray reqJsonArr = new JsonObject(jsonReqNew).getArray("req");
		 String comment = "";
		 String cNames = "";
		  
		 for (int i = 0; i < reqJsonArr.size(); i++) {
			JsonObject d = reqJsonArr.getObject(i);
			String cName = d.getString("cName");
			String pcID = d.getString("pcID"); 

		    System.out.println( "cName="+cName+"\t" + " pcid="+pcID);
		 }
	}
}
