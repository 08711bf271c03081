/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * OZFileAppender: log4j's FileAppender, created by class name by the log configurators.
 */
package com.forcs.log4oz;

import org.apache.log4j.FileAppender;
import org.apache.log4j.PatternLayout;

public class OZFileAppender extends FileAppender implements OZAppenderSuper, IFileAppender
{
	public OZFileAppender()
	{
		setLayout(new PatternLayout());
	}
}
