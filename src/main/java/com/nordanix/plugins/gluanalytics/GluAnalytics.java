/*
 * Builds analytics records as JSON strings, stores them in an IRecordStream and drives their
 * upload with timer messages on a Handler. The constructor precomputes fixed fields for each event
 * type, device data and session-start data from runtimeConfig. Each logging entry point funnels
 * into doLogEvent, which renders one record with toJson, saves it and queues a delayed flush.
 * startSession logs lifecycle records, starts a background geo lookup on app start and starts a
 * heartbeat loop; stopSession logs a stop record, cancels all pending timer messages and flushes
 * directly. The user id sits in an AtomicReference that toJson reads on whichever thread logs,
 * including the geo lookup thread.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.amazonaws.util.IOUtils;
import com.nordanix.plugins.gluanalytics.util.BehaviorContext;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.IBehavior;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONStringer;

public class GluAnalytics implements IAnalytics, IUserIdentifierSetter, IAnalyticsParametersGetter {

    /**
     * These are the Message what codes handled by EventBehavior; both kinds carry mTimerToken as
     * obj, so stopSession can cancel them together.
     */
    private static final int MESSAGE_HEARTBEAT = 1;
    private static final int MESSAGE_FLUSH = 2;
    /**
     * A heartbeat is queued this long after each heartbeat is handled, and each saved record
     * queues a flush this long after it is saved.
     */
    private static final long HEARTBEAT_PERIOD_MS = 30000; // 30s
    private static final long SUBMIT_RECORDS_PERIOD_MS = 30000; // 30s

    // shared preference keys
    private static final String APP_INSTALLED_KEY = "appinstalled";

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    /**
     * Object identity is what matters here: removeCallbacksAndMessages(mTimerToken) in stopSession
     * matches only messages whose obj is this exact instance.
     */
    private final Object mTimerToken = new Object();

    // message that are passed to the worker thread.  See MESSAGE_* constants for message types.
    // sendEmptyMessage should not be used.  Messages should always have an object arg, which we will always use a
    // mTimerToken.  This is so removeCallbacksAndMessages can remove list of scheduled messages of this particular
    // class instance.
    private final BehaviorContext mTimers;
    private final Context mApplicationContext;
    private final URL mGeoLookUpUrl;

    private final String mDeviceId;
    /**
     * Maps each event type to a flat key/value array that toJson appends to every record of that
     * type.
     */
    private final Map<String,String[]> mExtraFields;
    private final Map<String,Object> mDeviceData;
    private final Map<String,Object> mSessionStartData;
    private final SharedPreferences mSharedPrefs;
    private final IRecordStream mRecordStream;
    private final String mAppName;
    private final String mEnvironment;
    private final AtomicReference<String> mUserId;
    private final Collection<String> mSendClientIp;

    public GluAnalytics(final Context context,
                        Looper workerThreadLooper,
                        String applicationName,
                        String environment,
                        String buildTag,
                        Map<String, Object> runtimeConfig,
                        URL geoLookUpUrl,
                        SharedPreferences sharedPreferences,
                        IRecordStream recordStream) {

        YLoggers.ctor(mLog, context, workerThreadLooper, applicationName, environment, buildTag,
                runtimeConfig, geoLookUpUrl, sharedPreferences, recordStream);

        mApplicationContext = context.getApplicationContext();
        mGeoLookUpUrl = geoLookUpUrl;

        // getDeviceId must run before buildExtraFields, which reads the id back through
        // getAnalyticsDeviceIdentifier for the "s" field and would get null otherwise.
        mDeviceId = getDeviceId(runtimeConfig);
        mExtraFields = buildExtraFields(applicationName, environment, buildTag, getAnalyticsDeviceIdentifier(),
                runtimeConfig);
        mDeviceData = buildDeviceData(runtimeConfig);
        mSessionStartData = buildSessionStartData(runtimeConfig);
        mSharedPrefs = sharedPreferences;
        mRecordStream = recordStream;
        mAppName = applicationName;
        mEnvironment = environment;
        mUserId = new AtomicReference<>(ConfigUtil.getString(runtimeConfig, "userIdentifier"));
        mSendClientIp = new HashSet<>();
        mSendClientIp.add("apa"); // app installed
        mSendClientIp.add("mtu"); // purchase
        mSendClientIp.add("pgr"); // heartbeat

        mTimers = new BehaviorContext(workerThreadLooper, new EventBehavior());
    }

    @Override
    public void startSession(boolean appStart) {
        YLoggers.method(mLog, appStart);

        // An app start may log the one-time apa record, then the cpu, APP_START and SESSION_START
        // records, then start a geo lookup; a plain session start logs only SESSION_START.
        if (appStart) {
            boolean appInstalled = false;
            try {
                appInstalled = mSharedPrefs.getBoolean(APP_INSTALLED_KEY, false);
            } catch (RuntimeException e) {
                YLoggers.error(mLog, e, "LIFECYCLE", "INIT", "m", "bad-boolean-property", "k", APP_INSTALLED_KEY);
            }
            if (!appInstalled) {
                // The flag is written only after the apa record is saved, so if doLogEvent throws,
                // the flag stays unset and apa is logged again on the next app start.
                doLogEvent("apa", null, null, null, null, null, null, null);
                mSharedPrefs.edit().putBoolean(APP_INSTALLED_KEY, true).apply();
            }
            startSessionImpl(true);

            logGeoInfo(mGeoLookUpUrl);
        } else {
            startSessionImpl(false);
        }

        // first heartbeat goes out right away, the following ones are scheduled periodically
        mTimers.sendMessage(Message.obtain(mTimers, MESSAGE_HEARTBEAT, mTimerToken));
    }

    @Override
    public void stopSession() {
        YLoggers.method(mLog);

        // The stop record is saved before the timer messages are removed, so the delayed flush it
        // queues is cancelled as well, and the direct flush below sends it instead.
        doLogEvent("evt", "SESSION_STOP", "APP", "SESSION_STOP", null, null, null, null);

        // Removes every pending heartbeat and flush of this instance, which stops the heartbeat
        // loop until the next startSession.
        mTimers.removeCallbacksAndMessages(mTimerToken);
        // This flush runs on the caller's thread, not through the handler.
        mRecordStream.flush();
    }

    @Override
    public void logEvent(String eventName, String st1, String st2, String st3, Long v, Long l,
                         Map<String, ? extends Object> data) {
        doLogEvent("evt", eventName, st1, st2, st3, v, l, data);
    }

    @Override
    public void trackRevenueInUsd(double revenueUsd, String st1, String st2, String st3,
                                  Map<String, ? extends Object> data) {
        // The amount goes out as the Long "v" field of an mtu record after conversion by
        // Conversion.usdToCents.
        final Long v = Conversion.usdToCents(revenueUsd);
        doLogEvent("mtu", null, st1, st2, st3, v, null, data);

        // this is high priority event, flush as soon as possible
        flushNow(mTimers);
    }

    @Override
    public void setUserIdentifier(String userIdentifier) {
        YLoggers.method(mLog, userIdentifier);
        // Only records built after this call carry the new uid; records already saved keep the old
        // one.
        mUserId.set(userIdentifier);
    }

    @Override
    public String getAnalyticsDeviceIdentifier() {
        return mDeviceId;
    }

    @Override
    public String getAnalyticsApplicationName() {
        return mAppName;
    }

    @Override
    public String getAnalyticsEnvironment() {
        return mEnvironment;
    }

    /**
     * Lays out the map as alternating keys and values, in the map's iteration order, after an
     * event_type pair; for example, {a=1, b=2} with type evt gives [event_type, evt, a, 1, b, 2],
     * of length 2*2+2 = 6, which toJson walks two entries at a time.
     */
    private static String[] flattenWithEventType(Map<String, String> map, String eventType) {
        final String[] ret = new String[map.size() * 2 + 2];
        int cursor = 0;
        ret[cursor++] = "event_type";
        ret[cursor++] = eventType;
        for(Map.Entry<String, String> kv : map.entrySet()) {
            ret[cursor++] = kv.getKey();
            ret[cursor++] = kv.getValue();
        }
        return ret;
    }

    /**
     * Skips null and empty strings and uppercases with Locale.ENGLISH so the result does not
     * depend on the device locale; for example, "ab-cd" becomes "AB-CD".
     */
    private static void putUpperCasedIfNotEmpty(Map<String, ? super String> obj, String key, String val) {
        if (!TextUtils.isEmpty(val)) {
            obj.put(key, val.toUpperCase(Locale.ENGLISH));
        }
    }

    /**
     * Prefers the advertising id and falls back to the Android id only when the first is null or
     * empty; the result is uppercased and is null only when the Android id value is null, while an
     * empty Android id stays an empty string.
     */
    private static String getDeviceId(Map<String, Object> runtimeConfig) {
        String deviceId = ConfigUtil.getString(runtimeConfig, "googleAdvertisingIdentifier");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = ConfigUtil.getString(runtimeConfig, "androidIdentifier");
        }
        return deviceId != null ? deviceId.toUpperCase(Locale.ENGLISH) : null;
    }

    /**
     * Every type gets the shared version, app, environment and device-id fields; only cpu also
     * gets the OS, device, manufacturer and carrier fields, added on a shallow clone so that
     * allEvents stays unchanged; empty values are left out.
     */
    private static Map<String, String[]> buildExtraFields(String appName, String environment, String buildTag,
                                                          String deviceId, Map<String, Object> runtimeConfig) {

        final Map<String, String> allEvents = CollectionUtil.createMap();
        CollectionUtil.putIfNotEmpty(allEvents, "kt_v", ConfigUtil.getString(runtimeConfig, "sdkVersion"));
        CollectionUtil.putIfNotEmpty(allEvents, "v_maj", ConfigUtil.getString(runtimeConfig, "applicationVersion"));
        CollectionUtil.putIfNotEmpty(allEvents, "v_min", buildTag);
        CollectionUtil.putIfNotEmpty(allEvents, "v_rev", ConfigUtil.getString(runtimeConfig, "applicationVersionCode"));
        CollectionUtil.putIfNotEmpty(allEvents, "game_name", appName);
        CollectionUtil.putIfNotEmpty(allEvents, "env", environment);
        CollectionUtil.putIfNotEmpty(allEvents, "s", deviceId);

        final Map<String, String> cpu = CollectionUtil.shallowClone(allEvents);
        CollectionUtil.putIfNotEmpty(cpu, "os", ConfigUtil.getString(runtimeConfig, "osVersion"));
        CollectionUtil.putIfNotEmpty(cpu, "d", ConfigUtil.getString(runtimeConfig, "deviceModel"));
        CollectionUtil.putIfNotEmpty(cpu, "m", ConfigUtil.getString(runtimeConfig, "deviceManufacturer"));
        CollectionUtil.putIfNotEmpty(cpu, "c", ConfigUtil.getString(runtimeConfig, "carrierName"));

        final Map<String, String[]> ret = CollectionUtil.createMap();

        for (String type : new String[] { "apa", "evt", "geo", "mtu", "pgr" }) {
            ret.put(type, flattenWithEventType(allEvents, type));
        }
        ret.put("cpu", flattenWithEventType(cpu, "cpu"));

        return ret;
    }

    /**
     * This is sent as the data of the cpu record on each app start. The tier field appears only
     * when deviceTier is set, and tierfb, the GPU fields and cores appear only when
     * deviceTierFallback is also true.
     */
    private static Map<String, Object> buildDeviceData(Map<String, Object> runtimeConfig) {

        final Map<String, Object> ret = CollectionUtil.createMap();
        putUpperCasedIfNotEmpty(
                ret, "idfa", ConfigUtil.getString(runtimeConfig, "googleAdvertisingIdentifier"));
        putUpperCasedIfNotEmpty(
                ret, "android_id", ConfigUtil.getString(runtimeConfig, "androidIdentifier"));
        CollectionUtil.putIfNotEmpty(ret, "m", ConfigUtil.getString(runtimeConfig, "deviceManufacturer"));
        CollectionUtil.putIfNotEmpty(ret, "d", ConfigUtil.getString(runtimeConfig, "deviceModel"));
        CollectionUtil.putIfNotEmpty(ret, "p", ConfigUtil.getString(runtimeConfig, "deviceName"));
        CollectionUtil.putIfNotEmpty(ret, "os", ConfigUtil.getString(runtimeConfig, "osVersion"));
        final Long deviceTier = ConfigUtil.getNullableLong(runtimeConfig, "deviceTier", null);
        if (deviceTier != null) {
            ret.put("tier", deviceTier);
            if (ConfigUtil.getBoolean(runtimeConfig, "deviceTierFallback")) {
                ret.put("tierfb", 1);
                CollectionUtil.putIfNotEmpty(ret, "gpuv", ConfigUtil.getString(runtimeConfig, "gpuDeviceVendor"));
                CollectionUtil.putIfNotEmpty(ret, "gpur", ConfigUtil.getString(runtimeConfig, "gpuDeviceName"));
                CollectionUtil.putIfNotNull(ret, "cores", ConfigUtil.getNullableLong(
                        runtimeConfig, "cpuCoreCount", null));
            }
        }
        CollectionUtil.putIfNotEmpty(ret, "ln", ConfigUtil.getString(runtimeConfig, "localeLanguageCode"));
        return ret;
    }

    /**
     * This is attached to every SESSION_START record; opt_out is set to 1 only when ad tracking is
     * limited and is otherwise absent.
     */
    private static Map<String, Object> buildSessionStartData(Map<String, Object> runtimeConfig) {

        final Map<String, Object> ret = CollectionUtil.createMap();
        putUpperCasedIfNotEmpty(
                ret, "idfa", ConfigUtil.getString(runtimeConfig, "googleAdvertisingIdentifier"));
        putUpperCasedIfNotEmpty(
                ret, "android_id", ConfigUtil.getString(runtimeConfig, "androidIdentifier"));
        if (ConfigUtil.getBoolean(runtimeConfig, "googleAdvertisingTrackingLimited")) {
            ret.put("opt_out", 1);
        }
        return ret;
    }

    /**
     * Each saved record queues another delayed flush, and handling any flush removes the rest;
     * with records at 0, 5 and 10 s, the flush at 30 s sends all three and drops the ones queued
     * for 35 and 40 s.
     */
    private void doLogEvent(String eventType, String n, String st1, String st2, String st3, Long v, Long l,
                            Map<String, ? extends Object> data) {

        final String record = toJson(eventType, n, st1, st2, st3, v, l, data);
        mRecordStream.saveRecord(record);
        scheduleFlush(mTimers);
    }

    /**
     * cpu and APP_START are saved before SESSION_START, and the immediate flush sends them
     * together with any apa record saved just before.
     */
    private void startSessionImpl(boolean appStart) {
        if (appStart) {
            doLogEvent("cpu", null, null, null, null, null, null, mDeviceData);
            doLogEvent("evt", "APP_START", "APP", "APP_START", null, null, null, null);
        }

        doLogEvent("evt", "SESSION_START", "APP", "SESSION_START", null, null, null, mSessionStartData);

        // this is the most important events of the lifecycle, worth flushing immediately
        flushNow(mTimers);
    }

    private String toJson(String eventType, String n, String st1, String st2, String st3,
                          Long v, Long l,
                          Map<String, ? extends Object> userData) {

        // The timestamp is whole seconds since the epoch, written as a string; for example,
        // 1234567890123 ms becomes "1234567890".
        final long ts = System.currentTimeMillis() / 1000;
        try {
            final JSONStringer json = new JSONStringer();
            json.object();
            CollectionUtil.putIfNotEmpty(json, "n", n);
            CollectionUtil.putIfNotEmpty(json, "st1", st1);
            CollectionUtil.putIfNotEmpty(json, "st2", st2);
            CollectionUtil.putIfNotEmpty(json, "st3", st3);
            CollectionUtil.putIfNotNull(json,  "v", v);
            CollectionUtil.putIfNotNull(json,  "l", l);
            CollectionUtil.putIfNotEmpty(json, "uid", mUserId.get());
            json.key("ts").value(String.valueOf(ts));

            // only the event types in mSendClientIp carry the client IP address
            if (mSendClientIp.contains(eventType)) {
                CollectionUtil.putIfNotEmpty(json, "client_ip", getClientIPAddress());
            }

            // eventType must be one of the six types built in buildExtraFields; for any other
            // value, extra is null and reading its length throws NullPointerException.
            final String[] extra = mExtraFields.get(eventType);
            final int len = extra.length;
            for (int i = 0; i < len; i += 2) {
                json.key(extra[i]).value(extra[i + 1]);
            }
            // json_data is written only for a non-empty map, so null or empty user data adds no
            // key.
            if (userData != null && !CollectionUtil.isEmpty(userData)) {
                json.key("json_data");
                CollectionUtil.writeSanitizedMap(json, userData);
            }
            json.endObject();
            return json.toString();
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Returns null when there is no Wi-Fi connection info or the address is 0; for example,
     * 0x0100A8C0 has low byte 0xC0 and is formatted as 192.168.0.1.
     */
    private String getClientIPAddress() {
        // the Wi-Fi IP address is stored as a little-endian int
        final WifiManager wifiMan = (WifiManager) mApplicationContext.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInf = wifiMan.getConnectionInfo();
        final int ip = wifiInf != null ? wifiInf.getIpAddress() : 0;
        return ip != 0 ? String.format(Locale.ENGLISH, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff) : null;
    }

    private void logGeoInfo(final URL url) {
        // The lookup runs on its own thread so that startSession does not wait on the network, and
        // each app start creates a new thread.
        final Thread t = new Thread() {

            @Override
            public void run() {
                final String funcName = "GEO_LOOKUP";
                YLoggers.beginAsync(mLog, funcName, "url", url);
                try {
                    final long geoEventReqTime = System.currentTimeMillis();
                    final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    InputStream in = null;
                    final String response;
                    final long geoEventRespTime;
                    try {
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        response = IOUtils.toString(in);
                        geoEventRespTime = System.currentTimeMillis();
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                        urlConnection.disconnect();
                    }
                    YLoggers.endAsync(mLog, funcName, "url", url);

                    // req_ts and resp_ts are in milliseconds, unlike the record's ts, which is in
                    // seconds; resp_ts is taken only after the whole body has been read.
                    final Map<String, Object> r = CollectionUtil.parseJsonObject(response);
                    r.put("req_ts", geoEventReqTime);
                    r.put("resp_ts", geoEventRespTime);

                    // The country value becomes the record's n; a non-string country throws
                    // ClassCastException, which the catch below logs as a failed lookup, and a
                    // missing country passes null.
                    doLogEvent("geo", (String)r.get("country"), "IP_LOOKUP", null, null, null, null, r);

                    // high priority event, flush as soon as possible
                    flushNow(mTimers);
                } catch (JSONException | IOException | RuntimeException e) {
                    // Network, parse and runtime failures are only logged; no geo record is
                    // written and the lookup is not retried.
                    YLoggers.failAsync(mLog, e, funcName, "url", url);
                }
            }
        };
        t.start();
    }

    private void scheduleHeartbeat(Handler handler) {
        final Message msg = Message.obtain(handler, MESSAGE_HEARTBEAT, mTimerToken);
        handler.sendMessageDelayed(msg, HEARTBEAT_PERIOD_MS);
    }

    private void scheduleFlush(Handler handler) {
        final Message msg = Message.obtain(handler, MESSAGE_FLUSH, mTimerToken);
        handler.sendMessageDelayed(msg, SUBMIT_RECORDS_PERIOD_MS);
    }

    /**
     * Queues a flush with no delay; it still runs later through the handler, not inside this call.
     */
    private void flushNow(Handler handler) {
        final Message msg = Message.obtain(handler, MESSAGE_FLUSH, mTimerToken);
        handler.sendMessage(msg);
    }

    /**
     * Removing queued heartbeats before scheduling the next one keeps a single heartbeat chain, so
     * calling startSession twice without stopSession does not double the heartbeat rate.
     */
    private class EventBehavior implements IBehavior {

        @Override
        public void handleMessage(Message msg, BehaviorContext ctx) {
            if (msg.what == MESSAGE_HEARTBEAT) {
                doLogEvent("pgr", null, null, null, null, null, null, null);
                // must not remove all messages of this handler because we need to keep the flush events
                ctx.removeMessages(MESSAGE_HEARTBEAT);
                scheduleHeartbeat(ctx);

                // this is important message, flush as soon as possible
                flushNow(ctx);
            } else if (msg.what == MESSAGE_FLUSH) {
                // must not remove all messages of this handler because we need to keep the heartbeat events
                ctx.removeMessages(MESSAGE_FLUSH);
                mRecordStream.flush();
            }
        }
    }
}
