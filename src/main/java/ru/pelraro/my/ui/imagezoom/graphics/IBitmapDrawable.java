package ru.pelraro.my.ui.imagezoom.graphics;

import android.graphics.Bitmap;

/**
 * Adds ability to get the underlying bitmap from the drawable implementor.
 */
public interface IBitmapDrawable {

    /**
     * Gets the underlying bitmap for this instance.
     * @return the bitmap for this drawable.
     */
    Bitmap getBitmap();
}
