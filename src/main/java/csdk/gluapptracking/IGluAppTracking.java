package csdk.gluapptracking;

/**
 * Interface to GLU's app tracking. Includes app revenue tracking and event logging.
 */
public interface IGluAppTracking {
    /**
     * Track how much revenue an event has.
     * @param amountInDollars The amount of the transaction in US Dollars
     */
    void trackRevenueInUsd(double amountInDollars);

    /**
     * Track various app logging events, as mapped in <pre>csdk.gluAppTracking.adjust.eventMapping</pre>
     */
    void logEvent(String appTrackingEventName);

    /**
     * The app tracking device ID is the ID used by app tracking.
     * @return The app tracking device identifier associated with this device
     */
    String getAppTrackingDeviceID();

    /**
     * Call from the Activity's onPause() method in order to keep track of sessions.
     */
    void onPause();

    /**
     * Call from the Activity's onResume() method in order to keep track of sessions.
     */
    void onResume();
}
