/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * QueryLogFactory: hands out the repository's query mirror log of the built-in engine.
 */
package com.forcs.log4oz;

public class QueryLogFactory
{
	public static OZLog getLogger()
	{
		return BuiltinLogger.getInstance();
	}
}
