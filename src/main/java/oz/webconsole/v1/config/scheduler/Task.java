/*
 * Serves a REST endpoint that reads, creates, updates and deletes scheduler tasks by relaying JSON
 * to a scheduler over a TCP channel. call picks a handler by HTTP method. Each handler validates
 * its required parameters, opens a socket, sends an OZSCHDRequestWebConsoleTask with a type code,
 * and returns the response's JSON string; on any exception it returns a JSON object with status
 * 500 instead. For add and modify, the client's nested configMap and exportMap are first flattened
 * into fresh flat key/value maps by buildSettings and buildChildConnections, and a serverinfoMap
 * is attached. Flattening uses repeated puts, so the order of the copy steps decides which value
 * wins when a key occurs twice.
 */
package oz.webconsole.v1.config.scheduler;

import com.forcs.log4oz.OZLog;

import java.net.Socket;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.framework.repositoryex.info.IOZUserInfo;
import oz.scheduler.cp.client.SCHDTCPChannel;
import oz.scheduler.cp.message.OZSCHDRequestWebConsoleTask;
import oz.scheduler.cp.message.OZSCHDResponseWebConsoleTask;
import oz.server.ResourceManager;
import oz.server.servlet.OZHttpServletRequest;
import oz.server.servlet.OZHttpServletResponse;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;
import webconsole.BaseRestService;

public class Task extends BaseRestService {
	private static final OZLog log8 = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".Task");

	/**
	 * Names checked by validParameter. For GET they are request parameters; ADD_PARAMS (shared by
	 * add and modify) and REMOVE_PARAMS are checked against keys of the parsed request body.
	 */
	private static final String[] GET_PARAMS = { "ip", "port", "taskID" };

	private static final String[] ADD_PARAMS = { "ip", "port", "configMap", "exportMap" };

	private static final String[] REMOVE_PARAMS = { "ip", "port", "taskIDs" };

	/**
	 * The exportMap value under this key is copied into the flattened map by
	 * buildChildConnections, defaulting to an empty string.
	 */
	String classNameKey = "ude.classname";

	/**
	 * The check key is never copied raw: a value of "true" (any case) becomes "check" and anything
	 * else becomes "". The command key is copied as a plain string.
	 */
	private String externalProgramCheckKey = "external_program_check";
	private String externalProgramCommandKey = "external_program_command";

	public Task() {
	}

	@Override
	public void call(OZHttpServletRequest request, OZHttpServletResponse response) {
		// GET and POST are compared case-sensitively, PUT and DELETE case-insensitively; any other
		// method writes no response at all.
		if (request.getMethod().equals("GET")) {
			sendAsJson(response, getInfo(request));
		} else if (request.getMethod().equals("POST")) {
			sendAsJson(response, add(request));
		} else if (request.getMethod().equalsIgnoreCase("PUT")) {
			sendAsJson(response, modify(request));
		} else if (request.getMethod().equalsIgnoreCase("DELETE")) {
			sendAsJson(response, remove(request));
		}
	}

	public String getInfo(OZHttpServletRequest request) {
		String result = "";

		try {
			String serverUrl = getRequestURI(request);

			// The taskID is forwarded to the scheduler as the task group name, and the scheduler's
			// JSON reply is returned unchanged.
			String taskID = getParameter(request, "taskID");

			validParameter(request, GET_PARAMS);

			SCHDTCPChannel schdTCPChannel = getChannel(request);
			Socket socket = schdTCPChannel.connect();

			OZSCHDRequestWebConsoleTask requestTask = new OZSCHDRequestWebConsoleTask();
			requestTask.setType(241);

			requestTask.setServerURL(serverUrl);
			requestTask.setTaskGroupName(taskID);
			schdTCPChannel.sendMessage(socket, requestTask);
			OZSCHDResponseWebConsoleTask responseTask = (OZSCHDResponseWebConsoleTask) schdTCPChannel.receiveMessage(socket);
			result = responseTask.getJsonString();

		} catch (Exception ex) {
			log8.error(ex.getMessage(), ex);
			// Each handler passes its own constant to getErrorCode, so the errorCode in the 500
			// body shows which operation failed.
			int errCode = this.getErrorCode(ex, new Hashtable(), 1040610);

			try {
				JsonObject jobj = new JsonObject();

				jobj.putInt("status", 500);
				jobj.put("message", ex.getMessage());
				jobj.putInt("errorCode", errCode);

				// If building this error object throws JsonException, result stays "" and an empty
				// body is sent.
				result = jobj.toString();
			} catch (JsonException jsoe) {
			}
		} finally {

		}

		return result;
	}

	public String add(OZHttpServletRequest request) {
		JsonObject jobj = new JsonObject();
		String reqBody = getBody(request);
		String result = "";

		try {
			String serverUrl = getRequestURI(request);
			JsonObject reqBodyJson = new JsonObject(reqBody);
			// serverURL is added to the body before validation, so it travels to the scheduler
			// with the rest of the request.
			reqBodyJson.put("serverURL", serverUrl);

			validParameter(reqBodyJson, ADD_PARAMS);

			JsonObject _configMap = reqBodyJson.getObject("configMap");
			JsonObject _exportMap = reqBodyJson.getObject("exportMap");
			// Injected into the raw exportMap so that buildChildConnections copies it into every
			// child as its connection.servlet entry.
			_exportMap.put("connection.servlet", serverUrl);
			JsonObject configMap = new JsonObject();
			JsonObject exportMap = new JsonObject();
			String taskID = reqBodyJson.optString("taskID", "");
			// cfg.type starts as "edit" and is overwritten with "new" just before sending, so add
			// sends "new" while modify keeps "edit".
			configMap.put("cfg.type", "edit");
			configMap.put("cfg.task_id", taskID);

			// A missing taskType is treated as 0.
			int taskType = reqBodyJson.optInt("taskType", 0);

			buildSettings(configMap, _configMap, _exportMap);

			// For type 2 the child entries are flattened into configMap itself, next to the
			// settings; every other type gets a separate exportMap.
			if (taskType == 2) {
				configMap.put("task_type", "SDM");
				buildChildConnections(configMap, _configMap, _exportMap, taskType);
			} else {
				configMap.put("task_type", "viewerTag ");
				buildChildConnections(exportMap, _configMap, _exportMap, taskType);
			}

			// Added after the children are flattened, so for type 3 this entry always ends up in
			// exportMap.
			if (taskType == 3) {
				exportMap.put("viewer.mode", "print");
			}

			// The user record found through sID supplies the ID and PWD that are sent in
			// serverinfoMap alongside the server URL.
			IOZUserInfo userInfo = OZRepositoryAdapterFactory.getInstance().getOZRepositoryUser().getUserInfo(sID, sID);
			JsonObject serverInfo = new JsonObject();
			serverInfo.put("URL", serverUrl);
			serverInfo.put("ID", userInfo.getUserID());
			serverInfo.put("PWD", userInfo.getPassword());

			// The nested originals are removed and replaced by their flattened forms under the
			// same keys.
			reqBodyJson.remove("configMap");
			reqBodyJson.remove("exportMap");

			configMap.put("cfg.type", "new");
			reqBodyJson.put("configMap", configMap);
			reqBodyJson.put("exportMap", exportMap);
			reqBodyJson.put("serverinfoMap", serverInfo);

			SCHDTCPChannel schdTCPChannel = getChannelEx(reqBodyJson);
			Socket socket = schdTCPChannel.connect();

			OZSCHDRequestWebConsoleTask requestTask = new OZSCHDRequestWebConsoleTask();
			requestTask.setType(242);
			requestTask.setJsonString(reqBodyJson.toString());

			schdTCPChannel.sendMessage(socket, requestTask);
			OZSCHDResponseWebConsoleTask responseTask = (OZSCHDResponseWebConsoleTask) schdTCPChannel.receiveMessage(socket);
			result = responseTask.getJsonString();

			jobj.putInt("status", 200);
			jobj.put("message", "");
			jobj.putInt("errorCode", 0);

		} catch (Exception ex) {
			log8.error(ex);
			int errCode = this.getErrorCode(ex, new Hashtable(), 1040602);

			try {
				jobj.putInt("status", 500);
				jobj.put("message", ex.getMessage());
				jobj.putInt("errorCode", errCode);

				result = jobj.toString();
			} catch (JsonException jsoe) {
			}
		} finally {

		}

		return result;
	}

	/**
	 * Fills appendMap from the client's configMap and exportMap and returns it. The steps run in a
	 * fixed order: top-level keys, ude parameters, external-program flags, mail settings,
	 * scheduling settings, then the holiday fix-up. A later put overwrites an earlier one for the
	 * same key.
	 */
	private JsonObject buildSettings(JsonObject appendMap, JsonObject configMap, JsonObject exportMap) {
		copyKeys(configMap, appendMap);

		// 그대로 카피한다
		// ~ 이 경우 이쪽이 우선
		for (String key : JsonObject.getNames(configMap)) {
			if (configMap.opt(key) instanceof String) {
				appendMap.put(key, configMap.getString(key));
			}
		}

		// Each ude.Parameter entry is stored under its own NAME, without a prefix;
		// buildChildConnections stores the same entries again with a "ude." prefix.
		JsonArray udeParam = configMap.getArray("ude.Parameter");
		for (int i = 0; i < udeParam.length(); i++) {
			JsonObject udeParamObj = udeParam.getObject(i);

			appendMap.put(udeParamObj.getString(NAME), udeParamObj.getString(VALUE));

		}

		// add flag : external_program_check, external_program_command
		String checked = "";
		// Example: "TRUE" gives "check"; "false", a missing key or "yes" all give "".
		if ((exportMap.optString(this.externalProgramCheckKey, "false")).equalsIgnoreCase("true")) {
			checked = "check";
		}

		appendMap.put(externalProgramCheckKey, checked);

		appendMap.put(externalProgramCommandKey, exportMap.optString(externalProgramCommandKey, ""));

		// The raw mail settings are copied first, and the five flags below then overwrite their
		// raw values with "check" or "".
		copyKeys(configMap.getObject("mailSettings"), appendMap);

		JsonObject mailObj = configMap.getObject("mailSettings");
		String mailCheck = "";
		String mailNotifyError = "";
		String mailHtmlComment = "";
		String htmlComment = "";
		String mailZipAttach = "";

		if (mailObj.optString("mail_check", "false").equalsIgnoreCase("true")) {
			mailCheck = "check";
		}

		if (mailObj.optString("mail_notify_error_check", "false").equalsIgnoreCase("true")) {
			mailNotifyError = "check";
		}

		if (mailObj.optString("mail_html_comment", "false").equalsIgnoreCase("true")) {
			mailHtmlComment = "check";
		}

		if (mailObj.optString("html_mail_content", "false").equalsIgnoreCase("true")) {
			htmlComment = "check";
		}

		if (mailObj.optString("mail_attach_zipcheck", "false").equalsIgnoreCase("true")) {
			mailZipAttach = "check";
		}

		appendMap.put("mail_check", mailCheck);
		appendMap.put("mail_notify_error_check", mailNotifyError);
		appendMap.put("mail_html_comment", mailHtmlComment);
		appendMap.put("html_mail_content", htmlComment);
		appendMap.put("mail_attach_zipcheck", mailZipAttach);

		// Each nested scheduling object is flattened into the same map, so a key that appears in
		// two of them keeps the value from the later copy.
		copyKeys(configMap.getObject("schedulingSetting"), appendMap);

		copyKeys(configMap.getObject("schedulingSetting").getObject("launch_type.once"), appendMap);
		copyKeys(configMap.getObject("schedulingSetting").getObject("launch_type.periodically"), appendMap);

		copyKeys(configMap.getObject("schedulingSetting").getObject("periodically_execution_day_type.daily"), appendMap);
		// Only the weekly day settings go through copyCheckFlags, which turns keys ending in
		// "_check" into "check" or "" while copying the other keys as they are.
		copyCheckFlags(configMap.getObject("schedulingSetting").getObject("periodically_execution_day_type.weekly"), appendMap, "check");
		copyKeys(configMap.getObject("schedulingSetting").getObject("periodically_execution_day_type.monthly"), appendMap);

		copyKeys(configMap.getObject("schedulingSetting").getObject("periodically_execution_time_type.once"), appendMap);
		copyKeys(configMap.getObject("schedulingSetting").getObject("periodically_execution_time_type.repeat"), appendMap);
		copyKeys(configMap.getObject("schedulingSetting").getObject("periodically_execution_time_type.user_defined"), appendMap);

		if (appendMap.has("task_holiday")) {
			String holiday = appendMap.stringValue("task_holiday");
			// Adds a trailing separator. Example: "0101;0301" becomes "0101;0301;". An empty
			// value, or one that already ends in ";", is left unchanged.
			if (!StringUtil2.isEmpty(holiday) && !holiday.endsWith(";")) {
				appendMap.put("task_holiday", holiday + ";");
			}
		}

		return appendMap;
	}

	/**
	 * Flattens the child list in exportMap into appendMap. Child 0 uses bare keys and child i (i >
	 * 0) uses the key prefix childPrefix + i + ".". Which extra parameter groups are written
	 * depends on taskType.
	 */
	private JsonObject buildChildConnections(JsonObject appendMap, JsonObject configMap, JsonObject exportMap, int taskType) {
		boolean isUseUSL = ResourceManager.getInstance().getUSLManager().isUseUSL();

		appendMap.put("dm_server_check", "check");

		appendMap.put(classNameKey, exportMap.optString(classNameKey, ""));

		String checkedString = "";

		JsonArray udeParam = configMap.getArray("ude.Parameter");
		for (int i = 0; i < udeParam.length(); i++) {
			JsonObject udeParamObj = udeParam.getObject(i);

			appendMap.put("ude." + udeParamObj.getString(NAME), udeParamObj.getString(VALUE));

		}

		JsonArray childArray = exportMap.getArray("child");

		if ((taskType == 0) || (taskType == 3)) {
			// The count excludes the first child. Example: three children give viewer.childcount
			// 2.
			appendMap.putInt("viewer.childcount", childArray.length() - 1);
		}

		for (int i = 0; i < childArray.length(); i++) {
			String childStr = "";
			if (i > 0) {
				childStr = childPrefix + i + ".";
			}

			appendMap.put(childStr + "connection.servlet", exportMap.opt("connection.servlet"));

			JsonObject expChildMap = childArray.getObject(i);
			// checkedString becomes "check" once any child has the flag set to true and is never
			// reset. It is written only after the loop, which overwrites the flag value
			// buildSettings wrote whenever appendMap is that same map (type 2).
			if (expChildMap.optString(this.externalProgramCheckKey, "false").equalsIgnoreCase("true")) {
				checkedString = "check";
			}

			copyWithPrefix(expChildMap, appendMap, childStr);

			// Either sets the flag or removes any copy of it that copyWithPrefix brought over from
			// the child.
			if (isUseUSL) {
				appendMap.put(childStr + "connection.usingusl", "true");
			} else {
				appendMap.remove(childStr + "connection.usingusl");
			}

			// Type 0 writes the command, input parameters and export files. Type 3 writes the
			// command and input parameters only. Type 2 writes numbered ODI parameters. Other
			// types get only the common entries.
			if (taskType == 0) {
				appendMap.put(childStr + this.externalProgramCommandKey, expChildMap.optString(this.externalProgramCommandKey, ""));

				putOdiInputParameters(appendMap, expChildMap.getArray("InputParameter"), childStr);

				putExportFiles(appendMap, expChildMap.getArray("ExportFilesNames"), childStr);
			} else {
				if (taskType == 2) {
					// These keys carry no child prefix, so with several children the numbered keys
					// hold the values of the last child that wrote them.
					putOdiParameters(appendMap, expChildMap.getArray("InputParameter"));
				} else if (taskType == 3) {
					appendMap.put(childStr + this.externalProgramCommandKey, expChildMap.optString(this.externalProgramCommandKey, ""));

					putOdiInputParameters(appendMap, expChildMap.getArray("InputParameter"), childStr);
				}
			}

			putNamedValues(appendMap, expChildMap.getArray("FXParameter"), childStr);
		}

		appendMap.put(this.externalProgramCheckKey, checkedString);

		return appendMap;
	}

	/**
	 * Copies each entry as prefix + NAME mapped to VALUE. Missing fields become "", so an entry
	 * without a NAME is stored under the bare prefix.
	 */
	private void putNamedValues(JsonObject appendMap, JsonArray array, String childStr) {
		for (int i = 0; i < array.length(); i++) {
			JsonObject obj = array.getObject(i);

			String parameter = obj.optString(NAME, "");
			appendMap.put(childStr + parameter, obj.optString(VALUE, ""));
		}
	}

	/**
	 * Stores each entry as prefix + NAME mapped to VALUE, and joins their FORMAT values with "/"
	 * into export.format. Example: PDF then XLS gives "PDF/XLS". An empty first format is replaced
	 * by the next one, so "" then PDF gives "PDF".
	 */
	private void putExportFiles(JsonObject appendMap, JsonArray array, String childStr) {

		String formatList = "";

		for (int i = 0; i < array.length(); i++) {
			JsonObject obj = array.getObject(i);
			String format = obj.optString(FORMAT, "");

			if (StringUtil2.isEmpty(formatList)) {
				formatList = format;
			} else {
				formatList = formatList + "/" + format;
			}

			appendMap.put(childStr + obj.optString(NAME, ""), obj.optString(VALUE, ""));
		}

		appendMap.put(childStr + "export.format", formatList);
	}

	/**
	 * Connection and ODI parameters are stored as "name" + EQUAL_SIGN + "value" under their
	 * PARAMETER key. Entries matching neither prefix are skipped. The prefix test is
	 * case-insensitive, but the ODI name is cut from the original key.
	 */
	private void putOdiInputParameters(JsonObject appendMap, JsonArray array, String childStr) {
		int connectionCount = 0;
		LinkedHashMap<String, Integer> odiCount = new LinkedHashMap<String, Integer>();

		for (int i = 0; i < array.length(); i++) {
			JsonObject obj = array.getObject(i);

			String paramKey = obj.optString(PARAMETER, "");

			if (paramKey.toLowerCase().startsWith(connectionPrefix)) {
				connectionCount++;
				appendMap.put(childStr + paramKey, obj.optString(NAME, "") + EQUAL_SIGN + obj.optString(VALUE, ""));
			} else {
				if (paramKey.toLowerCase().startsWith(odiPrefix)) {
					// Takes the text between "odi." and the last dot. Example: "odi.sales.args1"
					// gives "sales". A key with no dot after "odi." makes substring throw, which
					// sends the whole request down the 500 path.
					String odiName = paramKey.substring("odi.".length(), paramKey.lastIndexOf("."));
					if (odiCount.containsKey(odiName)) {
						int proCount = odiCount.get(odiName).intValue();
						odiCount.put(odiName, Integer.valueOf(proCount + 1));
					} else {
						odiCount.put(odiName, Integer.valueOf(1));
					}
					// Rewritten on every matching entry, so after the loop each pcount key holds
					// the final count for that ODI name.
					appendMap.put(childStr + odiPrefix + odiName + ".pcount", odiCount.get(odiName));
					appendMap.put(childStr + paramKey, obj.optString(NAME, "") + EQUAL_SIGN + obj.optString(VALUE, ""));
				}
			}
		}

		appendMap.putInt(childStr + "connection.pcount", connectionCount);
		String odiNames = "";
		// The map keeps insertion order, so the names are joined with commas in first-seen order.
		// Example: sales, hr, sales gives "sales,hr".
		for (String odiName : odiCount.keySet()) {
			if (StringUtil2.isEmpty(odiNames)) {
				odiNames = odiName;
			} else {
				odiNames = odiNames + "," + odiName;
			}
		}
		appendMap.put(childStr + ODI_ODINAMES, odiNames);
	}

	/**
	 * Writes the entries as numbered name/value pairs starting at 1, and sets odi_parameter_count
	 * to the array length. Example: two entries produce suffixes 1 and 2 and a count of 2.
	 */
	private void putOdiParameters(JsonObject appendMap, JsonArray array) {
		int odiCount = 0;

		for (int i = 0; i < array.length(); i++) {
			JsonObject obj = array.getObject(i);

			String paramName = prefix_odi_parameter_name + (i + 1);

			String paramValueName = prefix_odi_parameter_value + (i + 1);

			appendMap.put(paramName, obj.optString(NAME, ""));
			appendMap.put(paramValueName, obj.optString(VALUE, ""));

			odiCount++;
		}

		appendMap.putInt("odi_parameter_count", odiCount);
	}

	/**
	 * Every value is read with optString and a "" default.
	 */
	private void copyKeys(JsonObject source, JsonObject target) {
		for (String key : JsonObject.getNames(source)) {
			target.put(key, source.optString(key, ""));
		}
	}

	private void copyCheckFlags(JsonObject source, JsonObject target, String value) {
		for (String key : JsonObject.getNames(source)) {
			String cur = source.optString(key, "");

			if (key.endsWith("_check")) {
				if (cur.equalsIgnoreCase("true")) {
					target.put(key, value);
				} else {
					target.put(key, "");
				}
			} else {
				target.put(key, cur);
			}
		}
	}

	private void copyWithPrefix(JsonObject source, JsonObject target, String prefix) {
		for (String key : JsonObject.getNames(source)) {
			target.put(prefix + key, source.optString(key, ""));
		}
	}

	/**
	 * Same flattening as add, except that cfg.type stays "edit", a different request type is sent,
	 * and no errorCode is set on the success path. taskType is read after buildSettings, which
	 * does not depend on it.
	 */
	public String modify(OZHttpServletRequest request) {
		JsonObject jobj = new JsonObject();
		String reqBody = getBody(request);
		String result = "";

		try {
			String serverUrl = getRequestURI(request);
			JsonObject reqBodyJson = new JsonObject(reqBody);
			reqBodyJson.put("serverURL", serverUrl);

			validParameter(reqBodyJson, ADD_PARAMS);

			JsonObject _configMap = reqBodyJson.getObject("configMap");
			JsonObject _exportMap = reqBodyJson.getObject("exportMap");
			_exportMap.put("connection.servlet", serverUrl);
			JsonObject configMap = new JsonObject();
			JsonObject exportMap = new JsonObject();
			String taskID = reqBodyJson.optString("taskID", "");
			configMap.put("cfg.type", "edit");
			configMap.put("cfg.task_id", taskID);

			buildSettings(configMap, _configMap, _exportMap);

			int taskType = reqBodyJson.optInt("taskType", 0);

			if (taskType == 2) {
				configMap.put("task_type", "SDM");
				buildChildConnections(configMap, _configMap, _exportMap, taskType);
			} else {
				configMap.put("task_type", "viewerTag ");
				buildChildConnections(exportMap, _configMap, _exportMap, taskType);
			}

			if (taskType == 3) {
				exportMap.put("viewer.mode", "print");
			}

			IOZUserInfo userInfo = OZRepositoryAdapterFactory.getInstance().getOZRepositoryUser().getUserInfo(sID, sID);
			JsonObject serverInfo = new JsonObject();
			serverInfo.put("URL", serverUrl);
			serverInfo.put("ID", userInfo.getUserID());
			serverInfo.put("PWD", userInfo.getPassword());

			reqBodyJson.remove("configMap");
			reqBodyJson.remove("exportMap");
			reqBodyJson.put("configMap", configMap);
			reqBodyJson.put("exportMap", exportMap);
			reqBodyJson.put("serverinfoMap", serverInfo);

			SCHDTCPChannel schdTCPChannel = getChannelEx(reqBodyJson);
			Socket socket = schdTCPChannel.connect();

			OZSCHDRequestWebConsoleTask requestTask = new OZSCHDRequestWebConsoleTask();
			requestTask.setType(243);
			requestTask.setJsonString(reqBodyJson.toString());

			schdTCPChannel.sendMessage(socket, requestTask);
			OZSCHDResponseWebConsoleTask responseTask = (OZSCHDResponseWebConsoleTask) schdTCPChannel.receiveMessage(socket);
			result = responseTask.getJsonString();

			jobj.putInt("status", 200);
			jobj.put("message", "");

		} catch (Exception ex) {
			log8.error(ex);
			int errCode = this.getErrorCode(ex, new Hashtable(), 1040603);

			try {
				jobj.putInt("status", 500);
				jobj.put("message", ex.getMessage());
				jobj.putInt("errorCode", errCode);

				result = jobj.toString();
			} catch (JsonException jsoe) {
			}
		} finally {

		}

		return result;
	}

	/**
	 * Forwards the parsed body with serverURL added and no flattening; REMOVE_PARAMS requires
	 * taskIDs in it.
	 */
	public String remove(OZHttpServletRequest request) {
		JsonObject jobj = new JsonObject();
		String reqBody = getBody(request);
		String result = "";

		try {
			JsonObject reqBodyJson = new JsonObject(reqBody);
			reqBodyJson.put("serverURL", getRequestURI(request));
			validParameter(reqBodyJson, REMOVE_PARAMS);

			SCHDTCPChannel schdTCPChannel = getChannelEx(reqBodyJson);
			Socket socket = schdTCPChannel.connect();

			OZSCHDRequestWebConsoleTask requestTask = new OZSCHDRequestWebConsoleTask();
			requestTask.setType(207);
			requestTask.setJsonString(reqBodyJson.toString());

			schdTCPChannel.sendMessage(socket, requestTask);
			OZSCHDResponseWebConsoleTask responseTask = (OZSCHDResponseWebConsoleTask) schdTCPChannel.receiveMessage(socket);
			result = responseTask.getJsonString();

			jobj.putInt("status", 200);
			jobj.put("message", "");

		} catch (Exception ex) {
			log8.error(ex);
			int errCode = this.getErrorCode(ex, new Hashtable(), 1040611);

			try {
				jobj.putInt("status", 500);
				jobj.put("message", ex.getMessage());
				jobj.putInt("errorCode", errCode);

				result = jobj.toString();
			} catch (JsonException jsoe) {
			}
		} finally {

		}

		return result;
	}

	/**
	 * When run on its own, prints the top-level keys of a sample object (string values as
	 * key=value, other values as the key alone), then the middle segment of a dotted odi key,
	 * using the same substring rule as putOdiInputParameters.
	 */
	public static void main(String[] args) {
		String s = " {\"external_program_check\": \"check\",\"viewer.childcount\": \"0\",\"URLSetting\": []}";
		JsonObject js = new JsonObject(s);

		for (String key : JsonObject.getNames(js)) {
			if (js.opt(key) instanceof String) {
				System.out.println(key + "=" + js.getString(key));
			} else {
				System.out.println(key);
			}
		}

		String key = "odi.K_CarOrders.args1";

		String otherKey = key.substring("odi.".length(), key.lastIndexOf("."));
		System.out.println(otherKey);
	}
}
