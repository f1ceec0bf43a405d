/*
 * Reports whether external storage is mounted read-write. Read-only mounts and every other storage
 * state give false.
 */
package ru.pelraro.my.util;

import android.os.Environment;

public class SdCardUtil {
    public static boolean isCardAvailable() {
        String state = Environment.getExternalStorageState();
        boolean result = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            result = false;
        }
        return result;
    }
}
