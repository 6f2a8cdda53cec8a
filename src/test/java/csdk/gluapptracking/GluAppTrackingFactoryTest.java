/*
 * Checks how the app-tracking factory picks a tracker from a JSON config and, for the
 * Adjust-backed tracker, what reaches the Adjust SDK. A package handler registered with
 * AdjustFactory collects the packages the SDK would send, so the test reads event tokens and
 * revenue without network traffic. A disabled flag or a missing app token gives the no-op tracker,
 * and a token with an empty event mapping is refused.
 */
package csdk.gluapptracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.ResponseData;
import com.adjust.sdk.SessionParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GluAppTrackingFactoryTest {

    /** Takes the packages that the Adjust SDK would send to its servers. */
    static class Packages implements IPackageHandler {
        /**
         * Blocking queues, so the test can wait with a timeout for packages and sending changes
         * that arrive after the tracking call returns.
         */
        final BlockingQueue<ActivityPackage> added = new LinkedBlockingQueue<>();
        final BlockingQueue<String> sending = new LinkedBlockingQueue<>();

        public void init(IActivityHandler handler, Context context, boolean startsSending) { }
        public void addPackage(ActivityPackage activityPackage) { added.add(activityPackage); }
        public void sendFirstPackage() { }
        public void sendNextPackage(ResponseData responseData) { }
        public void closeFirstPackage(ResponseData responseData, ActivityPackage activityPackage) { }
        public void pauseSending() { sending.add("pause"); }
        public void resumeSending() { sending.add("resume"); }
        public void updatePackages(SessionParameters sessionParameters) { }
        public void teardown(boolean deleteState) { }

        Map<String, String> nextEvent() throws InterruptedException {
            // Skips packages of other kinds until an event arrives; returns null once 10 seconds
            // pass with nothing new.
            for (ActivityPackage p; (p = added.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (p.getActivityKind() == ActivityKind.EVENT) {
                    return p.getParameters();
                }
            }
            return null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final GluAppTrackingFactory factory = new GluAppTrackingFactory(app);

    @Test
    public void disabledOrTokenlessConfigsGiveTheNoOpTrackerAndAnEmptyMappingIsRefused() {
        String token = "\"csdk.gluAppTracking.adjust.appToken\": \"abcdefghijkl\"";
        // The disabled flag wins even when an app token is present.
        assertTrue(factory.createAppTracking("{\"csdk.disabled.gluAppTracking\": true, " + token + "}")
                instanceof DummyGluAppTracking);
        assertTrue(factory.createAppTracking("{\"csdk.gluAppTracking.adjust.eventMapping\": {\"a\": \"abc123\"}}")
                instanceof DummyGluAppTracking);
        try {
            // A token with an empty mapping throws instead of falling back to the no-op tracker.
            factory.createAppTracking("{" + token + ", \"csdk.gluAppTracking.adjust.eventMapping\": {}}");
            fail("a token with an empty mapping must be refused");
        } catch (IllegalArgumentException expected) {
            assertEquals("Adjust event mapping is empty.", expected.getMessage());
        }
    }

    @Test
    public void aTokenAndMappingGiveGluAdjustReportingThroughAdjust() throws Exception {
        // what src/main/AndroidManifest.xml asks for; Adjust refuses to start without INTERNET
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Packages packages = new Packages();
        AdjustFactory.setPackageHandler(packages);

        IGluAppTracking tracking = factory.createAppTracking("{\"csdk.gluAppTracking.adjust.appToken\": \"abcdefghijkl\","
                + " \"csdk.gluAppTracking.adjust.eventMapping\": {\"level_up\": \"lvl001\", \"purchase\": \"buy001\"}}");
        assertTrue(tracking instanceof GluAdjust);
        // An event with no mapping sends nothing, which is why the first event package read is the
        // level_up one with token lvl001.
        tracking.logEvent("not_mapped");
        tracking.logEvent("level_up");
        // Revenue is sent as an event under the purchase mapping's token, buy001, with the amount
        // written to five decimals, 1.99000, and currency USD.
        tracking.trackRevenueInUsd(1.99);

        Map<String, String> event = packages.nextEvent();
        assertEquals("lvl001", event.get("event_token"));
        assertNull(event.get("revenue"));
        Map<String, String> revenue = packages.nextEvent();
        assertEquals("buy001", revenue.get("event_token"));
        assertEquals("1.99000", revenue.get("revenue"));
        assertEquals("USD", revenue.get("currency"));
        // No device id is available in this environment, and the tracker reports it as an empty
        // string.
        assertEquals("", tracking.getAppTrackingDeviceID());

        // Drops any pause or resume queued during startup, so the next polls see only what onPause
        // and onResume cause.
        packages.sending.clear();
        tracking.onPause();
        assertEquals("pause", packages.sending.poll(10, TimeUnit.SECONDS));
        tracking.onResume();
        assertEquals("resume", packages.sending.poll(10, TimeUnit.SECONDS));
    }
}
