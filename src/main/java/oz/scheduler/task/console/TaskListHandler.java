/*
 * Builds the task list that the web console shows for one task group. getTaskList looks up the
 * server by key, asks the TaskManager singleton for the group's scheduled tasks, and turns each
 * task into a JSON object inside a status, message and errorCode envelope. For every task it
 * emits, buildTaskSettings regroups the flat configMap properties into task, user-defined-class,
 * mail and scheduling sections. The export section comes from buildTaskInfo, or from buildOdiInfo
 * for tasks marked ODI, and is a "child" array whose first entry is the main task.
 * addBasicProperties, addInputParameters and addFrameworkUrls select keys by prefix and suffix,
 * and valueOrDefault turns missing or "null" values into a default throughout.
 */
package oz.scheduler.task.console;

import com.forcs.log4oz.OZLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.scheduler.ScheduledTask;
import oz.scheduler.ServerInfo;
import oz.scheduler.main.TaskManager;
import oz.scheduler.api.BaseHandler;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

public class TaskListHandler extends BaseHandler {
	/**
	 * The logger name is the framework log version plus ".TaskList". It is written to only from
	 * getTaskList's catch block.
	 */
	private static final OZLog LOGGER = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".TaskList");

	/**
	 * Output key names used in each task's JSON object; the status strings below are the values
	 * written under statusKey.
	 */
	private String taskGroupKey = "task_group";

	private String taskNameKey = "task_name";

	private String reportNameKey = "report_name";

	private String schedulingTypeStrKey = "schedulingTypeStr";

	private String categoryNameKey = "category_name";

	private String nextRunTimeStrKey = "nextRunTimeStr";

	private String lastRunTimeStrKey = "lastRunTimeStr";

	private String schedulingTypeKey = "schedulingType";

	private String statusKey = "status";

	private String PAUSE_STATUS = "PAUSE";

	private String WAITING_STATUS = "WAITING";

	private String RUNNING_STATUS = "RUNNING";

	private String taskTypeKey = "taskType";

	private String configMapKey = "configMap";

	private String exportMapKey = "exportMap";

	/**
	 * Codes compared with ScheduledTask.status. 'P' maps to PAUSE and 'R' to RUNNING; any other
	 * code, 'W' included, falls through to WAITING.
	 */
	private Character PAUSE_CODE = new Character('P');

	private Character WAITING_CODE = new Character('W');

	private Character RUNNING_CODE = new Character('R');

	/**
	 * Returns one JSON entry per task of the group, except tasks of type 1. On success the
	 * envelope carries status 200 and errorCode 0. Any exception while building it yields status
	 * 500, the exception message and errorCode 1040601.
	 */
	public JsonObject getTaskList(String serverKey, String taskGroupName) {
		JsonObject result = new JsonObject();
		try {
			ServerInfo serverInfo = getServerInfo(serverKey);
			ScheduledTask[] scheduledTasks = TaskManager.getInstance().getScheduledTasks(serverInfo, taskGroupName);
			JsonArray scheduledTaskArray = new JsonArray();
			for (ScheduledTask scheduledTask : scheduledTasks) {
				JsonObject scheduledTaskJson = new JsonObject();
				// The category count decides how many numbered child entries buildTaskInfo
				// creates. For example "a;b;c" gives the main entry plus child1 and child2.
				String[] reportNames = StringUtil2.split(scheduledTask.reportName, ";");
				String[] categoryNames = StringUtil2.split(scheduledTask.categoryName, ";");
				scheduledTaskJson.put(this.taskGroupKey, scheduledTask.taskGroupName);
				scheduledTaskJson.put(this.taskNameKey, scheduledTask.taskName);
				scheduledTaskJson.put("taskID", scheduledTask.taskID);
				scheduledTaskJson.put(this.categoryNameKey, scheduledTask.categoryName);
				scheduledTaskJson.put(this.reportNameKey, scheduledTask.reportName);
				scheduledTaskJson.put(this.schedulingTypeKey, scheduledTask.schedulingType);
				scheduledTaskJson.put(this.schedulingTypeStrKey, scheduledTask.schedulingTypeStr);
				scheduledTaskJson.put(this.nextRunTimeStrKey, scheduledTask.nextRunTimeStr);
				scheduledTaskJson.put(this.lastRunTimeStrKey, scheduledTask.lastRunTimeStr);
				// The primitive status char is boxed so that equals compares it by value against
				// the Character constants.
				if (new Character(scheduledTask.status).equals(this.PAUSE_CODE)) {
					scheduledTaskJson.put(this.statusKey, this.PAUSE_STATUS);
				} else if (new Character(scheduledTask.status).equals(this.RUNNING_CODE)) {
					scheduledTaskJson.put(this.statusKey, this.RUNNING_STATUS);
				} else {
					scheduledTaskJson.put(this.statusKey, this.WAITING_STATUS);
				}
				scheduledTaskJson.put(this.taskTypeKey,scheduledTask.taskType);
				JsonObject configMapJson = null;
				JsonObject exportMapJson = null;
				// Type 2 is the ODI case. Its export section is built from configMap alone, while
				// exportMap feeds only the user-defined parameters in buildTaskSettings.
				if (scheduledTask.taskType == 2) { // ODI
					configMapJson = buildTaskSettings(scheduledTask.configMap,scheduledTask.exportMap);
					exportMapJson = buildOdiInfo(scheduledTask.configMap);
				} else if (scheduledTask.taskType == 1){
						// A type 1 task produces no entry at all, so the array can be shorter than
						// the task list.
						continue;
				}else {
					configMapJson = buildTaskSettings(scheduledTask.configMap,scheduledTask.exportMap);
					exportMapJson = buildTaskInfo(scheduledTask.configMap, scheduledTask.exportMap,
							categoryNames, reportNames);
				}
				scheduledTaskJson.put(configMapKey,configMapJson);
				scheduledTaskJson.put(exportMapKey,exportMapJson);

				scheduledTaskArray.put(scheduledTaskJson);
			}
			// The "result" array is added only after every task converts. A failure partway
			// through therefore leaves the error envelope without a "result" key.
			result.put("result",scheduledTaskArray);
			result.put("status", 200);
			result.put("message", "");
			result.put("errorCode", 0);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// A JsonException raised while filling the error fields is swallowed, so whatever part
			// of the envelope was already set is still returned.
			try {
				result.put("status", 500);
				result.put("message", e.getMessage());
				result.put("errorCode", 1040601);
			} catch (JsonException je) {}
		}
		return result;
	}

	/**
	 * Returns an object holding the main task's plain export properties, an empty URLSetting
	 * array, and a "child" array. Entry 0 of that array describes the main task. Entries 1 to
	 * categoryNames.length-1 come from keys prefixed "childN.", with the prefix removed so every
	 * entry uses the same key names.
	 */
	private JsonObject buildTaskInfo(SortProperties configMap, SortProperties exportMap, String[] categoryNames,
			String[] reportNames) {
		JsonObject taskInfo = new JsonObject();
		String emptyStr = "";

		Vector propertyNames = exportMap.propertyNames();

		JsonArray taskArray = new JsonArray();
		JsonObject taskJson = new JsonObject();
		int pcount = 0;
		int maxSize = 0;
		// The external-program flag is true if either map holds "check", compared
		// case-insensitively. That single flag is then reported for the main task and for every
		// child.
		boolean externalProgramCheck = valueOrDefault(configMap.getProperty(this.externalProgramCheckKey), emptyStr)
				.equalsIgnoreCase("check");
		boolean externalProgramUdeCheck = valueOrDefault(exportMap.getProperty(this.externalProgramCheckKey), emptyStr)
				.equalsIgnoreCase("check");
		if (externalProgramCheck || externalProgramUdeCheck) {
			externalProgramCheck = true;
		}
		JsonArray inputParamterArray = new JsonArray();
		JsonArray frameworkUrlArray = new JsonArray();
		JsonArray exportFilesNamesArray = new JsonArray();

		// taskInfo starts with every top-level plain key. The loop below moves most of them into
		// taskJson and leaves only the few listed exceptions at the top level.
		addBasicProperties(exportMap, taskInfo);
		addInputParameters(exportMap, inputParamterArray, "");
		addFrameworkUrls(exportMap, frameworkUrlArray, "");

		for (int j = 0; j < propertyNames.size(); j++) {
			String key = (String) propertyNames.get(j);
			// This test runs before the "odi." exclusion further down, so odi.odinames stays in
			// taskJson, while other odi. keys go to InputParameter or FXParameter instead.
			if (key.startsWith(this.odiNamesKey)) {
				taskJson.put(key, valueOrDefault(exportMap.getProperty(key), ""));
			} else if (key.startsWith(this.childKey) == false && key.endsWith(".filename")) {
				JsonObject filename = new JsonObject();
				String value = valueOrDefault(exportMap.getProperty(key), "");
				// The format is the text after the last dot of the value: "out/report.pdf" gives
				// "pdf". A value with no dot yields the whole value, since lastIndexOf returns -1.
				filename.put("format", value.substring(value.lastIndexOf(".") + 1));
				filename.put(NAME, key);
				filename.put(VALUE, value);
				exportFilesNamesArray.put(filename);
			} else if (!key.startsWith(this.udePrefix) && key.startsWith(this.childKey) == false
					&& key.startsWith(this.odiPrefix) == false && !key.startsWith(this.connectionArgsKey)) {
				taskJson.put(key, valueOrDefault(exportMap.getProperty(key), emptyStr));
				// external_program_check, ude.classname and viewer.childcount stay in taskInfo.
				// The removals below then drop the first of these from taskInfo and all three from
				// taskJson, so viewer.childcount is reported only at the top level.
				if (!key.equalsIgnoreCase(this.externalProgramCheckKey) && !key.equalsIgnoreCase(this.udeClassNameKey)
						&& !key.equalsIgnoreCase("viewer.childcount")) {
					taskInfo.remove(key);
				}
			}
		}
		taskInfo.remove(this.externalProgramCheckKey);
		taskJson.remove(this.externalProgramCheckKey);
		taskJson.remove(this.udeClassNameKey);
		taskJson.remove("viewer.childcount");

		// The command from exportMap wins. The configMap command is used only when the exportMap
		// one is empty.
		String externalProgramUdeCommand = valueOrDefault(exportMap.getProperty(this.externalProgramCommandKey),
				emptyStr);
		taskJson.put(this.externalProgramCheckKey, externalProgramCheck);
		taskJson.put(this.externalProgramCommandKey, externalProgramUdeCommand);
		String externalProgramOdiCommand = valueOrDefault(configMap.getProperty(this.externalProgramCommandKey),
				emptyStr);
		if (StringUtil2.isEmpty(externalProgramUdeCommand)) {
			if (!StringUtil2.isEmpty(externalProgramOdiCommand)) {
				taskJson.put(this.externalProgramCommandKey, externalProgramOdiCommand);
			}
		}

		taskJson.put("ExportFilesNames", exportFilesNamesArray);
		taskJson.put("InputParameter", inputParamterArray);
		taskJson.put("FXParameter", frameworkUrlArray);
		taskArray.put(taskJson);

		// The prefix ends in a dot, so "child1." does not match keys of "child10.". It is also
		// applied to connection.args and odi. keys inside the helper calls.
		for (int i = 1; i < categoryNames.length; i++) {
			JsonObject childTaskInfo = new JsonObject();
			String prefix = this.childKey + i + ".";
			JsonArray childInputparamterArray = new JsonArray();
			JsonArray childFrameworkUrlArray = new JsonArray();
			JsonArray childExportFiles = new JsonArray();
			addInputParameters(exportMap, childInputparamterArray, prefix);
			addFrameworkUrls(exportMap, childFrameworkUrlArray, prefix);
			for (int j = 0; j < propertyNames.size(); j++) {
				String key = (String) propertyNames.get(j);
				// Removing the prefix turns "child1.odi.odinames" into "odi.odinames", matching
				// the main entry's key.
				if (key.startsWith(prefix + this.odiNamesKey)) {
					childTaskInfo.put(key.substring(prefix.length()), valueOrDefault(exportMap.getProperty(key), ""));
				} else if (key.startsWith(prefix) && key.endsWith(".filename")) {
					JsonObject filename = new JsonObject();
					String value = valueOrDefault(exportMap.getProperty(key), "");
					filename.put("format", value.substring(value.lastIndexOf(".") + 1));
					filename.put(NAME, key.substring(prefix.length()));
					filename.put(VALUE, value);
					childExportFiles.put(filename);
				} else if (key.startsWith(prefix) && !key.startsWith(prefix + this.udePrefix)
						&& !key.startsWith(prefix + this.odiPrefix)&& !key.startsWith(prefix + this.connectionArgsKey)) {
					childTaskInfo.put(key.substring(prefix.length()), valueOrDefault(exportMap.getProperty(key), ""));
				}
			}
			childTaskInfo.put("ExportFilesNames", childExportFiles);
			childTaskInfo.put("InputParameter", childInputparamterArray);
			childTaskInfo.put("FXParameter", childFrameworkUrlArray);
			String externalProgramChildUdeCommand = 
					valueOrDefault(exportMap.getProperty(prefix + this.externalProgramCommandKey), emptyStr);
			String externalProgramChildOdiCommand = 
					valueOrDefault(configMap.getProperty(prefix + this.externalProgramCommandKey), emptyStr);
			// Each child reuses the combined flag computed for the main task; only the command is
			// looked up per child, with the same exportMap-then-configMap precedence.
			childTaskInfo.put(this.externalProgramCheckKey, externalProgramCheck);
			childTaskInfo.put(this.externalProgramCommandKey, externalProgramChildUdeCommand);
			if (StringUtil2.isEmpty(externalProgramChildUdeCommand)) {
				if (!StringUtil2.isEmpty(externalProgramChildOdiCommand)) {
					childTaskInfo.put(this.externalProgramCommandKey, externalProgramChildOdiCommand);
				}
			}
			taskArray.put(childTaskInfo);
		}

		taskInfo.put("URLSetting", new JsonArray());
		taskInfo.put("child", taskArray);

		return taskInfo;
	}

	String odiPrefix = "odi.";

	String udePrefix = "ude.";

	private String externalProgramCheckKey = "external_program_check";

	String connectionArgsKey = "connection.args";

	String childKey = "child";

	String equalsSign = "=";

	private String externalProgramCommandKey = "external_program_command";

	String odiNamesKey = odiPrefix+"odinames";

	String odiNameKey = "odi_name";

	String pcountSuffix = ".pcount";

	String frameworkUrlSuffix = ".frameworkurl";

	String udeClassNameKey = "ude.classname";

	/**
	 * Copies into jobject every key of the set that is not a filename, pcount, ude., child, odi.
	 * or connection.args key. Values pass through valueOrDefault.
	 */
	private void addBasicProperties(SortProperties propertiesSet, JsonObject jobject) {
		String emptyStr = "";
		Vector propertyNames = propertiesSet.propertyNames();
		for (int j = 0; j < propertyNames.size(); j++) {
			String key = (String) propertyNames.get(j);
			if (key.endsWith(".filename")) {
				continue;
			} else if (key.endsWith(this.pcountSuffix)) {
				continue;
			} else if (key.startsWith(this.udePrefix)) {
				continue;
			} else if (key.startsWith(this.childKey)) {
				continue;
			} else if (key.startsWith(this.odiPrefix)) {
				continue;
			} else if (key.startsWith(this.connectionArgsKey)) {
				continue;
			} else {
				jobject.put(key, valueOrDefault(propertiesSet.getProperty(key), emptyStr));
			}
		}
	}

	/**
	 * Gathers name/value parameters for one entry, selected by prefix: connection.args keys first,
	 * then odi. keys. The whole list is sorted by ParameterComparator before it is appended, so
	 * the final order is the comparator's and not the scan order.
	 */
	private void addInputParameters(SortProperties propertiesSet, JsonArray jsonArray, String prefix) {
		String emptyStr = "";
		Vector propertyNames = propertiesSet.propertyNames();
		List jsonList = new ArrayList();
		for (int j = 0; j < propertyNames.size(); j++) {
			String key = (String) propertyNames.get(j);
			if (key.startsWith(prefix + this.connectionArgsKey)) {
				String parameterKey = key.substring(prefix.length());
				String value = valueOrDefault(propertiesSet.getProperty(key), "");
				// The value is split at its first '=': "user=admin" gives name "user" and value
				// "admin", and "a=b=c" gives name "a" and value "b=c". A value without '=' makes
				// substring(0, -1) throw, which getTaskList reports as a 500 response.
				int index = value.indexOf(equalsSign);
				JsonObject jsonObject = new JsonObject();
				jsonObject.put(PARAMETER, parameterKey);
				jsonObject.put(NAME, value.substring(0, index));
				jsonObject.put(VALUE, value.substring(index + 1));
				jsonList.add(jsonObject);
			}
		}

		for (int j = 0; j < propertyNames.size(); j++) {
			String key = (String) propertyNames.get(j);
			// With an empty prefix this still matches only top-level keys, because child keys
			// begin with "child" rather than "odi.".
			if (key.startsWith(prefix + this.odiPrefix) == false) {
				continue;
			}
			// odi.odinames, pcount and frameworkurl keys are reported elsewhere or not at all, so
			// they are kept out of the parameter list.
			if (key.endsWith(odiNamesKey)) {
				continue;
			}
			if (key.endsWith(this.pcountSuffix)) {
				continue;
			}
			if (key.endsWith(this.frameworkUrlSuffix)) {
				continue;
			}
			String parameterKey = key.substring(prefix.length());
			String value = valueOrDefault(propertiesSet.getProperty(key), "");
			int index = value.indexOf(equalsSign);

			JsonObject jsonObject = new JsonObject();
			jsonObject.put(PARAMETER, parameterKey);
			jsonObject.put(NAME, value.substring(0, index));
			jsonObject.put(VALUE, value.substring(index + 1));
			jsonList.add(jsonObject);
		}

		Collections.sort(jsonList, new ParameterComparator());
		Iterator iterator = jsonList.iterator();
		while (iterator.hasNext()) {
			JsonObject jsonObject = (JsonObject) iterator.next();
			jsonArray.put(jsonObject);
		}
	}

	/**
	 * Collects odi. keys ending in ".frameworkurl" under the given prefix. Unlike input
	 * parameters, the value is kept whole rather than split at '='. The name is the key without
	 * the prefix, and the list is ordered by FrameworkUrlComparator.
	 */
	private void addFrameworkUrls(SortProperties propertiesSet, JsonArray jsonArray, String prefix) {
		String emptyStr = "";
		Vector propertyNames = propertiesSet.propertyNames();
		List jsonList = new ArrayList();
		for (int j = 0; j < propertyNames.size(); j++) {
			String key = (String) propertyNames.get(j);
			if (key.startsWith(prefix + this.odiPrefix) == false) {
				continue;
			}
			if (key.endsWith(this.frameworkUrlSuffix) == false) {
				continue;
			}
			String urlKey = key.substring(prefix.length());
			String value = valueOrDefault(propertiesSet.getProperty(key), "");

			JsonObject jsonObject = new JsonObject();
			jsonObject.put(NAME, urlKey);
			jsonObject.put(VALUE, value);
			jsonList.add(jsonObject);
		}
		Collections.sort(jsonList, new FrameworkUrlComparator());
		Iterator iterator = jsonList.iterator();
		while (iterator.hasNext()) {
			JsonObject jsonObject = (JsonObject) iterator.next();
			jsonArray.put(jsonObject);
		}
	}

	/**
	 * Each array lists the flat configMap keys that buildTaskSettings copies into one JSON
	 * section. Every listed key is written even when absent, as an empty string, so each section
	 * has a fixed set of fields.
	 */
	private static final String[] MAIL_KEYS = { "mail_check", "mail_notify_error_check", "mail_recipient_to",
			"mail_recipient_cc", "mail_recipient_bcc", "mail_subject", "mail_text_message", "mail_html_comment",
			"html_mail_content", "mail_attach_list", "mail_attach_zipcheck", "mail_attach_zipfilename",
			"mail_attach_zippassword" };

	private static final String[] TASK_KEYS = { "task_type", "task_name", "task_group", "task_timeout",
			"task_retry_count", "save_result_file", "export_file", "fetch_mode", "client_dm_type", "server_dm_type"};

	private static final String[] EXECUTION_KEYS = { "execution_year", "execution_month", "execution_day",
			"execution_hour", "execution_min" };

	private static final String[] DATE_RANGE_KEYS = { "start_year", "start_month", "start_day", "end_year", "end_month",
			"end_day" };

	private static final String[] DAILY_KEYS = { "daily_type", "daily_every_days" };

	private static final String[] WEEKLY_KEYS = { "weekly_every_weeks", "weekly_sunday_check", "weekly_monday_check",
			"weekly_tuesday_check", "weekly_wednesday_check", "weekly_thursday_check", "weekly_friday_check",
			"weekly_saturday_check" };

	private static final String[] MONTHLY_KEYS = { "monthly_every_months", "monthly_type", "monthly_days",
			"monthly_which_week", "monthly_which_week_day", "monthly_user_defined_days" };

	private static final String[] ONCE_KEYS = { "once_hour", "once_min" };

	private static final String[] REPEAT_KEYS = { "repeat_every_hours", "repeat_every_minutes", "repeat_start_hour",
			"repeat_start_minute", "repeat_end_hour", "repeat_end_minute" };

	private static final String[] USER_DEFINED_KEYS = { "user_defined_time" };

	/**
	 * Returns the task keys, the ude.classname value and a "ude.Parameter" array at the top level,
	 * plus nested "mailSettings" and "schedulingSetting" objects. The removes after each section
	 * keep a key from appearing both at the top level and inside a section.
	 */
	private JsonObject buildTaskSettings(SortProperties configMap, SortProperties exportMap) {
		JsonObject result = new JsonObject();

		Vector configKeys = configMap.propertyNames();

		for (String key : TASK_KEYS) {
			putJsonObject(result, key, valueOrDefault(configMap.getProperty(key), ""));
		}
		String udeClassNameValue = valueOrDefault(configMap.getProperty(udeClassNameKey), "");
		result.put(udeClassNameKey, udeClassNameValue);

		Hashtable udeKeys = new Hashtable();
		JsonArray udeKeysArray = new JsonArray();
		// The ude. parameters of configMap are read only when configMap names a class. Each one is
		// recorded in udeKeys so that the exportMap pass below skips it.
		if (!StringUtil2.isEmpty(valueOrDefault(configMap.getProperty(udeClassNameKey), ""))) {
			for (int j = 0; j < configKeys.size(); j++) {
				String key = (String) configKeys.get(j);
				if (key.startsWith("ude.") && !key.equals(udeClassNameKey)) {
					JsonObject keyObject = new JsonObject();
					// substring(4) drops the "ude." prefix, so "ude.path" is reported with the
					// name "path".
					keyObject.put(NAME, key.substring(4));
					keyObject.put(VALUE, valueOrDefault(configMap.getProperty(key), ""));
					udeKeysArray.put(keyObject);
					udeKeys.put(key, key);
					result.remove(key);
				}
			}
		}
		if (!StringUtil2.isEmpty(valueOrDefault(exportMap.getProperty(udeClassNameKey), ""))) {
			Vector udeKeys_inputStep = exportMap.propertyNames();
			for (int j = 0; j < udeKeys_inputStep.size(); j++) {
				String key = (String) udeKeys_inputStep.get(j);
				// The exportMap keys are added only when they were not already taken from
				// configMap. If both maps hold "ude.path", there is one entry with configMap's
				// value.
				if (key.startsWith("ude.") && !key.equals(udeClassNameKey) && !udeKeys.containsKey(key)) {
					JsonObject keyObject = new JsonObject();
					keyObject.put(NAME, key.substring(4));
					keyObject.put(VALUE, valueOrDefault(exportMap.getProperty(key), ""));
					udeKeysArray.put(keyObject);
				}
			}
		}
		result.put("ude.Parameter", udeKeysArray);

		JsonObject mailSettings = new JsonObject();
		for (String key : MAIL_KEYS) {
			putJsonObject(mailSettings, key, valueOrDefault(configMap.getProperty(key), ""));
			result.remove(key);
		}
		// The flag is true exactly when the stored zip password value is non-empty after
		// valueOrDefault.
		String zippassword = mailSettings.optString("mail_attach_zippassword", "");
		boolean zippassword_check = false;
		if (StringUtil2.isEmpty(zippassword)) {
		} else {
			zippassword_check = true;
		}
		mailSettings.put("mail_attach_zippassword_check", zippassword_check);
		result.put("mailSettings", mailSettings);

		// The three selectors (launch_type and the day and time types) sit at the top of
		// schedulingSetting. Each possible option's fields are nested under a dotted name such as
		// "launch_type.once", and all options are filled whether or not they are selected.
		JsonObject scheduleSettings = new JsonObject();
		scheduleSettings.put("launch_type", valueOrDefault(configMap.getProperty("launch_type"), ""));
		String periodically_execution_day_type = 
				valueOrDefault(configMap.getProperty("periodically_execution_day_type"), "");
		String periodically_execution_time_type = 
				valueOrDefault(configMap.getProperty("periodically_execution_time_type"), "");

		scheduleSettings.put("periodically_execution_day_type", periodically_execution_day_type);
		scheduleSettings.put("periodically_execution_time_type", periodically_execution_time_type);
		scheduleSettings.put("task_holiday", valueOrDefault(configMap.getProperty("task_holiday"), ""));

		JsonObject onceSettings = new JsonObject();
		for (String key : EXECUTION_KEYS) {
			onceSettings.put(key, valueOrDefault(configMap.getProperty(key), ""));
			result.remove(key);
		}
		scheduleSettings.put("launch_type.once", onceSettings);

		JsonObject periodSetting = new JsonObject();
		for (String key : DATE_RANGE_KEYS) {
			periodSetting.put(key, valueOrDefault(configMap.getProperty(key), ""));
			result.remove(key);
		}
		scheduleSettings.put("launch_type.periodically", periodSetting);

		result.remove("periodically_execution_time_type");
		result.remove("periodically_execution_day_type");
		result.remove("periodically_execution_time_typeuser_defined");
		result.remove("launch_type");
		result.remove("task_holiday");

		JsonObject by_day_type_settings = new JsonObject();
		for (String key : DAILY_KEYS) {
			by_day_type_settings.put(key, valueOrDefault(configMap.getProperty(key), ""));
			result.remove(key);
		}
		scheduleSettings.put("periodically_execution_day_type.daily", by_day_type_settings);

		JsonObject by_day_type_weekly = new JsonObject();
		for (String key : WEEKLY_KEYS) {
			String value = valueOrDefault(configMap.getProperty(key), "");
			// The seven weekday "_check" keys become booleans, true only for a case-insensitive
			// "check". weekly_every_weeks stays a string.
			if (key.endsWith("_check")) {
				int i = 0;
				by_day_type_weekly.put(key, value.equalsIgnoreCase("check"));
			} else {
				by_day_type_weekly.put(key, value);
			}
			result.remove(key);
		}
		scheduleSettings.put("periodically_execution_day_type.weekly", by_day_type_weekly);

		JsonObject by_day_type_monthly = new JsonObject();
		for (String key : MONTHLY_KEYS) {
			by_day_type_monthly.put(key, valueOrDefault(configMap.getProperty(key), ""));
			result.remove(key);
		}
		scheduleSettings.put("periodically_execution_day_type.monthly", by_day_type_monthly);

		JsonObject by_time_type_once = new JsonObject();
		for (String key : ONCE_KEYS) {
			by_time_type_once.put(key, valueOrDefault(configMap.getProperty(key), ""));
			result.remove(key);
		}
		scheduleSettings.put("periodically_execution_time_type.once", by_time_type_once);

		JsonObject by_time_type_repeat = new JsonObject();
		for (String key : REPEAT_KEYS) {
			by_time_type_repeat.put(key, valueOrDefault(configMap.getProperty(key), ""));
			result.remove(key);
		}
		scheduleSettings.put("periodically_execution_time_type.repeat", by_time_type_repeat);

		JsonObject by_time_type_userdefined = new JsonObject();
		for (String key : USER_DEFINED_KEYS) {
			by_time_type_userdefined.put(key, valueOrDefault(configMap.getProperty(key), ""));
			result.remove(key);
		}
		scheduleSettings.put("periodically_execution_time_type.user_defined", by_time_type_userdefined);

		result.put("schedulingSetting", scheduleSettings);

		return result;
	}

	String odiPrefix_ = "odi_";

	String odiGroupNameKey = "odi_group_name";

	/**
	 * Builds the export section of an ODI task as a single-entry "child" array read from
	 * configMap. Its FXParameter and URLSetting arrays are left empty.
	 */
	private JsonObject buildOdiInfo(SortProperties configMap) {
		JsonObject result = new JsonObject();
		Vector configKeys = configMap.propertyNames();
		
		JsonArray childArray = new JsonArray();
		JsonObject odiJson = new JsonObject();
		JsonArray inputParameterList = new JsonArray();
		JsonArray frameworkUrlList = new JsonArray();
		boolean exportFilesNames = false;
		odiJson.put("odi_name", valueOrDefault(configMap.getProperty("odi_name"), ""));
		odiJson.put("odi_group_name", valueOrDefault(configMap.getProperty("odi_group_name"), ""));
		odiJson.put("odi_category_name", valueOrDefault(configMap.getProperty("odi_category_name"), ""));
		odiJson.put("dm_server_name", valueOrDefault(configMap.getProperty("dm_server_name"), ""));
		boolean childExternalProgramCheck = valueOrDefault(configMap.getProperty(this.externalProgramCheckKey), "").equalsIgnoreCase("check");
		odiJson.put(this.externalProgramCheckKey, childExternalProgramCheck);
		odiJson.put(this.externalProgramCommandKey, valueOrDefault(configMap.getProperty(this.externalProgramCommandKey), ""));
		
		// A missing count defaults to "0", so the loop below adds no parameters.
		int odi_parameter_count = StringUtil2.toInt(valueOrDefault(configMap.getProperty("odi_parameter_count"), "0"));

		String odi_parameter_name_prefix = "odi_parameter_name_";

		String odi_parameter_value_prefix = "odi_parameter_value_";
		
		// Parameters are numbered from 1: a count of 2 reads odi_parameter_name_1 with
		// odi_parameter_value_1, then the _2 pair. Missing names or values become empty strings.
		for (int i = 1; i <= odi_parameter_count; i++) {
			String key = odi_parameter_name_prefix + i;
			String name = valueOrDefault(configMap.getProperty(key), "");
			key = odi_parameter_value_prefix + i;
			String value = valueOrDefault(configMap.getProperty(key), "");
			JsonObject keyObject = new JsonObject();
			keyObject.put(NAME, name);
			keyObject.put(VALUE,value);
			inputParameterList.put(keyObject);
		}
		
		odiJson.put("InputParameter", inputParameterList);
		odiJson.put("FXParameter", frameworkUrlList);
		
		childArray.put(odiJson);
		
		result.put("URLSetting", new JsonArray());
		result.put(childKey, childArray);

		return result;
	}

	/**
	 * Returns defaul when StringUtil2.isEmpty reports the value empty or when it is the literal
	 * "null" in any case, so "NULL" also yields the default. Otherwise the value is returned
	 * unchanged.
	 */
	private String valueOrDefault(String value, String defaul) {
		if (StringUtil2.isEmpty(value)) {
			return defaul;
		} else if (value.equalsIgnoreCase("null")) {
			return defaul;
		} else {
			return value;
		}
	}

}
