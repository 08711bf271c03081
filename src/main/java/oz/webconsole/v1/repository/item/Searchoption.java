/*
 * Answers a GET with the repository's available search options and reads no request parameters.
 * Next to that value it returns fixed constants for the client to use when it builds the options
 * value of a search.
 */
package oz.webconsole.v1.repository.item;

import com.forcs.log4oz.OZLog;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Searchoption extends BaseRestService {

  private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + "." + Searchoption.class.getSimpleName());
	
	@Override
  public void call(OZHttpServletRequest req, OZHttpServletResponse resp) {
    if (req.getMethod().equals("GET")) {
      sendAsJson(resp, getSearchOptions(req));
    } 
  }
  
  public String getSearchOptions(OZHttpServletRequest req) {
    JsonObject json = new JsonObject();
    try {
      OZRepositoryAdapterManager repositoryAdapterManager = OZRepositoryAdapterFactory.getInstance();
      int nOpt = repositoryAdapterManager.getOZRepository().getAvailableSearchOptions();
      json.putInt("searchOptions", nOpt);
      // These four values are fixed here and do not depend on what the repository reports.
      json.putInt("CheckItemName", 4112);
      json.putInt("options", 1);
      json.putInt("includeComment", 64);
      json.putInt("includeHistory", 1024);
      json.putInt("status", 200);
      json.put("message", "");
      json.putInt("errorCode", 0);
    } catch (Exception e) {
    	log.error(e);
      try {
        json.putInt("status", 500);
        json.put("message", e.getMessage());
        // Every failure here gets the fixed code 1020601 rather than a code derived through
        // getErrorCode.
        json.putInt("errorCode", 1020601);
      } catch (JsonException e1) {
      }
    }
    return json.toString();
  }
}
