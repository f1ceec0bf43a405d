// Stand-in for com.my.tracker.MyTracker (the launch-tracking analytics SDK, not served by any registry
// here). Written for this project from its callers. Nothing is sent: launches are counted and
// logged (tag "MyTracker").
package com.my.tracker;

import android.app.Activity;
import android.util.Log;

public final class MyTracker {

    private static final String TAG = "MyTracker";

    private static int sLaunchCount;

    private MyTracker() {
    }

    /** Records that the app was launched into this activity. */
    public static synchronized void trackLaunchManually(Activity activity) {
        sLaunchCount++;
        Log.d(TAG, "launch #" + sLaunchCount + " in " + activity.getClass().getSimpleName());
    }
}
