package oz.uds;

/**
 * The error a user data store reports; the server answers it as a bind error with its message.
 */
public class OZUserDataStoreException extends Exception {

	public OZUserDataStoreException() {
		super();
	}

	public OZUserDataStoreException(String message) {
		super(message);
	}

	public OZUserDataStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
