package oz.udl;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

/**
 * What a user defined logger (OZUserDefinedLogger) is given to log: a data store, a statement or data set
 * of a binding (OZFileStoreLogTarget, OZUDSLogTarget) or a request's start and end (OZMonitorLogTarget),
 * with the request it belongs to. What a target does not know is null.
 */
public interface OZUserDefinedLogTarget {

	public default HttpServletRequest getHttpRequest() {
		return null;
	}

	public default HttpServlet getHttpServlet() {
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
