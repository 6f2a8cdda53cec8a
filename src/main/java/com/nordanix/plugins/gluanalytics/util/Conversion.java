package com.nordanix.plugins.gluanalytics.util;

public final class Conversion
{
	private Conversion() { }

	/** Whole cents, rounded to the nearest. */
	public static long usdToCents(double usd)
	{
		return Math.round(usd * 100);
	}
}
