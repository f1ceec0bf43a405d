/*
 * Starts a BlurTask after a network image loads, so that a blurred copy appears in a second
 * ImageView. The target view is tagged with the loaded URL, and BlurTask compares against that tag
 * to discard results from earlier loads.
 */
package ru.pelraro.my.ui;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import ru.pelraro.my.remote.volley.NetworkImageView;

public class BlurImageLoadListener implements NetworkImageView.LoadListener {

    private int mRadius;
    private ImageView mBlurImageView;

    public BlurImageLoadListener(ImageView imageView, int blurRadius) {
        mBlurImageView = imageView;
        mRadius = blurRadius;
    }

    @Override
    public void onLoadSucceded(NetworkImageView view) {
        String imageUrl = view.getImageUrl();
        // The tag must be set before the task starts, because onPostExecute casts the tag to
        // String and compares it with this URL.
        mBlurImageView.setTag(imageUrl);
        BlurTask blurTask = new BlurTask(mBlurImageView, imageUrl, mRadius);
        // The drawable is cast to BitmapDrawable, so a drawable of another type throws
        // ClassCastException at this point.
        BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
        blurTask.executeParallel(drawable.getBitmap());
    }

    @Override
    public void onLoadStarted(NetworkImageView view) {
        // not used
    }

    @Override
    public void onLoadFailed(NetworkImageView view, VolleyError error) {
        // not used
    }

}
