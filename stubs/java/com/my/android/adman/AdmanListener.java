// Stand-in for com.my.android.adman.AdmanListener (an ads SDK, not served by any registry here).
// Written for this project from its caller, the service SDK's MRGSAdman.
package com.my.android.adman;

public interface AdmanListener {
    void onLoadComplete(int loadedBannersCount, String[] formatsWithNotification);

    void onLoadError();

    void onError();

    void onComplete();
}
