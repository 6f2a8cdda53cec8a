package com.nordanix.plugins.gluanalytics.util;

import android.text.TextUtils;

public final class Common
{
	private Common() { }

	public static String emptyToNull(String s)
	{
		return TextUtils.isEmpty(s) ? null : s;
	}

	/** Gives the exception to throw: a RuntimeException as it is, a checked one wrapped. */
	public static RuntimeException propagate(Exception e)
	{
		return e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
	}
}
