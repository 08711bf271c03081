/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * OZAsyncAppender: log4j's AsyncAppender, created by class name by the log configurators.
 */
package com.forcs.log4oz;

import org.apache.log4j.Appender;

public class OZAsyncAppender extends org.apache.log4j.AsyncAppender implements OZAppenderSuper, IAsyncAppender
{
	public void addAppender(OZAppenderSuper appender, ICategory category)
	{
		if (appender != this) {
			addAppender((Appender) appender);
		}
		category.addAppender(this);
	}
}
