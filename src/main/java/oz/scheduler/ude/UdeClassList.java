/*
 * Lists the configured UDE class entries from PropertiesManager as a JSON array of name/value
 * objects. Entries come out in HashMap iteration order, which is unspecified. Failures are logged
 * and reported as status 500 with code 1040901.
 */
package oz.scheduler.ude;

import com.forcs.log4oz.OZLog;

import java.util.HashMap;
import java.util.Iterator;

import oz.framework.log.OZLogManager;
import oz.scheduler.api.BaseHandler;
import oz.scheduler.main.PropertiesManager;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class UdeClassList extends BaseHandler {

    private static final OZLog log = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Ude");
    /**
     * <p>UDE 클래스 리스트</p>
     */
    public JsonObject listUdeClasses() {
        JsonObject result = new JsonObject();
        try {
            JsonArray UDEClasses = new JsonArray();
            JsonObject UDEClass = null;

            // If this returns null, keySet() throws NullPointerException, which is caught and
            // reported as a 500 response.
            HashMap<String, String> udeClass = PropertiesManager.getUDEClass();
            Iterator<String> it = udeClass.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value = udeClass.get(key);
                // A fresh object per entry is needed because JsonArray.add keeps the object added,
                // not a snapshot.
                UDEClass = new JsonObject();
                UDEClass.put("name", key);
                UDEClass.put("value", value);

                UDEClasses.add(UDEClass);
            }

            result.put("result", UDEClasses);
            result.put("status", 200);
            result.put("message", "");
            result.put("errorCode", 0);

        } catch (Exception e) {
            log.error(e.getMessage(), e);

            try {
                result.put("status", 500);
                result.put("message", e.getMessage());
                result.put("errorCode", 1040901);
            } catch (JsonException e1) { }
        }

        return result;
    }
}
