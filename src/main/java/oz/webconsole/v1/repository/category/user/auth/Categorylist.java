/*
 * Serves a GET endpoint that lists the categories under a requested category for a given user, as
 * JSON. call routes GET requests to getCategoryList. getCategoryList validates the uID and cID
 * query parameters, then picks a repository lookup by repository type and turns each category into
 * a JSON object. It adds a synthetic root entry when the root was asked for but not returned.
 * Success and failure both go into one JSON body with status, message and errorCode fields.
 */
package oz.webconsole.v1.repository.category.user.auth;

import com.forcs.log4oz.OZLog;

import java.sql.Date;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.RepositoryAuthInfoAccess;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;
import oz.webconsole.util.StringUtil2;

public class Categorylist extends BaseRestService {

	private static final OZLog log = OZLogManager.getLogger( OZSERVERFRAMEWORKVER.getLogVer()+".Categorylist" );


	public Categorylist()
	{

	}

	/**
	 * HTTP Method별 처리
	 */
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res)
	{
		// Only GET is handled; any other method falls through without this method building or
		// sending a response.
		String method = req.getMethod();
		String response = null;
		
		if(method.equals("GET")) {
			response = getCategoryList(req);
			sendAsJson(res, response);
		}
	}
	
	/**
	 * Category List를 가져옴
	 */
	public String getCategoryList(OZHttpServletRequest req)
	{
		String user_id = getParameter(req, "uID");
		String category_id = getParameter(req, "cID");
		// A missing or non-numeric perm falls back to 0 and is only used by the permission-aware
		// lookup below.
		int perm =  StringUtil2.parseIntOrDefault(getParameter(req, "perm"), 0);
	
		JsonObject result = new JsonObject();
		
		try
		{
			// uID is checked before cID, so a request missing both reports 1010407 rather than
			// 1020312.
			if ( StringUtil2.isBlank( user_id ) )
				throw new ApiException( 1010407, "empty value not allowed as an variable: uID" );
			
			if ( StringUtil2.isBlank( category_id ) )
				throw new ApiException( 1020312, "empty value not allowed as an variable: cID" );
			
			OZRepositoryAdapterManager adapter_manager = OZRepositoryAdapterFactory.getInstance();
			IOZCategoryInfoList result_info_list = null;
			// Repository types below 2 use the plain category listing, which ignores user_id and
			// perm; higher types use the permission-aware listing filtered by user and perm.
			if(adapter_manager.getRepositoryTypeAsInt() < 2)
				result_info_list = adapter_manager.getOZRepositoryCategory().getCategoryListInCategory(sID, category_id, true);
			else
				result_info_list = ((RepositoryAuthInfoAccess)adapter_manager.getOZRepositoryAuthUserCategory()).listCategoryInfos(sID, user_id, category_id, perm, true);

			JsonArray array = new JsonArray();
			IOZCategoryInfo   [] arr = result_info_list.getCategoryInfos();
			boolean add_root = true;
			// n advances once per element, so it always equals i and the array stays dense.
			for(int i=0,n=0; i<arr.length; i++) {
				IOZCategoryInfo info = arr[i];
				JsonObject nvplist = new JsonObject();
				nvplist.put("id",info.getCategoryID() );
				nvplist.put("name",info.getCategoryName() );
				nvplist.put("pID",info.getParentCategoryID() );
				nvplist.put("comment",(info.getComment() == null)? "" : info.getComment() );
				nvplist.put("time",info.getUpdateTime() );
				nvplist.put("uID",info.getCreateUserID() );
				nvplist.put("uName",info.getCreateUserName() );
				nvplist.putInt("perm",info.getPerm() );
				nvplist.put("isContainer",true);
				array.put(n++,nvplist);
				// Clearing add_root here stops a second "/" entry from being appended after the
				// loop.
				if(info.getCategoryID().equals("/"))
					add_root = false;
			}

			//Root 노드가 추가되야 하는 경우.
			if(add_root && category_id.equals("/")) {
				JsonObject nvplist = new JsonObject();
				nvplist.put("id","/" );
				nvplist.put("name","/" );
				nvplist.put("pID","" );
				nvplist.put("comment","" );
				// Date(0).getTime() is 0, the epoch, because the synthetic root has no real update
				// time.
				nvplist.put("time",new Date(0).getTime() );
				nvplist.put("uID","" );
				nvplist.put("uName","" );
				nvplist.putInt("perm",1 );
				nvplist.put("isContainer",true);
				array.put(array.length(),nvplist);
			}

			result.put("result",array);
		
			
			result.putInt("status", 200);
			result.put("message", "");
			result.putInt("errorCode", 0);
		}
		catch ( Exception e )
		{
			log.error( e );
	
			// No message fragments are registered here, so the exception and the endpoint's own
			// code 1020411 are all getErrorCode has to work with.
			Hashtable<String, Integer> messages = new Hashtable<String, Integer>();
	
			int error_code = getErrorCode( e, messages, 1020411 );
	
			try
			{
				result.putInt("status", 500);
				result.put("message", e.getMessage() );
				result.putInt("errorCode", error_code);
			}
			catch ( JsonException je )
			{}
		}
	
		return result.toString();
	}
}
