/*
 * Image-loader listener that ties one ProgressBar to a load: the bar is shown when loading starts
 * and hidden again on success or failure.
 */
package ru.pelraro.my.remote.uil;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class DefaultLoadingListener implements ImageLoadingListener {

    /**
     * Owned by the caller; this listener only switches it between VISIBLE and GONE.
     */
    private ProgressBar mProgressBar;

    public DefaultLoadingListener(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

}
