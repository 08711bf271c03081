/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * OZSyslogAppender: log4j's SyslogAppender, created by class name by the log configurators.
 */
package com.forcs.log4oz;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.net.SyslogAppender;

public class OZSyslogAppender extends SyslogAppender implements OZAppenderSuper, ISyslogAppender
{
	public OZSyslogAppender()
	{
		setLayout(new PatternLayout());
	}

	public void setHost(String host)
	{
		setSyslogHost(host == null || host.trim().length() == 0 ? "localhost" : host.trim());
	}
}
