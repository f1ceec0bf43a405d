/*
 * A ViewPager that, besides horizontal paging, lets a vertical drag move the whole pager and
 * reports the drag to an OnSwipeListener. onInterceptTouchEvent decides for each gesture:
 * horizontal movement past the slop hands it to paging and turns vertical swipes off, while
 * vertical movement past three slops turns paging off and takes the touch. onTouchEvent then
 * follows the finger with translationY and, past THRESHOLD or on release, animates back to rest,
 * reporting the end if the drag went far enough. After each release, mIsSwipeEnabled returns to
 * the value from setVerticalSwipesEnabled and paging is turned back on.
 */
package ru.pelraro.my.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.core.view.MotionEventCompat;

public class VerticalSwipeableViewPager extends SuspendableViewPager {

    public interface OnSwipeListener {
        void onSwipe(float dY);
        void onSwipeEnd(float dY);
    }

    /**
     * Raw screen point that the vertical offset is measured from; it is moved when a vertical drag
     * is recognised, so the offset starts at zero.
     */
    protected PointF mStartPoint = new PointF();

    protected final int mTouchSlop;
    protected boolean mIsSwipeEnabled;
    private boolean mVerticalSwipesAllowed = true;

    protected OnSwipeListener mListener;

    /**
     * Vertical distance in raw pixels, not scaled for density, that ends a swipe.
     */
    protected static final float THRESHOLD = 200.f;
    protected static final String PROPERTY_TRANSLATION_Y = "translationY";
    protected static final long CANCEL_DURATION = 400;

    private static final int VERTICAL_TOUCH_SLOP_COEFF = 3;

    public VerticalSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mIsSwipeEnabled = true;
    }

    public void setOnSwipeListener(OnSwipeListener l) {
        mListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);

        // Only single-finger gestures are examined, and only while vertical swipes are on;
        // anything else goes straight to the pager.
        if (mIsSwipeEnabled && event.getPointerCount() == 1) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mStartPoint.x = event.getRawX();
                    mStartPoint.y = event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    float dX = mStartPoint.x - event.getRawX();
                    float dY = mStartPoint.y - event.getRawY();

                    // The horizontal test comes first and needs only one slop, so a diagonal drag
                    // usually becomes paging.
                    if (Math.abs(dX) > mTouchSlop) {
                        setPagingEnabled(true);
                        mIsSwipeEnabled = false;
                        return true;
                    }

                    if (Math.abs(dY) > mTouchSlop * VERTICAL_TOUCH_SLOP_COEFF) {
                        // With a slop of 8 px, a vertical drag is recognised after 24 px;
                        // restarting from here keeps the pager from jumping by those 24 px.
                        mStartPoint.x = event.getRawX();
                        mStartPoint.y = event.getRawY();
                        mIsSwipeEnabled = true;
                        setPagingEnabled(false);
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    break;
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Positive when the finger moved down, which is the opposite sign of the deltas in
        // onInterceptTouchEvent.
        float dY = event.getRawY() - mStartPoint.y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsSwipeEnabled) {
                    // A release short of 200 px only slides back over CANCEL_DURATION; a longer
                    // drag reports the end first.
                    if (Math.abs(dY) < THRESHOLD) {
                        cancelSwipe();
                    } else {
                        finishSwipe();
                    }
                }

                // Vertical swipes go back to the caller's setting and paging is turned on for the
                // next gesture.
                mIsSwipeEnabled = mVerticalSwipesAllowed;
                setPagingEnabled(true);
                break;

            case MotionEvent.ACTION_MOVE:
                if (mIsSwipeEnabled) {
                    // Crossing THRESHOLD mid-drag ends the swipe at once, and the rest of the
                    // gesture is then ignored.
                    if (Math.abs(dY) > THRESHOLD) {
                        finishSwipe();
                        mIsSwipeEnabled = false;
                    } else {
                        setTranslationY(dY);
                        if (mListener != null) {
                            mListener.onSwipe(dY);
                        }
                    }
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    // Continuous swipe

    private void cancelSwipe() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(VerticalSwipeableViewPager.this,
                PROPERTY_TRANSLATION_Y, 0);
        anim.setDuration(CANCEL_DURATION);
        anim.start();
    }

    private void finishSwipe() {
        if (mListener != null) {
            // The listener gets the translation reached, and then the pager animates back to rest
            // as a cancel does.
            mListener.onSwipeEnd(getTranslationY());
        }

        cancelSwipe();
    }

    // Getters/setters

    public void setVerticalSwipesEnabled(boolean enabled) {
        mVerticalSwipesAllowed = enabled;
        mIsSwipeEnabled = enabled;
    }
}
