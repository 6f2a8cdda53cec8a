/*
 * The host's part, as the game and its native SDK would play it, run under Robolectric (the Android
 * host here) against the stand-in servers in stubs/. It prints what comes back. Not a test: only
 * the README's example command runs it (mvn -Pexample test).
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;

import com.mopub.volley.ExecutorDelivery;
import com.mopub.volley.RequestQueue;
import com.mopub.volley.toolbox.BasicNetwork;
import com.mopub.volley.toolbox.HurlStack;
import com.mopub.volley.toolbox.NoCache;
import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsData;
import com.nordanix.plugins.gluanalytics.GluAnalytics;
import com.nordanix.plugins.gluanalytics.IAnalytics;
import com.nordanix.plugins.gluanalytics.IRecordStream;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.api.Action;
import com.peltabex.mediation.api.Request;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandlerCollection;
import com.peltabex.mediation.api.parser.ResponseParser;

import csdk.gluapptracking.GluAppTrackingFactory;
import csdk.gluapptracking.IGluAppTracking;
import csdk.glucentralservices.util.AndroidPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import stubs.StubServer;

/**
 * Runs the four host sections in a fixed order against one StubServer, printing what each gives
 * back. The three static latches let each section wait for its asynchronous results before the
 * next section starts. NativeSdk is installed as a Robolectric shadow, so AndroidPlatform's
 * callback methods print their arguments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostExample.NativeSdk.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HostExample {

    /**
     * Counted down once by each of the three NativeSdk methods: the HTTP response, the timer event
     * and the device identities. centralServices waits on it for at most 10 seconds, so a missing
     * callback delays the run but does not stop it.
     */
    private static final CountDownLatch nativeCallbacks = new CountDownLatch(3);
    /**
     * Released by the record stream in analytics when a record containing event_type geo is saved.
     */
    private static final CountDownLatch geoRecord = new CountDownLatch(1);
    /**
     * Released by both listener methods, so a failed mediation request ends the wait just as an
     * answer does.
     */
    private static final CountDownLatch mediationAnswer = new CountDownLatch(1);

    /** The native SDK's side of AndroidPlatform: prints each callback. */
    @Implements(AndroidPlatform.class)
    public static class NativeSdk {
        @Implementation
        protected void onHTTPResponse(long nativeCallback, int responseCode, String responseBody) {
            System.out.println("native onHTTPResponse #" + nativeCallback + " code " + responseCode + "\n" + responseBody);
            nativeCallbacks.countDown();
        }

        @Implementation
        protected void onTimerEvent(long nativeCallback) {
            System.out.println("native onTimerEvent #" + nativeCallback);
            nativeCallbacks.countDown();
        }

        @Implementation
        protected void onDeviceIdentities(long nativeCallback, String[] identities) {
            System.out.println("native onDeviceIdentities #" + nativeCallback + " " + Arrays.toString(identities));
            nativeCallbacks.countDown();
        }
    }

    /**
     * Robolectric's application for this run; it is the context for every section and the target
     * of the permission grant and broadcast.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // what the game's manifest grants
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Gives any code that reads ANDROID_ID a fixed value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-android-id");
        // try-with-resources closes the server after all four sections, including when one of them
        // throws.
        try (StubServer server = new StubServer()) {
            // Set before any section runs, so every HttpsURLConnection opened afterwards uses
            // sockets from StubServer's SSL context.
            HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.sslContext().getSocketFactory());
            analytics(server);
            appTracking();
            centralServices(server);
            mediation(server);
        }
    }

    /**
     * Records go to an inline stream that prints them and watches for the geo record. GluAnalytics
     * does its work on the looper of a separate HandlerThread.
     */
    private void analytics(StubServer server) throws Exception {
        IRecordStream stream = new IRecordStream() {
            public void saveRecord(String record) {
                System.out.println("record " + record);
                // Matches the raw JSON text, so the key and value must appear exactly in this
                // form, with no space around the colon.
                if (record.contains("\"event_type\":\"geo\"")) {
                    geoRecord.countDown();
                }
            }

            public void flush() {
                System.out.println("flush");
            }
        };
        // The thread has to be started before getLooper, which waits until the thread has prepared
        // its looper.
        HandlerThread worker = new HandlerThread("analytics");
        worker.start();
        // One config map is passed to both GluAnalytics and Analytics.
        Map<String, Object> config = AnalyticsData.buildDefault(app);
        GluAnalytics glu = new GluAnalytics(app, worker.getLooper(), "example-game", "dev", "b1", config,
                server.geoUrl, app.getSharedPreferences("analytics", Context.MODE_PRIVATE), stream);
        Analytics analytics = new Analytics(Collections.<IAnalytics>singletonList(glu), glu, new EventBus(app), config);

        analytics.startSession();
        analytics.setUserIdentifier("player-1");
        // Fills the first string slot and the first number slot, e.g. "world-1" and 2.
        analytics.logEvent("LEVEL_UP", "world-1", null, null, 2L, null, null);
        analytics.logMissionCompleted("m1", "story", "easy", 10, 250, 600, null);
        analytics.logInAppPurchaseInCents(199, "gems-100", "m1", "story", "easy", 10, 250, 600, null);
        // The broadcast is only queued at this point. idle() runs the main looper's pending work
        // so that subscribers registered for this action receive it.
        app.sendBroadcast(new Intent("com.nordanix.intent.action.LOG_EVENT").putExtra("n", "FROM_BROADCAST"));
        shadowOf(Looper.getMainLooper()).idle();
        // The geo record comes from the worker thread, so the session is stopped only after it
        // arrives or 10 seconds have passed.
        geoRecord.await(10, TimeUnit.SECONDS);
        analytics.stopSession();
        analytics.destroy();
        // quitSafely lets messages that are already due finish before the worker's looper stops.
        worker.quitSafely();
    }

    private void appTracking() {
        IGluAppTracking tracking = new GluAppTrackingFactory(app).createAppTracking(
                "{\"csdk.gluAppTracking.adjust.appToken\": \"abcdefghijkl\","
                        + " \"csdk.gluAppTracking.adjust.eventMapping\": {\"level_up\": \"lvl001\", \"purchase\": \"buy001\"}}");
        // Shows which IGluAppTracking implementation the factory picked for this JSON config.
        System.out.println("tracker " + tracking.getClass().getName());
        tracking.logEvent("level_up");
        tracking.trackRevenueInUsd(1.99);
    }

    private void centralServices(StubServer server) throws Exception {
        AndroidPlatform platform = new AndroidPlatform(app);
        // The trailing 1, 2 and 3 in these three calls tell the requests apart in the printed
        // native callbacks.
        platform.sendHTTPRequest(server.echoUrl.toString(), "POST", new String[] {"X-Sdk", "example"}, "hello", 1);
        platform.scheduleEvent(100, 2);
        platform.getStandardDeviceIdentities(3);
        platform.setIdentityCache(new String[] {"DEVICE_ANDROID_ID"});
        System.out.println("identity cache " + Arrays.toString(platform.getIdentityCache()));
        // 16 bytes is the length of an MD5 digest.
        ByteBuffer digest = ByteBuffer.allocate(16);
        platform.md5(ByteBuffer.wrap("example".getBytes(StandardCharsets.UTF_8)), digest);
        StringBuilder hex = new StringBuilder();
        // Reads the whole backing array, whatever the buffer's position. %02x formats a Byte as
        // unsigned two-digit hex, so -1 prints as "ff".
        for (byte b : digest.array()) {
            hex.append(String.format("%02x", b));
        }
        System.out.println("md5(example) " + hex);
        // Waiting here keeps destroy from running before all three callbacks have arrived.
        nativeCallbacks.await(10, TimeUnit.SECONDS);
        platform.destroy();
    }

    private void mediation(StubServer server) throws Exception {
        Action action = new Action(new Action.Listener() {
            public void onActionRequestCompleted(Response response) {
                StringBuilder fields = new StringBuilder();
                // Each field element adds " name=text" to the line, e.g. a field named a with text
                // b adds " a=b".
                NodeList nodes = response.getDocument().getElementsByTagName("field");
                for (int i = 0; i < nodes.getLength(); i++) {
                    fields.append(' ').append(((Element) nodes.item(i)).getAttribute("name")).append('=')
                            .append(nodes.item(i).getTextContent());
                }
                System.out.println("mediation response in " + response.getRequestDuration() + " ms, "
                        + response.getRequestActions().size() + " action, fields:" + fields);
                mediationAnswer.countDown();
            }

            public void onActionRequestFailed(FuseError error) {
                System.out.println("mediation failed " + error);
                mediationAnswer.countDown();
            }
        });
        // Builds a queue with no cache and one network dispatcher thread. Runnable::run delivers
        // results on that dispatcher thread instead of posting them to the main looper, which this
        // section never idles.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1,
                new ExecutorDelivery(Runnable::run));
        queue.start();
        HashMap<String, String> data = new HashMap<>();
        data.put("placement", "main_menu");
        data.put("device", "example");
        // Sends the data map as the request's data, with an empty header map and one action whose
        // listener gets the outcome.
        queue.add(new Request(server.mediationUrl.toString(), data, new HashMap<String, String>(),
                Collections.singletonList(action), new ResponseParser(), new ResponseHandlerCollection()));
        mediationAnswer.await(10, TimeUnit.SECONDS);
        // Stops the dispatcher threads once the answer, a failure or the 10-second timeout has
        // come.
        queue.stop();
    }
}
