// Stand-in for the screen tracker of the maker's stats package (ru.pelraro.mystats), which sends
// screen views to an analytics service. Written for this project from its caller. Nothing is
// sent: each screen view goes to the log (tag "GoogleAnalyticsTracker").
package ru.pelraro.mystats;

import android.content.Context;
import android.util.Log;

public final class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";
    private static GoogleAnalyticsTracker sInstance;

    private GoogleAnalyticsTracker() {
    }

    public static synchronized GoogleAnalyticsTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalyticsTracker();
        }
        return sInstance;
    }

    public void sendScreenView(String screenName) {
        Log.d(TAG, "screen: " + screenName);
    }
}
