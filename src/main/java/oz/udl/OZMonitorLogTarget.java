package oz.udl;

import oz.framework.context.RequestContext;

/**
 * The log target of the monitor log: the start or end of a request, with the memory of the server then.
 */
public interface OZMonitorLogTarget extends OZUserDefinedLogTarget {

	public RequestContext getRequestContext();

	/** "start" or "end" */
	public String getState();

	/** When (milliseconds since 1970). */
	public long getTime();

	public long getFreeMemory();

	public long getTotalMemory();
}
