package oz.framework.cache;

/**
 * Error of the cache framework (its configuration or a kept response).
 */
public class CacheFrameworkException extends Exception {

	private final int errorCode;

	public CacheFrameworkException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public CacheFrameworkException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
