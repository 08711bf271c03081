/*
 * Lists, creates and deletes category directories under one of two roots, returning each result as
 * a JSON reply. A type of "external" in any casing selects the external program directory, and any
 * other type selects the repository root. Every method first passes the requested relative path to
 * ensureWithin, and only then touches the file system, so a path that escapes the chosen root ends
 * as a 500 reply before anything is listed, created or removed. Any exception, including a null
 * type, is logged and turned into status 500.
 */
package oz.scheduler.api.files;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.IOException;

import oz.framework.log.OZLogManager;
import oz.scheduler.FileSystemHelper;
import oz.scheduler.api.BaseHandler;
import oz.scheduler.main.PropertiesManager;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class CategoryHandler extends BaseHandler {
	private static final OZLog	logger		= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Category");

	/**
	 * Compared ignoring case against the request's type. Every other value, including an empty
	 * one, falls through to the repository root.
	 */
	private static String 		externalType  = "external";
	
	/**
	 * Throws unless base joined with relative resolves inside base after "..", "." and symbolic
	 * links are resolved.
	 */
	private static void ensureWithin(String base, String relative) throws IOException {
		File root = new File(base).getCanonicalFile();
		File target = new File(root, relative).getCanonicalFile();
		String rootPath = root.getPath();
		// The trailing separator makes a sibling with the same prefix fail. With base /data/repo,
		// the relative "../repo2/x" resolves to /data/repo2/x, which does not start with
		// "/data/repo/", so it is rejected.
		if (!rootPath.endsWith(File.separator)) {
			rootPath += File.separator;
		}
		// The target may equal the root itself, so an empty relative path, which lists or acts on
		// the root, is allowed.
		if (!target.equals(root) && !target.getPath().startsWith(rootPath)) {
			throw new IOException("Invalid path : " + relative);
		}
	}

	public JsonObject listChildCategories(String decodedParent, String type) {
		JsonObject ret = new JsonObject();
		FileSystemHelper fsh = null;
		try {
			File rtd = null;
			if(type.equalsIgnoreCase(externalType)) {
				ensureWithin(PropertiesManager.getExternalProgramDir(), decodedParent);
				rtd = new File(PropertiesManager.getExternalProgramDir(), decodedParent);
			} else {
				ensureWithin(PropertiesManager.getRepositoryRootDir(), decodedParent);
				rtd = new File(PropertiesManager.getRepositoryRootDir(), decodedParent);
			}			
			String parent = rtd.getName();
			// File.listFiles gives no fixed order, so the order of categories in the reply can
			// differ between calls.
			File cateogryFiles[] = rtd.listFiles();
			JsonObject categoryJson = null;
			JsonArray categoryArr = new JsonArray();
			for (File category : cateogryFiles) {
				// Only directories are returned, and plain files at this level are skipped. Only
				// immediate children are listed, with no recursion.
				if(category.isDirectory()) {
					categoryJson = new JsonObject();
					// id and name get the same value.
					String name = getName(category, parent);
					categoryJson.put("id", name);
					categoryJson.put("name", name);
					// pID is derived from the child's parent directory, which is the listed
					// directory itself.
					categoryJson.put("pID", getParentName(category.getParentFile(), parent));
					categoryArr.add(categoryJson);
				}
			}
			ret.put("result", categoryArr);
			ret.put("status", 200);
			ret.put("message", "");
			ret.put("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				ret.put("status", 500);
				ret.put("message", e.getMessage());
				ret.put("errorCode", 1041301);
			} catch (JsonException je) {

			}
		}
		return ret;
	}

	public JsonObject createCategory(final String issueData) {
		JsonObject ret = new JsonObject();
		FileSystemHelper fsh = null;
		String workingDirid = "";
		try {
			JsonObject json = new JsonObject(issueData);
			String parent = json.getString("parent");
			String cname = json.getString("cname");
			String type = json.getString("type");
			// The new directory's path relative to the root, for example "a" plus "b" gives "a/b"
			// with the platform separator. It is checked as a whole, so a cname of ".." is caught
			// here.
			String decodedParent = parent + File.separator + cname;

			if(type.equalsIgnoreCase(externalType)) {
				fsh = new FileSystemHelper();
				ensureWithin(PropertiesManager.getExternalProgramDir(), decodedParent);
				fsh.createDirectory(PropertiesManager.getExternalProgramDir(), decodedParent);
				logger.info("[Directory : " + decodedParent + "] Directory is created.");
			} else {
				fsh = new FileSystemHelper();
				ensureWithin(PropertiesManager.getRepositoryRootDir(), decodedParent);
				fsh.createDirectory(PropertiesManager.getRepositoryRootDir(), decodedParent);
				logger.info("[Directory : " + decodedParent + "] Directory is created.");
			}

			ret.put("status", 200);
			ret.put("message", "");
			ret.put("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				ret.put("status", 500);
				ret.put("message", e.getMessage());
				JsonObject errDesc = new JsonObject();
				errDesc.put("Directory already exists", 1041305);
				ret.put("errorCode", getErrorCode(errDesc, e, 1041303));
			} catch (JsonException je) {

			}
		}
		return ret;
	}

	public JsonObject deleteCategory(final String issueData) {
		JsonObject ret = new JsonObject();
		FileSystemHelper fsh = null;
		// The same join as in createCategory. Only the joined path is checked, but the log line
		// below prints just the name.
		String workingDirid = "";
		try {
			JsonObject json = new JsonObject(issueData);
			String name = json.getString("name");
			
			String type = json.getString("type");
			String parent = json.getString("parent");
			
			String decodeName = parent + File.separator + name;
			
			if(type.equalsIgnoreCase(externalType)) {
				fsh = new FileSystemHelper();
				ensureWithin(PropertiesManager.getExternalProgramDir(), decodeName);
				// The true flag is passed through to FileSystemHelper unchanged.
				fsh.deleteDirectory(PropertiesManager.getExternalProgramDir(), decodeName, true);
				logger.info("[Directory : " + name + "] Directory is removed.");
			} else {
				fsh = new FileSystemHelper();
				ensureWithin(PropertiesManager.getRepositoryRootDir(), decodeName);
				fsh.deleteDirectory(PropertiesManager.getRepositoryRootDir(), decodeName, true);
				logger.info("[Directory : " + name + "] Directory is removed.");
			}
			
			ret.put("status", 200);
			ret.put("message", "");
			ret.put("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				ret.put("status", 500);
				ret.put("message", e.getMessage());
				JsonObject errDesc = new JsonObject();
				errDesc.put("Specified directory is not a 'Directory'", 1041307);
				errDesc.put("Directory doesn't exist", 1041306);
				ret.put("errorCode", getErrorCode(errDesc, e, 1041304));
			} catch (JsonException je) {

			}
		}
		return ret;
	}	
}
