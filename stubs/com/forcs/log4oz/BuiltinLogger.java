/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * BuiltinLogger: a named logger of the built-in engine (see BuiltinLogEngine). getInstance() is the
 * repository's query mirror log, a logger of its own that writes only to its own rolling file.
 */
package com.forcs.log4oz;

import org.apache.log4j.Logger;

public class BuiltinLogger extends OZLog
{
	private static BuiltinLogger queryMirror = null;

	public BuiltinLogger(String name)
	{
		super(BuiltinLogEngine.getInstance().getLogger(name));
	}

	private BuiltinLogger(Logger logger)
	{
		super(logger);
	}

	/** the query mirror log */
	public static synchronized BuiltinLogger getInstance()
	{
		if (queryMirror == null) {
			Logger logger = BuiltinLogEngine.getInstance().getLogger("query_mirror");
			logger.setAdditivity(false);
			logger.setLevel(org.apache.log4j.Level.INFO);
			queryMirror = new BuiltinLogger(logger);
		}
		return queryMirror;
	}

	/** The file of the built-in engine's file appender, or null. */
	public String getFileName()
	{
		return BuiltinLogEngine.getInstance().getFileName();
	}

	/** Makes this logger write (only) its bare messages, one a line, to the given rolling file. */
	public synchronized void setRollingFile(String file, boolean append, int maxBackupIndex, long maxFileSize, boolean immediateFlush)
	{
		logger.removeAllAppenders();
		logger.setAdditivity(false);
		logger.addAppender(BuiltinLogEngine.rollingFile(file, append, maxBackupIndex, maxFileSize, immediateFlush, null, "%m%n"));
	}
}
