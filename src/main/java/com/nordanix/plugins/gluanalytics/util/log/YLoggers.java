/*
 * Each helper calls YLogger.log with a fixed category or status and a priority: DEBUG for calls,
 * construction and async begin and end, ERROR for errors and async failures.
 */
package com.nordanix.plugins.gluanalytics.util.log;

import android.util.Log;

import java.util.Arrays;

/**
 * The common kinds of log line: calls, construction, errors and asynchronous work.
 */
public final class YLoggers
{
	private YLoggers() { }

	/** Logs a call of the calling method with its arguments. */
	public static void method(YLogger log, Object... args)
	{
		// Element 0 of the stack trace is this method itself, so element 1 is its caller. Called
		// from startSession, it logs "METHOD startSession CALL args=[...]".
		final String name = new Throwable().getStackTrace()[1].getMethodName();
		log.log(Log.DEBUG, null, "METHOD", name, "CALL", "args", Arrays.deepToString(args));
	}

	public static void ctor(YLogger log, Object... args)
	{
		log.log(Log.DEBUG, null, "LIFECYCLE", "CTOR", "CALL", "args", Arrays.deepToString(args));
	}

	public static void error(YLogger log, Throwable t, String category, String action, Object... keyValues)
	{
		log.log(Log.ERROR, t, category, action, "ERROR", keyValues);
	}

	public static void beginAsync(YLogger log, String name, Object... keyValues)
	{
		log.log(Log.DEBUG, null, "ASYNC", name, "BEGIN", keyValues);
	}

	public static void endAsync(YLogger log, String name, Object... keyValues)
	{
		log.log(Log.DEBUG, null, "ASYNC", name, "END", keyValues);
	}

	public static void failAsync(YLogger log, Throwable t, String name, Object... keyValues)
	{
		log.log(Log.ERROR, t, "ASYNC", name, "FAIL", keyValues);
	}
}
