/*
 * Wraps one bitmap as a Drawable that stretches it into whatever bounds it is given, with a single
 * Paint holding the filtering flags, alpha and color filter. Width and height are read once in the
 * constructor, so a null bitmap gives a 0×0 drawable that draws nothing and reports itself
 * translucent.
 */
package ru.pelraro.my.ui.imagezoom.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Light drawable of one bitmap for the zoom view: it draws the bitmap into its bounds with
 * filtering and nothing else, and gives the bitmap back for saving or recycling.
 */
public class FastBitmapDrawable extends Drawable implements IBitmapDrawable {

    private final Bitmap mBitmap;
    private final Paint mPaint;
    /**
     * Fixed at construction; later changes to the bitmap's size are not seen here.
     */
    private final int mIntrinsicWidth;
    private final int mIntrinsicHeight;

    public FastBitmapDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        mIntrinsicWidth = bitmap != null ? bitmap.getWidth() : 0;
        mIntrinsicHeight = bitmap != null ? bitmap.getHeight() : 0;
        // Filtering smooths the bitmap when it is scaled; dithering reduces banding on low-depth
        // targets.
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    public FastBitmapDrawable(Resources res, Bitmap bitmap) {
        // The Resources are ignored, so no density scaling happens and the intrinsic size is the
        // bitmap's pixel size.
        this(bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        // A recycled bitmap (a page being thrown away) is not drawn.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            // A null source rect takes the whole bitmap, stretched to the bounds whatever their
            // aspect ratio.
            canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
        }
    }

    @Override
    public int getOpacity() {
        // Opaque only for a bitmap without alpha drawn at full paint alpha; setAlpha(128) makes
        // even such a bitmap translucent.
        return mBitmap != null && !mBitmap.hasAlpha() && mPaint.getAlpha() == 255
                ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }

    @Override
    public int getMinimumWidth() {
        // The minimum equals the intrinsic size, so a layout is asked for at least the bitmap's
        // pixel size.
        return mIntrinsicWidth;
    }

    @Override
    public int getMinimumHeight() {
        return mIntrinsicHeight;
    }

    public void setAntiAlias(boolean value) {
        mPaint.setAntiAlias(value);
        invalidateSelf();
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
