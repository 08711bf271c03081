/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * OZAppenderSuper: what every log4oz appender offers. The appenders are log4j 1.2 appenders; the layout is
 * a log4j PatternLayout pattern and the threshold a priority name.
 */
package com.forcs.log4oz;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

public interface OZAppenderSuper
{
	public void setName(String name);

	public void activateOptions();

	/** Sets a PatternLayout of the given pattern; null keeps the layout. */
	public default void setLayout(String pattern)
	{
		if (pattern != null) {
			((AppenderSkeleton) this).setLayout(new PatternLayout(pattern));
		}
	}

	/** Sets the lowest priority passed on; null or a name that is no priority keeps the threshold. */
	public default void setThreshold(String priority)
	{
		Level level = priority == null ? null : Level.toLevel(priority.trim(), null);
		if (level != null) {
			((AppenderSkeleton) this).setThreshold(level);
		}
	}
}
