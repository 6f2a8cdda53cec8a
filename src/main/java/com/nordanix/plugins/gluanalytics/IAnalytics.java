/*
 * Declares the analytics operations: session start and stop, event logging with optional numbers
 * and data, and revenue tracking in US dollars.
 */
package com.nordanix.plugins.gluanalytics;

import java.util.Map;

public interface IAnalytics {
    void startSession(boolean appStart);
    void stopSession();
    void logEvent(String name, String st1, String st2, String st3, Long v, Long l,
                  Map<String, ? extends Object> data);
    void trackRevenueInUsd(double v, String st1, String st2, String st3, Map<String, ? extends Object> data);
}
