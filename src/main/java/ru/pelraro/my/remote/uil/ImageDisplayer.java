/*
 * Image-loader displayer that writes each bitmap straight into the wrapped ImageView. It treats a
 * 1x1 black bitmap as a failure marker and substitutes the resource image given at construction.
 * Only bitmaps that came from the network and were kept as they are get the fade-in, so cached or
 * substituted images appear at once.
 */
package ru.pelraro.my.remote.uil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows the bitmap, or the fail image in its place.
 */
public class ImageDisplayer implements BitmapDisplayer {

    private int mDuration; 
    private int mFailImageRes;
    
    public ImageDisplayer(int duration, int failImageRes) {
        mDuration = duration;
        mFailImageRes = failImageRes;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom from) {
        // Assumes the ImageAware wraps an ImageView; any other view type fails the cast.
        ImageView imageView = (ImageView) imageAware.getWrappedView();
        Bitmap result = bitmap;
        if (bitmap.getWidth() == 1 && bitmap.getHeight() == 1 && bitmap.getPixel(0, 0) == Color.BLACK) {
            // a single black pixel is replaced by the fail image
            result = BitmapFactory.decodeResource(imageView.getContext().getResources(), mFailImageRes);
        }
        imageView.setImageBitmap(result);
        // A zero or negative duration turns the fade off.
        if (mDuration > 0 && result == bitmap && from != null && from == LoadedFrom.NETWORK) {
            animate(imageView, mDuration);
        }
    }

    public void animate(ImageView imageView, int durationMillis) {
        // Fades from fully transparent to opaque over the given milliseconds.
        AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
        fadeImage.setDuration(durationMillis);
        imageView.startAnimation(fadeImage);
    }
}
