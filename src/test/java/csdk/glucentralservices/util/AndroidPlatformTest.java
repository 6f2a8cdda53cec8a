/*
 * Tests the Android platform layer that a native SDK calls into: HTTP requests, timers, device
 * identities, stored data and hashing. Robolectric shadows replace the native callback methods
 * with ones that queue their arguments, so each test calls a platform method and then waits for
 * the matching callback. A single HTTPS echo stub serves the whole class, and the JDK's default
 * socket factory is set to trust it. The network helpers are also checked directly for their
 * codes, bodies and exceptions on success, HTTP errors and refused connections.
 */
package csdk.glucentralservices.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import csdk.glucentralservices.network.NetworkResponse;
import csdk.glucentralservices.network.NetworkUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidPlatformTest.NativeSdk.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which Robolectric's Conscrypt provider breaks
public class AndroidPlatformTest {

    /** Stands in for the native SDK: each callback is queued as "name callback values... thread". */
    @Implements(AndroidPlatform.class)
    public static class NativeSdk {
        /**
         * Static, so every shadowed callback feeds one queue that tests block on with a timeout.
         */
        static final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

        @Implementation
        protected void onHTTPResponse(long nativeCallback, int responseCode, String responseBody) {
            // The thread is recorded so a test can check the callback did not run on the caller's
            // thread.
            calls.add(new Object[] {"http", nativeCallback, responseCode, responseBody, Thread.currentThread()});
        }

        @Implementation
        protected void onTimerEvent(long nativeCallback) {
            calls.add(new Object[] {"timer", nativeCallback});
        }

        @Implementation
        protected void onDeviceIdentities(long nativeCallback, String[] identities) {
            calls.add(new Object[] {"ids", nativeCallback, identities});
        }
    }

    /** A device whose Play services give an advertising id. */
    @Implements(AdvertisingIdClient.class)
    public static class PlayServices {
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            // The false argument is the limit-ad-tracking flag of the returned info.
            return new AdvertisingIdClient.Info("gaid-1", false);
        }
    }

    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidPlatform platform = new AndroidPlatform(app);

    @BeforeClass
    public static void startStub() throws Exception {
        server = new StubServer();
        // Makes every HttpsURLConnection in this JVM trust the stub's certificate; it is set once
        // for the class.
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.sslContext().getSocketFactory());
    }

    @AfterClass
    public static void stopStub() {
        server.close();
    }

    private static Object[] nextCall() throws InterruptedException {
        Object[] call = NativeSdk.calls.poll(10, TimeUnit.SECONDS);
        assertTrue("no native callback", call != null);
        return call;
    }

    @Test
    public void networkUtilsChecksTheConnectionAndSendsRequests() throws Exception {
        // The connectivity manager reports a network by default, and clearing the active network
        // info makes the check return false.
        assertTrue(NetworkUtils.isConnectionAvailable(app));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isConnectionAvailable(app));

        NetworkResponse get = NetworkUtils.sendRequest("GET", server.echoUrl, Collections.singletonMap("X-Id", "7"), null);
        assertEquals(200, get.code);
        // The echo body starts with the request line and lists headers one per line, with the
        // header name cased as X-id.
        assertTrue(get.body, get.body.startsWith("GET /echo\n") && get.body.contains("X-id: 7\n"));
        NetworkResponse post = NetworkUtils.sendRequest("POST", server.echoUrl, Collections.<String, String>emptyMap(), "hello");
        assertEquals(200, post.code);
        // A POST body follows the headers after a blank line.
        assertTrue(post.body, post.body.startsWith("POST /echo\n") && post.body.endsWith("\n\nhello"));
        NetworkResponse delete = NetworkUtils.sendRequest("DELETE", server.echoUrl, Collections.<String, String>emptyMap(), null);
        // A 405 still yields its error body and no exception, so HTTP errors are reported through
        // the code and body.
        assertEquals(405, delete.code);
        assertEquals("GET or POST only", delete.body);
        assertNull(delete.exception);
        // A HEAD answer has no body, which comes back as an empty string rather than null.
        NetworkResponse emptyError = NetworkUtils.sendRequest("HEAD", server.echoUrl, Collections.<String, String>emptyMap(), null);
        assertEquals(405, emptyError.code);
        assertEquals("", emptyError.body);

        URL closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = new URL("https://127.0.0.1:" + socket.getLocalPort() + "/");
        }
        NetworkResponse refused = NetworkUtils.sendRequest("GET", closed, Collections.<String, String>emptyMap(), null);
        // A refused connection gives code -1, a null body and the ConnectException itself.
        assertEquals(-1, refused.code);
        assertNull(refused.body);
        assertTrue(refused.exception instanceof ConnectException);
    }

    @Test
    public void httpRequestsAnswerThroughTheNativeCallbackOffTheCallersThread() throws Exception {
        // Headers are passed as a flat name, value array, and the int callback id 42 comes back as
        // the long 42.
        platform.sendHTTPRequest(server.echoUrl.toString(), "POST", new String[] {"X-Sdk", "csdk"}, "body", 42);
        Object[] call = nextCall();
        assertEquals("http", call[0]);
        assertEquals(42L, call[1]);
        assertEquals(200, call[2]);
        assertTrue((String) call[3], ((String) call[3]).contains("X-sdk: csdk\n") && ((String) call[3]).endsWith("body"));
        assertNotSame(Thread.currentThread(), call[4]);

        try {
            // A malformed URL throws on the calling thread, and no callback follows within 200 ms.
            platform.sendHTTPRequest("not a url", "GET", null, null, 43);
            fail("a malformed URL must throw to the caller");
        } catch (MalformedURLException expected) {
            assertNull(NativeSdk.calls.poll(200, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    public void timerEventsFireAfterTheDelayAndNoneAfterDestroy() throws Exception {
        long start = System.nanoTime();
        // The event for callback 7 fires no earlier than 100 ms after scheduling.
        platform.scheduleEvent(100, 7);
        assertArrayEquals(new Object[] {"timer", 7L}, nextCall());
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(100));

        platform.scheduleEvent(200, 8);
        // destroy cancels the pending 200 ms event: nothing arrives within 500 ms, and scheduling
        // afterwards throws IllegalStateException.
        platform.destroy();
        assertNull(NativeSdk.calls.poll(500, TimeUnit.MILLISECONDS));
        try {
            platform.scheduleEvent(1, 9);
            fail("scheduling after destroy must throw");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void deviceIdentitiesHoldTheAndroidIdAndNoAdvertisingIdWithoutPlayServices() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        // Without the Play services shadow, only the Android id is reported, as a kind and value
        // pair.
        platform.getStandardDeviceIdentities(5);
        assertArrayEquals(new Object[] {"ids", 5L, new String[] {"DEVICE_ANDROID_ID", "android-1"}}, nextCall());
    }

    @Test
    @Config(shadows = PlayServices.class)
    public void deviceIdentitiesAddTheAdvertisingIdWherePlayServicesGiveOne() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        // With the shadow, the advertising id follows the Android id as a second pair.
        platform.getStandardDeviceIdentities(6);
        assertArrayEquals(new Object[] {"ids", 6L, new String[] {"DEVICE_ANDROID_ID", "android-1", "DEVICE_GAID", "gaid-1"}},
                nextCall());
    }

    @Test
    public void identityCacheAndSharedDataAreStored() {
        platform.setIdentityCache(new String[] {"a", "b"});
        String[] cache = platform.getIdentityCache();
        // Sorted before comparing, since the cache may return its strings in another order.
        java.util.Arrays.sort(cache);
        assertArrayEquals(new String[] {"a", "b"}, cache);

        // Keys are matched to the typed arrays in order: s to the string, l to the long, f to the
        // float and b to the boolean. Each is stored with its own type in the preferences file
        // read below.
        platform.updateSharedData("user", new String[] {"s", "l", "f", "b"}, new String[] {"text"}, new long[] {5L},
                new float[] {1.5f}, new boolean[] {true});
        SharedPreferences shared = app.getSharedPreferences("glushared", Context.MODE_PRIVATE);
        assertEquals("text", shared.getString("s", null));
        assertEquals(5L, shared.getLong("l", 0));
        assertEquals(1.5f, shared.getFloat("f", 0), 0);
        assertTrue(shared.getBoolean("b", false));
    }

    @Test
    public void hashesMatchKnownVectors() throws Exception {
        ByteBuffer md5 = ByteBuffer.allocate(16);
        // The digest is written into the given 16-byte buffer; MD5 of abc is a standard test
        // vector.
        platform.md5(ByteBuffer.wrap("abc".getBytes(StandardCharsets.US_ASCII)), md5);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(md5.array()));

        // RFC 4231, test case 2
        ByteBuffer mac = ByteBuffer.allocate(32);
        // Message first, key second: test case 2 uses Jefe as the key.
        platform.hmacSHA256(ByteBuffer.wrap("what do ya want for nothing?".getBytes(StandardCharsets.US_ASCII)),
                ByteBuffer.wrap("Jefe".getBytes(StandardCharsets.US_ASCII)), mac);
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843", hex(mac.array()));

        // Four bytes are one full three-byte group plus one byte, so the output is eight
        // characters ending in two padding signs, with no line break.
        assertEquals("AAEC/w==", platform.base64Encode(ByteBuffer.wrap(new byte[] {0, 1, 2, (byte) 255})));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints each byte as two lowercase hex digits; a negative byte such as (byte)
            // 255 prints as ff, not as a sign-extended value.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
