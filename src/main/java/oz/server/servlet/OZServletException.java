package oz.server.servlet;

/**
 * A failure while serving an HTTP request, apart from the servlet API.
 */
public class OZServletException extends Exception {

	public OZServletException(String message) {
		super(message);
	}

	public OZServletException(String message, Throwable cause) {
		super(message, cause);
	}

	public OZServletException(Throwable cause) {
		super(cause);
	}
}
