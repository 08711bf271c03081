package oz.scheduler.thread;

import com.forcs.log4oz.OZLog;

import oz.scheduler.SchedulerConstants;
import oz.scheduler.export.ExportConfigBase;
import oz.scheduler.main.OZScheduler;
import oz.scheduler.main.TaskManager;

/**
 * Watches an immediate task queued with taskwait_timeout (seconds): if no viewer took it in that time,
 * it is taken off the queue and a failure is written to the result log.
 */
public class TaskWaitTimeoutThread extends Thread {
	private final OZLog cat;
	private final ExportConfigBase task;

	public TaskWaitTimeoutThread(OZLog cat, ExportConfigBase task) {
		super("TaskWaitTimeout-" + task.getTaskID());
		setDaemon(true);
		this.cat = cat;
		this.task = task;
	}

	@Override
	public void run() {
		long timeout = 1000L * toInt(task.getRequestProperties().getProperty("taskwait_timeout", "0"));
		long start = task.getWaitStartTime();
		long left = start + timeout - System.currentTimeMillis();
		if (left > 0) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException e) {
				return;
			}
		}
		if (TaskManager.removeWaitingTask(task)) {
			OZScheduler.queue.removeTask(task);
			task.setStatus(SchedulerConstants.STATUS_WAITING);
			String msg = "The task waited " + timeout / 1000 + " seconds (taskwait_timeout) for a viewer and was cancelled.";
			cat.error("[Task ID : " + task.getTaskID() + "] " + msg);
			TaskRunner.writeResultLog(task, false, new String[0], msg, start, System.currentTimeMillis());
		}
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
