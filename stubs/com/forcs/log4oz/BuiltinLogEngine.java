/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * BuiltinLogEngine: the built-in logging engine (USE_BUILTIN_LOGGING_ENGINE): a log4j hierarchy of its own,
 * apart from log4j's default one, whose root carries the console and file appenders set up here.
 * The built-in loggers (BuiltinLogger, BuiltinLog, QueryLogFactory) are loggers of this hierarchy.
 */
package com.forcs.log4oz;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.config.PropertySetter;
import org.apache.log4j.spi.RootLogger;

import oz.util.SortProperties;

public class BuiltinLogEngine
{
	static final String LAYOUT = "%d{yyyy-MM-dd HH:mm:ss,SSS} [%t] %-5p %c - %m%n";

	private static final BuiltinLogEngine instance = new BuiltinLogEngine();

	private final Hierarchy hierarchy = new Hierarchy(new RootLogger(Level.DEBUG));
	private boolean active = false;
	private String fileName = null;

	private BuiltinLogEngine()
	{
	}

	public static BuiltinLogEngine getInstance()
	{
		return instance;
	}

	Logger getLogger(String name)
	{
		return hierarchy.getLogger(name);
	}

	boolean isActive()
	{
		return active;
	}

	/** the file of the engine's file appender, or null */
	String getFileName()
	{
		return fileName;
	}

	/** Closes and removes the engine's appenders. */
	public synchronized void clear()
	{
		hierarchy.getRootLogger().removeAllAppenders();
		fileName = null;
		active = false;
	}

	public synchronized void initialize()
	{
		hierarchy.getRootLogger().setLevel(Level.DEBUG);
		active = true;
	}

	public void setPriority(String priority)
	{
		hierarchy.getRootLogger().setLevel(OZLog.toLevel(priority));
	}

	public synchronized void addConsoleAppender(String charSet) throws UnsupportedEncodingException
	{
		checkCharSet(charSet);
		ConsoleAppender appender = new ConsoleAppender(new PatternLayout(LAYOUT));
		setEncoding(appender, charSet);
		appender.activateOptions();
		hierarchy.getRootLogger().addAppender(appender);
	}

	public synchronized void addRollingFileAppender(String file, boolean append, int maxBackupIndex, long maxFileSize,
			boolean immediateFlush, String charSet) throws UnsupportedEncodingException
	{
		checkCharSet(charSet);
		hierarchy.getRootLogger().addAppender(rollingFile(file, append, maxBackupIndex, maxFileSize, immediateFlush, charSet, LAYOUT));
		fileName = file;
	}

	public synchronized void addDailyRollingFileAppender(String file, boolean append, String datePattern, boolean immediateFlush,
			String charSet, int maxHistory) throws UnsupportedEncodingException
	{
		checkCharSet(charSet);
		hierarchy.getRootLogger().addAppender(dailyRollingFile(file, append, datePattern, immediateFlush, charSet, maxHistory, LAYOUT));
		fileName = file;
	}

	/**
	 * Adds an appender of the named class (a log4j Appender with a public no-argument constructor). Entries
	 * "&lt;class name&gt;.&lt;Property&gt;=value" of the settings set its bean properties, e.g. "com.acme.MyAppender.File=...".
	 */
	public synchronized void addUserAppender(String className, SortProperties properties) throws Exception
	{
		hierarchy.getRootLogger().addAppender(userAppender(className, properties, LAYOUT));
	}

	static OZRollingFileAppender rollingFile(String file, boolean append, int maxBackupIndex, long maxFileSize,
			boolean immediateFlush, String charSet, String layout)
	{
		OZRollingFileAppender appender = new OZRollingFileAppender();
		appender.setLayout(layout);
		appender.setFile(file);
		appender.setAppend(append);
		appender.setMaxBackupIndex(maxBackupIndex);
		appender.setMaximumFileSize(maxFileSize);
		appender.setImmediateFlush(immediateFlush);
		setEncoding(appender, charSet);
		appender.activateOptions();
		return appender;
	}

	static OZDailyRollingFileAppender dailyRollingFile(String file, boolean append, String datePattern, boolean immediateFlush,
			String charSet, int maxHistory, String layout)
	{
		OZDailyRollingFileAppender appender = new OZDailyRollingFileAppender();
		appender.setLayout(layout);
		appender.setFile(file);
		appender.setAppend(append);
		appender.setDatePattern(datePattern);
		appender.setImmediateFlush(immediateFlush);
		appender.setMaxHistory(maxHistory);
		setEncoding(appender, charSet);
		appender.activateOptions();
		return appender;
	}

	static Appender userAppender(String className, SortProperties properties, String layout) throws Exception
	{
		Appender appender = (Appender) Class.forName(className).getDeclaredConstructor().newInstance();
		if (appender.requiresLayout() && appender.getLayout() == null) {
			appender.setLayout(new PatternLayout(layout));
		}
		String prefix = className + ".";
		Properties beanProperties = new Properties();
		Vector keys = properties.propertyNames();
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.elementAt(i);
			if (key.startsWith(prefix) && properties.getProperty(key) != null) {
				beanProperties.setProperty(key, properties.getProperty(key));
			}
		}
		PropertySetter.setProperties(appender, beanProperties, prefix);
		return appender;
	}

	private static void checkCharSet(String charSet) throws UnsupportedEncodingException
	{
		if (charSet != null && charSet.trim().length() > 0 && !Charset.isSupported(charSet.trim())) {
			throw new UnsupportedEncodingException(charSet);
		}
	}

	/** charSet: a supported charset name, or empty or null for the platform's */
	private static void setEncoding(WriterAppender appender, String charSet)
	{
		if (charSet != null && charSet.trim().length() > 0) {
			appender.setEncoding(charSet.trim());
		}
	}
}
