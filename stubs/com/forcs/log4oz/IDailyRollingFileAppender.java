/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * IDailyRollingFileAppender: a file appender that rolls the file over by date.
 */
package com.forcs.log4oz;

public interface IDailyRollingFileAppender extends IFileAppender
{
	/** a SimpleDateFormat pattern for the suffix of the rolled files, e.g. '.'yyyy-MM-dd */
	public void setDatePattern(String pattern);

	/** keep at most this many rolled files (0: keep all) */
	public void setMaxHistory(int maxHistory);

	public void setImmediateFlush(boolean immediateFlush);
}
