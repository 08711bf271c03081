/*
 * Builds a flat JSON list describing the whole directory tree under a chosen root, for a client
 * that rebuilds the tree from each node's id and pID. The reply always begins with a synthetic "/"
 * node with an empty pID. Directories follow in depth-first order: each directory is followed by
 * all of its descendants before its next sibling. The request's type selects the external program
 * directory or the repository root, and the relative path is checked with ensureWithin before
 * anything is read.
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

public class CategoryTreeHandler extends BaseHandler {
	private static final OZLog	logger		= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".CategoryList");
	private static String 		externalType  = "external";

	/**
	 * Throws unless relative, resolved against base with links and ".." removed, stays inside
	 * base. The appended separator stops /data/repo2 from passing as a child of /data/repo.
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

	public JsonObject listCategoryTree(String decodedParent, String type) {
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
			
			// The "/" node is added before the existence check, so a missing directory still
			// yields a status 200 reply whose result holds only this node.
			JsonObject node = null;
			JsonArray ja = new JsonArray();
			node = new JsonObject();
			node.put("id", "/");
			node.put("name", "/");
			node.put("pID", "");
			ja.add(node);
			
			if (rtd.exists()) {
				// This top-level name is passed unchanged into every recursive call, so every
				// node's id, name and pID are computed against the same directory.
				String parent = rtd.getName();
				File[] fs = rtd.listFiles();
				for (File f : fs) {
					if (f.isDirectory()) {
						node = new JsonObject();
						node.put("id", getID(f, parent));
						node.put("name", getName(f, parent));
						node.put("pID", getParentName(f.getParentFile(), parent));
						ja.add(node);
						addSubdirectories(ja, f, parent);
					}
				}
			}
			ret.put("result", ja);
			ret.put("status", 200);
			ret.put("message", "");
			ret.put("errorCode", 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				ret.put("status", 500);
				ret.put("message", e.getMessage());
				ret.put("errorCode", 1041302);
			} catch (JsonException je) {

			}
		}
		return ret;
	}

	/**
	 * Appends every subdirectory of workingDirectory, each immediately followed by its own
	 * subtree. The recursion goes as deep as the directory tree, and plain files are skipped at
	 * every level.
	 */
	private void addSubdirectories(JsonArray ja, File workingDirectory, String parent) throws JsonException {
		JsonObject node = null;
		File[] fs = workingDirectory.listFiles();
		for (File f : fs) {
			if (f.isDirectory()) {
				System.out.println(f.getName());
				node = new JsonObject();
				node.put("id", getID(f, parent));
				node.put("name", getName(f, parent));
				node.put("pID", getParentName(f.getParentFile(), parent));
				ja.add(node);
				addSubdirectories(ja, f, parent);
			}
		}
	}
}
