// Stand-in for com.parse.ParseObject (the Parse client, not served by any registry here). Written
// for this project from its callers. The fields are kept in the object; nothing is uploaded:
// save() only logs them.
package com.parse;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParseObject {

    private final String className;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public ParseObject(String className) {
        this.className = className;
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    public void save() throws ParseException {
        Log.d("Parse", "object not uploaded: " + className + " " + fields.keySet());
    }
}
