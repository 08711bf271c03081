/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * ISyslogAppender: an appender sending to a syslog daemon.
 */
package com.forcs.log4oz;

public interface ISyslogAppender
{
	/** host[:port] of the syslog daemon; null is localhost */
	public void setHost(String host);

	/** a syslog facility name, e.g. USER or LOCAL0 */
	public void setFacility(String facility);
}
