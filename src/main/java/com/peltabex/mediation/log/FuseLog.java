/*
 * Forwards error messages to Log.e under the given tag, with or without a throwable.
 */
package com.peltabex.mediation.log;

import android.util.Log;

public final class FuseLog
{
	private FuseLog() { }

	public static void e(String tag, String message)
	{
		Log.e(tag, message);
	}

	public static void e(String tag, String message, Throwable t)
	{
		Log.e(tag, message, t);
	}
}
