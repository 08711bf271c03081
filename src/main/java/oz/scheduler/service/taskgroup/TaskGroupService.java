/*
 * Serves task-group requests against a per-server directory tree under the configured task info
 * directory, where each group is a subdirectory. The list call walks that tree on disk into
 * DirectoryInfo records and renders them as JSON; create, rename and delete hand off to
 * TaskManager. Each public method catches exceptions into a JSON object carrying status, message
 * and errorCode. The listing path accepts a group name only when its canonical path stays inside
 * the server's directory.
 */
package oz.scheduler.service.taskgroup;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.IOException;

import oz.framework.log.OZLogManager;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.export.ServerInfoUtil;
import oz.scheduler.main.PropertiesManager;
import oz.scheduler.main.TaskManager;
import oz.scheduler.model.DirectoryInfo;
import oz.scheduler.model.DirectoryInfoList;
import oz.scheduler.api.BaseHandler;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.webconsole.json.JsonArray;
import oz.webconsole.error.JsonException;
import oz.webconsole.json.JsonObject;

/**
 * TaskGroup 관련 API 클래스
 */
public class TaskGroupService extends BaseHandler {

	private static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".TaskGroup");

	/* ******************************************************************************************************************** */
	/**
	 * 스케줄의 지정한 Group 이하의 하위 Group 리스트를 조회한다.
	 *
	 * @param serverURL {@link "스케줄러 정보"}
	 * <pre>
	 * {
	 *  "ID": "",
	 *  "IP": "127.0.0.1",
	 *  "PORT": 8003,
	 *  "URL": "",
	 *  "IS_DAEMON": false
	 * }
	 * </pre>
	 *
	 * @param groupName 상위 디렉트토리 명
	 *
	 * @param isRecursive 하위 Group 리스트를 전부 리턴할 것인가를 결정한다.
	 *
	 * @return 지정한 Group 이하의 하위 Group 리스트.
	 * <pre>
	 * [
	 *  {
	 *    "ID": "/1-SAMPLE",
	 *    "NAME": "1-SAMPLE",
	 *    "PID": "/"
	 *  }
	 * ]
	 * </pre>
	 */
	@SuppressWarnings("static-access")
	public JsonObject listTaskGroups(String serverURL, String groupName, boolean isRecursive) {
		// Each directory becomes a JSON object keyed by the inherited ID, NAME and KEY_PID
		// constants.
		JsonObject res = new JsonObject();
		try {
			ServerInfo serverInfo = this.getServerInfo(serverURL);
			JsonArray result = new JsonArray();
			// The output order follows the order in which collectDirectories added entries: the
			// requested group first, then its subdirectories depth-first.
			for (DirectoryInfo dirInfo : this.collectDirectories(serverInfo, groupName, isRecursive).getList()) {
				JsonObject dirJson = new JsonObject();
				dirJson.put(this.ID  , dirInfo.getId());
				dirJson.put(this.NAME, dirInfo.getName());
				dirJson.put(this.KEY_PID , dirInfo.getPid());
				result.put(dirJson);
			}
			res.put("result"    , result);
			res.putInt("status"    , 200);
			res.put("message"   , "");
			res.putInt("errorCode" , 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				res.putInt("status", 500);
				res.put("message", e.getMessage());
				JsonObject errorCodeMap = new JsonObject();
				errorCodeMap.putInt("GroupName"	, 1040814);
				errorCodeMap.putInt("Category file is not exists", 1040807);
				// A GroupName failure, such as an empty name or one escaping the server directory,
				// maps to 1040814; a missing group maps to 1040807; anything else maps to 1040801.
				res.putInt("errorCode", getErrorCode(errorCodeMap, e, 1040801));
			} catch (JsonException e1) {}
		}
		return res;
	}

	/**
	 * Builds the list for one group. A null or empty name fails with SchedulerException 20101000,
	 * as does a name whose canonical path leaves the server directory, such as ../x. For example,
	 * groupName /A on server directory S resolves to taskInfoDir/S/A, because File joins a child
	 * path starting with a slash under the parent.
	 */
	private DirectoryInfoList collectDirectories(ServerInfo serverInfo, String groupName, boolean isRecursive) throws SchedulerException {

		if (groupName == null || "".equals(groupName)) {
			String exception = "ERROR : GroupName : " + groupName;
			throw new SchedulerException(20101000, exception);
		}
		String serverDirName = ServerInfoUtil.getServerDirName(serverInfo);
		String taskInfoDir = PropertiesManager.getTaskInfoDir() + "/" + ServerInfoUtil.getServerDirName(serverInfo);
		boolean isTrue = false;
		File dir = new File(taskInfoDir, groupName);
		if (!isWithin(new File(taskInfoDir), dir)) {
			String exception = "ERROR : GroupName : " + groupName;
			throw new SchedulerException(20101000, exception);
		}
		// For the root group, makes sure the server directory exists. The return value is unused,
		// and because dir.exists is checked afterwards, a newly created server directory lists as
		// just the root entry.
		if (groupName.equals("/")) {
			this.getOrCreateDirectory(serverDirName, groupName);
		}
		DirectoryInfoList result = null;
		if (dir.exists()) {
			result = new DirectoryInfoList();
			// 현재 리스트업하는 디렉토리를 결과에 추가한다.
			DirectoryInfo parentInfo = null;
			// The group itself is added with isTrue false, so only its own entry goes in. Each
			// child is then added, recursing deeper only when isRecursive is set. With isRecursive
			// false, listing /A gives /A plus its direct subdirectories; plain files are skipped.
			this.collectDirectoryTree(serverDirName, result, parentInfo, dir, isTrue);
			File[] list = dir.listFiles();
			for (int i = 0; i < list.length; i++) {
				this.collectDirectoryTree(serverDirName, result, parentInfo, list[i], isRecursive);
			}
		} else {
			// listTaskGroups maps this message to 1040807.
			String exception = "ERROR : Category file is not exists :" + groupName;
			throw new SchedulerException(20101000, exception);
		}
		return result;
	}



	/* ******************************************************************************************************************** */
	/**
	 * 지정한 동일 경로에 새로운 그룹명을 생성한다.
	 *
	 * @param param 필수 parameter.
	 *
	 * @param param.targetGroupName 기준이 되는 Group 명.
	 * @param param.taskGroupName 생성할 Group 명.
	 * @param param.serverURL {@link "스케줄러 정보"}
	 * <pre>
	 * {
	 *  "ID": "",
	 *  "IP": "127.0.0.1",
	 *  "PORT": 8003,
	 *  "URL": "",
	 *  "IS_DAEMON": false
	 * }
	 * </pre>
	 */
	@SuppressWarnings("static-access")
	public JsonObject createTaskGroup(String param) {
		// Creates taskGroupName alongside targetGroupName through TaskManager's createGroup;
		// message fragments select the error code, with 1040802 as the default.
		JsonObject res = new JsonObject();
		try {
			JsonObject paramJson = new JsonObject(param);
			String targetGroupName = paramJson.getString("targetGroupName");
			String taskGroupName = paramJson.getString("taskGroupName");
			ServerInfo serverURL = this.getServerInfo(paramJson.getString("serverURL"));
			TaskManager.getInstance().createGroup(serverURL, targetGroupName, taskGroupName);
			res.putInt("status"    , 200);
			res.put("message"   , "");
			res.putInt("errorCode" , 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				res.putInt("status", 500);
				res.put("message", e.getMessage());
				JsonObject errorCodeMap = new JsonObject();
				errorCodeMap.putInt("Directory already exists."	, 1040807);
				errorCodeMap.putInt("create the directory"		, 1040808);
				errorCodeMap.putInt("Group names can not contain", 1040813);
				res.putInt("errorCode", getErrorCode(errorCodeMap, e, 1040802));
			} catch (JsonException e1) {}
		}
		return res;
	}



	/* ******************************************************************************************************************** */
	/**
	 * Group 명을 변경한다
	 *
	 * @param param 필수 parameter.
	 *
	 * @param param.taskGroupName 변경할 Group 명.
	 * @param param.newGroupName 새로 생성할 Group 명.
	 * @param param.serverURL {@link "스케줄러 정보"}
	 * <pre>
	 * {
	 *  "ID": "",
	 *  "IP": "127.0.0.1",
	 *  "PORT": 8003,
	 *  "URL": "",
	 *  "IS_DAEMON": false
	 * }
	 * </pre>
	 */
	@SuppressWarnings("static-access")
	public JsonObject renameTaskGroup(String param){
		// Renaming goes through moveGroup, the same call transferTask uses; only the error table
		// and the default 1040804 differ.
		JsonObject res = new JsonObject();
		try {
			JsonObject paramJson = new JsonObject(param);
			String taskGroupName = paramJson.getString("taskGroupName");
			String newGroupName = paramJson.getString("newGroupName");
			ServerInfo serverURL = this.getServerInfo(paramJson.getString("serverURL"));
			TaskManager.getInstance().moveGroup(serverURL, taskGroupName, newGroupName);
			res.putInt("status"    , 200);
			res.put("message"   , "");
			res.putInt("errorCode" , 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				res.putInt("status", 500);
				res.put("message", e.getMessage());
				JsonObject errorCodeMap = new JsonObject();
				errorCodeMap.putInt("location to the same place"	, 1040809);
				errorCodeMap.putInt("parent group can not be moved", 1040810);
				errorCodeMap.putInt("child group can not be moved", 1040811);
				errorCodeMap.putInt("Directory already exists."	, 1040807);
				errorCodeMap.putInt("Group names can not contain", 1040813);
				errorCodeMap.putInt("There is no source directory", 1040812);
				res.putInt("errorCode", getErrorCode(errorCodeMap, e, 1040804));
			} catch (JsonException e1) {}
		}
		return res;
	}



	/* ******************************************************************************************************************** */
	/**
	 * Group을 삭제한다.
	 *
	 * @param param 필수 parameter.
	 *
	 * @param param.taskGroupName 삭제할 Group 명.
	 * @param param.serverURL {@link "스케줄러 정보"}
	 * <pre>
	 * {
	 *  "ID": "",
	 *  "IP": "127.0.0.1",
	 *  "PORT": 8003,
	 *  "URL": "",
	 *  "IS_DAEMON": false
	 * }
	 * </pre>
	 */
	@SuppressWarnings("static-access")
	public JsonObject deleteTaskGroup(String param) {
		// Any failure reports 1040803, with no message-based mapping.
		JsonObject res = new JsonObject();
		try {
			JsonObject paramJson = new JsonObject(param);
			String taskGroupName = paramJson.getString("taskGroupName");
			ServerInfo serverURL = this.getServerInfo(paramJson.getString("serverURL"));
			TaskManager.getInstance().deleteGroup(serverURL, taskGroupName);
			res.putInt("status"    , 200);
			res.put("message"   , "");
			res.putInt("errorCode" , 0);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				res.putInt("status", 500);
				res.put("message", e.getMessage());
				res.putInt("errorCode", 1040803);
			} catch (JsonException e1) {}
		}
		return res;
	}



	/* ******************************************************************************************************************** */
	/**
	 * Group을 찾는다.
	 */
	private DirectoryInfo getOrCreateDirectory(String serverDirName, String groupName) throws SchedulerException{
		// Applies the same name and containment checks as collectDirectories. When the group
		// exists, it returns a DirectoryInfo with a name and a parent but no id. Otherwise it
		// creates only the server directory, not the group, and returns null. mkdir makes a single
		// level, so the task info directory must already exist, and a failed mkdir is not logged.
		if (groupName == null || "".equals(groupName)) {
			String exception = "ERROR : GroupName : " + groupName;
			throw new SchedulerException(20101000, exception);
		}
		String taskInfoDir = PropertiesManager.getTaskInfoDir() + "/" + serverDirName;
		File dir = new File(taskInfoDir, groupName);
		if (!isWithin(new File(taskInfoDir), dir)) {
			String exception = "ERROR : GroupName : " + groupName;
			throw new SchedulerException(20101000, exception);
		}
		DirectoryInfo dirInfo = null;
		if (dir.exists()) {
			dirInfo = new DirectoryInfo();
			dirInfo.setName(this.getName(dir, serverDirName));
			dirInfo.setPid(this.getParentName(dir.getParentFile(), serverDirName));
		} else {
			// 서버 디렉토리가 없으면 생성한다.
			File obj = new File(PropertiesManager.getTaskInfoDir(), serverDirName);
			if (!obj.exists()) {
				boolean result = obj.mkdir();
				if (result) {
					logger.info("[Dir Name : " + serverDirName + "] New directory is created.");
				}
			}
		}
		return dirInfo;
	}



	/* ******************************************************************************************************************** */
	/**
	 * 지정한 경로가 기준 디렉토리 안에 있는지 확인한다.
	 */
	private static boolean isWithin(File base, File target) {
		// Canonical paths resolve .. segments and symbolic links before the prefix test. Adding
		// the separator stops a sibling such as /data/S2 from matching the base /data/S. The base
		// itself counts as within, and an IOException during canonicalization counts as outside.
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}



	/* ******************************************************************************************************************** */
	/**
	 * 디렉토리 정보를 추출한다.
	 */
	private void collectDirectoryTree(String serverDirName, DirectoryInfoList result, DirectoryInfo parentDirInfo, File dir, boolean isAll) {
		// Adds one DirectoryInfo per directory in pre-order and ignores plain files; parentDirInfo
		// is passed down but never read. The root entry, whose id is /, gets an empty PID in place
		// of its computed parent name.
		if (dir.isDirectory()) {
			DirectoryInfo dirInfo = new DirectoryInfo();
			dirInfo.setId(this.getID(dir, serverDirName));
			dirInfo.setName(this.getName(dir, serverDirName));
			dirInfo.setPid(this.getParentName(dir.getParentFile(), serverDirName));
			if (dirInfo.getId().equalsIgnoreCase("/")) {
				dirInfo.setPid("");
			}
			result.add(dirInfo);
			if (isAll) {
				File[] files = dir.listFiles();
				for (int i = 0; i < files.length; i++) {
					this.collectDirectoryTree(serverDirName, result, dirInfo, files[i], isAll);
				}
			}
		}
	}



}
