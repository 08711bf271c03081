/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * IConsoleAppender: an appender whose output can be sent to a file; the file appenders extend it.
 */
package com.forcs.log4oz;

public interface IConsoleAppender
{
	public void setFile(String file);
}
