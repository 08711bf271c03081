/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * OZConsoleAppender: log4j's ConsoleAppender (System.out), created by class name by the log configurators.
 */
package com.forcs.log4oz;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.PatternLayout;

public class OZConsoleAppender extends ConsoleAppender implements OZAppenderSuper
{
	public OZConsoleAppender()
	{
		setLayout(new PatternLayout());
	}
}
