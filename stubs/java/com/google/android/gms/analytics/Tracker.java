package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics' tracker: each hit is logged under tag "Tracker" with the
 * current screen name, and nothing is sent.
 */
public class Tracker {
    private final String mTrackingId;
    private String mScreenName;
    private boolean mAutoActivityTracking;
    private boolean mExceptionReporting;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        mAutoActivityTracking = enabled;
    }

    public void enableExceptionReporting(boolean enabled) {
        mExceptionReporting = enabled;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", "id=" + mTrackingId + " screen=" + mScreenName + " " + hit);
    }
}
