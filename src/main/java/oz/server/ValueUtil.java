package oz.server;

/**
 * Checks and converts values of configuration files.
 */
public class ValueUtil {

	private static final ValueUtil instance = new ValueUtil();

	public static ValueUtil getInstance() {
		return instance;
	}

	/**
	 * @return true if the value is "true" or "false", in any case
	 */
	public boolean isBooleanString(String value) {
		return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
	}

	/**
	 * @return the source with every occurrence of from replaced by to
	 */
	public String replace(String source, String from, String to) {
		if (source == null || from == null || from.length() == 0) {
			return source;
		}
		return source.replace(from, to == null ? "" : to);
	}
}
