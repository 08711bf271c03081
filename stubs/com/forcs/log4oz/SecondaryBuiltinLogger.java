/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * SecondaryBuiltinLogger: a second handle on a named logger of the built-in engine.
 */
package com.forcs.log4oz;

public class SecondaryBuiltinLogger extends BuiltinLogger
{
	public SecondaryBuiltinLogger(String name)
	{
		super(name);
	}
}
