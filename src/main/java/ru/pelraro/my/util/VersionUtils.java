/*
 * Reads the app's version name and code from the PackageManager through the application instance,
 * builds a User-Agent from them, compares dotted version strings numerically, and checks the
 * platform level and system-app flags.
 */
package ru.pelraro.my.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import ru.pelraro.my.MyWorldApp;

public class VersionUtils {
    private static final String TAG = "VersionUtils";

    private VersionUtils() {
    }

    /**
     * Returns "Unknown" when the package lookup fails, just as getVersionCode returns -1.
     */
    public static String getVersionName() {
        try {
            Context context = MyWorldApp.getInstance();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.e(TAG, "Package name not found", e);
            return "Unknown";
        }
    }

    public static int getVersionCode() {
        try {
            Context context = MyWorldApp.getInstance();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.e(TAG, "Package name not found", e);
            return -1;
        }
    }

    public static boolean lessThan(String sdk1, String sdk2) throws NumberFormatException {
        int[] nversion = new int[3];
        int[] nnversion = new int[3];
        String[] version = sdk1.split("\\.", 3);
        String[] newversion = sdk2.split("\\.", 3);
        for (int i = 0; i < 3; i++) {
            if (i < version.length)
                nversion[i] = Integer.parseInt(version[i]);
            else
                nversion[i] = 0;
            if (i < newversion.length)
                nnversion[i] = Integer.parseInt(newversion[i]);
            else
                nnversion[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            if (nversion[i] < nnversion[i])
                return true;
            if (nversion[i] > nnversion[i])
                return false;
        }
        return false;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Returns a User-Agent string of the form
     * [native default user-agent] mmMobileClient v[version]/[buildno]
     *
     * @return the user agent
     */
    public static String getUserAgent() {
        // A null http.agent property is concatenated as the text "null".
        return System.getProperty("http.agent")
                + " mmMobileClient v"
                + getVersionName() + "/" + getVersionCode();
    }

    public static boolean isSystemApp() {
        int flags = MyWorldApp.getInstance().getApplicationInfo().flags;
        // Counts both preinstalled system apps and updated system apps as system apps.
        boolean isSystemApp = (flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
                (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        
        if (isSystemApp) {
            DebugLog.v(TAG, "!!! IS SYSTEM APP");
        }
        
        return isSystemApp;
    }
}
