// Stand-in for com.my.target.nativeads.NativeAd (the ads SDK, not served by any registry
// here). Written for this project from its callers. No ad network is reached: every load answers
// "no ad" to the listener, on the main thread, as a network without an ad for the slot would.
package com.my.target.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.my.target.nativeads.banners.NativePromoBanner;

public class NativeAd {

    public static final String NO_AD = "No ad";

    public interface NativeAdListener {
        void onLoad(NativePromoBanner banner, NativeAd nativeAd);

        void onNoAd(String reason, NativeAd nativeAd);

        void onClick(NativeAd nativeAd);

        void onShow(NativeAd nativeAd);

        void onVideoComplete(NativeAd nativeAd);

        void onVideoPause(NativeAd nativeAd);

        void onVideoPlay(NativeAd nativeAd);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private NativeAdListener mListener;
    private NativePromoBanner mBanner;
    private View mRegisteredView;

    public NativeAd(int slotId, Context context) {
    }

    public void setListener(NativeAdListener listener) {
        mListener = listener;
    }

    public void load() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onNoAd(NO_AD, NativeAd.this);
                }
            }
        });
    }

    /** The loaded ad; null until an ad was loaded, which the stand-in network never does. */
    public NativePromoBanner getBanner() {
        return mBanner;
    }

    /** The view showing this ad: a click on it is the ad's click. */
    public void registerView(View view) {
        if (mRegisteredView != null && mRegisteredView != view) {
            mRegisteredView.setOnClickListener(null);
        }
        mRegisteredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(NativeAd.this);
                }
            }
        });
    }
}
