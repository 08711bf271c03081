package oz.webconsole.util;

/**
 * Closes streams, readers, writers, statements and result sets, ignoring
 * null and any exception raised by close().
 */
public class CloseUtil {

	private CloseUtil() {
	}

	public static void closeQuietly(AutoCloseable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Exception ignore) {
		}
	}
}
