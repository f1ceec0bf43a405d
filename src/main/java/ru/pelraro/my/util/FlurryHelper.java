/*
 * Logs a named Flurry event, reading the varargs as alternating key and value strings.
 */
package ru.pelraro.my.util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper {

    public static void logEvent(String eventName, String... params) {
        Map<String, String> paramsMap = null;
        // With fewer than two params the map stays null and the event is logged without
        // parameters.
        if (params != null && params.length > 1) {
            paramsMap = new HashMap<String, String>();
            // An odd trailing item is ignored; five params give two pairs and drop params[4].
            final int pairsCount = params.length / 2;
            for (int i = 0; i < pairsCount; ++i) {
                if (i * 2 + 1 < params.length) {
                    String key = params[i * 2];
                    String value = params[i * 2 + 1];
                    // A pair whose key or value is null is skipped.
                    if (key != null && value != null) {
                        paramsMap.put(key, value);
                    }
                }
            }
        }
        FlurryAgent.logEvent(eventName, paramsMap);
    }
}
