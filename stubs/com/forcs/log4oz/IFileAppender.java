/*
 * Stand-in for the maker's logging library log4oz (com.forcs.log4oz, a separate jar).
 * IFileAppender: an appender writing to one file.
 */
package com.forcs.log4oz;

public interface IFileAppender extends IConsoleAppender
{
}
