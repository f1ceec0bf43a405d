/*
 * Base class for the pull-to-refresh drawables, holding the stroke width and the two paints they
 * share. The constructor reads sizes and colours from resources. Subclasses implement draw and
 * paint the backdrop with mBgPaint and the dashes with mDashPaint. setAlpha and setColorFilter
 * affect only the dash paint, so the background colour is never faded or tinted.
 */
package ru.pelraro.my.ui.pulltorefresh;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import ru.pelraro.my.R;

public abstract class PtrProgressDrawable extends Drawable {

    protected int mStrokeWidth;
    protected Paint mDashPaint;
    protected Paint mBgPaint;

    public PtrProgressDrawable(Context context) {
        Resources resources = context.getResources();

        // The subclasses also use this width as the height of the dash band, besides the line
        // thickness.
        mStrokeWidth = resources.getDimensionPixelSize(R.dimen.ptr_stroke_width);

        mDashPaint = new Paint();
        mDashPaint.setStrokeWidth(mStrokeWidth);
        mDashPaint.setColor(resources.getColor(R.color.blue_main));
        mDashPaint.setDither(false);
        mDashPaint.setAntiAlias(false);

        mBgPaint = new Paint();
        mBgPaint.setColor(resources.getColor(R.color.background));
        mBgPaint.setDither(false);
        mBgPaint.setAntiAlias(false);
    }

    @Override
    public void setAlpha(int i) {
        mDashPaint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mDashPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as TRANSPARENT whatever draw actually paints.
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public boolean isStateful() {
        return false;
    }
}
