package oz.webconsole.util;

/**
 * Path helpers of the web console handlers.
 */
public class PathUtil {

	private PathUtil() {
	}

	/** the part of a path after its last '/' or '\' */
	public static String getLastPathSegment(String path) {
		return StringUtil2.getLastPathSegment(path);
	}
}
