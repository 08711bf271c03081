/*
 * Turns JSON name/value lists and objects into SortProperties, and writes Base64 documents to disk
 * as viewer input. parseParameters and buildParameters read flat arrays that alternate names and
 * values. When a processor id is supplied, both replace the connection.servlet value with it.
 * buildParameters also decodes each document into a .ozd file inside the viewer repository and
 * keys each document's file and parameters by its position. toExportProperties and
 * mapToExportProperties copy an object's entries and swallow every error.
 */
package oz.scheduler.json;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import oz.OZThreadLocal;
import oz.dm.meta.xmldtd.Base64;
import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.main.PropertiesManager;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.path.PathNormalizer;
import oz.version.OZSCHEDULERVER;

public class JSONUtils {

    private static final OZLog log = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".JSONUtils");

    /**
     * Compared without regard to case by both array readers; its value is replaced by the
     * processor id only when that id is non-empty.
     */
    public static String connectionServletKey = "connection.servlet";

    /**
     * JSON 数组数据转成 Properties 数据
     *
     * @param jsonStr
     * @param key
     * @param processorId: 如果不为空，则用作connection.servlet的值；如果为空则不更改
     * @return
     * @throws ParseException
     */
    public static SortProperties parseParameters(String jsonStr, String key, String processorId) throws ParseException {
        // The array under key is read as pairs, so it needs an even length, and a missing key
        // gives a null array. Example: ["Connection.Servlet","old","a","1"] with processorId "p1"
        // yields Connection.Servlet=p1 and a=1, and the name keeps its case.
        SortProperties properties = new SortProperties();

        HashMap jsonObject = parseToMap(jsonStr);
        JSONArray array = (JSONArray) jsonObject.get(key);
        for (int i = 0; i < array.size(); ) {
            String property = array.get(i++).toString();

            if (property.equalsIgnoreCase(connectionServletKey)
                    && !StringUtil2.isEmpty(processorId)) {
                properties.setProperty(property, processorId);
                // Skips the discarded original value so the next read lands on a name again.
                i++;
            } else {
                String value = array.get(i++).toString();
                properties.setProperty(property, value);
            }
        }
        return properties;
    }


    private static String childPrefix = "child";
    private static String openFileKey = "connection.openfile";
    private static String openFileSuffixKey = ".connection.openfile";
    private static String childCountKey = "viewer.childcount";

    /**
     * printParam[i] belongs to openFileBase64[i], so printParam needs at least as many entries.
     * Example: two documents give connection.openfile plus plain parameter names for index 0, then
     * child1.connection.openfile and child1.<name> keys for index 1, and viewer.childcount=1. An
     * empty input writes no files and sets the count to -1.
     */
    public static SortProperties buildParameters(String[] openFileBase64, String[] printParam, String fileFlag, String processorID)
            throws SchedulerException, ParseException {
        SortProperties sp = new SortProperties();
        for (int i = 0; i < openFileBase64.length; i++) {
            if (i == 0) {
                sp.setProperty(openFileKey, writeOzdFile(fileFlag, openFileBase64[i], i));
            } else {
                sp.setProperty(childPrefix + i + openFileSuffixKey,
                        writeOzdFile(fileFlag, openFileBase64[i], i));
            }

            JSONArray array = parseJsonArray(printParam[i]);
            for (int j = 0; j < array.size(); ) {
                String property = array.get(j++).toString();
                String value = array.get(j++).toString();

                if (property.equalsIgnoreCase(connectionServletKey)
                        && !StringUtil2.isEmpty(processorID)) {
                    value = processorID;
                }

                if (i == 0) {
                    sp.setProperty(property, value);
                } else {
                    sp.setProperty(childPrefix + i + "." + property, value);
                }
            }
        }
        sp.setProperty(childCountKey, (openFileBase64.length - 1) + "");
        return sp;
    }

    static String fileUrlPrefix = "file://";
    private static String openFileBaseName = "openfile";
    private static String ozdExtension = ".ozd";

    private static String writeOzdFile(String flag, String base64str, int index) throws SchedulerException {

        String basePath = PropertiesManager.getSVGViewerRepositoryPath() + File.separator;
        String path = basePath + flag;

        // Rejects a flag such as ../x that resolves outside the repository, before any folder is
        // created.
        if (!isWithinDirectory(basePath, path)) {
            throw new SchedulerException("ozd file write error : invalid file flag " + flag);
        }

        ensureDirectory(path);

        String fileName = path + File.separator + openFileBaseName + index + ozdExtension;
        FileOutputStream stream = null;

        try {
            stream = new FileOutputStream(fileName);
            stream.write(Base64.decode(base64str));
            stream.flush();
        } catch (Exception e) {
            log.error(e.getMessage());
            throw new SchedulerException("ozd file write error : " + e.getMessage());

        } finally {
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            } catch (Exception ingore) {
            }
        }
        return fileUrlPrefix + fileName;
    }

    /**
     * Canonical paths resolve .. segments and symbolic links. Adding the separator before
     * startsWith stops a sibling like /repo2 from matching base /repo. A path that cannot be
     * resolved gives false and is rejected.
     */
    private static boolean isWithinDirectory(String base, String path) {
        try {
            String b = new File(base).getCanonicalPath();
            String p = new File(path).getCanonicalPath();
            String prefix = b.endsWith(File.separator) ? b : b + File.separator;
            return p.equals(b) || p.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    private static void ensureDirectory(String path) throws SchedulerException {
        if (path == null) {
            return;
        }
        File f = null;
        // Needs at least two characters; a leading pair of backslashes is kept as written and only
        // the rest is normalized.
        if (path.substring(0, 2).equalsIgnoreCase("\\\\")) {
            f = new File("\\\\" + PathNormalizer.normalize(path.substring(2)));
        } else {
            f = new File(PathNormalizer.normalize(path));
        }
        if (!f.exists()) {
            // mkdirs runs at most ten times and stops early once it succeeds or the directory
            // exists; one last check follows before the error.
            int tries = 0;
            while (!(tries++ >= 10 || f.mkdirs() || f.exists())) ;
        }
        if (!f.exists() && !f.mkdirs() && !f.exists())
            throw new SchedulerException(path + ": Can't make directory");
    }

    /**
     * The cast needs a JSON object at top level; an array raises ClassCastException, and malformed
     * text raises ParseException.
     */
    public static HashMap parseToMap(String jsonStr) throws ParseException {
        JSONParser parser = new JSONParser();
        return (HashMap) parser.parse(jsonStr);
    }

    /**
     * json转properties
     *
     * @param jsonStr
     * @return
     */
    public static SortProperties toExportProperties(String jsonStr, String processorId) {
        JSONParser parser = new JSONParser();
        SortProperties properties = new SortProperties();
        // Any exception, such as a parse error or a null value failing toString, ends the copy
        // silently and returns the entries set so far, possibly none.
        try {
            HashMap map = (HashMap) parser.parse(jsonStr);
            Set<String> keys = map.keySet();
            for (String key : keys) {
                properties.setProperty(key, map.get(key).toString());
            }
            if (!StringUtil2.isEmpty(processorId)) {
                // Written after the copied entries, so it overrides a global.processorid from the
                // JSON.
                properties.setProperty("global.processorid", processorId);
            }
            if (!StringUtil2.isEmpty(OZThreadLocal.get()) && OZThreadLocal.get().equals("global.serverloglevel")) {
                properties.setProperty("global.serverloglevel", OZThreadLocal.get());
            }
        } catch (Exception e) {
        }
        return properties;
    }

    /**
     * map对象转properties
     *
     * @param map
     * @return
     */
    public static SortProperties mapToExportProperties(HashMap map, String processorId) {
        // Same copy for a map that is already parsed; a null map or null value returns what was
        // set so far.
        SortProperties properties = new SortProperties();
        try {
            Set<String> keys = map.keySet();
            for (String key : keys) {
                properties.setProperty(key, map.get(key).toString());
            }
            if (!StringUtil2.isEmpty(processorId)) {
                properties.setProperty("global.processorid", processorId);
            }
            if (!StringUtil2.isEmpty(OZThreadLocal.get()) && OZThreadLocal.get().equals("global.serverloglevel")) {
                properties.setProperty("global.serverloglevel", OZThreadLocal.get());
            }
        } catch (Exception e) {
        }
        return properties;
    }

    /**
     * JSON 数组数据转成 JSONArray 数据
     *
     * @param jsonStr
     * @return
     * @throws ParseException
     */
    public static JSONArray parseJsonArray(String jsonStr) throws ParseException {
        // A top-level object makes the cast throw ClassCastException, which is not a
        // ParseException.
        JSONParser parser = new JSONParser();
        return (JSONArray) parser.parse(jsonStr);
    }

}
