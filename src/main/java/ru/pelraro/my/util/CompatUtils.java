/*
 * Holds the PendingIntent immutability flag: FLAG_IMMUTABLE from API 23 on, and zero below that.
 */
package ru.pelraro.my.util;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.os.Build;

public class CompatUtils {
    @TargetApi (Build.VERSION_CODES.M)
    public static int PENDING_INTENT_FLAG_IMMUTABLE_COMPAT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? PendingIntent.FLAG_IMMUTABLE
            : 0;
}
