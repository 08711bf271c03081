package oz.framework.policy;

import oz.dm.OZBindException;

/**
 * Makes the exceptions of the protocol and data-module code: each is an OZBindException (an OZCPException),
 * carrying a code, the name of the component or module it came from, a message and the cause.
 * Messages passed without a code get OZCPException's default code.
 */
public final class CPExceptionFactory {

	private static final int DEFAULT_CODE = -1905;

	private CPExceptionFactory() {
	}

	// ---- create ----------------------------------------------------------

	public static OZBindException create(String message) {
		return new OZBindException(DEFAULT_CODE, null, message, null);
	}

	public static OZBindException create(String name, String message) {
		return new OZBindException(DEFAULT_CODE, name, message, null);
	}

	/**
	 * (code, component name, message). The message is declared Object so that a call with a literal
	 * null third argument, create(code, message, null), takes the (code, message, cause) form.
	 */
	public static OZBindException create(int code, String name, Object message) {
		return new OZBindException(code, name, message == null ? null : message.toString(), null);
	}

	public static OZBindException create(int code, String message, Throwable cause) {
		return new OZBindException(code, null, message, cause);
	}

	public static OZBindException create(int code, String name, String message, Throwable cause) {
		return new OZBindException(code, name, message, cause);
	}

	public static OZBindException createWithCause(int code, String message, Throwable cause) {
		return new OZBindException(code, null, message, cause);
	}

	public static OZBindException createWithDetail(int code, String name, String message) {
		return new OZBindException(code, name, message, null);
	}

	public static OZBindException createWithTarget(int code, String target, String message) {
		return new OZBindException(code, target, message, null);
	}

	// ---- bind errors -----------------------------------------------------

	public static OZBindException createBindException(String message) {
		return new OZBindException(DEFAULT_CODE, null, message, null);
	}

	public static OZBindException createBindException(int code, String name, String message) {
		return new OZBindException(code, name, message, null);
	}

	public static OZBindException createBindException(int code, String name, String message, Throwable cause) {
		return new OZBindException(code, name, message, cause);
	}

	public static OZBindException wrapBindException(int code, String name, String message, Throwable cause) {
		return new OZBindException(code, name, message, cause);
	}

	// ---- loader and component errors --------------------------------------

	public static OZBindException createException(String message) {
		return new OZBindException(DEFAULT_CODE, null, message, null);
	}

	public static OZBindException createException(String name, String message, Throwable cause) {
		return new OZBindException(DEFAULT_CODE, name, message, cause);
	}

	public static OZBindException createException(int code, String name, String message) {
		return new OZBindException(code, name, message, null);
	}

	public static OZBindException createException(int code, String name, String message, Throwable cause) {
		return new OZBindException(code, name, message, cause);
	}

	// ---- messages ----------------------------------------------------------

	/**
	 * @return the message an exception shows (getMessage/toString); "" for none
	 */
	public static String format(String message) {
		return message == null ? "" : message;
	}

	/**
	 * @return the message an exception shows (getMessage/toString); "" for none
	 */
	public static String resolveMessage(String message) {
		return format(message);
	}
}
