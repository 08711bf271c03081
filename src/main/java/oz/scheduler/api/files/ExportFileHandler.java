/*
 * Lists and deletes the plain files in a directory under the repository root, returning JSON
 * replies. Every path taken from a request is resolved and checked to stay inside the repository
 * root before any file is read or removed. Failures are logged and reported as status 500 with one
 * fixed error code per method.
 */
package oz.scheduler.api.files;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import oz.framework.log.OZLogManager;
import oz.scheduler.FileSystemHelper;
import oz.scheduler.api.BaseHandler;
import oz.scheduler.main.PropertiesManager;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class ExportFileHandler extends BaseHandler {
	private static final OZLog	logger		= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".ExportFile");

	/**
	 * Throws when relative, after canonical resolution against base, lands outside base. With base
	 * /data/repo, "x/../../etc" becomes /data/etc, which fails the prefix test against
	 * "/data/repo/".
	 */
	private static void ensureWithin(String base, String relative) throws IOException {
		File root = new File(base).getCanonicalFile();
		File target = new File(root, relative).getCanonicalFile();
		String rootPath = root.getPath();
		if (!rootPath.endsWith(File.separator)) {
			rootPath += File.separator;
		}
		if (!target.equals(root) && !target.getPath().startsWith(rootPath)) {
			throw new IOException("Invalid path : " + relative);
		}
	}

	public JsonObject listPublishedFiles(String decodedParent) {
		JsonObject ret = new JsonObject();
		try {
			String rtd = PropertiesManager.getRepositoryRootDir();
			ensureWithin(rtd, decodedParent);
			File f = new File(rtd, decodedParent);
			JsonObject file = null;
			JsonArray fileArr = new JsonArray();
			// A missing directory is not an error: the reply carries an empty result with status
			// 200.
			if (f.exists()) {
				String parent = f.getName();
				File[] fs = f.listFiles();
				// The pattern uses the JVM default time zone, so the same file can show different
				// updateTime values on servers set to different zones.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				for (File fname : fs) {
					// Subdirectories are excluded, so only files directly in this directory are
					// listed.
					if (!fname.isDirectory()) {
						file = new JsonObject();
						file.put("name", getName(fname, parent));
						// Size in bytes as reported by File.length.
						file.put("fileSize", fname.length());
						file.put("updateTime", sdf.format(fname.lastModified()));
						fileArr.add(file);
					}
				}
			}
			ret.put("result", fileArr);
			ret.put("status", 200);
			ret.put("message", "");
			ret.put("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				ret.put("status", 500);
				ret.put("message", e.getMessage());
				ret.put("errorCode", 1041101);
			} catch (JsonException je) {

			}
		}
		return ret;
	}

	public JsonObject deletePublishedFiles(final String issueData) {
		JsonObject ret = new JsonObject();
		FileSystemHelper fsh = null;
		try {
			JsonObject json = new JsonObject(issueData);
			String parent = json.getString("parent");
			JsonArray fileNames = json.getArray("fileName");
			// The JSON array is copied into a plain String array because deleteFiles takes the
			// names as an array.
			String fileName[] = new String[fileNames.size()];
			for(int i = 0; i < fileNames.size() ; i++) {
				fileName[i] = fileNames.getString(i);
			}
			fsh = new FileSystemHelper();
			ensureWithin(PropertiesManager.getRepositoryRootDir(), parent);
			// Every name is checked before deleteFiles runs, so one name such as "../x" that
			// leaves the root rejects the whole batch before any file is removed.
			for (String name : fileName) {
				ensureWithin(PropertiesManager.getRepositoryRootDir(), parent + File.separator + name);
			}
			fsh.deleteFiles(PropertiesManager.getRepositoryRootDir(), parent, fileName);
			logger.info("[Directory : " + parent + ", File[" + fileName.length + "]] Published files are removed.");
			ret.put("status", 200);
			ret.put("message", "");
			ret.put("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				ret.put("status", 500);
				ret.put("message", e.getMessage());
				ret.put("errorCode", 1041103);
			} catch (JsonException je) {

			}
		}
		return ret;
	}	
}
