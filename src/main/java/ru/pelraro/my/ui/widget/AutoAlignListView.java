/*
 * A horizontal list that snaps to item boundaries after the user lets go. Each touch event first
 * goes to a GestureDetector set as the view's touch listener, which records drags and long presses
 * in mIsScrolled and handles flings. onTouchEvent then records the starting item on down, and on
 * up or cancel calls finishScroll to snap. mIsAutoScrolling toggles so that a fling and the up
 * event after it don't both start a snap. mAutoScrollTimeStamp marks when a snap began, so
 * isScrolling and the next touch can tell whether one is probably still running.
 */
package ru.pelraro.my.ui.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AutoAlignListView extends HListView {

    /**
     * Set by drags, long presses and extra pointers, and cleared on up or cancel and after a fling
     * snap. It decides whether an up event snaps.
     */
    private boolean mIsScrolled;
    private boolean mScrollDirectionSelected;
    private float mStartX;
    private float mStartY;
    private int mTouchSlop;
    /**
     * True when the last snap was still inside its SCROLL_DURATION window at the latest touch
     * down.
     */
    private boolean mIsAutoScrolled;
    /**
     * Set by whichever of onFling or the up handler runs first, and cleared by the other, so only
     * one snap is issued per gesture.
     */
    private boolean mIsAutoScrolling;
    private GestureDetector mGestureDetector;
    /**
     * Starts at −1, meaning no event has been seen yet.
     */
    private int mLastTouchEventAction = -1;
    private static final int VELOCITY_THRESHOLD = 100;
    protected static final int SCROLL_DURATION = 500;
    /**
     * Position of the first item that was mostly visible at touch down. Snap targets are measured
     * from it, and it is reset to 0 after a fling snap.
     */
    private int mFirstVisible;
    private long mAutoScrollTimeStamp;

    public AutoAlignListView(Context context) {
        super(context);
        init();
    }

    public AutoAlignListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoAlignListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mGestureDetector = new GestureDetector(getContext(), new CustomGestureListener());

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // If the detector reports an event as handled, the list's onTouchEvent is skipped.
                // onScroll and onFling below return false, so those events still reach it.
                return mGestureDetector.onTouchEvent(event);
            }
        });

        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public boolean isScrolling() {
        // Time-based estimate: a snap counts as running for SCROLL_DURATION ms after it starts.
        return mIsScrolled || (System.currentTimeMillis() - SCROLL_DURATION < mAutoScrollTimeStamp);
    }

    private void updateAutoScollState() {
        mIsAutoScrolled = (System.currentTimeMillis() - SCROLL_DURATION) < mAutoScrollTimeStamp;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // On older platforms, any event with a pointer index other than 0 counts as scrolling, so
        // the next up will snap.
        if(!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            if (ev.getActionIndex() != 0) {
                mIsScrolled = true;
            }
        }
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:

                handleTouchDown(ev);

                // Keeps parents from taking the gesture until movement is found to be vertical.
                requestDisallowInterceptTouchEvent(true);

                break;

            case MotionEvent.ACTION_MOVE:
                // A move that arrives after up or cancel with no down in between is treated as the
                // start of a new gesture.
                if (mLastTouchEventAction == MotionEvent.ACTION_UP || mLastTouchEventAction == MotionEvent.ACTION_CANCEL) {
                    handleTouchDown(ev);
                }
                if (!mScrollDirectionSelected) {
                    // Horizontal movement is tested first and keeps parents blocked. Only a
                    // vertical move past the slop lets a parent intercept.
                    if (Math.abs(mStartX - ev.getX()) > mTouchSlop) {
                        mScrollDirectionSelected = true;
                    } else if (Math.abs(mStartY - ev.getY()) > mTouchSlop) {
                        mScrollDirectionSelected = true;
                        requestDisallowInterceptTouchEvent(false);
                    }
                }
                mLastTouchEventAction = action;
                return super.onTouchEvent(ev);

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                // A fling already snapped during this gesture, so this only resets the toggle.
                if (mIsAutoScrolling) {
                    mIsAutoScrolling = false;
                } else {
                    mIsAutoScrolling = true;
                    // Snaps only if the user dragged or a running snap was interrupted at touch
                    // down.
                    if (mIsScrolled || mIsAutoScrolled) {
                        finishScroll();
                    }
                }
                mIsScrolled = false;
                break;
        }
        mLastTouchEventAction = action;

        return super.onTouchEvent(ev);
    }

    private void handleTouchDown(MotionEvent ev) {
        mFirstVisible = getFirstVisiblePosition();
        final View firstChild = getChildAt(0);
        // A child more than half hidden on the left counts the next item as first; for example
        // left −60 and right 40 give 60 > 40.
        if (firstChild != null && Math.abs(firstChild.getLeft()) > Math.abs(firstChild.getRight())) {
            mFirstVisible++;
        }
        updateAutoScollState();
        if (mIsAutoScrolled) {
            // Stops the list library's private fling runnable through reflection, so a touch
            // during a snap halts it. If the field or method isn't found, the error is printed and
            // the fling continues.
            stopScroll();
        }
        mIsAutoScrolling = false;
        mStartX = ev.getX();
        mStartY = ev.getY();
        mScrollDirectionSelected = false;
    }

    public int getReallySelection() {
        final int selectedPosition = getFirstVisiblePosition();
        final View bufferedView = getChildAt(0);
        // Any partial hiding moves to the next item, which is stricter than the half rule in
        // handleTouchDown.
        if (bufferedView != null && bufferedView.getLeft() < 0) {
            return selectedPosition + 1;
        }
        return selectedPosition;
    }

    protected void finishScroll() {
        final int first = getFirstVisiblePosition();
        final View firstItem = getChildAt(0);
        final View secondItem = getChildAt(1);
        if ((firstItem != null) && (secondItem != null)) {
            final int delta = secondItem.getLeft() - firstItem.getLeft();
            // One page of whole steps. For example width 320 and step 100 give (4−1)×100 = 300.
            final int scrollDistance = ((int) Math.ceil(getWidth() / (double) delta) - 1) * delta;
            int scrollBy;
            // Aligns back to the item that was first at touch down. For example mFirstVisible 2,
            // first 3, left −30 and step 100 give −30 − 100 = −130.
            if (mFirstVisible <= first) {
                scrollBy = firstItem.getLeft() - delta * (first - mFirstVisible);
            } else {
                scrollBy = firstItem.getRight() + delta * (mFirstVisible - first - 1);
            }
            // If going back would take more than half a page, the snap moves a page the other way
            // instead. With a 200 page, −130 becomes 70.
            if (Math.abs(scrollBy) > scrollDistance / 2) {
                if (scrollBy < 0) {
                    scrollBy += scrollDistance;
                } else {
                    scrollBy -= scrollDistance;
                }
            }
            mAutoScrollTimeStamp = System.currentTimeMillis();
            smoothScrollBy(scrollBy, SCROLL_DURATION);
        }
    }

    private void stopScroll() {
        try {
            Field flingRunnable = AbsHListView.class.getDeclaredField("mFlingRunnable");
            flingRunnable.setAccessible(true);
            Object flingRunnableObj = flingRunnable.get(this);
            if (flingRunnableObj != null) {
                Method endFling = Class.forName("it.sephiroth.android.library.widget.AbsHListView$FlingRunnable").getDeclaredMethod(
                        "endFling");
                endFling.setAccessible(true);
                endFling.invoke(flingRunnableObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent e) {
            mIsScrolled = true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mIsScrolled = true;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            int scrollBy = 0;
            if (mIsAutoScrolling) {
                mIsAutoScrolling = false;
            } else {
                mIsAutoScrolling = true;

                final int first = getFirstVisiblePosition();
                final View firstItem = getChildAt(0);
                final View secondItem = getChildAt(1);
                int scrollDistance = 0;
                int delta = 0;
                if ((firstItem != null) && (secondItem != null)) {
                    delta = secondItem.getLeft() - firstItem.getLeft();
                    scrollDistance = (int) Math.ceil(getWidth() / (double) delta);
                }
                // Child index of the target, corrected by how far the first visible item has moved
                // since touch down. scrollDistance and delta stay 0 when fewer than two children
                // exist.
                int pos = scrollDistance - 1 - (first - mFirstVisible);
                // A leftward fling brings that child to the left edge, and a rightward fling moves
                // back by the matching number of steps from the first item.
                if (velocityX < -VELOCITY_THRESHOLD) {
                    if (getChildAt(pos) != null) {
                        scrollBy = getChildAt(pos).getLeft();
                    }

                } else if (velocityX > VELOCITY_THRESHOLD && firstItem != null) {
                    scrollBy = firstItem.getLeft() - delta * (scrollDistance - (mFirstVisible - first) - 1);
                }
                // A zero distance means no snap, so the toggle is reset and the up handler may
                // still snap.
                if (scrollBy == 0) {
                    mIsAutoScrolling = false;
                } else {
                    mAutoScrollTimeStamp = System.currentTimeMillis();
                    smoothScrollBy(scrollBy, SCROLL_DURATION);
                    mIsScrolled = false;
                    mFirstVisible = 0;
                }
            }
            // Returning false leaves the event unhandled, so the list's own onTouchEvent still
            // runs the fling.
            return false;
        }
    }
}
