// Stand-in for the debug log of the maker's ad SDK (ru.pelraro.android.mytarget.Tracer; the SDK's
// own sources are not here). Written for this project from its callers: lines go to the Android
// log under the tag "MyTarget".
package ru.pelraro.android.mytarget;

import android.util.Log;

public final class Tracer {

    private static final String TAG = "MyTarget";

    private Tracer() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
