/*
 * Doubles a smile bitmap's width and height when display density exceeds 1, reading the density
 * once into a static field; on any exception the bitmap is returned as passed.
 */
package ru.pelraro.my.remote.util;

import android.content.Context;
import android.graphics.Bitmap;

public class SmileResizer {

    private static float sScaleFactor = -1f;

    public static Bitmap resize(Context context, Bitmap smileBitmap) {
        try {
            if (sScaleFactor == -1f){
                sScaleFactor = context.getResources().getDisplayMetrics().density;
            }

            if (sScaleFactor > 1f){
                smileBitmap = Bitmap.createScaledBitmap(smileBitmap, smileBitmap.getWidth()*2, smileBitmap.getHeight()*2, false);
            }
        } catch (Exception e) {
        }
        return smileBitmap;
    }
}
