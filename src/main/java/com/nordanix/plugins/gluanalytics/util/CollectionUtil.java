package com.nordanix.plugins.gluanalytics.util;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public final class CollectionUtil
{
	private CollectionUtil() { }

	/** A new mutable map that keeps the order in which keys are put. */
	public static <K, V> Map<K, V> createMap()
	{
		return new LinkedHashMap<K, V>();
	}

	public static <K, V> Map<K, V> shallowClone(Map<? extends K, ? extends V> map)
	{
		return new LinkedHashMap<K, V>(map);
	}

	/** The bundle's entries as a map; null for a null bundle. */
	public static Map<String, Object> toMap(Bundle bundle)
	{
		if (bundle == null)
		{
			return null;
		}
		final Map<String, Object> ret = createMap();
		for (final String key : bundle.keySet())
		{
			ret.put(key, bundle.get(key));
		}
		return ret;
	}

	public static void putIfNotEmpty(Map<String, ? super String> map, String key, String value)
	{
		if (!TextUtils.isEmpty(value))
		{
			map.put(key, value);
		}
	}

	public static void putIfNotEmpty(JSONStringer json, String key, String value) throws JSONException
	{
		if (!TextUtils.isEmpty(value))
		{
			json.key(key).value(value);
		}
	}

	public static <V> void putIfNotNull(Map<String, V> map, String key, V value)
	{
		if (value != null)
		{
			map.put(key, value);
		}
	}

	public static void putIfNotNull(JSONStringer json, String key, Object value) throws JSONException
	{
		if (value != null)
		{
			json.key(key).value(value);
		}
	}

	public static boolean isEmpty(Map<?, ?> map)
	{
		return map == null || map.isEmpty();
	}

	/**
	 * Writes the map as a JSON object. Nested maps and collections are written as objects and
	 * arrays; a value that JSON can't hold is written as its string.
	 */
	public static void writeSanitizedMap(JSONStringer json, Map<?, ?> map) throws JSONException
	{
		json.object();
		for (final Map.Entry<?, ?> entry : map.entrySet())
		{
			json.key(String.valueOf(entry.getKey()));
			writeSanitizedValue(json, entry.getValue());
		}
		json.endObject();
	}

	/** A mutable map of the JSON object's top-level values. */
	public static Map<String, Object> parseJsonObject(String jsonString) throws JSONException
	{
		final JSONObject json = new JSONObject(jsonString);
		final Map<String, Object> ret = createMap();
		final Iterator<String> keys = json.keys();
		while (keys.hasNext())
		{
			final String key = keys.next();
			ret.put(key, json.get(key));
		}
		return ret;
	}

	private static void writeSanitizedValue(JSONStringer json, Object value) throws JSONException
	{
		if (value instanceof Map)
		{
			writeSanitizedMap(json, (Map<?, ?>)value);
		}
		else if (value instanceof Collection)
		{
			json.array();
			for (final Object item : (Collection<?>)value)
			{
				writeSanitizedValue(json, item);
			}
			json.endArray();
		}
		else if (value == null || value instanceof String || value instanceof Boolean
				|| (value instanceof Number && !Double.isNaN(((Number)value).doubleValue())
						&& !Double.isInfinite(((Number)value).doubleValue())))
		{
			json.value(value);
		}
		else
		{
			json.value(String.valueOf(value));
		}
	}
}
