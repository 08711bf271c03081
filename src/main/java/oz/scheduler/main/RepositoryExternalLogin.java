package oz.scheduler.main;

import oz.scheduler.cp.SchedulerTCPDaemon;
import oz.scheduler.thread.PeriodicCheckThread;

/**
 * The shutdown hook of the scheduler: when the JVM ends, it stops accepting clients and the
 * periodic check, and destroys the viewer processes still running.
 */
class RepositoryExternalLogin extends Thread {
	private final SchedulerTCPDaemon daemon;
	private final PeriodicCheckThread checker;

	RepositoryExternalLogin(SchedulerTCPDaemon daemon, PeriodicCheckThread checker) {
		super("Scheduler shutdown hook");
		this.daemon = daemon;
		this.checker = checker;
	}

	@Override
	public void run() {
		if (daemon != null) {
			daemon.stop(true);
		}
		if (checker != null && checker.isRunning()) {
			checker.stopThread();
		} else {
			PeriodicCheckThread.destroyProcesses();
		}
	}
}
