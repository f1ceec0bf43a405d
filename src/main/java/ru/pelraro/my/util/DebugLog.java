/*
 * Thin wrapper over android.util.Log. Its debug, verbose, info and warning calls pass through only
 * while the DEBUG flag is true, and its error calls always log. The lifecycle helpers log a fixed
 * callback name under the given tag through d, so they obey the same flag.
 */
package ru.pelraro.my.util;

import android.text.TextUtils;
import android.util.Log;

public class DebugLog {

    private static final String DEFAULT_TAG = "MyWorld";
    private static final String LOG_ON_PAUSE = "onPause";
    private static final String LOG_ON_RESUME = "onResume";
    private static final String LOG_ON_DESTROY = "onDestroy";
    private static final String LOG_ON_CREATE = "onCreate";
    private static final String LOG_ON_ACTIVITY_CREATED = "onActivityCreated";
    private static final String LOG_ON_DESTROY_VIEW = "onDestroyView";
    private static final String LOG_ON_CREATE_VIEW = "onCreateView";
    /**
     * Gate checked by every d, v, i and w call and by printStackTrace.
     */
    private static boolean DEBUG;

    public static void d(String tag, String msg) {
        if (DEBUG) Log.d(tag, msg);
    }

    /**
     * The message is formatted only inside the DEBUG check, so the String.format work is skipped
     * when DEBUG is false.
     */
    public static void d(final String tag, String fmt, Object ... args) {
        if (DEBUG) Log.d(tag, String.format(fmt, args));
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (DEBUG) Log.d(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void v(String tag, String msg) {
        if (DEBUG) Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (DEBUG) Log.v(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        if (DEBUG) Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (DEBUG) Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        if (DEBUG) Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (DEBUG) Log.w(tag, msg, tr);
    }

    /**
     * Null throwables are ignored. With DEBUG the full stack trace goes to standard error.
     * Otherwise only a non-empty message is logged at debug level under the MyWorld tag, so an
     * exception without a message leaves no output.
     */
    public static void printStackTrace(Throwable e) {
        if (e != null) {
            if (DEBUG) {
                e.printStackTrace();
            } else if (!TextUtils.isEmpty(e.getMessage())) {
                Log.d(DEFAULT_TAG, "Exception: " + e.getMessage());
            }
        }
    }

    public static void safeThrow(Throwable t){
    }

    /**
     * Each lifecycle helper skips null or empty tags, which TextUtils.isEmpty treats alike.
     */
    public static void logOnCreateView(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            DebugLog.d(tag, LOG_ON_CREATE_VIEW);
        }
    }

    public static void logOnDestroyView(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            DebugLog.d(tag, LOG_ON_DESTROY_VIEW);
        }
    }

    public static void logOnActivityCreated(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            DebugLog.d(tag, LOG_ON_ACTIVITY_CREATED);
        }
    }

    public static void logOnCreate(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            DebugLog.d(tag, LOG_ON_CREATE);
        }
    }

    public static void logOnDestroy(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            DebugLog.d(tag, LOG_ON_DESTROY);
        }
    }

    public static void logOnResume(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            DebugLog.d(tag, LOG_ON_RESUME);
        }
    }

    public static void logOnPause(String tag) {
        if (!TextUtils.isEmpty(tag)) {
            DebugLog.d(tag, LOG_ON_PAUSE);
        }
    }

}
