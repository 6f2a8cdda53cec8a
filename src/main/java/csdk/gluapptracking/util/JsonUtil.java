/*
 * Turns JSON text into nested Java maps. parseJsonObject builds a JSONObject, and toMap walks its
 * keys, recursing into each nested object, while arrays and all other values are stored exactly as
 * org.json returned them.
 */
package csdk.gluapptracking.util;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

    private JsonUtil() {
    }

    /** The JSON object as a map, nested objects as maps too. */
    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        return toMap(new JSONObject(json));
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> ret = Common.createMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            ret.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return ret;
    }
}
