package com.nordanix.plugins.gluanalytics.util;

import java.util.Map;

/**
 * Reads values from a runtime config map, whatever type the map holds them in.
 */
public final class ConfigUtil
{
	private ConfigUtil() { }

	/** A present value as its string, so numbers read as strings too; null when absent. */
	public static String getString(Map<String, ?> config, String key)
	{
		final Object value = config.get(key);
		return value != null ? value.toString() : null;
	}

	/** True for Boolean.TRUE and the string "true"; false otherwise. */
	public static boolean getBoolean(Map<String, ?> config, String key)
	{
		final Object value = config.get(key);
		return value != null && Boolean.parseBoolean(value.toString());
	}

	/** A number of any type as a Long; defaultValue when absent or not a number. */
	public static Long getNullableLong(Map<String, ?> config, String key, Long defaultValue)
	{
		final Object value = config.get(key);
		return value instanceof Number ? Long.valueOf(((Number)value).longValue()) : defaultValue;
	}
}
