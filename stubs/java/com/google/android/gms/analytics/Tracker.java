// Stand-in for Google Analytics' Tracker: send() keeps the hit, with the tracking id ("&tid") and the
// current screen name ("&cd"), in GoogleAnalytics.getSentHits().
package com.google.android.gms.analytics;

import java.util.HashMap;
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

    public void enableAdvertisingIdCollection(boolean enabled) {
        // No advertising id exists here.
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        if (screenName != null)
            hit.put("&cd", screenName);
        GoogleAnalytics.sentHits.add(hit);
    }
}
