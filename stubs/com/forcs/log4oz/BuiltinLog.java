/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * BuiltinLog: the monitor log of the built-in engine, a logger of its own that writes only its bare messages
 * to its own (daily) rolling file and user appender.
 */
package com.forcs.log4oz;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import oz.util.SortProperties;

public class BuiltinLog extends OZLog
{
	private static final String LAYOUT = "%m";

	private BuiltinLog(Logger logger)
	{
		super(logger);
	}

	public static BuiltinLog create()
	{
		Logger logger = BuiltinLogEngine.getInstance().getLogger("sfw_monitor");
		logger.setAdditivity(false);
		logger.setLevel(Level.INFO);
		return new BuiltinLog(logger);
	}

	public synchronized void setRollingFile(String file, boolean append, int maxBackupIndex, long maxFileSize, boolean immediateFlush)
	{
		logger.removeAllAppenders();
		logger.addAppender(BuiltinLogEngine.rollingFile(file, append, maxBackupIndex, maxFileSize, immediateFlush, null, LAYOUT));
	}

	/** (the file is written in the platform's charset; the exception is part of the signature the callers expect) */
	public synchronized void setDailyRollingFile(String file, boolean append, String datePattern, boolean immediateFlush, int maxHistory)
			throws UnsupportedEncodingException
	{
		logger.removeAllAppenders();
		logger.addAppender(BuiltinLogEngine.dailyRollingFile(file, append, datePattern, immediateFlush, null, maxHistory, LAYOUT));
	}

	/** See BuiltinLogEngine.addUserAppender. */
	public synchronized void addUserAppender(String className, SortProperties properties) throws Exception
	{
		logger.addAppender(BuiltinLogEngine.userAppender(className, properties, LAYOUT));
	}
}
