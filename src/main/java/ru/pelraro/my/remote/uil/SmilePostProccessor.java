/*
 * Bitmap post-processor that doubles both dimensions of each image on screens whose scale factor
 * exceeds 1, using unfiltered scaling so pixel edges stay sharp. A null or recycled input yields
 * null, and if scaling throws, the original bitmap is returned.
 */
package ru.pelraro.my.remote.uil;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import ru.pelraro.my.util.DeviceMetrics;

public class SmilePostProccessor implements BitmapProcessor {
    @Override
    public Bitmap process(Bitmap bitmap) {
        Bitmap result = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            result = bitmap;
            try {
                if (DeviceMetrics.displayScaleFactor > 1) {
                    int width = 2 * bitmap.getWidth();
                    int height = 2 * bitmap.getHeight();
                    result = Bitmap.createScaledBitmap(bitmap, width, height, false);
                }
            } catch (Exception e) {
                result = bitmap;
            }
        }
        return result;
    }
}
