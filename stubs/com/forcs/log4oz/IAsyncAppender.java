/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * IAsyncAppender: an appender that passes events on to other appenders from its own thread.
 */
package com.forcs.log4oz;

public interface IAsyncAppender
{
	/** Makes the given appender write asynchronously through this one, and attaches this one to the category. */
	public void addAppender(OZAppenderSuper appender, ICategory category);
}
