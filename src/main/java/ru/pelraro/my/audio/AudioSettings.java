/*
 * Keeps the random and repeat playback flags and a service-launched flag in a private
 * SharedPreferences file. The two playback flags are cached in static fields: each is read from
 * storage at most once per process, on the first getter call, and each setter updates the cache
 * and storage together so later reads skip storage. The launched flag has no cache and is read
 * from storage on every call.
 */
package ru.pelraro.my.audio;

import android.content.Context;
import android.content.SharedPreferences;

public class AudioSettings {

    private static final String PREF_NAME = "audio_settings";
    private static final String KEY_RANDOM_MODE = "random_mode";
    private static final String KEY_REPEATE_MODE = "repeate_mode";
    private static final String KEY_MUSIC_SERVICE_LAUCHED = "music_service_launched";

    /**
     * False until the first getter or setter call; after that the static copy below is the value
     * returned.
     */
    private static boolean isRandomModeInitialized = false;
    private static boolean isRepeateModeInitialized = false;

    private static boolean isRandomMode = false;
    private static boolean isRepeateMode = false;

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setRandomTrackMode(Context context, boolean isRandomTrackMode) {
        isRandomModeInitialized = true;
        isRandomMode = isRandomTrackMode;
        SharedPreferences.Editor pref = getPref(context).edit();
        pref.putBoolean(KEY_RANDOM_MODE, isRandomTrackMode);
        // commit() writes synchronously on the calling thread, so the value is on disk when the
        // setter returns.
        pref.commit();
    }

    public static void setRepeateTrackMode(Context context, boolean isRepeate) {
        isRepeateModeInitialized = true;
        isRepeateMode = isRepeate;
        SharedPreferences.Editor pref = getPref(context).edit();
        pref.putBoolean(KEY_REPEATE_MODE, isRepeate);
        pref.commit();
    }

    public static boolean isRandomTrackMode(Context context) {
        if (!isRandomModeInitialized) {
            isRandomMode = getPref(context).getBoolean(KEY_RANDOM_MODE, false);
            isRandomModeInitialized = true;
        }
        return isRandomMode;
    }

    public static boolean isRepeatePlaylistMode(Context context) {
        if (!isRepeateModeInitialized) {
            isRepeateMode = getPref(context).getBoolean(KEY_REPEATE_MODE, false);
            isRepeateModeInitialized = true;
        }
        return isRepeateMode;
    }

    public static void setServiceLaunched(Context context, boolean launched) {
        SharedPreferences.Editor pref = getPref(context).edit();
        pref.putBoolean(KEY_MUSIC_SERVICE_LAUCHED, launched);
        pref.commit();
    }

    /**
     * Returns false when the flag was never written.
     */
    public static boolean isServiceLaunched(Context context) {
        return getPref(context).getBoolean(KEY_MUSIC_SERVICE_LAUCHED, false);
    }
}
