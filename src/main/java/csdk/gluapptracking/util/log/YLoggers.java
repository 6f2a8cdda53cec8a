/*
 * Writes fixed-format DEBUG and INFO lines through a given YLogger for method calls, constructor
 * calls and SDK versions, rendering arguments with Arrays.deepToString.
 */
package csdk.gluapptracking.util.log;

import android.util.Log;

import java.util.Arrays;

public final class YLoggers {

    private YLoggers() {
    }

    /** Logs a call of the calling method with its arguments. */
    public static void method(YLogger log, Object... args) {
        // Index 1 is the caller of method(), because index 0 is method() itself.
        String name = new Throwable().getStackTrace()[1].getMethodName();
        log.log(Log.DEBUG, "METHOD", name, "args", Arrays.deepToString(args));
    }

    public static void ctor(YLogger log, Object... args) {
        log.log(Log.DEBUG, "LIFECYCLE", "CTOR", "args", Arrays.deepToString(args));
    }

    public static void sdkVersion(YLogger log, String sdkName, String version) {
        log.log(Log.INFO, "SDK", "VERSION", "n", sdkName, "v", version);
    }
}
