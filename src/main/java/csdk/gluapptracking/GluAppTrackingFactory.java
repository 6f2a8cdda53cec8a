/*
 * Builds the app tracking service from a JSON config string. The steps run in order and stop at
 * the first decision: disabled tracking or an empty Adjust app token gives the no-op
 * DummyGluAppTracking. Otherwise the event mapping is copied into a string map, the debug flag is
 * read, and a GluAdjust is built and initialized before it is returned.
 */
package csdk.gluapptracking;

import android.content.Context;
import android.text.TextUtils;

import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.JsonUtil;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.Map;

import org.json.JSONException;

/**
 * Factory for creating the GLU app tracking service.
 */
public class GluAppTrackingFactory {

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final Context mApplicationContext;

    /**
     * Default ctor.
     *
     * @param applicationContext Application context.
     */
    public GluAppTrackingFactory(Context applicationContext) {
        // A null context is rejected here, before getApplicationContext would be called on it.
        Common.require(applicationContext != null, "context == null");

        mApplicationContext = applicationContext.getApplicationContext();

        YLoggers.sdkVersion(mLog, "GluAppTracking", BuildConfig.VERSION_NAME);
    }

    public IGluAppTracking createAppTracking(String jsonConfig) {
        Map<String, Object> config;
        try {
            config = JsonUtil.parseJsonObject(jsonConfig);
        }
        catch (JSONException ex) {
            // A malformed config string is not recovered here; whatever Common.propagate returns
            // is thrown to the caller.
            throw Common.propagate(ex);
        }

        // Null means no implementation has been chosen yet, and each later step runs only while it
        // is still null.
        IGluAppTracking result = null;

        // The disabled flag is checked first, so a disabled config needs no token or mapping.
        boolean isDisabled = ConfigUtil.getBoolean(config, "csdk.disabled.gluAppTracking");
        if (isDisabled) {
            result = new DummyGluAppTracking();
        }

        String appToken = null;
        if (result == null) {
            appToken = ConfigUtil.getString(config, "csdk.gluAppTracking.adjust.appToken");
            if (TextUtils.isEmpty(appToken)) {
                result = new DummyGluAppTracking();
            }
        }

        if (result == null) {
            Map<String, Object> eventMapping = ConfigUtil.getMap(config, "csdk.gluAppTracking.adjust.eventMapping");
            // Once a token is present, a missing or empty mapping is an error rather than a
            // fallback to the no-op tracker.
            if (eventMapping == null || eventMapping.isEmpty()) {
                throw new IllegalArgumentException("Adjust event mapping is empty.");
            }

            Map<String, String> eventNameToToken = Common.createMap();
            for (Map.Entry<String, Object> kv : eventMapping.entrySet()) {
                String eventName = kv.getKey();
                // Every mapping value must be a String; any other type throws ClassCastException.
                String eventToken = (String) kv.getValue();

                eventNameToToken.put(eventName, eventToken);
            }

            // The value of build.development is passed as the third argument to getBoolean. The
            // result chooses Adjust's sandbox or production environment.
            boolean isDebug = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.debug.all", ConfigUtil.getBoolean(config, "build.development"));

            GluAdjust adjust = new GluAdjust(mApplicationContext, isDebug, appToken, eventNameToToken);
            // Adjust is started before the tracker is handed back, so callers can track events at
            // once.
            adjust.init();

            result = adjust;
        }

        return result;
    }

}
