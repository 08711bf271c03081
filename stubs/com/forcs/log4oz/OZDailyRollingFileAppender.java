/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * OZDailyRollingFileAppender: log4j's DailyRollingFileAppender, created by class name by the log configurators,
 * which also keeps at most MaxHistory rolled files (the oldest are deleted; checked at start and once a minute).
 */
package com.forcs.log4oz;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class OZDailyRollingFileAppender extends DailyRollingFileAppender implements OZAppenderSuper, IDailyRollingFileAppender
{
	private int maxHistory = 0;
	private long nextCleanup = 0;

	public OZDailyRollingFileAppender()
	{
		setLayout(new PatternLayout());
	}

	public void setMaxHistory(int maxHistory)
	{
		this.maxHistory = maxHistory;
	}

	public void activateOptions()
	{
		super.activateOptions();
		nextCleanup = 0;
		removeOldFiles();
	}

	protected void subAppend(LoggingEvent event)
	{
		super.subAppend(event);
		removeOldFiles();
	}

	private void removeOldFiles()
	{
		long now = System.currentTimeMillis();
		if (maxHistory <= 0 || getFile() == null || now < nextCleanup) {
			return;
		}
		nextCleanup = now + 60000L;

		File current = new File(getFile()).getAbsoluteFile();
		final String prefix = current.getName() + ".";
		File[] rolled = current.getParentFile().listFiles(f -> f.isFile() && f.getName().startsWith(prefix));
		if (rolled == null || rolled.length <= maxHistory) {
			return;
		}
		Arrays.sort(rolled, Comparator.comparingLong(File::lastModified).reversed());
		for (int i = maxHistory; i < rolled.length; i++) {
			rolled[i].delete();
		}
	}
}
