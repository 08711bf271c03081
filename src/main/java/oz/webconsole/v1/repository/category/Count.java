/*
 * Answers GET requests with a JSON object holding the category count reported by the repository's
 * category adapter, or status 500 with an error code when the lookup fails. call sends getCount's
 * string through the inherited sendAsJson. Other HTTP methods get nothing written here. The static
 * main and getCategoryCount instead count directories on the local disk and never touch the
 * repository.
 */
package oz.webconsole.v1.repository.category;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.util.Hashtable;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.adapter.OZRepositoryCategory;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.version.OZSERVERFRAMEWORKVER;
import webconsole.BaseRestService;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class Count extends BaseRestService {

    private static final OZLog logger = OZLogManager.getLogger(
            OZSERVERFRAMEWORKVER.getLogVer() + ".Count");

    @Override
    public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
        if (request.getMethod().equals("GET")) {
            sendAsJson(response, getCount(request));
        }
    }

    public String getCount(OZHttpServletRequest request) {
        JsonObject rst = new JsonObject();
        try {
            // The category object is cast to the concrete OZRepositoryCategory to reach
            // getCategoryCount, which gets the inherited sID and an empty string.
            int count = ((OZRepositoryCategory) OZRepositoryAdapterFactory.getInstance().getOZRepository()
                    .getRepositoryCategory()).getCategoryCount(sID, "");
            rst.put("count", count);
            rst.put("status", 200);
            rst.put("message", "");
            rst.put("errorCode", 0);
        } catch (Exception e) {
            logger.error(e);
            try {
                // 1020307 is the fallback given to getErrorCode. A JsonException while writing the
                // error fields is swallowed, so the output keeps only the keys already put.
                int iError = getErrorCode(e, new Hashtable(), 1020307);
                rst.put("status", 500);
                rst.put("message", e.getMessage());
                rst.put("errorCode", iError);
            } catch (JsonException ex) {
            }
        }
        return rst.toString();
    }

    public static void main(String[] args) {

        File dir = new File("E:\\ExampleCorp\\ozconsole_repository_files");
        int count = 0;
        // A missing path or a plain file ends main with no output.
        if (dir.exists() == false || dir.isDirectory() == false) {
            return;
        }
        count = getCategoryCount(dir.listFiles(), count);
        System.out.println("count=" + count);
    }

    /**
     * Depth-first count. Each directory adds one, and then its subdirectories are counted, with
     * the running total passed in and returned. Plain files add nothing. Starting from 0 with a
     * root holding A and B, where A holds C, the total is 3.
     */
    public static int getCategoryCount(File[] files, int count) {
        for (File file : files) {
            if (file.isDirectory()) {                
                count += 1;;
                File[] subDirs = file.listFiles();
                count = getCategoryCount(subDirs, count);
            }
        }
        return count;
    }
}
