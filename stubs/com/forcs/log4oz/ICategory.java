/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * ICategory: a logger of the configurable kind (log4j categories), to which appenders are attached by name of kind.
 */
package com.forcs.log4oz;

import java.util.Enumeration;

public interface ICategory
{
	public void addAppender(OZAppenderSuper appender);

	/** The files (String) the file appenders of this category write to. */
	public Enumeration getAllAppenders();

	/** The version of the logging engine: 1.2 (log4j 1.2). */
	public double getVersion();

	public void release();

	public void removeAllAppenders();

	public void setPriority(String priority);
}
