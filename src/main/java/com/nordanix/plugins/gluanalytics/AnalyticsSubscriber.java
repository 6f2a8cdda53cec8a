/*
 * Turns broadcast intents delivered through an EventBus into calls on an IAnalytics instance.
 * subscribe builds an IntentFilter for the log-event action, the revenue action or both, registers
 * a new subscriber under the given key and returns it. onReceive then dispatches on the intent
 * action to logEvent or trackRevenue, which read the extras and forward them.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.Subscriber;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

/**
 * Listens to analytics specific intents being broadcast and forwards them to an {@link IAnalytics} instance.
 */
public class AnalyticsSubscriber implements Subscriber {

    /**
     * Only these two actions are added to the filter in subscribe and matched in onReceive; any
     * other action that reaches onReceive is logged as unsupported.
     */
    private static final String ACTION_LOG_EVENT = "com.nordanix.intent.action.LOG_EVENT";
    private static final String ACTION_TRACK_REVENUE = "com.nordanix.intent.action.TRACK_REVENUE";

    private final IAnalytics mAnalytics;
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private AnalyticsSubscriber(IAnalytics analytics) {
        mAnalytics = analytics;
    }

    /**
     * Subscribes to both actions, the same as passing true for logEvents and trackRevenue.
     */
    public static Subscriber subscribe(EventBus eventBus, Object key, IAnalytics analytics) {
        return subscribe(eventBus, key, analytics, true, true);
    }

    public static Subscriber subscribe(EventBus eventBus, Object key, IAnalytics analytics,
                                       boolean logEvents, boolean trackRevenue) {

        final IntentFilter filter = new IntentFilter();
        if (logEvents) {
            filter.addAction(ACTION_LOG_EVENT);
        }
        if (trackRevenue) {
            filter.addAction(ACTION_TRACK_REVENUE);
        }

        final Subscriber ret = new AnalyticsSubscriber(analytics);
        eventBus.subscribe(key, ret, filter);
        return ret;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any RuntimeException from reading extras or from the IAnalytics call is logged here
        // instead of leaving the receiver; for example, an intent with no extras gives a null
        // Bundle, and getNumber then throws NullPointerException.
        try {
            final String action = intent.getAction();
            if (ACTION_LOG_EVENT.equals(action)) {
                logEvent(intent);
            } else if (ACTION_TRACK_REVENUE.equals(action)) {
                trackRevenue(intent);
            } else {
                mLog.w("ANALYTICS", "BROADCAST", "ERROR", "m", "unsupported-action", "v", action);
            }
        } catch (RuntimeException e) {
            YLoggers.error(mLog, e, "ANALYTICS", "BROADCAST", "m", "failed-to-handle-intent", "v", intent);
        }
    }

    /**
     * Returns the value only when it is a boxed Number of any type; a missing key or a value of
     * another type, such as the String "42", yields defaultValue.
     */
    private static Number getNumber(Bundle bundle, String key, Number defaultValue) {
        Object v = bundle.get(key);
        return v instanceof Number ? (Number) v : defaultValue;
    }

    private void logEvent(Intent intent) {
        final Bundle extras = intent.getExtras();

        final String name = intent.getStringExtra("n");
        final String st1 = intent.getStringExtra("st1");
        final String st2 = intent.getStringExtra("st2");
        final String st3 = intent.getStringExtra("st3");

        // missing or non-numeric values are passed on as null
        final Number nv = getNumber(extras, "v", null);
        final Number nl = getNumber(extras, "l", null);
        // longValue drops any fraction, so a Double 3.7 sent as "v" is forwarded as 3.
        final Long v = nv != null ? nv.longValue() : null;
        final Long l = nl != null ? nl.longValue() : null;

        final Bundle data = intent.getBundleExtra("data");
        // The nested "data" bundle is converted to a map by CollectionUtil.toMap before the call,
        // and the four strings are passed on as read, null when absent.
        mAnalytics.logEvent(name, st1, st2, st3, v, l, CollectionUtil.toMap(data));
    }

    private void trackRevenue(Intent intent) {
        // a missing or non-numeric price is tracked as 0.0
        final double price = getNumber(intent.getExtras(), "price-usd", 0.0).doubleValue();
        final String st1 = intent.getStringExtra("st1");
        final String st2 = intent.getStringExtra("st2");
        final String st3 = intent.getStringExtra("st3");

        final Bundle data = intent.getBundleExtra("data");
        mAnalytics.trackRevenueInUsd(price, st1, st2, st3, CollectionUtil.toMap(data));
    }
}
