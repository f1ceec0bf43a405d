// Stand-in for the entry point of the maker's service SDK (ru.pelraro.mrgservice.MRGService; the
// SDK's core is not here). Written for this project from its callers: holds the application
// context, the SDK's preferences, the push icons and the activity last started. Analytics screens
// are logged only.
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class MRGService {

    private static Context sAppContext;
    private static MRGService sInstance;

    String _pushIcon = null;
    String _pushLargeIcon = null;

    private final MRGSAppFly mAppFly = new MRGSAppFly();
    private Activity mCurrentActivity;

    public static void setAppContext(Context context) {
        sAppContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static synchronized MRGService instance() {
        if (sInstance == null) {
            sInstance = new MRGService();
        }
        return sInstance;
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return sAppContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    MRGSAppFly getAppFly() {
        return mAppFly;
    }

    public void sendGAScreen(String screenName) {
        MRGSLog.v("screen: " + screenName);
    }

    public void onStart(Activity activity) {
        mCurrentActivity = activity;
    }

    public void onStop(Activity activity) {
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
        }
    }

    /** The activity started last and not yet stopped, or null. */
    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }
}
