/*
 * Judges which quality labels of a clip can be offered and picks a default one. A label is offered
 * only if it is non-empty and its failure count, kept in the "video_quality" shared preferences,
 * is below 5. Below API 11, a label of "hd" or any number of 720 or more is also refused.
 */
package ru.pelraro.my.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.Map;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.util.ConnectionUtils;
import ru.pelraro.my.util.DebugLog;

public class VideoQualityManager {

    private static final int MAX_ERRORS_COUNT = 5;
    private static final int LIMIT_QUALITY = 720;
    private static final String POSTFIX = "p";
    private static final String HD_QUALITY = "hd";
    private static final String PREF_NAME = "video_quality";

    public boolean isSupportedQuality(String quality) {
        if (TextUtils.isEmpty(quality)) {
            return false;
        }
        if (!isPlayableQuality(quality)) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 11) {
            if (HD_QUALITY.equalsIgnoreCase(quality) || convertToInt(quality) >= LIMIT_QUALITY) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the "p" suffix to positive numbers, for example "480" becomes "480p"; "hd" and "0" are
     * returned unchanged.
     */
    public String modifyForUser(String quality) {
        if (convertToInt(quality) > 0) {
            return quality + POSTFIX;
        }
        return quality;
    }

    private int convertToInt(String quality) {
        // Returns -1 for any text that is not a number, so callers treat such labels as
        // non-numeric.
        int q = -1;
        try {
            q = Integer.parseInt(quality);
        } catch (NumberFormatException e) {
            DebugLog.printStackTrace(e);
        }
        return q;
    }

    public String chooseDefaultQuality(VideoClip video) {
        int qualitySelector;
        Map<String, String> urlMap = video.getUrls();
        if (ConnectionUtils.isConnectedWifi()) {
            // On wifi the last entry in the map's iteration order is picked, otherwise the first.
            // An empty map gives null.
            qualitySelector = urlMap.size() - 1;
        } else {
            qualitySelector = 0;
        }
        int i = 0;
        String result = null;
        for (Map.Entry<String, String> quality : urlMap.entrySet()) {
            if (i == qualitySelector) {
                result = quality.getKey();
                break;
            }
            i++;
        }
        return result;
    }

    public void  addUnplayableQuality(String quality) {
        if (TextUtils.isEmpty(quality)) {
            return;
        }
        SharedPreferences pref = MyWorldApp.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int count = pref.getInt(quality, 0);
        // The failure count is stored under exactly the given string and goes up by one on each
        // call.
        pref.edit().putInt(quality, ++count).commit();
    }

    private boolean isPlayableQuality(String quality) {
        if (TextUtils.isEmpty(quality)) {
            return false;
        }
        // The lookup uses the suffixed form, so "480" is checked against the count stored under
        // "480p".
        quality = modifyForUser(quality);
        SharedPreferences pref = MyWorldApp.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int count = pref.getInt(quality, 0);
        if (count >= MAX_ERRORS_COUNT) {
            return false;
        }
        return true;
    }
}
