package oz.scheduler.json;

/**
 * Names under an HTML5 viewer job folder.
 */
class ViewerPathUtil {
	private static int counter = 0;

	/**
	 * The job key and a new name for one output of it (an export, a page), unique in the scheduler:
	 * { key, kind_time_counter }.
	 */
	static synchronized String[] splitKey(int kind, String key) {
		counter = (counter + 1) % 100000;
		return new String[] { key, kind + "_" + System.currentTimeMillis() + "_" + counter };
	}
}
