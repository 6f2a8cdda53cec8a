/*
 * Drives the analytics fan-out through its public calls and app-wide broadcasts, and checks what
 * recording providers receive. Every test builds one instance over two recorders: a plain one, and
 * one that also takes user ids. The parameter getter returns null for everything except the app
 * name. Assertions compare the recorded lines in order, so they pin down which calls reach
 * providers, how arguments are rewritten and which calls are dropped. Broadcast checks let the
 * main looper run first, because receivers are dispatched there.
 */
package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.nordanix.plugins.gluanalytics.util.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** A provider that records each call it gets as one line. */
    static class Recorder implements IAnalytics {
        /**
         * Holds one string per call, in call order. Because lines are built by string
         * concatenation, null arguments show as "null" and maps as their toString, which the
         * expected lines rely on.
         */
        final List<String> calls = new ArrayList<>();

        public void startSession(boolean appStart) { calls.add("start " + appStart); }
        public void stopSession() { calls.add("stop"); }
        public void logEvent(String n, String st1, String st2, String st3, Long v, Long l, Map<String, ?> data) {
            calls.add(n + " " + st1 + " " + st2 + " " + st3 + " " + v + " " + l + " " + data);
        }
        public void trackRevenueInUsd(double usd, String st1, String st2, String st3, Map<String, ?> data) {
            calls.add("revenue " + usd + " " + st1 + " " + st2 + " " + st3 + " " + data);
        }
    }

    /**
     * Only this recorder implements the user-id interface, so setUserIdentifier reaching it but
     * not the plain recorder shows the call is filtered by type.
     */
    static class UserRecorder extends Recorder implements IUserIdentifierSetter {
        public void setUserIdentifier(String userId) { calls.add("user " + userId); }
    }

    private final Recorder provider = new Recorder();
    private final UserRecorder userProvider = new UserRecorder();

    private Analytics create(Map<String, Object> runtimeConfig) {
        // Returns null for the device id and the environment, so the tests can see analytics
        // report them as empty strings.
        IAnalyticsParametersGetter getter = new IAnalyticsParametersGetter() {
            public String getAnalyticsDeviceIdentifier() { return null; }
            public String getAnalyticsApplicationName() { return "game"; }
            public String getAnalyticsEnvironment() { return null; }
        };
        return new Analytics(Arrays.<IAnalytics>asList(provider, userProvider), getter,
                new EventBus(RuntimeEnvironment.getApplication()), runtimeConfig);
    }

    /**
     * Sends the intent to the test application, then runs the main looper until idle; without the
     * idle step the receiver would not yet have run when the assertion reads the calls.
     */
    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionsNestOnceAndDestroyStopsTheOpenOneAndUnsubscribes() {
        Map<String, Object> config = new HashMap<>();
        // Tier 2 with no fallback flag gives a DEVICE_TIER event with value 2, level 0 and empty
        // data.
        config.put(AnalyticsData.S_DEVICE_TIER, 2);
        Analytics analytics = create(config);

        // The no-argument start counts as an app start, so the provider sees "start true". The
        // nested start(false) and its matching stop only move the nesting count and reach no
        // provider.
        analytics.startSession();
        analytics.startSession(false);
        analytics.stopSession();
        assertEquals(Arrays.asList("start true", "DEVICE_TIER null null null 2 0 {}"), provider.calls);
        // This stop closes the outermost session and is the one that reports "stop".
        analytics.stopSession();
        // A second no-argument start is reported as "start false" and logs no second DEVICE_TIER,
        // so the app-start flag and the tier event come only with the first start.
        analytics.startSession();
        analytics.startSession(false);
        // destroy closes the still-open session, nested twice, with a single "stop". The broadcast
        // after it reaches no provider.
        analytics.destroy();
        broadcast(new Intent("com.nordanix.intent.action.LOG_EVENT").putExtra("n", "LATE"));

        assertEquals(Arrays.asList("start true", "DEVICE_TIER null null null 2 0 {}", "stop", "start false", "stop"),
                provider.calls);
    }

    @Test
    public void extraStopsAreClampedByTheNextStart() {
        // Stops with no open session change nothing and do not make the count negative: the single
        // start after them opens a session, and the single stop closes it.
        Analytics analytics = create(new HashMap<String, Object>());
        analytics.stopSession();
        analytics.stopSession();
        analytics.startSession(false);
        analytics.stopSession();
        // destroy with no open session adds no second stop.
        analytics.destroy();
        assertEquals(Arrays.asList("start false", "stop"), provider.calls);
    }

    @Test
    public void eventsRevenueAndUserIdReachTheProvidersWithEmptyStringsAsNull() {
        Analytics analytics = create(new HashMap<String, Object>());
        Map<String, Object> data = Collections.<String, Object>singletonMap("k", "v");
        // The empty st1 arrives as null, while null arguments and the data map pass through
        // unchanged, giving LEVEL_UP null b null 3 null {k=v}.
        analytics.logEvent("LEVEL_UP", "", "b", null, 3L, null, data);
        analytics.trackRevenueInUsd(1.5, "gems", "", "pack", null);
        // The plain recorder gets no line for this call; the user recorder gets it as its third
        // call, after the event and the revenue.
        analytics.setUserIdentifier("u1");

        assertEquals(Arrays.asList("LEVEL_UP null b null 3 null {k=v}", "revenue 1.5 gems null pack null"),
                provider.calls);
        assertEquals("user u1", userProvider.calls.get(2));
        // A null from the parameter getter is turned into an empty string, while the app name
        // comes through as given.
        assertEquals("", analytics.getAnalyticsDeviceIdentifier());
        assertEquals("game", analytics.getAnalyticsApplicationName());
        assertEquals("", analytics.getAnalyticsEnvironment());
    }

    @Test
    public void typedEventsReachTheProviderAsOneEventWithAllTheirArguments() {
        Analytics analytics = create(new HashMap<String, Object>());
        Map<String, Object> data = new HashMap<>();
        data.put("k", "v");
        // Each typed call becomes exactly one provider call. Purchases become revenue with the SKU
        // as st1 and the mission type as st3, and the mission id, the tier and the three balance
        // arguments go into the data.
        analytics.logInAppPurchaseInUsd(1.99, "sku", "m1", "story", "t1", 1, 2, 3, data);
        // 250 cents is reported as 2.5 USD, and the null data map is replaced by one holding only
        // the added keys.
        analytics.logInAppPurchaseInCents(250, "sku", "m1", "story", "t1", 1, 2, 3, null);
        // Tutorial step 4 becomes the value, and the last numeric argument, 3, becomes the
        // secondsInGame entry.
        analytics.logTutorialStepCompleted("intro", 4, "tut", 3, data);
        analytics.logMissionStarted("m1", "story", "t1", 1, 2, 3, data);
        analytics.logMissionCompleted("m1", "story", "t1", 1, 2, 3, data);
        // The failure reason goes into the data map rather than into a string field.
        analytics.logMissionFailed("died", "m1", "story", "t1", 1, 2, 3, data);
        // For currency events the amount is the value, currency, item and item type fill the three
        // string fields, and the mission fields move into the data.
        analytics.logCurrencySink(5, "gold", "sword", "weapon", "m1", "story", "t1", 1, 2, 3, data);
        analytics.logCurrencySource(6, "gold", "boss", "battle", "m1", "story", "t1", 1, 2, 3, data);
        // loaded=false is sent as the value 0; the other ad events carry a null value.
        analytics.logAdvertisementLoaded("p", "net", false, "video", data);
        analytics.logAdvertisementShown("p", "net", "video", data);
        analytics.logAdvertisementClicked("p", "net", "video", null);
        analytics.logAdvertisementDismissed("p", "net", "video", data);

        String balances = "hcBalance=1, scBalance=2, secondsInGame=3}";
        assertEquals(Arrays.asList(
                "revenue 1.99 sku null story {k=v, missionId=m1, missionTier=t1, " + balances,
                "revenue 2.5 sku null story {missionId=m1, missionTier=t1, " + balances,
                "TUTORIAL_STEP_COMPLETED intro tut null 4 null {k=v, secondsInGame=3}",
                "MISSION_STARTED m1 story t1 null null {k=v, " + balances,
                "MISSION_COMPLETED m1 story t1 null null {k=v, " + balances,
                "MISSION_FAILED m1 story t1 null null {k=v, failureReason=died, " + balances,
                "CURRENCY_SINK gold sword weapon 5 null {k=v, missionId=m1, missionType=story, missionTier=t1, " + balances,
                "CURRENCY_SOURCE gold boss battle 6 null {k=v, missionId=m1, missionType=story, missionTier=t1, " + balances,
                "AD_LOADED p net video 0 null {k=v}",
                "AD_SHOWN p net video null null {k=v}",
                "AD_CLICKED p net video null null {}",
                "AD_DISMISSED p net video null null {k=v}"), provider.calls);
        // The caller's map still holds only k=v, so the added keys were written into a different
        // map.
        assertEquals(Collections.singletonMap("k", "v"), data);
    }

    @Test
    public void deviceTierWithFallbackCarriesTheGpuAndCores() {
        Map<String, Object> config = new HashMap<>();
        // Tier 1 as a Long with the fallback flag true gives value 1 and level 1. The GPU vendor,
        // renderer and CPU core count travel as data under their own keys.
        config.put(AnalyticsData.S_DEVICE_TIER, 1L);
        config.put(AnalyticsData.S_DEVICE_TIER_FALLBACK, true);
        config.put(AnalyticsData.S_GPU_VENDOR, "ARM");
        config.put(AnalyticsData.S_GPU_RENDERER, "Mali");
        config.put(AnalyticsData.S_CPU_CORE_COUNT, 8);
        create(config).startSession(true);
        assertEquals("DEVICE_TIER null null null 1 1 {gpuDeviceVendor=ARM, gpuDeviceName=Mali, cpuCoreCount=8}",
                provider.calls.get(1));
    }

    @Test
    public void broadcastsOfTheAppReachAnalyticsAfterAnAppStart() {
        Analytics analytics = create(new HashMap<String, Object>());
        analytics.startSession();
        Bundle data = new Bundle();
        data.putString("k", "v");
        // Extras are read by name: the empty st1 becomes null, the int v becomes 5, an l that is
        // not a number becomes null, and the Bundle data becomes the map {k=v}.
        broadcast(new Intent("com.nordanix.intent.action.LOG_EVENT").putExtra("n", "LEVEL_UP")
                .putExtra("st1", "").putExtra("v", 5).putExtra("l", "not a number").putExtra("data", data));
        // A revenue broadcast without a price reports 0.0.
        broadcast(new Intent("com.nordanix.intent.action.TRACK_REVENUE").putExtra("st1", "gems"));
        // Widening the float 0.99f to double gives 0.9900000095367432 rather than 0.99.
        broadcast(new Intent("com.nordanix.intent.action.TRACK_REVENUE").putExtra("price-usd", 0.99f));

        assertEquals(Arrays.asList("start true", "LEVEL_UP null null null 5 null {k=v}",
                "revenue 0.0 gems null null null", "revenue 0.9900000095367432 null null null null"), provider.calls);
    }
}
