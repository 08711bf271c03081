/*
 * Answers a POST whose JSON body holds an array of item IDs under "req". It asks the repository
 * item layer, for the inherited sID, whether each item is checked out, and replies with one
 * {"id","isCheckOut"} object per ID plus status 200. Any exception is logged and becomes status
 * 500 with its message and a code from getErrorCode.
 */
package oz.webconsole.v1.repository.item.user;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Checkout extends BaseRestService {
	private static final OZLog logger = OZLogManager
 	   .getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".UserCheckout");

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp){
		// Requests with any other method get no JSON written by this handler.
		if (req.getMethod().equals("POST")) {
			sendAsJson(resp , isCheckoutUser(req));
		}
	}
	
	public String isCheckoutUser(OZHttpServletRequest req){
		String body = getBody(req);
		JsonObject result = new JsonObject();
		try {	
			boolean[] isCheckoutList = null;
			JsonObject input = new JsonObject(body);
			JsonArray inputList = input.getJsonArray("req");
			String[] iIds = new String[inputList.length()];			
			
			for(int idx = 0 ; idx < inputList.length() ; idx++){
				iIds[idx] = inputList.getString(idx);
				// A blank entry aborts the whole request with ApiException 1020223 before the
				// repository is queried.
				if(StringUtil2.isBlank(iIds[idx])) {
					throw new ApiException(1020223, "empty value not allowed as an variable: iID");
				}
			}
			isCheckoutList = OZRepositoryAdapterFactory.getInstance().getOZRepository().getRepositoryItem().isCheckOutUser(sID, iIds);					
			
			JsonArray jsonCheckoutInfoList = new JsonArray();
			// Flags are paired with IDs by index: for req ["a","b"] and flags [true,false] the
			// result is [{id:a,isCheckOut:true},{id:b,isCheckOut:false}].
			for(int i = 0 ; i < isCheckoutList.length ; i++){
				JsonObject checkoutInfo = new JsonObject();
				checkoutInfo.put("id",iIds[i]);
				checkoutInfo.put("isCheckOut", isCheckoutList[i]);
				jsonCheckoutInfoList.put(i,checkoutInfo);
			}
			result.put("result", jsonCheckoutInfoList);
			result.putInt("status", 200);
			result.put("message", "");
		} catch(Exception e) {
			logger.error(e);
			// 1020210 is the fallback code handed to getErrorCode along with an empty table.
			int errorCode = getErrorCode(e,new Hashtable(), 1020210);

			try{
				result.putInt("status", 500);
				result.put("message", e.getMessage());
				result.putInt("errorCode", errorCode);
			} catch(JsonException te){
			}
		}

		return result.toString();
	}

}
