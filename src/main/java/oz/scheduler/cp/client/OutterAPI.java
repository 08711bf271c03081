package oz.scheduler.cp.client;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

import oz.framework.svgviewer.SchedulerInfo;
import oz.scheduler.DirectExportResult;
import oz.scheduler.DirectPrintResult;
import oz.scheduler.ScheduledTask;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.TaskResult;
import oz.scheduler.cp.IMessageConst;
import oz.scheduler.cp.message.OZSCHDRequestAbstract;
import oz.scheduler.cp.message.OZSCHDRequestControl;
import oz.scheduler.cp.message.OZSCHDRequestScheduler;
import oz.scheduler.cp.message.OZSCHDRequestTaskInfo;
import oz.scheduler.cp.message.OZSCHDResponseAbstract;
import oz.scheduler.cp.message.OZSCHDResponseControl;
import oz.scheduler.cp.message.OZSCHDResponseScheduler;
import oz.scheduler.cp.message.OZSCHDResponseTaskInfo;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.util.OZMap;
import oz.util.SortProperties;

/**
 * Client API of a scheduler (OZScheduler -k, oz.framework.api.Scheduler): each call is one request over
 * SCHDTCPChannel, answered by OZSCHDRequestControl, OZSCHDRequestTaskInfo or OZSCHDRequestScheduler.
 */
public class OutterAPI implements IMessageConst {
	private final SCHDTCPChannel channel;

	public OutterAPI(String host, int port) {
		this.channel = new SCHDTCPChannel(host, port);
	}

	public OutterAPI(SchedulerInfo info) {
		this.channel = new SCHDTCPChannel(info);
	}

	private OZSCHDResponseAbstract call(OZSCHDRequestAbstract request) throws SchedulerException {
		Socket socket = channel.connect();
		try {
			channel.sendMessage(socket, request);
			return channel.receiveMessage(socket);
		} catch (IOException e) {
			throw new SchedulerException(20701000, "I/O Error. Fail to read or write message via network. " + e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private OZSCHDResponseControl control(ServerInfo info, int type, SortProperties props, SortProperties export, String taskId) throws SchedulerException {
		OZSCHDRequestControl request = new OZSCHDRequestControl();
		request.setType(type);
		request.setServerInfo(info == null ? new ServerInfo() : info);
		request.setProperty(props == null ? new SortProperties() : props);
		request.setExportProperty(export == null ? new SortProperties() : export);
		request.setTaskId(taskId);
		return (OZSCHDResponseControl) call(request);
	}

	private OZSCHDResponseTaskInfo taskInfo(OZSCHDRequestTaskInfo request, ServerInfo info, int type) throws SchedulerException {
		request.setType(type);
		request.setServerInfo(info == null ? new ServerInfo() : info);
		return (OZSCHDResponseTaskInfo) call(request);
	}

	private OZSCHDResponseScheduler scheduler(OZSCHDRequestScheduler request, ServerInfo info, int type) throws SchedulerException {
		request.setType(type);
		request.setServerInfo(info == null ? new ServerInfo() : info);
		return (OZSCHDResponseScheduler) call(request);
	}

	// ------------------------------------------------------------ scheduler

	public boolean ping() {
		try {
			control(null, PING, null, null, "");
			return true;
		} catch (SchedulerException e) {
			return false;
		}
	}

	/**
	 * Stops the scheduler; it ends without answering.
	 */
	public void stopScheduler(ServerInfo info, boolean waitPrint) throws SchedulerException {
		OZSCHDRequestScheduler request = new OZSCHDRequestScheduler();
		request.setType(SCHEDULER_STOP);
		request.setServerInfo(info);
		request.setFlag(waitPrint);
		Socket socket = channel.connect();
		try {
			channel.sendMessage(socket, request);
			channel.receiveMessage(socket);
		} catch (IOException e) {
			// the scheduler closed the connection as it ended
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	public SortProperties getSchedulerConfig(ServerInfo info) throws SchedulerException {
		return scheduler(new OZSCHDRequestScheduler(), info, GET_SCHEDULER_CONFIG).getProperties()[0];
	}

	public void setSchedulerConfig(ServerInfo info, SortProperties config) throws SchedulerException {
		control(info, SET_SCHEDULERCONFIG, config, null, "");
	}

	// ------------------------------------------------------------ tasks

	public String setTaskInfo(ServerInfo info, SortProperties request, SortProperties export) throws SchedulerException {
		OZSCHDRequestTaskInfo msg = new OZSCHDRequestTaskInfo();
		msg.setProperty(request);
		msg.setExportProperty(export);
		return taskInfo(msg, info, SET_TASKINFO).getTaskId();
	}

	public SortProperties[] getTaskInfo(ServerInfo info, String taskID) throws SchedulerException {
		OZSCHDRequestScheduler request = new OZSCHDRequestScheduler();
		request.setName(taskID);
		return scheduler(request, info, GET_TASKINFO).getProperties();
	}

	public ScheduledTask[] getTaskInfoList(ServerInfo info) throws SchedulerException {
		return taskInfo(new OZSCHDRequestTaskInfo(), info, GET_TASKINFOLIST).getTaskList();
	}

	public void removeTaskInfo(ServerInfo info, String taskID) throws SchedulerException {
		OZSCHDRequestTaskInfo msg = new OZSCHDRequestTaskInfo();
		msg.setTaskId(taskID);
		taskInfo(msg, info, REMOVE_TASKINFO);
	}

	public void setTaskPause(ServerInfo info, String taskID) throws SchedulerException {
		control(info, SET_TASKPAUSE, null, null, taskID);
	}

	public void setTaskResume(ServerInfo info, String taskID) throws SchedulerException {
		control(info, SET_TASKRESUME, null, null, taskID);
	}

	/**
	 * The runs of the tasks whose ID matches the pattern ('*', '?'; empty for all) in the dates (yyyy-MM-dd or yyyy/MM/dd, empty for no limit).
	 */
	public TaskResult[] getTaskResultList(ServerInfo info, String taskID, String startDate, String endDate) throws SchedulerException {
		OZSCHDRequestScheduler request = new OZSCHDRequestScheduler();
		request.setName(taskID == null ? "" : taskID);
		request.setNames(new String[] { startDate == null ? "" : startDate, endDate == null ? "" : endDate });
		return scheduler(request, info, OZSCHDRequestScheduler.GET_TASKRESULTLIST).getTaskResults();
	}

	/** Seconds the immediate task has waited for a viewer */
	public int getTaskWaitTime(ServerInfo info, String taskID) throws SchedulerException {
		OZSCHDRequestTaskInfo msg = new OZSCHDRequestTaskInfo();
		msg.setTaskId(taskID);
		return taskInfo(msg, info, GET_TASKWAITTIME).getTaskWaitTime();
	}

	/** Tasks queued or waiting for a viewer */
	public int getTaskWaitCount() throws SchedulerException {
		return taskInfo(new OZSCHDRequestTaskInfo(), null, GET_TASK_WAIT_COUNT).getTaskWaitCount();
	}

	/** The old task files (*.ozs) under the path, relative to the scheduler home */
	public String[] getOZSList(String path) {
		try {
			OZSCHDRequestTaskInfo msg = new OZSCHDRequestTaskInfo();
			msg.setOldFilePath(path);
			return taskInfo(msg, null, OLDOZSLIST).getOldOZSList();
		} catch (SchedulerException e) {
			return new String[0];
		}
	}

	/** Takes the old task files under the first path into the second (MigrationUtil) */
	public void ozsVerConv(String oldPath, String newPath) throws SchedulerException {
		OZSCHDRequestTaskInfo msg = new OZSCHDRequestTaskInfo();
		msg.setOldFilePath(oldPath);
		msg.setNewFilePath(newPath);
		taskInfo(msg, null, OZSCONV);
	}

	// ------------------------------------------------------------ immediate runs

	public boolean makePDF(ServerInfo info, SortProperties request, SortProperties export) throws SchedulerException {
		return control(info, MAKE_PDF, request, export, "").getResult();
	}

	public boolean makePDFByPooling(ServerInfo info, SortProperties request, SortProperties export) throws SchedulerException {
		return control(info, MAKE_PDF_POOLING, request, export, "").getResult();
	}

	public boolean export(ServerInfo info, SortProperties request, SortProperties export) throws SchedulerException {
		return control(info, MAKE_EXPORT, request, export, "").getResult();
	}

	public boolean print(ServerInfo info, SortProperties request, SortProperties export) throws SchedulerException {
		return control(info, GET_DIRECT_PRINT, request, export, "").getResult();
	}

	public DirectExportResult directExport(ServerInfo info, SortProperties request, SortProperties export) throws SchedulerException {
		return control(info, DIRECT_EXPORT_TASKRESULT, request, export, "").getDirectExportResult();
	}

	/**
	 * Like directExport, but a failure is told by the result, not thrown.
	 */
	public DirectExportResult directExportResult(ServerInfo info, SortProperties request, SortProperties export) {
		try {
			return control(info, DIRECT_EXPORT_TASKRESULT_FAIL, request, export, "").getDirectExportResult();
		} catch (SchedulerException e) {
			DirectExportResult result = new DirectExportResult();
			result.errorMsg = e.getMessage();
			return result;
		}
	}

	public DirectPrintResult directPrint(ServerInfo info, SortProperties request, SortProperties export) throws SchedulerException {
		return control(info, DIRECT_PRINT_TASKRESULT, request, export, "").getDirectPrintResult();
	}

	/** Output name to byte[] */
	public Hashtable directExportByteArray(ServerInfo info, SortProperties request, SortProperties export) throws SchedulerException {
		return control(info, DIRECT_EXPORT_BYTE_ARRAY, request, export, "").getDirectExportByteArray();
	}

	/** Writes the outputs into a new folder under the directory; output name to the folder path */
	public Hashtable directExportFiles(ServerInfo info, SortProperties request, SortProperties export, String directory) throws SchedulerException {
		OZSCHDRequestControl msg = new OZSCHDRequestControl();
		msg.setType(DIRECT_EXPORT_FILES);
		msg.setServerInfo(info);
		msg.setProperty(request);
		msg.setExportProperty(export);
		msg.setLocalTempPath(directory);
		return ((OZSCHDResponseControl) call(msg)).getDirectExportByteArray();
	}

	// ------------------------------------------------------------ holidays

	/** Holiday name to TaskHolidayInfo */
	public OZMap getTaskHolidayInfoList() throws SchedulerException {
		return scheduler(new OZSCHDRequestScheduler(), null, GET_TASKHOLIDAY).getHolidays();
	}

	/** Group name to TaskHolidayGroupInfo */
	public OZMap getTaskHolidayGroupInfoList() throws SchedulerException {
		return scheduler(new OZSCHDRequestScheduler(), null, GET_TASKHOLIDAYGROUP).getHolidayGroups();
	}

	public boolean addTaskHoliday(TaskHolidayInfo holiday) throws SchedulerException {
		OZSCHDRequestScheduler request = new OZSCHDRequestScheduler();
		request.setHoliday(holiday);
		scheduler(request, null, ADD_TASKHOLIDAY);
		return true;
	}

	public boolean modifyTaskHoliday(String name, TaskHolidayInfo holiday) throws SchedulerException {
		OZSCHDRequestScheduler request = new OZSCHDRequestScheduler();
		request.setName(name);
		request.setHoliday(holiday);
		scheduler(request, null, MODIFY_TASKHOLIDAY);
		return true;
	}

	public boolean deleteTaskHoliday(String[] names) throws SchedulerException {
		OZSCHDRequestScheduler request = new OZSCHDRequestScheduler();
		request.setNames(names);
		scheduler(request, null, DELETE_TASKHOLIDAY);
		return true;
	}

	public boolean addTaskHolidayGroup(TaskHolidayGroupInfo group) throws SchedulerException {
		OZSCHDRequestScheduler request = new OZSCHDRequestScheduler();
		request.setHolidayGroup(group);
		scheduler(request, null, ADD_TASKHOLIDAYGROUP);
		return true;
	}

	public boolean modifyTaskHolidayGroup(String name, TaskHolidayGroupInfo group) throws SchedulerException {
		OZSCHDRequestScheduler request = new OZSCHDRequestScheduler();
		request.setName(name);
		request.setHolidayGroup(group);
		scheduler(request, null, MODIFY_TASKHOLIDAYGROUP);
		return true;
	}

	public boolean deleteTaskHolidayGroup(String name) throws SchedulerException {
		OZSCHDRequestScheduler request = new OZSCHDRequestScheduler();
		request.setName(name);
		scheduler(request, null, DELETE_TASKHOLIDAYGROUP);
		return true;
	}

	/** The scheduler saves holidays at each change; this saves them once more. */
	public void saveTaskHoliday() throws SchedulerException {
		scheduler(new OZSCHDRequestScheduler(), null, SAVE_TASKHOLIDAY);
	}
}
