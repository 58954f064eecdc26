package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' tracker (not served): it records and sends nothing.
 */
public class Tracker {

    public void enableExceptionReporting(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }
}
