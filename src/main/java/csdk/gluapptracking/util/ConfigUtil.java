package csdk.gluapptracking.util;

import java.util.Map;

/**
 * Reads values from a config map parsed from JSON.
 */
public final class ConfigUtil {

    private ConfigUtil() {
    }

    public static String getString(Map<String, Object> config, String key) {
        Object value = config.get(key);
        return value != null ? value.toString() : null;
    }

    public static boolean getBoolean(Map<String, Object> config, String key) {
        return getBoolean(config, key, false);
    }

    /** Boolean.TRUE or the string "true" is true; an absent value gives defaultValue. */
    public static boolean getBoolean(Map<String, Object> config, String key, boolean defaultValue) {
        Object value = config.get(key);
        return value != null ? Boolean.parseBoolean(value.toString()) : defaultValue;
    }

    /** The nested object under the key; null when absent or not an object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, Object> config, String key) {
        Object value = config.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }
}
