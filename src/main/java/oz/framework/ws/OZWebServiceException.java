package oz.framework.ws;

/**
 * Error of the web service: its settings, or a SOAP request the server can't serve.
 */
public class OZWebServiceException extends Exception {

	private int errorCode;

	public OZWebServiceException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
