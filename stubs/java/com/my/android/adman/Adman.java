// Stand-in for com.my.android.adman.Adman (an ads SDK, not served by any registry here). Written
// for this project from its caller, the service SDK's MRGSAdman. No ad network is reached: every
// load answers "no ad" (no banner loaded) to the listener, on the main thread; there is nothing
// to show.
package com.my.android.adman;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Adman {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdmanParams params;
    private AdmanListener listener;
    private boolean destroyed;

    public Adman(Context context) {
    }

    public void init(AdmanParams params) {
        this.params = params;
    }

    public void setListener(AdmanListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && !destroyed) {
                    listener.onLoadComplete(0, new String[0]);
                }
            }
        });
    }

    /** Nothing was loaded, so nothing is shown. */
    public void start(String format) {
        Log.d("Adman", "no ad to show: " + format);
    }

    public void stop() {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
