package csdk.gluapptracking;

/**
 * No-op placeholder implementation of {@link IGluAppTracking}.
 */
public class DummyGluAppTracking implements IGluAppTracking {

    @Override
    public void trackRevenueInUsd(double amountInDollars) {
        // don't do anything
    }

    @Override
    public void logEvent(String appTrackingEventName) {
        // don't do anything
    }

    /**
     * Returns an empty string, never null, matching GluAdjust when no ID is available.
     */
    @Override
    public String getAppTrackingDeviceID() {
        return "";
    }

    @Override
    public void onPause() {
        // don't do anything
    }

    @Override
    public void onResume() {
        // don't do anything
    }
}
