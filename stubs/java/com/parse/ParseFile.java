// Stand-in for com.parse.ParseFile (the Parse client, not served by any registry here). Written
// for this project from its callers. Nothing is uploaded: save() only logs the file's size.
package com.parse;

import android.util.Log;

public class ParseFile {

    private final String name;
    private final byte[] data;

    public ParseFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public void save() throws ParseException {
        Log.d("Parse", "file not uploaded: " + name + " (" + data.length + " bytes)");
    }
}
