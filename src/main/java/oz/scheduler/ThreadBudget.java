package oz.scheduler;

import com.forcs.log4oz.OZLog;

/**
 * The viewer-slot counter: at most maxCount viewers (task runs) at once.
 * QueueDispatchThread acquires a slot before it starts a TaskRunner, the runner releases it at its end.
 * There is one instance, PeriodicCheckThread.taskCounter.
 */
public class ThreadBudget {
	private final int maxCount;
	private int running = 0;
	private int pending = 0;

	public ThreadBudget(int maxCount) {
		this.maxCount = maxCount <= 0 ? Integer.MAX_VALUE : maxCount;
	}

	/**
	 * Waits for a free slot and takes it.
	 */
	public synchronized void acquire() {
		pending++;
		try {
			while (running >= maxCount) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			running++;
		} finally {
			pending--;
		}
	}

	/**
	 * Like acquire, and besides waits while the used heap is above the given percentage of the
	 * maximum heap (unless no viewer runs, so that a task can always start).
	 */
	public synchronized void acquireWithMemoryCheck(OZLog log, int percentage) {
		pending++;
		try {
			boolean logged = false;
			while (running >= maxCount || (running > 0 && usedMemoryPercentage() > percentage)) {
				if (running < maxCount && !logged) {
					log.info("Used memory is over " + percentage + "%. The task waits for a running viewer to end.");
					logged = true;
				}
				try {
					wait(1000);
				} catch (InterruptedException e) {
				}
			}
			running++;
		} finally {
			pending--;
		}
	}

	/**
	 * Gives a slot back.
	 */
	public synchronized void release() {
		if (running > 0) {
			running--;
		}
		notifyAll();
	}

	private static int usedMemoryPercentage() {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		return (int) (used * 100 / rt.maxMemory());
	}

	public synchronized int getRunningCount() {
		return running;
	}

	/** Number of tasks waiting for a slot */
	public synchronized int getPendingCount() {
		return pending;
	}

	public int getMaxCount() {
		return maxCount;
	}
}
