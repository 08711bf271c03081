package oz.server;

/**
 * An invalid value in a configuration file.
 */
public class OZConfigurationException extends Exception {

	private int errorCode;

	public OZConfigurationException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
