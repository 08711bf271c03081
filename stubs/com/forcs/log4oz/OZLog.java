/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * OZLog: the logger the server code writes to. Every OZLog hands on to a log4j 1.2 Logger (reload4j).
 */
package com.forcs.log4oz;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class OZLog
{
	/** the priority name that lets debug messages of one logger through whatever its parents are set to */
	private static final String FORCEDEBUG = "FORCEDEBUG";

	protected final Logger logger;

	protected OZLog(Logger logger)
	{
		this.logger = logger;
	}

	public void debug(Object message) { logger.debug(message); }
	public void debug(Object message, Throwable t) { logger.debug(message, t); }
	public void info(Object message) { logger.info(message); }
	public void info(Object message, Throwable t) { logger.info(message, t); }
	public void warn(Object message) { logger.warn(message); }
	public void warn(Object message, Throwable t) { logger.warn(message, t); }
	public void error(Object message) { logger.error(message); }
	public void error(Object message, Throwable t) { logger.error(message, t); }
	public void fatal(Object message) { logger.fatal(message); }
	public void fatal(Object message, Throwable t) { logger.fatal(message, t); }

	public boolean isDebugEnabled()
	{
		return logger.isDebugEnabled();
	}

	/**
	 * DEBUG, INFO, WARN, ERROR, FATAL (or OFF, ALL); FORCEDEBUG sets this logger to DEBUG, so its debug
	 * messages reach the appenders of its parents even when those are set higher.
	 */
	public void setPriority(String priority)
	{
		logger.setLevel(toLevel(priority));
	}

	/** Removes and closes the appenders attached to this logger itself. */
	public void removeAllAppenders()
	{
		logger.removeAllAppenders();
	}

	/** Releases what this logger holds: its own appenders are closed and removed. */
	public void release()
	{
		logger.removeAllAppenders();
	}

	static Level toLevel(String priority)
	{
		if (priority == null) {
			return Level.DEBUG;
		}
		priority = priority.trim();
		if (FORCEDEBUG.equalsIgnoreCase(priority)) {
			return Level.DEBUG;
		}
		return Level.toLevel(priority, Level.DEBUG);
	}
}
