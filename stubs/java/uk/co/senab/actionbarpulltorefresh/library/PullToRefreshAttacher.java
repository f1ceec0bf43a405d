// Stand-in for uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher (ActionBar-
// PullToRefresh, not served by any registry here). Written for this project from its callers:
// it watches the touches on a PullToRefreshLayout and starts a refresh when a child that is
// scrolled to its top is dragged down far enough.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.AbcDefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshAttacher {

    private final Activity mActivity;
    private final float mRefreshScrollDistance;
    private final HeaderTransformer mHeaderTransformer;
    private View mHeaderView;
    private ViewGroup mLayout;
    private OnRefreshListener mOnRefreshListener;
    private boolean mAllChildrenArePullable;
    private int mTouchSlop;

    private boolean mIsRefreshing;
    private boolean mIsBeingDragged;
    /** The pullable child under the finger, if it was at its top when the touch began. */
    private View mPullView;
    private float mInitialX;
    private float mInitialY;
    private float mPullStartY;

    protected PullToRefreshAttacher(Activity activity, Options options) {
        mActivity = activity;
        mRefreshScrollDistance = options.refreshScrollDistance;
        mHeaderTransformer = options.headerTransformer != null
                ? options.headerTransformer : new AbcDefaultHeaderTransformer();
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public void setTouchSlop(int touchSlop) {
        mTouchSlop = touchSlop;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    void setAllChildrenArePullable(boolean allChildrenArePullable) {
        mAllChildrenArePullable = allChildrenArePullable;
    }

    /** Puts the header over the top of the layout. */
    void attachTo(ViewGroup layout) {
        mLayout = layout;
        mHeaderView = mHeaderTransformer.onCreateHeaderView(mActivity);
        // The header goes inside the layout, over its top child; the library instead places it in
        // the activity's window, over the action bar.
        layout.addView(mHeaderView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        mHeaderTransformer.onReset();
    }

    public HeaderTransformer getHeaderTransformer() {
        return mHeaderTransformer;
    }

    public boolean isRefreshing() {
        return mIsRefreshing;
    }

    /**
     * Shows or hides the running refresh. The listener is not called: the caller is refreshing.
     */
    public void setRefreshing(boolean refreshing) {
        setRefreshingInt(null, refreshing);
    }

    public void setRefreshComplete() {
        setRefreshingInt(null, false);
    }

    private void setRefreshingInt(View view, boolean refreshing) {
        if (mIsRefreshing == refreshing) {
            return;
        }
        mIsRefreshing = refreshing;
        mIsBeingDragged = false;
        if (refreshing) {
            mHeaderTransformer.onRefreshStarted();
            if (view != null && mOnRefreshListener != null) {
                mOnRefreshListener.onRefreshStarted(view);
            }
        } else {
            mHeaderTransformer.onReset();
        }
    }

    boolean isBeingDragged() {
        return mIsBeingDragged;
    }

    /**
     * Follows one touch event of the layout. Returns true while the touch is a pull.
     */
    boolean handleTouchEvent(MotionEvent ev) {
        if (mLayout == null || !mLayout.isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsBeingDragged = false;
                mInitialX = ev.getX();
                mInitialY = ev.getY();
                mPullView = mIsRefreshing ? null : findPullableViewAt(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPullView == null || mIsRefreshing) {
                    break;
                }
                final float y = ev.getY();
                if (!mIsBeingDragged) {
                    float dy = y - mInitialY;
                    if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mInitialX) && isAtTop(mPullView)) {
                        mIsBeingDragged = true;
                        mPullStartY = y;
                    }
                }
                if (mIsBeingDragged) {
                    float pullLength = mLayout.getHeight() * mRefreshScrollDistance;
                    float pulled = pullLength > 0 ? (y - mPullStartY) / pullLength : 1f;
                    if (pulled >= 1f) {
                        View view = mPullView;
                        mPullView = null;
                        setRefreshingInt(view, true);
                        return true;
                    } else if (pulled < 0f) {
                        // Moved back above the point where the pull began.
                        mIsBeingDragged = false;
                        mHeaderTransformer.onReset();
                    } else {
                        mHeaderTransformer.onPulled(pulled);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged && !mIsRefreshing) {
                    mHeaderTransformer.onReset();
                }
                boolean wasDragged = mIsBeingDragged;
                mIsBeingDragged = false;
                mPullView = null;
                return wasDragged;
        }
        return mIsBeingDragged;
    }

    private View findPullableViewAt(float x, float y) {
        if (!mAllChildrenArePullable) {
            return null;
        }
        for (int i = mLayout.getChildCount() - 1; i >= 0; i--) {
            View child = mLayout.getChildAt(i);
            if (child != mHeaderView && child.getVisibility() == View.VISIBLE
                    && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    private static boolean isAtTop(View view) {
        // The library asks a view delegate, chosen by the kind of view, whether the view is at its
        // top; here only canScrollVertically(-1) decides, the same way for every view.
        return !view.canScrollVertically(-1);
    }

    /** Takes the header away; the attacher does nothing after this. */
    public void destroy() {
        mHeaderTransformer.onReset();
        if (mLayout != null && mHeaderView != null) {
            mLayout.removeView(mHeaderView);
        }
        mLayout = null;
        mOnRefreshListener = null;
        mIsRefreshing = false;
        mIsBeingDragged = false;
    }
}
