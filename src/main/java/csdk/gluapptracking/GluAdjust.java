/*
 * Sends revenue and named app events to Adjust, turning each app event name into an Adjust event
 * token through a map copied at construction. The constructor only stores settings; init() must
 * run before any tracking call, because it builds the Adjust configuration and starts Adjust.
 * onPause and onResume pass activity lifecycle calls through to Adjust. Revenue is reported as the
 * event named "purchase", so it reaches Adjust only if the mapping has that key.
 */
package csdk.gluapptracking;

import android.content.Context;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;

import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.HashMap;
import java.util.Map;

public class GluAdjust implements IGluAppTracking {

    /**
     * When this logger has debug enabled, init also turns on Adjust's verbose logging.
     */
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final Context mApplicationContext;

    /**
     * True selects Adjust's sandbox environment in init, false selects production.
     */
    private final boolean mIsDebug;

    /**
     * Holds its own copy of the caller's map, so later changes to that map have no effect here.
     */
    private final Map<String, String> mEventNameToToken;

    private final String mAppToken;

    public GluAdjust(Context applicationContext, boolean isDebug, String appToken, Map<String, String> eventMapping) {
        YLoggers.ctor(mLog, applicationContext, isDebug, appToken, eventMapping);

        mApplicationContext = applicationContext.getApplicationContext();
        mIsDebug = isDebug;
        mAppToken = appToken;

        mEventNameToToken = new HashMap<String, String>();
        mEventNameToToken.putAll(eventMapping);
    }

    public void init() {
        YLoggers.method(mLog);

        AdjustConfig config = new AdjustConfig(mApplicationContext, mAppToken, mIsDebug ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION);
        if (mLog.isDebugEnabled()) {
            config.setLogLevel(LogLevel.VERBOSE); // enable all levels of logging inside Adjust
        }

        Adjust.onCreate(config); // initializes the Adjust API
        // Calling onResume here starts the first session at once, without waiting for the
        // activity's next onResume.
        Adjust.onResume(); // must be called at the start of onResume() of each Activity
    }

    @Override
    public void trackRevenueInUsd(double amountInDollars) {
        YLoggers.method(mLog, amountInDollars);

        // For example, 4.99 becomes an event with the token mapped under "purchase" and revenue
        // 4.99 USD.
        logEventImpl("purchase", amountInDollars, "USD");
    }

    @Override
    public void logEvent(String appTrackingEventName) {
        YLoggers.method(mLog, appTrackingEventName);

        // A null value means no revenue is attached to a plain event.
        logEventImpl(appTrackingEventName, null, "");
    }

    @Override
    public String getAppTrackingDeviceID() {
        // Adjust can return null, for example before it has assigned an ID; callers then get an
        // empty string.
        String result = Adjust.getAdid();
        if (result == null) {
            result = "";
        }
        return result;
    }

    @Override
    public void onPause() {
        YLoggers.method(mLog);

        Adjust.onPause(); // must be called in the onPause() method of each Activity
    }

    @Override
    public void onResume() {
        YLoggers.method(mLog);

        Adjust.onResume(); // must be called in the onResume() method of each Activity
    }

    // Events without an Adjust event token are not sent to Adjust.
    private void logEventImpl(String eventName, Double value, String currencyIso) {
        String eventToken = mEventNameToToken.get(eventName);
        if (eventToken != null) {
            AdjustEvent event = new AdjustEvent(eventToken);
            // Revenue needs both an amount and a currency, so events from logEvent never carry
            // revenue.
            if (value != null && (!TextUtils.isEmpty(currencyIso))) {
                event.setRevenue(value, currencyIso);
            }

            Adjust.trackEvent(event);
        }
    }

}
