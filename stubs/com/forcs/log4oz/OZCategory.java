/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * OZCategory: an OZLog over the named logger of log4j's default hierarchy; appenders are attached to it
 * by the log configurators.
 */
package com.forcs.log4oz;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

public class OZCategory extends OZLog implements ICategory
{
	protected OZCategory(Logger logger)
	{
		super(logger);
	}

	public static OZCategory getInstance(String name)
	{
		return new OZCategory(Logger.getLogger(name));
	}

	/** The log4j logger this category hands on to. */
	public Logger getCategory()
	{
		return logger;
	}

	/** A category given its own appenders does not hand on to the root: log4oz keeps its loggers apart from
	 * those of org.apache.log4j (whose root the scheduler's start gives a console by BasicConfigurator). */
	public void addAppender(OZAppenderSuper appender)
	{
		logger.setAdditivity(false);
		logger.addAppender((Appender) appender);
	}

	public Enumeration getAllAppenders()
	{
		Vector files = new Vector();
		Enumeration appenders = logger.getAllAppenders();
		while (appenders.hasMoreElements()) {
			Object appender = appenders.nextElement();
			if (appender instanceof FileAppender && ((FileAppender) appender).getFile() != null) {
				files.addElement(((FileAppender) appender).getFile());
			}
		}
		return files.elements();
	}

	public double getVersion()
	{
		return 1.2D;
	}
}
