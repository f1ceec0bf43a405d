// Stand-in for the report sender of the maker's ad SDK (ru.pelraro.android.mytarget.core.async;
// not here). Written for this project from its callers (the rb parsers). No host is reached: a
// parse error report is only logged.
package ru.pelraro.android.mytarget.core.async;

import android.content.Context;

import ru.pelraro.android.mytarget.Tracer;

public final class Sender {

    private Sender() {
    }

    public static void addMessage(String message, String source, int level, String exceptionName,
            String url, Context context) {
        Tracer.d("report (not sent), level " + level + " from " + source + ": " + message
                + (exceptionName != null ? " [" + exceptionName + "]" : "") + " url: " + url);
    }
}
