package oz.udl;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.framework.context.RequestContext;

/**
 * The monitor log target of a request's start or end.
 */
public class OZMonitorLogTargetImpl implements OZMonitorLogTarget {

	private final RequestContext requestContext;
	private final String state;
	private final long time;
	private final long freeMemory;
	private final long totalMemory;

	public OZMonitorLogTargetImpl(RequestContext requestContext, String state, long time, long freeMemory, long totalMemory) {
		this.requestContext = requestContext;
		this.state = state;
		this.time = time;
		this.freeMemory = freeMemory;
		this.totalMemory = totalMemory;
	}

	public RequestContext getRequestContext() {
		return requestContext;
	}

	public String getState() {
		return state;
	}

	public long getTime() {
		return time;
	}

	public long getFreeMemory() {
		return freeMemory;
	}

	public long getTotalMemory() {
		return totalMemory;
	}

	public HttpServletRequest getHttpRequest() {
		return requestContext.getHttpRequest();
	}

	public HttpServlet getHttpServlet() {
		return requestContext.getHttpServlet();
	}

	public String getIPAddress() {
		return requestContext.getClientIP();
	}

	public String getUserID() {
		return requestContext.getUser();
	}
}
