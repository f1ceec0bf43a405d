/*
 * Draws a row of dashes that slides across its bounds in a loop, as the indeterminate progress bar
 * for pull-to-refresh. The mUpdater Runnable advances mPosition once per frame, reposts itself
 * through scheduleSelf and invalidates. draw then passes that position through an
 * accelerate-decelerate curve to get a horizontal offset. start posts the first frame and stop
 * unschedules it. mRunning is set inside the scheduleSelf override, so every post, including each
 * repost by mUpdater, keeps the drawable marked running.
 */
package ru.pelraro.my.ui.pulltorefresh;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import ru.pelraro.my.R;

public class IndeterminateDrawable extends PtrProgressDrawable implements Animatable {

    private static final float CYCLE_LENGTH = 3f;
    /**
     * Each frame adds 0.0625/3 ≈ 0.0208, so one 1.15 wrap takes about 55 frames, roughly 0.9 s at
     * 60 fps.
     */
    private static final float OFFSET_PER_FRAME = 0.0625f / CYCLE_LENGTH;
    private static final long FRAME_DURATION = 1000 / 60;

    private float mPosition;
    private int mDashCount;
    private int mSeparatorWidth;
    private boolean mRunning;

    private Interpolator mInterpolator;

    public IndeterminateDrawable(Context context) {
        super(context);

        Resources resources = context.getResources();
        mDashCount = 3;
        mSeparatorWidth = resources.getDimensionPixelSize(R.dimen.ptr_separator_length);
        mInterpolator = new AccelerateDecelerateInterpolator();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = canvas.getClipBounds();
        final int spaceWidth = mSeparatorWidth;
        // Fits mDashCount dashes and the gaps between them into the width; for example width 300
        // and separator 10 give (300−20)/3 = 93 px dashes and a 103 px step.
        final int dashWidth = (bounds.width() - (mDashCount - 1) * spaceWidth) / mDashCount;
        final int dashLength = dashWidth + spaceWidth;
        // Positions from 1 up to the 1.15 wrap point draw as 0, which holds the dashes still for a
        // short pause between sweeps.
        float pos = mPosition < 1 ? mPosition : 0;

        // The curve output is spread over twice the width, and anything past the width is shifted
        // back by 2×width; for example width 300 and curve 0.7 give 420, which becomes −180, so
        // the dashes come in from the left.
        int offset = (int) (bounds.width() * 2 * mInterpolator.getInterpolation(pos));
        if (offset > bounds.width()) {
            offset -= bounds.width() * 2;
        }
        // Dashes fill only the bottom mStrokeWidth pixels, over a full background rectangle.
        int dashTop = bounds.bottom - mStrokeWidth;

        canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, mBgPaint);

        for (int i = 0; i < mDashCount; i++) {
            final int left = (i * dashLength + offset) + bounds.left;
            canvas.drawRect(left, dashTop, left + dashWidth, bounds.bottom, mDashPaint);
        }
    }

    private final Runnable mUpdater = new Runnable() {
        public void run() {
            mPosition += OFFSET_PER_FRAME;
            if (mPosition >= 1.15f) {
                mPosition -= 1.15f;
            }
            scheduleSelf(mUpdater, SystemClock.uptimeMillis() + FRAME_DURATION);
            invalidateSelf();
        }
    };

    @Override
    public void start() {
        if (isRunning()) {
            return;
        }

        // mRunning does not need setting here because the scheduleSelf override sets it.
        scheduleSelf(mUpdater, SystemClock.uptimeMillis() + FRAME_DURATION);
        invalidateSelf();
    }

    @Override
    public void stop() {
        if (!isRunning()) {
            return;
        }
        mRunning = false;
        unscheduleSelf(mUpdater);
    }

    @Override
    public void scheduleSelf(Runnable what, long when) {
        // stop clears this flag, and every scheduling call sets it again, including the one start
        // makes.
        mRunning = true;
        super.scheduleSelf(what, when);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }
}
