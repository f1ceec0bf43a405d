/*
 * Picks the URL to load from a low-resolution and a high-resolution address. It prefers whatever
 * the Volley cache already holds and otherwise chooses by connection type.
 */
package ru.pelraro.my.remote.volley;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.Cache;

import ru.pelraro.my.remote.util.FiledUtil;
import ru.pelraro.my.util.ConnectionUtils;

public class MultiResImageView extends NetworkImageView {
    private String mHighResImageUrl;

    private boolean mCropped = true;


    public MultiResImageView(Context context) {
        super(context);
    }

    public MultiResImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiResImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getImageUrl() {
        Cache cache = VolleySingleton.getRequestQueue().getCache();

        String url = super.getImageUrl();

        // Order of choice: the raw high-res URL if cached, then the raw low-res URL if cached.
        // Otherwise, online takes the sized high-res URL only on Wi-Fi and when one is set, and
        // offline takes the sized high-res URL if cached, else the sized low-res one.
        if (cache.get(mHighResImageUrl) != null) {
            url = mHighResImageUrl;
        } else if (cache.get(url) == null) {
            if (ConnectionUtils.isConnected()) {
                if (ConnectionUtils.isConnectedWifi() && mHighResImageUrl != null) {
                    url = FiledUtil.buildFiledUrl(mHighResImageUrl, getWidth(), getHeight(), mCropped);
                } else {
                    url = FiledUtil.buildFiledUrl(url, getWidth(), getHeight(), mCropped);
                }
            } else {
                String filedHighRes = FiledUtil.buildFiledUrl(mHighResImageUrl, getWidth(), getHeight(), mCropped);
                if (mHighResImageUrl != null && cache.get(filedHighRes) != null) {
                    url = filedHighRes;
                } else {
                    url = FiledUtil.buildFiledUrl(url, getWidth(), getHeight(), mCropped);
                }
            }
        }

        return url;
    }

    public String getHighResImageUrl() {
        return mHighResImageUrl;
    }

    public void setHighResImageUrl(String imageUrl) {
        mHighResImageUrl = imageUrl;
        // Reloads at once, since getImageUrl may now resolve to a different URL.
        loadImageIfNecessary(false);
    }

    public void setImageUrls(String imageUrlLowRes, String imageHighRes) {
        // The high-res URL is stored first so the load started by setImageUrl already sees it.
        mHighResImageUrl = imageHighRes;
        setImageUrl(imageUrlLowRes);
    }

    public boolean isCropped() {
        return mCropped;
    }

    public void setCropped(boolean cropped) {
        // Starts no reload; the flag is used at the next load attempt.
        mCropped = cropped;
    }
}
