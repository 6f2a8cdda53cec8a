/*
 * Builds one log line from a category, an action and alternating key and value arguments, then
 * writes it under the logger's tag at the given priority.
 */
package csdk.gluapptracking.util.log;

import android.util.Log;

/**
 * Writes structured lines to android.util.Log: category and action, then key=value pairs.
 */
public class YLogger {

    private final String mTag;

    YLogger(String tag) {
        mTag = tag;
    }

    public boolean isDebugEnabled() {
        return Log.isLoggable(mTag, Log.DEBUG);
    }

    public void log(int priority, String category, String action, Object... keyValues) {
        StringBuilder line = new StringBuilder();
        line.append(category).append(' ').append(action);
        // Arguments are read two at a time, and an odd trailing key without a value is dropped, so
        // log(p, "A", "B", "k") prints just "A B".
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            line.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        Log.println(priority, mTag, line.toString());
    }
}
