package csdk.gluapptracking.util;

import java.util.HashMap;
import java.util.Map;

public final class Common {

    private Common() {
    }

    /** Throws IllegalArgumentException with the message when the condition is false. */
    public static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Gives the exception to throw: a RuntimeException as it is, a checked one wrapped. */
    public static RuntimeException propagate(Exception e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    public static <K, V> Map<K, V> createMap() {
        return new HashMap<K, V>();
    }
}
