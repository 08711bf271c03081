/*
 * Serves a GET endpoint that returns the items a user may access in a category, grouped by
 * category, as JSON. call routes GET requests to getItemList. getItemList validates uID and cID.
 * It then either lists the sub-categories of cID and fetches each one's items (isRecursive true)
 * or fetches the items of cID alone. Each group becomes an object holding pID and an itemList
 * array. The status, message and errorCode fields follow the same success/500 convention used
 * across these services.
 */
package oz.webconsole.v1.repository.category.user.auth;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.RepositoryAuthInfoAccess;
import oz.framework.repositoryex.adapter.impl.OZItemInfoImpl;
import oz.framework.repositoryex.info.IOZCategoryInfo;
import oz.framework.repositoryex.info.IOZCategoryInfoList;
import oz.framework.repositoryex.info.IOZItemInfo;
import oz.framework.repositoryex.info.IOZItemInfoList;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;
import oz.webconsole.util.StringUtil2;

public class Itemlist extends BaseRestService {

	private static final OZLog log = OZLogManager.getLogger( OZSERVERFRAMEWORKVER.getLogVer()+".Auth.Itemlist" );


	/**
	 * HTTP Method별 처리
	 */
	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse res)
	{
		// Only GET is handled; other methods get no response from this method.
		String method = req.getMethod();
		String response = null;
		
		if(method.equals("GET")) {
			response = getItemList(req);
			sendAsJson(res, response);
		}
	}
	
	/**
	 * Item List를 가져옴
	 */
	public String getItemList(OZHttpServletRequest req)
	{
		String user_id = getParameter(req, "uID");
		String arg_category_id = getParameter(req, "cID");
		// Both flags fall back to defaults when absent or unparseable: non-recursive and perm 0.
		boolean isRecursive =  StringUtil2.parseBooleanOrDefault(getParameter(req, "isRecursive"), false);
		int perm =  StringUtil2.parseIntOrDefault(getParameter(req, "perm"), 0);
	
		JsonObject result  = new JsonObject();
		// The array is only attached to result after every group is built, so a failure partway
		// leaves the response without a "result" field.
		JsonArray array = new JsonArray();
		
		try
		{
			if ( StringUtil2.isBlank( user_id ) )
				throw new ApiException( 1010407, "empty value not allowed as an variable: uID" );
			
			if ( StringUtil2.isBlank( arg_category_id ) )
				throw new ApiException( 1020312, "empty value not allowed as an variable: cID" );
			
			OZRepositoryAdapterManager adapter_manager = OZRepositoryAdapterFactory.getInstance();
			IOZItemInfoList item_list;
			// The repository-type switch applies only to listing categories; item lookups in both
			// branches always go through the permission-aware user category adapter.
			if(isRecursive == true) {
				IOZCategoryInfoList category_list = null;
				if(adapter_manager.getRepositoryTypeAsInt() < 2)
					category_list = adapter_manager.getOZRepositoryCategory().getCategoryListInCategory(sID, arg_category_id, true);
				else
					category_list = ((RepositoryAuthInfoAccess)adapter_manager.getOZRepositoryAuthUserCategory()).listCategoryInfos(sID, user_id, arg_category_id, perm, true);

				// One output group is built per returned category; a category with no accessible
				// items still yields a group with an empty itemList.
				IOZCategoryInfo[] category_array = category_list.getCategoryInfos();
				JsonObject nvplist = null;
				for(int i=0; i<category_array.length; i++) {
					IOZCategoryInfo category = category_array[i];
					String category_id = category.getCategoryID();
					// A fresh object per iteration matters because the previous one has already
					// been stored in array.
					nvplist = new JsonObject();
					nvplist.put("pID",category_id);
					JsonArray item_array = new JsonArray();
					item_list = adapter_manager.getOZRepositoryAuthUserCategory().getItemListAuthToUserInCategory(sID, user_id, category_id, perm);
					for ( IOZItemInfo iteminfo : item_list.getItemInfos() )
					{
						JsonObject nvplist2 = new JsonObject();
						nvplist2.put("id",iteminfo.getItemID() );
						nvplist2.put("name",iteminfo.getItemName() );
						nvplist2.put("pName",iteminfo.getCategoryName() );
						nvplist2.put("updateTime",iteminfo.getUpdateTime() );
						// Null desc, comment and checkOutLocalPath become "" so clients always get
						// strings for these fields.
						nvplist2.put("desc",(iteminfo.getDesc() == null)? "" : iteminfo.getDesc() );
						nvplist2.put("comment",(iteminfo.getComment() == null)? "" : iteminfo.getComment() );
						nvplist2.put("createUserID",iteminfo.getCreateUserID() );
						nvplist2.put("checkOutUser",iteminfo.getCheckOutUser() );
						nvplist2.put("checkOutLocalPath",(iteminfo.getCheckOutLocalPath() == null)? "" :iteminfo.getCheckOutLocalPath() );
						nvplist2.put("isCheckOut",iteminfo.isCheckOut() );
						nvplist2.put("isDeletable",iteminfo.isDeletable() );
						nvplist2.putInt("perm", iteminfo.getPerm());
						nvplist2.put("isItem",true);
						// Assumes every item is an OZItemInfoImpl; any other implementation throws
						// ClassCastException, which the catch below turns into a 500 response.
						nvplist2.putInt("item_type",((OZItemInfoImpl)iteminfo).getItemType() );
						item_array.put(item_array.length(),nvplist2);
					}
					nvplist.put("itemList",item_array);
					array.put(array.length(),nvplist);
				}
			} else {
				// Example: cID "/a" with two accessible items gives result [{pID:"/a",
				// itemList:[two item objects]}], a single-group array in the same shape as the
				// recursive branch.
				item_list = adapter_manager.getOZRepositoryAuthUserCategory().getItemListAuthToUserInCategory(sID, user_id, arg_category_id, perm);
				JsonObject nvplist = new JsonObject();
				nvplist.put("pID",arg_category_id);
				JsonArray item_array = new JsonArray();
				
				for ( IOZItemInfo iteminfo : item_list.getItemInfos() )
				{
					JsonObject nvplist2 = new JsonObject();
					nvplist2.put("id",iteminfo.getItemID() );
					nvplist2.put("name",iteminfo.getItemName() );
					nvplist2.put("pName",iteminfo.getCategoryName() );
					nvplist2.put("updateTime",iteminfo.getUpdateTime() );
					nvplist2.put("desc",(iteminfo.getDesc() == null)? "" : iteminfo.getDesc() );
					nvplist2.put("comment",(iteminfo.getComment() == null)? "" : iteminfo.getComment() );
					nvplist2.put("createUserID",iteminfo.getCreateUserID() );
					nvplist2.put("checkOutUser",iteminfo.getCheckOutUser() );
					nvplist2.put("checkOutLocalPath",(iteminfo.getCheckOutLocalPath() == null)? "" :iteminfo.getCheckOutLocalPath() );
					nvplist2.put("isCheckOut",iteminfo.isCheckOut() );
					nvplist2.put("isDeletable",iteminfo.isDeletable() );
					nvplist2.putInt("perm", iteminfo.getPerm());
					nvplist2.put("isItem",true);
					nvplist2.putInt("item_type",((OZItemInfoImpl)iteminfo).getItemType() );
					item_array.put(item_array.length(),nvplist2);
				}
				nvplist.put("itemList",item_array);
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
	
			// With an empty fragment table, the exception and this endpoint's code 1020410 are all
			// getErrorCode has to work with.
			Hashtable<String, Integer> messages = new Hashtable<String, Integer>();
	
			int error_code = getErrorCode( e, messages, 1020410 );
	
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
