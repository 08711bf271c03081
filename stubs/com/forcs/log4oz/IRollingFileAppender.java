/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * IRollingFileAppender: a file appender that rolls the file over by size.
 */
package com.forcs.log4oz;

public interface IRollingFileAppender extends IFileAppender
{
	/** a size in bytes, or with KB, MB or GB */
	public void setMaxFileSize(String size);

	public void setMaxBackupIndex(int maxBackups);

	public void setImmediateFlush(boolean immediateFlush);

	public void setAppend(boolean append);
}
