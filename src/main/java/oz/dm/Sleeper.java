package oz.dm;

/**
 * Waits between two polls of a state another thread changes (e.g. a data module another request is binding).
 */
public class Sleeper {

	private static final long INTERVAL = 100L;

	public void Sleep() {
		try {
			Thread.sleep(INTERVAL);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
