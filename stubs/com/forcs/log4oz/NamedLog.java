/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * NamedLog: a log by name on whichever engine is set up: the built-in engine once it is initialized,
 * otherwise log4j's default hierarchy.
 */
package com.forcs.log4oz;

import org.apache.log4j.Logger;

public class NamedLog extends OZLog
{
	public NamedLog(String name)
	{
		super(BuiltinLogEngine.getInstance().isActive()
				? BuiltinLogEngine.getInstance().getLogger(name) : Logger.getLogger(name));
	}
}
