package ru.pelraro.my.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ListView for screens with a cover picture above the list.
 * <ul>
 * <li>A drag down while the list is at its top does not stop at the edge: the list stays and the
 * distance is reported to the OnOverScrollListener (onOverScroll, then onOverScrollReleased when
 * the finger lifts). A fling that hits the top reports its velocity through onOverFling.</li>
 * <li>parallaxViewBy makes a view scroll with the list's first row at a fraction of its speed.</li>
 * </ul>
 */
public class OverscrollListView extends ListView {

    public interface OnOverScrollListener {
        /**
         * The list is pulled down past its top by delta more pixels (negative when pushed back).
         */
        void onOverScroll(int delta);

        /**
         * The finger was lifted after an overscroll.
         */
        void onOverScrollReleased();

        /**
         * A fling reached the top with velocityY (pixels per second, negative towards the top).
         */
        void onOverFling(int velocityY);
    }

    private OnOverScrollListener mOverscrollListener;
    private ParallaxController mParallaxController;

    private final int mTouchSlop;
    private float mDownY;
    private float mLastY;
    private float mOverscrollDistance;
    private boolean mIsOverscrolling;
    private boolean mHasOverscrolled;
    private VelocityTracker mVelocityTracker;
    private float mFlingVelocity;

    public OverscrollListView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public OverscrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public OverscrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOverscrollListener(OnOverScrollListener listener) {
        mOverscrollListener = listener;
    }

    /**
     * While the first row is on screen, view is scrolled by factor times the distance the row has
     * scrolled off the top; e.g. 0.5 moves it at half the list's speed. Once the first row is gone
     * the view stays scrolled by factor times its own height. This sets the list's scroll
     * listener; a screen that needs its own passes the calls on to getParallaxViewController().
     */
    public void parallaxViewBy(View view, float factor) {
        mParallaxController = new ParallaxController(view, factor);
        setOnScrollListener(mParallaxController);
    }

    public AbsListView.OnScrollListener getParallaxViewController() {
        return mParallaxController;
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mOverscrollListener == null) {
            return super.onTouchEvent(ev);
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mLastY = mDownY;
                mIsOverscrolling = false;
                mHasOverscrolled = false;
                mOverscrollDistance = 0;
                mFlingVelocity = 0;
                break;

            case MotionEvent.ACTION_MOVE: {
                final float y = ev.getY();
                final float dy = y - mLastY;
                mLastY = y;
                if (mIsOverscrolling) {
                    float before = mOverscrollDistance;
                    mOverscrollDistance = Math.max(0, mOverscrollDistance + dy);
                    mOverscrollListener.onOverScroll((int) mOverscrollDistance - (int) before);
                    if (mOverscrollDistance == 0) {
                        // Pushed back to the edge: the list scrolls again from here.
                        mIsOverscrolling = false;
                    }
                    return true;
                } else if (dy > 0 && y - mDownY > mTouchSlop && isAtTop()) {
                    mIsOverscrolling = true;
                    mHasOverscrolled = true;
                    mOverscrollDistance = dy;
                    // The drag no longer presses or long-presses a row.
                    cancelLongPress();
                    setPressed(false);
                    for (int i = 0; i < getChildCount(); i++) {
                        getChildAt(i).setPressed(false);
                    }
                    mOverscrollListener.onOverScroll((int) dy);
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean wasOverscrolling = mIsOverscrolling || mOverscrollDistance > 0 || mHasOverscrolled;
                mIsOverscrolling = false;
                mOverscrollDistance = 0;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    // A finger moving down scrolls towards the top: the velocity is negative then.
                    mFlingVelocity = -mVelocityTracker.getYVelocity();
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                if (wasOverscrolling) {
                    mFlingVelocity = 0;
                    mOverscrollListener.onOverScrollReleased();
                    // The list's own gesture ends without a click on the row under the finger.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        // A fling that runs into the top edge hands its velocity over once.
        if (!isTouchEvent && deltaY < 0 && mFlingVelocity < 0 && mOverscrollListener != null) {
            int velocity = (int) mFlingVelocity;
            mFlingVelocity = 0;
            mOverscrollListener.onOverFling(velocity);
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    /**
     * Scrolls the parallax view after the list's first row.
     */
    private static class ParallaxController implements AbsListView.OnScrollListener {
        private final View mView;
        private final float mFactor;

        ParallaxController(View view, float factor) {
            mView = view;
            mFactor = factor;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int scrolled;
            if (firstVisibleItem == 0 && view.getChildCount() > 0) {
                scrolled = -view.getChildAt(0).getTop();
            } else {
                scrolled = mView.getHeight();
            }
            mView.scrollTo(0, (int) (scrolled * mFactor));
        }
    }
}
