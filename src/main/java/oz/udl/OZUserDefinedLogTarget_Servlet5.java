package oz.udl;

/**
 * OZUserDefinedLogTarget for loggers built on Servlet 5 (jakarta.servlet): the request and servlet are
 * given as Object. What a target does not know is null.
 */
public interface OZUserDefinedLogTarget_Servlet5 {

	public default Object getHttpRequest_Servlet5() {
		return null;
	}

	public default Object getHttpServlet_Servlet5() {
		return null;
	}

	public default String getIPAddress() {
		return null;
	}

	public default String getUserID() {
		return null;
	}

	public default String getProcessorID() {
		return null;
	}
}
