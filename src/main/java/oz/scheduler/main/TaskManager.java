package oz.scheduler.main;

import com.forcs.log4oz.OZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import oz.framework.log.OZLogManager;
import oz.scheduler.ScheduledTask;
import oz.scheduler.SchedulerConstants;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.export.ExportConfigBase;
import oz.scheduler.export.ServerInfoUtil;
import oz.scheduler.model.DirectoryInfo;
import oz.scheduler.model.DirectoryInfoList;
import oz.util.SortProperties;
import oz.version.OZSCHEDULERVER;

/**
 * The tasks of the scheduler and their groups.
 * <p>
 * getTasks() is a Vector with one Vector per OZ Server: element 0 is the ServerInfo, the others its tasks
 * (ExportConfigBase). PeriodicCheckThread waits on that Vector; who changes it holds its lock and notifies it.
 * A group is a folder under the server's folder of the task folder ("/" is the server's folder itself).
 */
public class TaskManager {
	private static final OZLog logger = OZLogManager.getLogger(OZSCHEDULERVER.LOG_VERSION + ".TaskManager");

	public static final String invalidGroupNameChars = "\\:*?\"<>|";
	public static final String invalidTaskNameChars = "\\/:*?\"<>|";

	private static final TaskManager instance = new TaskManager();
	private static final Vector tasks = new Vector();
	/** Immediate tasks with a wait time-out that wait in the queue, by task ID */
	private static final Hashtable waitingTasks = new Hashtable();

	public static TaskManager getInstance() {
		return instance;
	}

	public static Vector getTasks() {
		return tasks;
	}

	public static Vector getTaskVector() {
		return tasks;
	}

	/**
	 * Loads the task files under the task folder: &lt;dir&gt;/&lt;server folder&gt;/&lt;group folders&gt;/&lt;task ID&gt;.
	 */
	public void loadTasks(String dir) {
		File[] serverDirs = new File(dir).listFiles();
		if (serverDirs == null) {
			return;
		}
		int count = 0;
		synchronized (tasks) {
			for (int i = 0; i < serverDirs.length; i++) {
				if (serverDirs[i].isDirectory()) {
					count += loadGroup(serverDirs[i], "/");
				}
			}
			tasks.notifyAll();
		}
		logger.info(count + " scheduled task(s) are loaded from " + dir + ".");
	}

	private int loadGroup(File folder, String group) {
		int count = 0;
		File[] files = folder.listFiles();
		if (files == null) {
			return 0;
		}
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (files[i].isDirectory()) {
				count += loadGroup(files[i], ("/".equals(group) ? "" : group) + "/" + name);
			} else if (!name.startsWith("result.log") && !name.endsWith(".ozs") && !name.startsWith(".")) {
				try {
					SortProperties request = new SortProperties();
					SortProperties export = new SortProperties();
					ServerInfoUtil util = ServerInfoUtil.getInstance();
					util.loadTaskInfo(request, export, files[i].getPath());
					ServerInfo info = ServerInfoUtil.serverOf(request);
					ExportConfigBase task = util.createTask(info, request, export);
					if (task.getSchedulingType() == ExportConfigBase.SCHEDULE_IMMEDIATELY) {
						continue;
					}
					task.setTaskInfoFilePath(files[i].getPath());
					task.setTaskGroupName(group);
					Vector list = tasksOf(info);
					task.setServerInfo((ServerInfo) list.elementAt(0));
					list.addElement(task);
					count++;
				} catch (SchedulerException e) {
					logger.error("[File name : " + files[i].getPath() + "] Can't load the scheduled task. " + e.getMessage());
				}
			}
		}
		return count;
	}

	/**
	 * The task list of a server (element 0 is the server), made when missing. The caller holds the lock of getTasks().
	 */
	private static Vector tasksOf(ServerInfo info) {
		for (int i = 0; i < tasks.size(); i++) {
			Vector list = (Vector) tasks.elementAt(i);
			if (info.equals(list.elementAt(0))) {
				return list;
			}
		}
		info.setDirName(ServerInfoUtil.getDirName(info));
		Vector list = new Vector();
		list.addElement(info);
		tasks.addElement(list);
		return list;
	}

	/**
	 * Queues an immediate task that may wait for a viewer slot only a while (taskwait_timeout, TaskWaitTimeoutThread).
	 */
	public static void addWaitingTask(ExportConfigBase task) {
		if (task.getWaitStartTime() == 0) {
			task.setWaitStartTime(System.currentTimeMillis());
		}
		waitingTasks.put(task.getTaskID(), task);
		task.setStatus(SchedulerConstants.STATUS_RUNNING);
		OZScheduler.queue.addTask(task);
	}

	/**
	 * Takes a task off the waiting tasks.
	 * @return false if it was not waiting (it was started, or its wait timed out)
	 */
	public static boolean removeWaitingTask(ExportConfigBase task) {
		return waitingTasks.remove(task.getTaskID()) != null;
	}

	/**
	 * How long (ms) the task has waited for a viewer, 0 if it does not wait.
	 */
	public static long getTaskWaitTime(String taskID) {
		ExportConfigBase task = (ExportConfigBase) waitingTasks.get(taskID);
		return task == null ? 0 : System.currentTimeMillis() - task.getWaitStartTime();
	}

	/**
	 * The tasks of a group (all tasks of the server if the group is empty).
	 */
	public ScheduledTask[] getScheduledTasks(ServerInfo info, String group) {
		Vector result = new Vector();
		synchronized (tasks) {
			Vector list = tasksOf(info);
			for (int i = 1; i < list.size(); i++) {
				ExportConfigBase et = (ExportConfigBase) list.elementAt(i);
				if (group != null && group.length() > 0 && !normalize(group).equals(et.getTaskGroupName())) {
					continue;
				}
				ScheduledTask t = new ScheduledTask();
				t.taskID = et.getTaskID();
				t.categoryName = et.getCategoryName();
				t.reportName = et.getReportName();
				t.schedulingType = et.getSchedulingType();
				t.schedulingTypeStr = et.getSchedulingTypeStr();
				t.nextRunTimeStr = et.getNextRunTimeStr();
				t.lastRunTimeStr = et.getLastRunTimeStr();
				t.status = et.getStatus();
				t.taskName = et.getTaskName();
				t.taskGroupName = et.getTaskGroupName();
				t.taskType = taskTypeOf(et.getRequestProperties().getProperty("task_type", ""));
				t.configMap = et.getRequestProperties();
				t.exportMap = et.getExportProperties();
				result.addElement(t);
			}
		}
		ScheduledTask[] array = new ScheduledTask[result.size()];
		result.copyInto(array);
		return array;
	}

	public ScheduledTask[] getTaskList(ServerInfo info, String group) {
		return getScheduledTasks(info, group);
	}

	/** task_type as a SchedulerConstants.TASK_* code */
	private static int taskTypeOf(String type) {
		String[] names = { SchedulerConstants.TASK_BASIC_STR, SchedulerConstants.TASK_DIRECT_STR, SchedulerConstants.TASK_OZU_STR,
				SchedulerConstants.TASK_SMD_STR, SchedulerConstants.TASK_PRINT_STR, SchedulerConstants.TASK_BASIC_EX_STR,
				SchedulerConstants.TASK_AVIEWERTAG_STR };
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(type)) {
				return i;
			}
		}
		return SchedulerConstants.TASK_BASIC;
	}

	// ---------------------------------------------------------------- groups

	/** "/", or "/a/b" */
	private static String normalize(String group) throws IllegalArgumentException {
		String g = group == null ? "/" : group.trim().replace('\\', '/');
		if (!g.startsWith("/")) {
			g = "/" + g;
		}
		while (g.length() > 1 && g.endsWith("/")) {
			g = g.substring(0, g.length() - 1);
		}
		return g;
	}

	private static String checkGroup(String group) throws SchedulerException {
		String g = normalize(group);
		if (g.indexOf("/../") >= 0 || g.endsWith("/..") || g.indexOf("//") >= 0) {
			throw new SchedulerException(20601001, "ERROR : GroupName : " + group);
		}
		for (int i = 0; i < invalidGroupNameChars.length(); i++) {
			if (g.indexOf(invalidGroupNameChars.charAt(i)) >= 0) {
				throw new SchedulerException(20601001, "Group names can not contain '\\, /, :, *, ?, \", <, >, |'  characters.");
			}
		}
		return g;
	}

	private static File groupDir(ServerInfo info, String group) {
		return new File(PropertiesManager.getTaskInfoDir(), ServerInfoUtil.getDirName(info) + ("/".equals(group) ? "" : group));
	}

	private static boolean inGroup(ExportConfigBase task, String group) {
		String g = task.getTaskGroupName();
		return g.equals(group) || "/".equals(group) || g.startsWith(group + "/");
	}

	private static void checkNotRunning(Vector list, String group) throws SchedulerException {
		for (int i = 1; i < list.size(); i++) {
			ExportConfigBase task = (ExportConfigBase) list.elementAt(i);
			if (inGroup(task, group) && task.getStatus() == SchedulerConstants.STATUS_RUNNING) {
				throw new SchedulerException(20101003, "[Task ID : " + task.getTaskID() + "] Task is runnning.");
			}
		}
	}

	/** Makes the group (a full path). */
	public void addTaskGroup(ServerInfo info, String group) throws SchedulerException {
		String g = checkGroup(group);
		File dir = groupDir(info, g);
		if (dir.exists()) {
			throw new SchedulerException(20601001, "Directory already exists.");
		}
		if (!dir.mkdirs()) {
			throw new SchedulerException(20601001, "Failed to create the directory.");
		}
		logger.info("[Group : " + g + "] Task group is created.");
	}

	/** Makes the group name under the group parent. */
	public void createGroup(ServerInfo info, String parent, String name) throws SchedulerException {
		addTaskGroup(info, ("/".equals(normalize(parent)) ? "" : normalize(parent)) + "/" + name);
	}

	/** Deletes the group with its tasks. */
	public void deleteGroup(ServerInfo info, String group) throws SchedulerException {
		String g = checkGroup(group);
		if ("/".equals(g)) {
			throw new SchedulerException(20601001, "The top group can not be deleted.");
		}
		synchronized (tasks) {
			Vector list = tasksOf(info);
			checkNotRunning(list, g);
			File dir = groupDir(info, g);
			if (!dir.exists()) {
				throw new SchedulerException(20601001, "There is no source directory.");
			}
			if (!deleteTree(dir)) {
				throw new SchedulerException(20601001, "Failed to delete the directory.");
			}
			for (int i = list.size() - 1; i >= 1; i--) {
				if (inGroup((ExportConfigBase) list.elementAt(i), g)) {
					list.removeElementAt(i);
				}
			}
		}
		logger.info("[Group : " + g + "] Task group is deleted.");
	}

	private static boolean deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteTree(children[i]);
			}
		}
		return file.delete();
	}

	/** Moves (renames) the group to the new full path, with its tasks. */
	public void moveGroup(ServerInfo info, String group, String newGroup) throws SchedulerException {
		String from = checkGroup(group);
		String to = checkGroup(newGroup);
		if (from.equals(to)) {
			throw new SchedulerException(20601001, "Cannot move to the location to the same place.");
		}
		if ("/".equals(from) || to.startsWith(from + "/")) {
			throw new SchedulerException(20601001, "The parent group can not be moved into its child group.");
		}
		synchronized (tasks) {
			Vector list = tasksOf(info);
			checkNotRunning(list, from);
			File source = groupDir(info, from);
			File target = groupDir(info, to);
			if (!source.exists()) {
				throw new SchedulerException(20601001, "There is no source directory.");
			}
			if (target.exists()) {
				throw new SchedulerException(20601001, "Directory already exists.");
			}
			target.getParentFile().mkdirs();
			if (!source.renameTo(target)) {
				throw new SchedulerException(20601001, "Failed to create the directory.");
			}
			for (int i = 1; i < list.size(); i++) {
				ExportConfigBase task = (ExportConfigBase) list.elementAt(i);
				if (inGroup(task, from)) {
					String newTaskGroup = to + task.getTaskGroupName().substring(from.length());
					placeTask(info, task, newTaskGroup);
				}
			}
		}
		logger.info("[Group : " + from + "] Task group is moved to " + to + ".");
	}

	public void renameTaskGroup(ServerInfo info, String group, String newGroup) throws SchedulerException {
		moveGroup(info, group, newGroup);
	}

	/** Copies the group with its tasks (new task IDs) to the new full path. */
	public void copyGroup(ServerInfo info, String group, String newGroup) throws SchedulerException {
		String from = checkGroup(group);
		String to = checkGroup(newGroup);
		if (from.equals(to) || to.startsWith(from + "/") || "/".equals(from)) {
			throw new SchedulerException(20601001, "Cannot copy to the location to the same place.");
		}
		synchronized (tasks) {
			Vector list = tasksOf(info);
			if (!groupDir(info, from).exists()) {
				throw new SchedulerException(20601001, "There is no source directory.");
			}
			if (groupDir(info, to).exists()) {
				throw new SchedulerException(20601001, "Directory already exists.");
			}
			copyFolders(groupDir(info, from), groupDir(info, to));
			int n = list.size();
			for (int i = 1; i < n; i++) {
				ExportConfigBase task = (ExportConfigBase) list.elementAt(i);
				if (inGroup(task, from)) {
					copyTask(info, list, task, to + task.getTaskGroupName().substring(from.length()));
				}
			}
			tasks.notifyAll();
		}
	}

	private static void copyFolders(File from, File to) throws SchedulerException {
		if (!to.mkdirs() && !to.isDirectory()) {
			throw new SchedulerException(20601001, "Failed to create the directory.");
		}
		File[] children = from.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i].isDirectory()) {
				copyFolders(children[i], new File(to, children[i].getName()));
			}
		}
	}

	// ---------------------------------------------------------------- tasks of groups

	/** Copies the tasks into the group; returns the new task IDs. */
	public String[] copyTasks(ServerInfo info, String group, String[] taskIDs) throws SchedulerException {
		String g = checkGroup(group);
		String[] ids = new String[taskIDs.length];
		synchronized (tasks) {
			Vector list = tasksOf(info);
			if (!groupDir(info, g).isDirectory()) {
				throw new SchedulerException(20601001, "There is no source directory.");
			}
			for (int i = 0; i < taskIDs.length; i++) {
				ids[i] = copyTask(info, list, findTask(list, taskIDs[i]), g).getTaskID();
			}
			tasks.notifyAll();
		}
		return ids;
	}

	public String[] copyTasksById(ServerInfo info, String group, String[] taskIDs) throws SchedulerException {
		return copyTasks(info, group, taskIDs);
	}

	/** Copies the tasks into the group (their own group when it is empty). */
	public void duplicateTasks(ServerInfo info, String group, String[] taskIDs) throws SchedulerException {
		if (group == null || group.trim().length() == 0) {
			synchronized (tasks) {
				Vector list = tasksOf(info);
				for (int i = 0; i < taskIDs.length; i++) {
					ExportConfigBase task = findTask(list, taskIDs[i]);
					copyTask(info, list, task, task.getTaskGroupName());
				}
				tasks.notifyAll();
			}
		} else {
			copyTasks(info, group, taskIDs);
		}
	}

	/** Moves the tasks into the group; returns their IDs (which stay). */
	public String[] transferTasks(ServerInfo info, String group, String[] taskIDs) throws SchedulerException {
		String g = checkGroup(group);
		synchronized (tasks) {
			Vector list = tasksOf(info);
			if (!groupDir(info, g).isDirectory()) {
				throw new SchedulerException(20601001, "There is no source directory.");
			}
			for (int i = 0; i < taskIDs.length; i++) {
				ExportConfigBase task = findTask(list, taskIDs[i]);
				if (task.getStatus() == SchedulerConstants.STATUS_RUNNING) {
					throw new SchedulerException(20101003, "[Task ID : " + taskIDs[i] + "] Task is runnning.");
				}
				File old = new File(task.getTaskInfoFilePath());
				placeTask(info, task, g);
				if (!old.getPath().equals(task.getTaskInfoFilePath())) {
					old.delete();
				}
			}
		}
		return taskIDs;
	}

	private static ExportConfigBase findTask(Vector list, String taskID) throws SchedulerException {
		int idx = list.indexOf(ExportConfigBase.keyOf(taskID), 1);
		if (idx == -1) {
			throw new SchedulerException(20101002, "[Task ID : " + taskID + "] Scheduled task is not exist.");
		}
		ExportConfigBase task = (ExportConfigBase) list.elementAt(idx);
		if (task.getTaskInfoFilePath() == null || task.getSchedulingType() == ExportConfigBase.SCHEDULE_IMMEDIATELY) {
			throw new SchedulerException(20101005, "[Task ID : " + taskID + "] Because launch type was changed to 'immediately', the task has no task file.");
		}
		return task;
	}

	/** Puts the task (in memory and its file) into the group. */
	private static void placeTask(ServerInfo info, ExportConfigBase task, String group) throws SchedulerException {
		File file = new File(groupDir(info, group), task.getTaskID());
		task.setTaskGroupName(group);
		task.setTaskInfoFilePath(file.getPath());
		writeTaskFile(file, task.getRequestProperties(), task.getExportProperties());
	}

	private static ExportConfigBase copyTask(ServerInfo info, Vector list, ExportConfigBase source, String group) throws SchedulerException {
		ServerInfoUtil util = ServerInfoUtil.getInstance();
		SortProperties request = new SortProperties();
		SortProperties export = new SortProperties();
		util.loadTaskInfo(request, export, source.getTaskInfoFilePath());
		request.setProperty("task_group", group);
		String base = source.getTaskID();
		int serial = base.lastIndexOf('_');
		if (serial > 0) {
			base = base.substring(0, serial);
		}
		File file;
		do {
			file = new File(groupDir(info, group), base + "_" + PropertiesManager.getSerialIndex());
		} while (file.exists());
		writeTaskFile(file, request, export);
		ExportConfigBase task = util.createTask((ServerInfo) list.elementAt(0), request, export);
		task.setTaskInfoFilePath(file.getPath());
		task.setTaskGroupName(group);
		task.setServerInfo((ServerInfo) list.elementAt(0));
		list.addElement(task);
		logger.info("[Task ID : " + source.getTaskID() + "] Scheduled task is copied to " + task.getTaskID() + ".");
		return task;
	}

	private static void writeTaskFile(File file, SortProperties request, SortProperties export) throws SchedulerException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(ServerInfoUtil.getInstance().serialize(request, export));
		} catch (IOException e) {
			throw new SchedulerException(20101006, "[File name : " + file.getPath() + "] Can't copy scheduled task. I/O error occured. " + e.getMessage());
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	// ---------------------------------------------------------------- group information

	public DirectoryInfo getTaskGroupInfo(ServerInfo info, String group) throws SchedulerException {
		String g = checkGroup(group);
		if (!groupDir(info, g).isDirectory()) {
			throw new SchedulerException(20101000, "ERROR : Category file is not exists :" + g);
		}
		return groupInfo(g);
	}

	/** The sub-groups of the group (all levels if recursive). */
	public DirectoryInfoList getTaskGroupInfoList(ServerInfo info, String group, boolean recursive) throws SchedulerException {
		String g = checkGroup(group);
		File dir = groupDir(info, g);
		if (!dir.isDirectory()) {
			throw new SchedulerException(20101000, "ERROR : Category file is not exists :" + g);
		}
		DirectoryInfoList result = new DirectoryInfoList();
		collectGroups(dir, g, recursive, result);
		return result;
	}

	private static void collectGroups(File dir, String group, boolean recursive, DirectoryInfoList result) {
		File[] children = dir.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			if (children[i].isDirectory()) {
				String child = ("/".equals(group) ? "" : group) + "/" + children[i].getName();
				result.add(groupInfo(child));
				if (recursive) {
					collectGroups(children[i], child, true, result);
				}
			}
		}
	}

	private static DirectoryInfo groupInfo(String group) {
		DirectoryInfo d = new DirectoryInfo();
		d.setId(group);
		int slash = group.lastIndexOf('/');
		d.setName("/".equals(group) ? "/" : group.substring(slash + 1));
		d.setPid("/".equals(group) ? "" : (slash == 0 ? "/" : group.substring(0, slash)));
		return d;
	}
}
