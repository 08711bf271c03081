package oz.scheduler.json;

import com.forcs.log4oz.OZLog;

import oz.scheduler.main.OZScheduler;
import oz.scheduler.thread.PeriodicCheckThread;

/**
 * One look at the scheduler at each periodic check: running and waiting viewers, queued tasks and heap, logged at debug level.
 */
public class SchedulerMonitorTask implements Runnable {
	private final OZLog log;

	public SchedulerMonitorTask(OZLog log) {
		this.log = log;
	}

	public void run() {
		if (!log.isDebugEnabled() || PeriodicCheckThread.taskCounter == null) {
			return;
		}
		Runtime rt = Runtime.getRuntime();
		long used = (rt.totalMemory() - rt.freeMemory()) / 1024 / 1024;
		log.debug("Scheduler status : running viewers=" + PeriodicCheckThread.taskCounter.getRunningCount()
				+ ", waiting=" + PeriodicCheckThread.taskCounter.getPendingCount()
				+ ", queued tasks=" + (OZScheduler.queue == null ? 0 : OZScheduler.queue.size())
				+ ", heap=" + used + "MB/" + rt.maxMemory() / 1024 / 1024 + "MB");
	}
}
