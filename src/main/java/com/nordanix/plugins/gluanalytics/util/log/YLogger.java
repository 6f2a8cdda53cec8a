/*
 * log builds one line from category, action and status, then appends key=value pairs. It writes
 * the line at the given priority under the tag, with the stack trace after a newline when a
 * throwable is given. w is log at WARN with no throwable.
 */
package com.nordanix.plugins.gluanalytics.util.log;

import android.util.Log;

/**
 * Writes structured lines to android.util.Log: category, action and status, then key=value pairs.
 */
public class YLogger
{
	private final String mTag;

	YLogger(String tag)
	{
		mTag = tag;
	}

	public void w(String category, String action, String status, Object... keyValues)
	{
		log(Log.WARN, null, category, action, status, keyValues);
	}

	public void log(int priority, Throwable t, String category, String action, String status, Object... keyValues)
	{
		final StringBuilder line = new StringBuilder();
		line.append(category).append(' ').append(action).append(' ').append(status);
		// Takes the arguments in pairs, so an odd last key is dropped: ("a", 1, "b") appends only
		// " a=1".
		for (int i = 0; i + 1 < keyValues.length; i += 2)
		{
			line.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
		}
		if (t != null)
		{
			line.append('\n').append(Log.getStackTraceString(t));
		}
		Log.println(priority, mTag, line.toString());
	}
}
