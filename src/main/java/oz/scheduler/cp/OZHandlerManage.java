package oz.scheduler.cp;

/**
 * Counts the TCP message handlers that are running.
 */
public class OZHandlerManage {
	private static OZHandlerManage instance = null;
	private int activeHandlerCount = 0;

	public static synchronized OZHandlerManage getInstance() {
		if (instance == null) {
			instance = new OZHandlerManage();
		}
		return instance;
	}

	public synchronized void startHandler() {
		activeHandlerCount++;
	}

	public synchronized void endHandler() {
		if (activeHandlerCount > 0) {
			activeHandlerCount--;
		}
	}

	public synchronized int getActiveHandlerCount() {
		return activeHandlerCount;
	}

	/**
	 * Drops the instance; the next start of the scheduler makes a new one.
	 */
	public void release() {
		synchronized (OZHandlerManage.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
