/*
 * A background task that downscales a bitmap, blurs it with a native routine, and posts the result
 * into an ImageView. onPostExecute applies the bitmap only while the view's tag still equals the
 * URL captured at construction, so a newer load is not overwritten.
 */
package ru.pelraro.my.ui;

import android.graphics.Bitmap;
import android.widget.ImageView;

import ru.pelraro.my.remote.request.AsyncTask;
import ru.pelraro.my.util.DeviceMetrics;
import ru.pelraro.my.util.JniUtils;

public class BlurTask extends AsyncTask<Bitmap, Void, Bitmap> {

    ImageView mBlurImageView;
    String mImageUrl;
    int mRadius;


    public BlurTask(ImageView blurImageView, String imageUrl, int radius) {
        mBlurImageView = blurImageView;
        mImageUrl = imageUrl;
        mRadius = radius;
    }

    @Override
    protected Bitmap doInBackground(Bitmap... params) {
        Bitmap original = params[0];
        // Example: on a 2000x1000 display, targetSize is 400. A 1000x800 source has sourceSize
        // 1000 and factor 2.5, so it is scaled to 400x320 before blurring.
        int targetSize = Math.max(DeviceMetrics.displayHeight, DeviceMetrics.displayWidth) / 5;
        int sourceSize = Math.max(original.getWidth(), original.getHeight());
        if (targetSize < sourceSize) {
            // resize source bitmap for speedup bluring
            float factor = (float) sourceSize / (float) targetSize;
            original = Bitmap.createScaledBitmap(original,
                    (int) (original.getWidth() / factor),
                    (int) (original.getHeight() / factor), false);
        }
        // A mutable ARGB_8888 copy serves as the output buffer for the native blur, with the
        // possibly scaled original as its input.
        Bitmap bluredBitmap = original.copy(Bitmap.Config.ARGB_8888, true);
        JniUtils.blur(original, bluredBitmap, mRadius);
        return bluredBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (((String) mBlurImageView.getTag()).equals(mImageUrl)) {
            mBlurImageView.setImageBitmap(result);
        }
    }
}
