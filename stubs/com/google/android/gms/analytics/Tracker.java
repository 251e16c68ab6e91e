// Stand-in for the analytics SDK's Tracker: logs each hit with its screen name and records it in GoogleAnalytics.sentScreens.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        // Nothing is sent over the network, unlike the SDK's Tracker.
        Log.i("GoogleAnalytics", trackingId + " " + params.get("&t") + ": " + screenName);
        GoogleAnalytics.sentScreens.add(screenName);
    }
}
