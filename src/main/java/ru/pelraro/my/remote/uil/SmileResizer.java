/*
 * Doubles bitmap size on screens denser than baseline. The display density is cached statically
 * after the first call.
 */
package ru.pelraro.my.remote.uil;

import android.content.Context;
import android.graphics.Bitmap;

public class SmileResizer {

    /**
     * The value -1 means the density has not been read yet.
     */
    private static float sScaleFactor = -1;

    public static Bitmap resize(Context context, Bitmap bitmap) {
        Bitmap res = bitmap;
        try {

            if (sScaleFactor == -1) {
                sScaleFactor = context.getResources().getDisplayMetrics().density;
            }

            // Any density above 1 doubles both sides, so at 1.5, a 20x20 bitmap becomes 40x40.
            if (sScaleFactor > 1) {
                int newWidth = bitmap.getWidth() * 2;
                int newHeight = bitmap.getHeight() * 2;
                res = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
            }
        } catch (Exception ignore) {
        }
        // On any exception, the input bitmap is returned unchanged.
        return res;
    }
}
