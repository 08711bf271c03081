package oz.scheduler.api;

import java.io.File;
import java.util.Iterator;

import oz.scheduler.ServerInfo;
import oz.webconsole.exception.ApiException;
import oz.webconsole.json.JsonObject;

/**
 * Base of the scheduler's web console handlers (messages OZSCHDRequestWebConsole*).
 * Holds the JSON keys the console's REST services use (webconsole.BaseRestService) and the helpers
 * the handlers share: the OZ Server a console request names, the error code of an exception,
 * and the id/name/parent of a folder shown as a tree.
 */
public class BaseHandler {
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String PARENT_ID = "pID";
	public static final String KEY_PID = "pID";
	public static final String VALUE = "value";
	public static final String PARAMETER = "parameter";
	public static final String TYPE = "type";
	public static final String BASEDAY = "baseday";
	public static final String START = "start";
	public static final String END = "end";
	public static final String ITEM = "item";
	public static final String ODLKEY = "oldKey";
	public static final String HOLIDAY = "holiday";

	/**
	 * The OZ Server a console request names by its URL (the console's own base URL): the tasks the
	 * console makes are kept under that URL (TaskInfoHandler.setTaskInfo).
	 */
	protected ServerInfo getServerInfo(String serverURL) {
		ServerInfo info = new ServerInfo();
		info.setURL(serverURL);
		info.setIsDaemon(false);
		return info;
	}

	/**
	 * The console's error code of an exception: an ApiException's own code, else the code of the first
	 * key of errorCodes that the exception's message contains, else defaultCode.
	 */
	protected int getErrorCode(JsonObject errorCodes, Exception e, int defaultCode) {
		if (e instanceof ApiException) {
			int code = ((ApiException) e).getCode();
			return code == 0 ? defaultCode : code;
		}
		String msg = e.getMessage();
		if (msg != null && errorCodes != null) {
			for (Iterator it = errorCodes.keys(); it.hasNext();) {
				String key = (String) it.next();
				if (msg.indexOf(key) > -1) {
					return errorCodes.getInt(key);
				}
			}
		}
		return defaultCode;
	}

	/**
	 * Id of a folder in a tree whose root folder is named rootName: its path below the root, "/a/b",
	 * or "/" for the root itself.
	 */
	protected String getID(File file, String rootName) {
		String id = "";
		for (File f = file; f != null && f.getName().length() > 0 && !f.getName().equals(rootName); f = f.getParentFile()) {
			id = "/" + f.getName() + id;
		}
		return id.length() == 0 ? "/" : id;
	}

	/**
	 * Name of a file or folder in a tree whose root folder is named rootName ("/" for the root).
	 */
	protected String getName(File file, String rootName) {
		return file.getName().equals(rootName) ? "/" : file.getName();
	}

	/**
	 * Id of the parent folder (given as parent) in a tree whose root folder is named rootName.
	 */
	protected String getParentName(File parent, String rootName) {
		return getID(parent, rootName);
	}

	/**
	 * Puts a setting's text under its key (task settings: the console takes them back as text).
	 */
	protected void putJsonObject(JsonObject json, String key, String value) {
		json.put(key, value == null ? "" : value);
	}

	/**
	 * Puts a configuration value under its key as the console shows it: "true"/"false" as a boolean,
	 * digits as a number, anything else as text.
	 */
	protected void putValue(JsonObject json, String key, String value) {
		if (value == null) {
			value = "";
		}
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			json.put(key, value.equalsIgnoreCase("true"));
		} else if (value.length() > 0 && value.length() < 10 && value.matches("^[0-9]*$")) {
			json.put(key, Integer.parseInt(value));
		} else {
			json.put(key, value);
		}
	}
}
