// Stand-in for the JSON helper of the maker's service SDK (ru.pelraro.mrgservice.MRGSJson; the
// SDK's core is not here). Written for this project from its callers, over org.json: objects
// become MRGSMap, arrays MRGSList, numbers stay as org.json reads them (Integer, Long, Double).
package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

public final class MRGSJson {

    private MRGSJson() {
    }

    /** Returns null when the text is not a JSON object. */
    public static MRGSMap mapWithString(String json) {
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            MRGSLog.error("Fail to parse JSON: " + json, e);
            return null;
        }
    }

    /** Null values are left out. */
    public static String stringWithMap(MRGSMap map) {
        try {
            return toJson(map).toString();
        } catch (JSONException e) {
            MRGSLog.error("Fail to write JSON", e);
            return null;
        }
    }

    private static MRGSMap toMap(JSONObject object) throws JSONException {
        MRGSMap map = new MRGSMap();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            MRGSList list = new MRGSList();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static JSONObject toJson(Map<?, ?> map) throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        }
        return object;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Map) {
            return toJson((Map<?, ?>) value);
        }
        if (value instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object item : (Iterable<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        return value;
    }
}
