// Stand-in for the log of the maker's service SDK (ru.pelraro.mrgservice.MRGSLog; the SDK's core
// is not here). Written for this project from its callers: lines go to the Android log under
// LOG_TAG.
package ru.pelraro.mrgservice;

import android.util.Log;

public final class MRGSLog {

    public static final String LOG_TAG = "MRGService";

    private MRGSLog() {
    }

    public static void v(String message) {
        Log.v(LOG_TAG, message);
    }

    /** A verbose line about push registration. */
    public static void vp(String message) {
        Log.v(LOG_TAG, "[push] " + message);
    }

    public static void d(String message) {
        Log.d(LOG_TAG, message);
    }

    public static void error(String message) {
        Log.e(LOG_TAG, message);
    }

    public static void error(String message, Throwable e) {
        Log.e(LOG_TAG, message, e);
    }

    /** Logs the name of the calling method. */
    public static void function() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length > 1) {
            Log.v(LOG_TAG, trace[1].getClassName() + "." + trace[1].getMethodName());
        }
    }
}
