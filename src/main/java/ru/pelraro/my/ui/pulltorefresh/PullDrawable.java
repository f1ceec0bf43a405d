/*
 * Shows pull progress as a background that rises from the bottom and a centred row of dashes that
 * widens as the level grows. The host sets the level from 0 to MAX_LEVEL. onLevelChange
 * invalidates the drawable, and draw turns the level into a fraction that sets both the background
 * height and the row width.
 */
package ru.pelraro.my.ui.pulltorefresh;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import ru.pelraro.my.R;

public class PullDrawable extends PtrProgressDrawable {

    private int mDashCount;
    private int mSeparatorWidth;
    private Interpolator mInterpolator;

    private static final int MAX_LEVEL = 10000;

    public PullDrawable(Context context) {
        super(context);

        Resources resources = context.getResources();
        mDashCount = 3;
        mSeparatorWidth = resources.getDimensionPixelSize(R.dimen.ptr_separator_length);
        mInterpolator = new LinearInterpolator();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = canvas.getClipBounds();
        final float pos = mInterpolator.getInterpolation((float)getLevel() / MAX_LEVEL);
        // This is the narrowest row. For example 3 dashes and separator 10 give 10×5 = 50, which
        // makes each dash (50−20)/3 = 10 px, as wide as a gap.
        final int dashWidthIn8 = mSeparatorWidth * (mDashCount * 2 - 1);

        final int totalWidth = bounds.width();
        int h = (int) (bounds.height() * pos);
        // Starts at x 0 instead of bounds.left, and its height grows in step with the level.
        canvas.drawRect(0, bounds.bottom - h, totalWidth, bounds.bottom, mBgPaint);

        // Grows from the narrowest row to the full width. For example width 300 at pos 0.5 gives
        // 50 + 125 = 175, and the centring offset is (300−175)/2 = 62.
        final int width = (int) (dashWidthIn8 + (bounds.width() - dashWidthIn8) * pos);
        final int lineCenter = (totalWidth - width) / 2;
        final int dashWidth = (width - (mDashCount - 1) * mSeparatorWidth) / mDashCount;
        final int dashLength = dashWidth + mSeparatorWidth;

        // Measured from the canvas top using the height, and lifted by half the stroke so the
        // whole line stays inside the bottom edge.
        final int yLine = bounds.height() - mStrokeWidth / 2;

        for (int i = 0; i < mDashCount; i++) {
            final int left = (i * dashLength) + lineCenter;
            float startX = left;
            float stopX = startX + dashWidth;
            canvas.drawLine(startX, yLine, stopX, yLine, mDashPaint);
        }
    }

    @Override
    protected boolean onLevelChange(int level) {
        invalidateSelf();
        // Returning true tells Drawable that the level changed the drawable's appearance.
        return true;
    }
}
