package com.nordanix.plugins.gluanalytics.util.log;

public final class YLoggerFactory
{
	private YLoggerFactory() { }

	/** A logger whose tag is the class's simple name. */
	public static YLogger getLogger(Class<?> cls)
	{
		return new YLogger(cls.getSimpleName());
	}
}
