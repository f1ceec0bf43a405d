// Stand-in for com.flurry.android.FlurryAgent (Flurry analytics, not served by any registry
// here). Written for this project from its callers. Nothing is sent: each event goes to the log
// (tag "FlurryAgent").
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null);
    }

    /** parameters may be null. */
    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "event: " + eventId + (parameters != null ? " " + parameters : ""));
    }
}
