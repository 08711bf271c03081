/*
 * Turns a download request into the absolute path of an existing file. getFileForDownload parses a
 * JSON body with parent, fileName and type, and joins parent and fileName. It uses the external
 * program directory when type is "external", ignoring case, and the repository root otherwise. It
 * checks that the joined path stays under that root before asking FileSystemHelper for the file.
 * The returned Hashtable holds string values only.
 */
package oz.scheduler.api.files;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Properties;

import oz.framework.log.OZLogManager;
import oz.scheduler.FileSystemHelper;
import oz.scheduler.api.BaseHandler;
import oz.scheduler.main.PropertiesManager;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonObject;
import oz.webconsole.util.CloseUtil;

public class DownloadHandler extends BaseHandler {
	private static final OZLog	logger		= OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Download");
	private static String		externalType  = "external";
	
	public DownloadHandler () {
		
	}

	/**
	 * Canonicalizes the root and root-plus-relative, which resolves ".." segments. The target is
	 * accepted only if it is the root or starts with root plus a separator. With root /data,
	 * "../etc/x" becomes /etc/x and throws. The added separator keeps /data2/x from passing as
	 * inside /data.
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

	public Hashtable getFileForDownload(String requestBody) {
		Hashtable ret = new Hashtable();
		Properties prop = null;
		FileReader fr = null;
		Writer ow = null;
		String jsonStr = "";
		try {
			JsonObject json = new JsonObject(requestBody);
			String parent = json.getString("parent");
			String fileName = json.getString("fileName");
			String type = json.getString("type");
			String decodeParent = parent + File.separator + fileName;
			
			FileSystemHelper fsh = new FileSystemHelper();
			File file = null;
			if(type.equalsIgnoreCase(externalType)) {
				ensureWithin(PropertiesManager.getExternalProgramDir(), decodeParent);
				file = fsh.getFile(PropertiesManager.getExternalProgramDir(), decodeParent);
				logger.info("[File : " + decodeParent + "] External program file is returned.");
			} else {
				ensureWithin(PropertiesManager.getRepositoryRootDir(), decodeParent);
				file = fsh.getFile(PropertiesManager.getRepositoryRootDir(), decodeParent);
				logger.info("[File : " + decodeParent + "] Published file is returned.");
			}
						
			// A missing file becomes an exception, so the catch branch reports it with the joined
			// path in errMsg.
			if(file.exists()) {

			} else {
				throw new Exception("File Not Found :" + decodeParent);
			}

			ret.put("result", "true");
			ret.put("errMsg", "");
			ret.put("fileName", file.getAbsolutePath());
			ret.put("errorCode", "0");
		} catch (Exception e) {
			ret.put("result", "false");
			// Hashtable rejects null values, so an exception without a message is stored as an
			// empty string.
			ret.put("errMsg", e.getMessage() == null ? "" : e.getMessage());
			ret.put("fileName", "");
			ret.put("errorCode", "1041102");
		} finally {
			CloseUtil.closeQuietly(ow);
		}
		return ret;
	}
}
