/*
 * Moves repository items into a target category for a PUT. The JSON body holds target_cID and a
 * req array of objects, each with an iID. Each item is checked and transferred on its own, and its
 * outcome is written at the same index in the result array. A failing item does not stop the loop,
 * so the overall status stays 200 even if every item fails. Only body parsing, top-level
 * validation or adapter lookup errors give status 500.
 */
package oz.webconsole.v1.repository.item;

import com.forcs.log4oz.OZLog;

import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.IOZRepositoryCategory;
import oz.framework.repositoryex.OZRepositoryException;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.framework.repositoryex.adapter.OZRepositoryCategory;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.FilePathUtil;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.StringUtil2;

public class Transfer extends BaseRestService {
  
private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + Transfer.class.getSimpleName());

	@Override
	public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
		if (req.getMethod().equals("PUT")) {
			sendAsJson(resp, transferItem(req));
		}
	}
  
  public String transferItem(OZHttpServletRequest req) {
    // The caller's address goes to every per-item transfer call.
    String ssCurrentClientIP = req.getRemoteAddr();
    String body = getBody(req);
      
      JsonObject json = new JsonObject();
      try {
        JsonObject jsonIn = new JsonObject(body);
        validParameter(jsonIn, new String[] { "target_cID" });
        String tCID = jsonIn.getString("target_cID");
        // target_cID is checked by validParameter and then again for blankness, which gives code
        // 1020312.
        if(StringUtil2.isBlank(tCID)){
      	  throw new ApiException(1020312, "empty value not allowed as an variable: target_cID");
        }
        validParameter(jsonIn.getJsonArray("req"), new String[] { "iID" });
        OZRepositoryAdapterManager repositoryAdapterManager = OZRepositoryAdapterFactory.getInstance();
        // This is cast to the concrete OZRepositoryCategory at each transfer call below.
        IOZRepositoryCategory repositoryCategory = repositoryAdapterManager.getOZRepository().getRepositoryCategory();
        JsonArray reqArray = jsonIn.getJsonArray("req");

        // iIDs and arrayModel are indexed in step with reqArray, so result i always describes
        // request i.
        String iIDs[] = new String[reqArray.length()];
        JsonArray arrayModel = new JsonArray();
        for (int i = 0; i < reqArray.length(); i++) {
          iIDs[i] = reqArray.getJsonObject(i).getString("iID");
          JsonObject sub = new JsonObject();
          // A blank ID is reported with code 2010001 and never reaches the repository.
          if(StringUtil2.isBlank(iIDs[i])){
            sub.put("id", iIDs[i]);
            sub.put("isResult", false);
            sub.put("errorMsg", "empty value not allowed as an variable: iID");
            sub.putInt("errorCode", 2010001);
            arrayModel.put(i, sub);
            continue;
          }
          // Byte length, in the platform default charset, of target category plus "/" plus item
          // name. For example, a 10-byte tCID and a 245-byte name give 10+1+245=256, so the item
          // is rejected with code 1020219 before any transfer.
          int length = (tCID + "/" + FilePathUtil.getItemName(iIDs[i])).getBytes().length;
          if(length > 255){
            sub.put("id", iIDs[i]);
            sub.put("isResult", false);
            sub.put("errorMsg", "Full path(Category Name + Item Name) is too long.");
            sub.putInt("errorCode", 1020219);
            arrayModel.put(i, sub);
            continue;
          }
          try{
            ((OZRepositoryCategory) repositoryCategory).transferItem(sID, new String[] { iIDs[i] }, tCID,ssCurrentClientIP);
            sub.put("id", iIDs[i]);
            sub.putInt("errorCode", 0);
            sub.put("isResult", true);
            sub.put("errorMsg", "");
          } catch (Exception e) {
            if (e instanceof OZRepositoryException)
            {
              // A repository error is sorted by message text: "WRITE permission" gives 1010424,
              // "Same item name exist" gives 1020202, and anything else gives 1020204. The test is
              // indexOf > 0, so a phrase at position 0 falls through to 1020204.
              if (e.getMessage().indexOf("WRITE permission") > 0)
                sub.putInt("errorCode", 1010424);
              else if (e.getMessage().indexOf("Same item name exist") > 0)
                sub.putInt("errorCode", 1020202);
              else
                sub.putInt("errorCode", 1020204);
            }
            else {
              sub.putInt("errorCode", 1020204);
            }

            // The per-item message is passed through stripAfterDoubleSlash before it is returned.
            sub.put("errorMsg", StringUtil2.stripAfterDoubleSlash(e.getMessage()));
            sub.put("id", iIDs[i]);
            sub.put("isResult", false);
          }
          arrayModel.put(i, sub);
        }
        json.put("result", arrayModel);
        json.putInt("status", 200);
        json.put("message", "");
        json.putInt("errorCode", 0);
      }  catch (Exception e) {
        log.error(e);
        // The map is empty, so the code comes from getErrorCode's own handling of the exception or
        // from the fallback 1020204.
        int errCode = getErrorCode(e, new Hashtable<String, Integer>(), 1020204);
        try {
          json.putInt("status", 500);
          json.put("message", e.getMessage());
          json.putInt("errorCode", errCode);
        } catch (JsonException e1) {
        }
      }
      return json.toString();
  }
}
