// Stand-in for Google Analytics' GoogleAnalytics: nothing is sent anywhere; every hit a Tracker
// sends is kept in getSentHits(), oldest first, so a run can see what was sent.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    static final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public static List<Map<String, String>> getSentHits() {
        return sentHits;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
