/*
 * Runs the record-writing analytics engine on the main looper with a capturing record stream, and
 * checks the JSON records it writes. Each test builds an instance over the test application, one
 * shared-preferences store and the stream, with the geo URL pointing at a refused port, null or a
 * local stub server. Sessions, events and revenue become typed records whose names the stream
 * lists in order. Heartbeats and flushes are driven by advancing the looper clock. The country
 * lookup finishes off the test thread, so that test polls for its record.
 */
package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GluAnalyticsTest {

    /** Keeps the records and counts the flushes. */
    static class Stream implements IRecordStream {
        /**
         * A copy-on-write list, because the geo lookup adds records from another thread while the
         * test thread reads them.
         */
        final List<JSONObject> records = new CopyOnWriteArrayList<>();
        int flushes;

        public void saveRecord(String record) {
            try {
                records.add(new JSONObject(record));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }

        public void flush() { flushes++; }

        List<String> names() {
            List<String> ret = new ArrayList<>();
            for (JSONObject r : records) {
                // Event records show as evt:NAME and others by their event_type alone; a record
                // with event_type evt and n LEVEL_UP gives evt:LEVEL_UP.
                ret.add(r.optString("event_type") + (r.has("n") ? ":" + r.optString("n") : ""));
            }
            return ret;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same store is passed to every instance a test creates, so a later instance sees what an
     * earlier one stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("analytics", Context.MODE_PRIVATE);
    private final Stream stream = new Stream();

    private GluAnalytics create(Map<String, Object> config, URL geoUrl) {
        return new GluAnalytics(app, Looper.getMainLooper(), "game", "test", "b1", config, geoUrl, prefs, stream);
    }

    /** A loopback URL that nothing listens on, so the geo lookup adds no record. */
    private static URL closedUrl() throws Exception {
        // Port 0 asks for any free port, and the socket closes when the try block ends, so
        // connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return new URL("http://127.0.0.1:" + socket.getLocalPort() + "/geo");
        }
    }

    private static void idle(long seconds) {
        // Advances the looper clock by that many seconds and runs every task that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void defaultDeviceDataIsReadIntoTheRecords() throws Exception {
        // buildDefault reads the OS release, the model, the SDK version and an integer version
        // code, and the map holds no null value.
        Map<String, Object> data = AnalyticsData.buildDefault(app);
        assertEquals(Build.VERSION.RELEASE, data.get(AnalyticsData.S_OS_VERSION));
        assertEquals(Build.MODEL, data.get(AnalyticsData.S_DEVICE_MODEL));
        assertEquals("3.4.1", data.get(AnalyticsData.S_SDK_VERSION));
        assertTrue(data.get(AnalyticsData.S_APPLICATION_VERSION_CODE) instanceof Integer);
        assertFalse(data.containsValue(null));

        data.put(AnalyticsData.S_DEVICE_TIER, 3);
        data.put(AnalyticsData.S_DEVICE_TIER_FALLBACK, true);
        data.put(AnalyticsData.S_GPU_VENDOR, "ARM");
        // Device tier, fallback flag and GPU vendor added to the config end up in the cpu record's
        // json_data as tier, tierfb (true becomes 1) and gpuv.
        create(data, closedUrl()).startSession(true);

        // Index 1, because an app start writes apa first and cpu second.
        JSONObject cpu = stream.records.get(1);
        assertEquals("cpu", cpu.getString("event_type"));
        assertEquals(String.valueOf(data.get(AnalyticsData.S_APPLICATION_VERSION_CODE)), cpu.getString("v_rev"));
        assertEquals("3.4.1", cpu.getString("kt_v"));
        assertEquals(Build.VERSION.RELEASE, cpu.getString("os"));
        JSONObject device = cpu.getJSONObject("json_data");
        assertEquals(3, device.getInt("tier"));
        assertEquals(1, device.getInt("tierfb"));
        assertEquals("ARM", device.getString("gpuv"));
    }

    @Test
    public void sessionsEventsAndRevenueBecomeRecords() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, 0, 2, 7}));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Map<String, Object> config = new HashMap<>();
        config.put("androidIdentifier", "abc");
        config.put("userIdentifier", "u1");
        GluAnalytics analytics = create(config, closedUrl());

        analytics.startSession(true);
        assertEquals(Arrays.asList("apa", "cpu", "evt:APP_START", "evt:SESSION_START"), stream.names());
        JSONObject apa = stream.records.get(0);
        assertEquals("192.0.2.7", apa.getString("client_ip"));
        assertEquals("u1", apa.getString("uid"));
        // The android identifier from the config, abc, is written upper-cased as ABC in both apa
        // and SESSION_START.
        assertEquals("ABC", apa.getString("s"));
        assertEquals("ABC", stream.records.get(3).getJSONObject("json_data").getString("android_id"));

        Map<String, Object> data = new HashMap<>();
        // A nested map, a list and NaN check how data values become JSON: an object, an array and
        // the string NaN.
        data.put("nested", new HashMap<String, Object>(java.util.Collections.singletonMap("a", 1)));
        data.put("list", Arrays.asList(1, "x"));
        data.put("nan", Double.NaN);
        analytics.setUserIdentifier("u2");
        analytics.logEvent("LEVEL_UP", "a", null, null, 3L, null, data);
        analytics.trackRevenueInUsd(1.999, "gems", null, null, null);
        analytics.stopSession();

        JSONObject evt = stream.records.get(4);
        assertEquals("u2", evt.getString("uid"));
        assertEquals(3, evt.getLong("v"));
        // Plain event records carry no client_ip, while the revenue record does.
        assertFalse(evt.has("client_ip"));
        assertEquals("{\"a\":1}", evt.getJSONObject("json_data").getJSONObject("nested").toString());
        assertEquals("[1,\"x\"]", evt.getJSONObject("json_data").getJSONArray("list").toString());
        assertEquals("NaN", evt.getJSONObject("json_data").getString("nan"));
        JSONObject mtu = stream.records.get(5);
        // 1.999 USD is 199.9 cents, stored as the whole number 200.
        assertEquals(200, mtu.getLong("v"));
        assertEquals("gems", mtu.getString("st1"));
        assertEquals("192.0.2.7", mtu.getString("client_ip"));
        assertEquals("evt:SESSION_STOP", stream.names().get(6));
        assertEquals(1, stream.flushes);

        stream.records.clear();
        // The new instance shares the same preferences, and its app start writes cpu first, so apa
        // is not written again.
        create(config, closedUrl()).startSession(true);
        assertEquals("cpu", stream.names().get(0));
    }

    @Test
    public void heartbeatsAndFlushesRunOnTheWorkerLooperUntilTheStop() {
        // With a null geo URL and a start that is not an app start, only SESSION_START and
        // heartbeats are expected.
        GluAnalytics analytics = create(new HashMap<String, Object>(), null);
        analytics.startSession(false);
        assertEquals(0, stream.flushes);
        // Once the tasks already due have run, the stream holds SESSION_START and one pgr
        // heartbeat, and at least one flush has happened.
        idle(0);
        assertEquals(Arrays.asList("evt:SESSION_START", "pgr"), stream.names());
        int flushes = stream.flushes;
        assertTrue(flushes > 0);

        // At 29 seconds there is no second heartbeat yet; one more second brings it, so heartbeats
        // come 30 seconds apart.
        idle(29);
        assertEquals(2, stream.records.size());
        idle(1);
        assertEquals(Arrays.asList("evt:SESSION_START", "pgr", "pgr"), stream.names());
        assertTrue(stream.flushes > flushes);

        analytics.stopSession();
        flushes = stream.flushes;
        // After the stop, two more minutes bring neither heartbeats nor flushes: the last pgr is
        // still the third record.
        idle(120);
        assertEquals(3, stream.names().lastIndexOf("pgr") + 1);
        assertEquals(flushes, stream.flushes);
    }

    @Test
    public void appStartLooksUpTheCountry() throws Exception {
        try (StubServer server = new StubServer()) {
            create(new HashMap<String, Object>(), server.geoUrl).startSession(true);
            long deadline = System.currentTimeMillis() + 10000;
            // The lookup completes asynchronously, so the test polls every 20 ms for up to 10
            // seconds for the geo record named US.
            while (!stream.names().contains("geo:US") && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
        }
        JSONObject geo = stream.records.get(stream.names().indexOf("geo:US"));
        // The geo record carries IP_LOOKUP as st1 and, in its data, the IP the stub saw plus
        // request and response timestamps in that order.
        assertEquals("IP_LOOKUP", geo.getString("st1"));
        JSONObject data = geo.getJSONObject("json_data");
        assertEquals("127.0.0.1", data.getString("ip"));
        assertTrue(data.getLong("resp_ts") >= data.getLong("req_ts"));
    }
}
