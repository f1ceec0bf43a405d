package ru.pelraro.my.util;

import org.json.JSONObject;

/**
 * Lenient readers for API fields that come either as numbers or as strings.
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * A number, or a string holding one ("123" or "123.0"); 0 when the field is missing, null,
     * empty or not a number.
     */
    public static long getLong(JSONObject json, String name) {
        Object value = json.opt(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.length() > 0) {
                try {
                    return Long.parseLong(text);
                } catch (NumberFormatException e) {
                    try {
                        return (long) Double.parseDouble(text);
                    } catch (NumberFormatException ignored) {
                        // not a number
                    }
                }
            }
        }
        return 0;
    }

    /**
     * The field as a string, or null when it is missing or JSON null.
     */
    public static String getStringOrNull(JSONObject json, String name) {
        if (json.isNull(name)) {
            return null;
        }
        return json.optString(name, null);
    }
}
