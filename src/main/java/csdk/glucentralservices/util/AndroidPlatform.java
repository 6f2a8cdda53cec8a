/*
 * Bridges a native SDK to Android services: HTTP requests, delayed timer events, device
 * identifiers, preference-backed storage, MD5, HMAC-SHA256 and Base64. Native code passes an
 * opaque callback handle into each asynchronous method, and the result goes back through the
 * matching native method with that handle. HTTP and identity lookups each run on a new thread,
 * while timer events share one timer thread. Two private preference files hold cached identities
 * and shared key-value data. Calling destroy cancels the timer, so later scheduling calls fail.
 */
package csdk.glucentralservices.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import csdk.glucentralservices.AndroidUtils;
import csdk.glucentralservices.network.NetworkResponse;
import csdk.glucentralservices.network.NetworkUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements a set of multiplatform SDK callbacks. These are required by the
 * SDK to manage timers, to set persistent key-value state, cache identities,
 * calculate various hashes, and to send network requests.
 * <p>
 * Asynchronous results are returned through native callback functions.
 * </p>
 */
public class AndroidPlatform {

    private static final String SHARED_PREFS_SDK_DATA = "glucentralservices";
    private static final String SHARED_PREFS_SHARED_DATA = "glushared";

    /**
     * Application context, held so that background threads never keep a shorter-lived context
     * alive.
     */
    private final Context context;
    private final SharedPreferences sdkData;
    private final SharedPreferences sharedData;

    /**
     * One timer thread runs every scheduled event in turn, so a slow callback delays the ones
     * after it.
     */
    private final Timer timer;

    public AndroidPlatform(Context context) {
        this.context = context.getApplicationContext();

        this.sdkData = context.getSharedPreferences(SHARED_PREFS_SDK_DATA, Context.MODE_PRIVATE);
        this.sharedData = context.getSharedPreferences(SHARED_PREFS_SHARED_DATA, Context.MODE_PRIVATE);
        this.timer = new Timer("GluCentralServices-AndroidPlatform");
    }

    public void destroy() {
        timer.cancel();
    }

    /**
     * The URL is parsed on the caller's thread, so a malformed URL throws here rather than inside
     * the background thread.
     */
    public void sendHTTPRequest(String url, final String method, String[] flatHeaders, final String body,
                                final long nativeCallback) throws MalformedURLException {

        final URL requestUrl = new URL(url);
        final Map<String, String> headers = new HashMap<>();

        // Headers arrive flattened as name/value pairs.
        if (flatHeaders != null) {
            // Pairs are read as name then value, so ["Accept", "text/plain"] maps Accept to
            // text/plain.
            for (int i = 0; i < flatHeaders.length; i += 2) {
                headers.put(flatHeaders[i], flatHeaders[i + 1]);
            }
        }

        runAsync(new Runnable() {
            @Override
            public void run() {
                NetworkResponse resp = NetworkUtils.sendRequest(method, requestUrl, headers, body);
                onHTTPResponse(nativeCallback, resp.code, resp.body);
            }
        });
    }

    /**
     * Throws IllegalStateException once destroy has cancelled the timer, and
     * IllegalArgumentException for a negative delay.
     */
    public void scheduleEvent(long msFromNow, final long nativeCallback) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                onTimerEvent(nativeCallback);
            }
        };

        timer.schedule(task, msFromNow);
    }

    /**
     * Builds a flat list of label and value pairs; the advertising ID pair is added only when a
     * value is found.
     */
    public void getStandardDeviceIdentities(final long nativeCallback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                List<String> list = new ArrayList<>();

                list.add("DEVICE_ANDROID_ID");
                list.add(AndroidUtils.getAndroidID(context));

                String gaid = AndroidUtils.getAdvertisingID(context);
                if (gaid != null) {
                    list.add("DEVICE_GAID");
                    list.add(gaid);
                }

                String[] ret = new String[list.size()];
                onDeviceIdentities(nativeCallback, list.toArray(ret));
            }
        });
    }

    /**
     * Returns only keys stored with the integer value 1, which is how setIdentityCache marks them;
     * entries of any other type or value are skipped.
     */
    public String[] getIdentityCache() {
        List<String> cache = new ArrayList<>();

        for (Map.Entry<String, ?> kv : this.sdkData.getAll().entrySet()) {
            if (kv.getValue().equals(1)) {
                cache.add(kv.getKey());
            }
        }

        String[] ret = new String[cache.size()];
        return cache.toArray(ret);
    }

    /**
     * apply writes to disk in the background, but getAll sees the new entries as soon as it
     * returns.
     */
    public void setIdentityCache(String[] identities) {
        SharedPreferences.Editor edit = sdkData.edit();

        for (String id : identities) {
            edit.putInt(id, 1);
        }

        edit.apply();
    }

    /**
     * Keys are used in one sequence across the typed arrays: strings, then longs, then floats,
     * then booleans. For example, keys [a, b, c] with strVals [x], i64Vals [5] and boolVals [true]
     * store a=x, b=5 and c=true.
     */
    public void updateSharedData(String userID, String[] keys, String[] strVals, long[] i64Vals,
                                 float[] f32Vals, boolean[] boolVals) {
        SharedPreferences.Editor edit = sharedData.edit();
        int vi = 0;

        if (strVals != null) {
            for (String v : strVals) {
                edit.putString(keys[vi++], v);
            }
        }

        if (i64Vals != null) {
            for (long v : i64Vals) {
                edit.putLong(keys[vi++], v);
            }
        }

        if (f32Vals != null) {
            for (float v : f32Vals) {
                edit.putFloat(keys[vi++], v);
            }
        }

        if (boolVals != null) {
            for (boolean v : boolVals) {
                edit.putBoolean(keys[vi++], v);
            }
        }

        edit.apply();
    }

    /**
     * Reads buf from its position to its limit in 1 KB chunks, advancing it, and writes the
     * 16-byte MD5 digest at the current position of digest.
     */
    public void md5(ByteBuffer buf, ByteBuffer digest) throws NoSuchAlgorithmException {
        byte[] bytes = new byte[1024];
        MessageDigest md = MessageDigest.getInstance("MD5");

        while (buf.remaining() > 0) {
            int len = Math.min(bytes.length, buf.remaining());
            buf.get(bytes, 0, len);

            md.update(bytes, 0, len);
        }

        byte[] digestBytes = md.digest();
        digest.put(digestBytes);
    }

    public void hmacSHA256(ByteBuffer buf, ByteBuffer key, ByteBuffer signature) throws GeneralSecurityException {
        int keySize = key.remaining();
        // The scratch array holds the key first and is then reused for message chunks. The Mac is
        // initialised before the array is overwritten.
        byte[] bytes = new byte[Math.max(1024, keySize)];
        readAllBytes(key, bytes);

        SecretKeySpec keySpec = new SecretKeySpec(bytes, 0, keySize, "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keySpec);

        while (buf.remaining() > 0) {
            int len = Math.min(bytes.length, buf.remaining());
            buf.get(bytes, 0, len);

            mac.update(bytes, 0, len);
        }

        // doFinal writes the 32-byte HMAC at the start of the scratch array, and only those bytes
        // go into signature.
        mac.doFinal(bytes, 0);
        signature.put(bytes, 0, 32);
    }

    public String base64Encode(ByteBuffer buf) {
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);

        // NO_WRAP keeps the output on a single line with no line breaks.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private native void onHTTPResponse(long nativeCallback, int responseCode, String responseBody);

    private native void onTimerEvent(long nativeCallback);

    private native void onDeviceIdentities(long nativeCallback, String[] identities);

    private static void readAllBytes(ByteBuffer buf, byte[] bytes) {
        buf.get(bytes, 0, buf.remaining());
    }

    /**
     * Starts a new thread on every call, with no pooling or limit on how many run at once.
     */
    private void runAsync(Runnable fn) {
        new Thread(fn).start();
    }
}
