/*
 * Wraps a remote scheduler service behind one class whose instances each hold two clients,
 * outerApi and publishApi, built for the same server, either from an explicit host and port or
 * from an entry of a shared round-robin pool. Almost every instance method forwards its arguments
 * unchanged to outerApi and returns its result; getFile alone uses publishApi and writes the
 * fetched bytes to a local file. The static side keeps one pool for the whole class: addScheduler
 * adds entries and nextScheduler builds a fresh instance from the next pool entry, or returns null
 * when the pool throws SchedulerException2.
 */
package oz.framework.api;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import oz.framework.svgviewer.SchedulerRoundRobin;
import oz.framework.svgviewer.SchedulerException2;
import oz.framework.svgviewer.SchedulerInfo;
import oz.scheduler.DirectExportResult;
import oz.scheduler.DirectPrintResult;
import oz.scheduler.ScheduledTask;
import oz.scheduler.SchedulerException;
import oz.scheduler.ServerInfo;
import oz.scheduler.TaskResult;
import oz.scheduler.cp.client.OutterAPI;
import oz.scheduler.cp.client.PublishAPI;
import oz.scheduler.holiday.TaskHolidayGroupInfo;
import oz.scheduler.holiday.TaskHolidayInfo;
import oz.util.OZMap;
import oz.util.SortProperties;

public class Scheduler {

	/**
	 * Static and private, so one pool is shared by every caller of addScheduler and nextScheduler
	 * in the class loader.
	 */
	private static final SchedulerRoundRobin roundRobin = new SchedulerRoundRobin(
			new ArrayList<SchedulerInfo>());

	/**
	 * Each call adds another entry; nothing here removes entries or checks for duplicates, so the
	 * same ip and port registered twice is added twice.
	 */
	public static void addScheduler(String ip, int port, String serverName) {
		roundRobin.addSchedulerInfo("", ip, port, serverName);
	}

	/**
	 * A SchedulerException2 from the pool is swallowed and turned into null, so callers must check
	 * the result before use; on success every call builds new OutterAPI and PublishAPI objects
	 * rather than reusing an earlier instance.
	 */
	public static Scheduler nextScheduler() {
		SchedulerInfo schedulerInfo = null;
		try {
			schedulerInfo = roundRobin.getSchedulerInfo();
		} catch (SchedulerException2 e) {
			return null;
		}
		return new Scheduler(schedulerInfo);
	}

	/**
	 * Carries task, configuration, holiday, export and print calls; set once in a constructor and
	 * never reassigned.
	 */
	private OutterAPI outerApi = null;
	/**
	 * Used only by getFile; it targets the same server as outerApi because both are built from the
	 * same arguments.
	 */
	private PublishAPI publishApi = null;

	/**
	 * Declares SchedulerException, unlike the private pool-based constructor, so building the
	 * clients from a raw host and port may fail here.
	 */
	public Scheduler(String ip, int port) throws SchedulerException {
		outerApi = new OutterAPI(ip, port);
		publishApi = new PublishAPI(ip, port);
	}

	/**
	 * Reachable only through nextScheduler.
	 */
	private Scheduler(SchedulerInfo schedulerInfo) {
		outerApi = new OutterAPI(schedulerInfo);
		publishApi = new PublishAPI(schedulerInfo);
	}

	public void stop(ServerInfo serverInfo, boolean waitprint)
			throws SchedulerException {
		outerApi.stopScheduler(serverInfo, waitprint);
	}

	public void removeTask(ServerInfo serverInfo, String task_id)
			throws SchedulerException {
		outerApi.removeTaskInfo(serverInfo, task_id);
	}

	public TaskResult[] getTaskResult(ServerInfo serverInfo, String task_id,
			String strStartDate, String strEndDate) throws SchedulerException {
		return outerApi.getTaskResultList(serverInfo, task_id, strStartDate,
				strEndDate);
	}

	public File getFile(ServerInfo serverInfo, String id, String outFile)
			throws SchedulerException, IOException {

		BufferedOutputStream bos = null;
		try {
			File file = new File(outFile);
			// FileOutputStream creates or truncates outFile before the remote fetch, so if getFile
			// then throws, the file is left on disk empty.
			bos = new BufferedOutputStream(new FileOutputStream(file));
			// The whole file arrives as one byte array in memory before any of it is written.
			byte[] data = publishApi.getFile(serverInfo, id);
			bos.write(data);
			bos.flush();
			bos.close();
			return file;
		} catch (SchedulerException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (bos != null)
					bos.close();
			} catch (Exception ignored) {

			}
		}
	}

	public SortProperties getConfiguration(ServerInfo serverInfo)
			throws SchedulerException {
		return outerApi.getSchedulerConfig(serverInfo);
	}

	public String createTask(ServerInfo serverInfo,
			SortProperties taskProperties, SortProperties userParam)
			throws SchedulerException {
		return outerApi.setTaskInfo(serverInfo, taskProperties, userParam);
	}

	public SortProperties[] getTaskProperties(ServerInfo serverInfo,
			String taskId) throws SchedulerException {
		return outerApi.getTaskInfo(serverInfo, taskId);
	}

	public String modifyTask(ServerInfo serverInfo, String oldTaskId,
			SortProperties taskProperties, SortProperties userParam)
			throws SchedulerException {
		// A null or empty id is rejected before any remote call or change to taskProperties.
		if (oldTaskId == null || "".equals(oldTaskId))
			throw new SchedulerException(
					"Can't modify scheduled task. taskid is not value or null.");

		// These keys are written into the caller's taskProperties object, so reusing that object
		// afterwards for createTask still carries the edit type and old id; with them the same
		// setTaskInfo call used by createTask acts on an existing task.
		taskProperties.setProperty("cfg.type", "edit");
		taskProperties.setProperty("cfg.task_id", oldTaskId);

		return outerApi.setTaskInfo(serverInfo, taskProperties, userParam);
	}

	public boolean makePDFByPooling(ServerInfo serverInfo,
			SortProperties taskParam, SortProperties userParam)
			throws SchedulerException {
		return outerApi.makePDFByPooling(serverInfo, taskParam, userParam);
	}

	public boolean makePDF(ServerInfo serverInfo, SortProperties taskParam,
			SortProperties userParam) throws SchedulerException {
		return outerApi.makePDF(serverInfo, taskParam, userParam);
	}

	public boolean export(ServerInfo serverInfo, SortProperties taskParam,
			SortProperties userParam) throws SchedulerException {
		return outerApi.export(serverInfo, taskParam, userParam);
	}

	public DirectExportResult directExport(ServerInfo serverInfo,
			SortProperties taskParam, SortProperties userParam)
			throws SchedulerException {
		return outerApi.directExport(serverInfo, taskParam, userParam);
	}

	public DirectExportResult directExportResult(ServerInfo serverInfo,
			SortProperties taskParam, SortProperties userParam) {
		return outerApi.directExportResult(serverInfo, taskParam, userParam);
	}

	public DirectPrintResult directPrint(ServerInfo serverInfo,
			SortProperties taskParam, SortProperties userParam)
			throws SchedulerException {
		return outerApi.directPrint(serverInfo, taskParam, userParam);
	}

	public boolean print(ServerInfo serverInfo, SortProperties taskParam,
			SortProperties userParam) throws SchedulerException {
		return outerApi.print(serverInfo, taskParam, userParam);
	}

	/**
	 * Returns true whenever setTaskResume returns; a failure shows up only as a thrown
	 * SchedulerException, never as false.
	 */
	public boolean taskResume(ServerInfo serverInfo, String task_id)
			throws SchedulerException {
		outerApi.setTaskResume(serverInfo, task_id);
		return true;
	}

	public boolean taskPause(ServerInfo serverInfo, String task_id)
			throws SchedulerException {
		outerApi.setTaskPause(serverInfo, task_id);
		return true;
	}

	public ScheduledTask[] getTask(ServerInfo serverInfo)
			throws SchedulerException {
		return outerApi.getTaskInfoList(serverInfo);
	}

	public void modifyConfiguration(ServerInfo serverInfo, SortProperties config)
			throws SchedulerException {
		outerApi.setSchedulerConfig(serverInfo, config);
	}

	/**
	 * Takes no ServerInfo; it checks the host the instance was built for.
	 */
	public boolean ping() {
		return outerApi.ping();
	}

	public OZMap getTaskHolidayInfoList() throws SchedulerException {
		return outerApi.getTaskHolidayInfoList();
	}

	public OZMap getTaskHolidayGroupInfoList() throws SchedulerException {
		return outerApi.getTaskHolidayGroupInfoList();
	}

	public boolean addTaskHolidayInfo(TaskHolidayInfo taskHolidayInfo)
			throws SchedulerException {
		return outerApi.addTaskHoliday(taskHolidayInfo);
	}

	public boolean modifyTaskHolidayInfo(String key,
			TaskHolidayInfo taskHolidayInfo) throws SchedulerException {
		return outerApi.modifyTaskHoliday(key, taskHolidayInfo);
	}

	/**
	 * Wraps the single key in a one-element array and reuses the batch delete, so both overloads
	 * go through the same remote call.
	 */
	public boolean deleteTaskHolidayInfo(String key) throws SchedulerException {
		return outerApi.deleteTaskHoliday(new String[] { key });
	}

	public boolean deleteTaskHolidayInfo(String[] keys)
			throws SchedulerException {
		return outerApi.deleteTaskHoliday(keys);
	}

	public boolean addTaskHolidayGroupInfo(TaskHolidayGroupInfo taskHolidayGroupInfo)
			throws SchedulerException {
		return outerApi.addTaskHolidayGroup(taskHolidayGroupInfo);
	}

	public boolean modifyTaskHolidayGroupInfo(String key,
			TaskHolidayGroupInfo taskHolidayGroupInfo) throws SchedulerException {
		return outerApi.modifyTaskHolidayGroup(key, taskHolidayGroupInfo);
	}

	public boolean deleteTaskHolidayGroupInfo(String key)
			throws SchedulerException {
		return outerApi.deleteTaskHolidayGroup(key);
	}

	public void saveTaskHoliday() throws SchedulerException {
		outerApi.saveTaskHoliday();
	}

	public String[] getOZSList(String path) {

		return outerApi.getOZSList(path);
	}
	
	public void ozsVerConv(String orgVer, String dstVer) throws SchedulerException {
		
		outerApi.ozsVerConv(orgVer, dstVer);
	}
	
	public Hashtable directExportByteArray(ServerInfo serverInfo,
			SortProperties taskParam, SortProperties userParam)
			throws SchedulerException {
		
		return outerApi.directExportByteArray(serverInfo, taskParam, userParam);
	}

	public int getTaskWaitTime(ServerInfo serverInfo, String uuid)
			throws SchedulerException {
		return outerApi.getTaskWaitTime(serverInfo, uuid);
	}

	public int getTaskWaitCount() throws SchedulerException {
		return outerApi.getTaskWaitCount();
	}
	
	/**
	 * Makes sure targetFileDirectory is a usable directory before the export: an existing
	 * non-directory fails with code 20601002, a missing path is created together with any missing
	 * parents, and a failed creation fails with code 20601001.
	 */
	public Hashtable directExportFiles(ServerInfo serverInfo,
			SortProperties taskParam, SortProperties userParam,
			String targetFileDirectory) throws SchedulerException {
		File targetDir = new File(targetFileDirectory);
		
		if (targetDir.exists()) {
			if (!targetDir.isDirectory()) {
				throw new SchedulerException(20601002, "'" + targetDir
						+ "' is not a directory");
			}
		} else {
			if (targetDir.mkdirs()) {
				System.out.println(targetDir
						+ " directory is newly created.");
			} else {
				throw new SchedulerException(20601001,
						"can't make a directory '" + targetDir + "'..");
			}
		}
		// The original path string is passed on, not the File object checked above.
		return outerApi.directExportFiles(serverInfo, taskParam, userParam, targetFileDirectory);
	}
}
