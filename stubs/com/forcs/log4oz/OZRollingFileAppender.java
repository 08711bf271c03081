/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * OZRollingFileAppender: log4j's RollingFileAppender, created by class name by the log configurators.
 */
package com.forcs.log4oz;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class OZRollingFileAppender extends RollingFileAppender implements OZAppenderSuper, IRollingFileAppender
{
	public OZRollingFileAppender()
	{
		setLayout(new PatternLayout());
	}
}
