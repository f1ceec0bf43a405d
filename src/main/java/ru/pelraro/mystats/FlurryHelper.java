/*
 * Packs alternating string arguments into a parameter map and forwards it, with the event name, to
 * FlurryAgent.logEvent.
 */
package ru.pelraro.mystats;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper {
    // params are alternating key/value pairs; pairs with a null key or value are skipped
    public static void logEvent(String event, String... params) {
        Map<String, String> map = null;
        // With null params or fewer than two of them, the map stays null and is passed as null.
        if (params != null && params.length > 1) {
            map = new HashMap<>();
            // Integer division drops an unpaired last element: five params give two pairs.
            int pairs = params.length / 2;
            for (int i = 0; i < pairs; ++i) {
                int keyIndex = i * 2;
                int valueIndex = keyIndex + 1;
                if (valueIndex >= params.length) continue;
                String key = params[keyIndex];
                String value = params[valueIndex];
                if (key != null && value != null) {
                    map.put(key, value);
                }
            }
        }
        FlurryAgent.logEvent(event, map);
    }
}
