// Stand-in for the appwall ad (com.my.target.nativeads.NativeAppwallAd; the ads
// SDK, not served by any registry here). Written for this project from its callers (AppwallHelper
// via MyWorldApp.getAppwall()). No ad network is reached: a load answers "no ad", so the wall has
// no banners, and shows/clicks of banners are only logged.
package com.my.target.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.Collections;
import java.util.List;

public class NativeAppwallAd {

    private static final String TAG = "NativeAppwallAd";

    public interface AppwallAdListener {
        void onLoad(NativeAppwallAd ad);

        void onNoAd(String reason, NativeAppwallAd ad);

        void onClick(NativeAppwallBanner banner, NativeAppwallAd ad);
    }

    private final int mSlotId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AppwallAdListener mListener;

    public NativeAppwallAd(int slotId, Context context) {
        mSlotId = slotId;
    }

    public void setListener(AppwallAdListener listener) {
        mListener = listener;
    }

    public void load() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onNoAd(NativeAd.NO_AD, NativeAppwallAd.this);
                }
            }
        });
    }

    /** The banners of the last load; empty, as the stand-in network serves none. */
    public List<NativeAppwallBanner> getBanners() {
        return Collections.emptyList();
    }

    /** Reports that these banners were shown to the user. */
    public void handleBannersShow(List<NativeAppwallBanner> banners) {
        Log.d(TAG, "slot " + mSlotId + ": shown " + banners);
    }

    /** Reports a click on a banner. */
    public void handleBannerClick(NativeAppwallBanner banner) {
        Log.d(TAG, "slot " + mSlotId + ": clicked " + banner);
        if (mListener != null) {
            mListener.onClick(banner, this);
        }
    }
}
