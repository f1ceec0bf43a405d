package ru.pelraro.my.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Display size and density, read once at class load from the system metrics and refreshed by
 * {@link #init(Context)} (the application calls it on start and on configuration changes).
 */
public final class DeviceMetrics {

    /** Display width in pixels, for the current orientation. */
    public static int displayWidth;
    /** Display height in pixels, for the current orientation. */
    public static int displayHeight;
    /** Pixels per dp: 1 on mdpi, 2 on xhdpi. */
    public static float displayScaleFactor;
    public static int densityDpi;

    static {
        update(Resources.getSystem().getDisplayMetrics());
    }

    private DeviceMetrics() {
    }

    public static void init(Context context) {
        update(context.getResources().getDisplayMetrics());
    }

    private static void update(DisplayMetrics metrics) {
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        displayScaleFactor = metrics.density;
        densityDpi = metrics.densityDpi;
    }

    /**
     * Rounds to the nearest pixel; 22 dp on xhdpi is 44 px.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * displayScaleFactor);
    }
}
