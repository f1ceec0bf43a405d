// Stand-in for uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout (ActionBar-
// PullToRefresh, not served by any registry here). Written for this project from its callers: a
// FrameLayout whose children can be pulled down to ask for a refresh, once set up with
// ActionBarPullToRefresh.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {

    private PullToRefreshAttacher mPullToRefreshAttacher;
    /** Children get every touch, a pull included, instead of the layout taking the pull. */
    private boolean mForceTouchPassThrough;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setForceTouchPassThrough(boolean forceTouchPassThrough) {
        mForceTouchPassThrough = forceTouchPassThrough;
    }

    protected PullToRefreshAttacher createPullToRefreshAttacher(Activity activity, Options options) {
        return new PullToRefreshAttacher(activity, options != null ? options : new Options());
    }

    void setPullToRefreshAttacher(PullToRefreshAttacher attacher) {
        if (mPullToRefreshAttacher != null) {
            mPullToRefreshAttacher.destroy();
        }
        mPullToRefreshAttacher = attacher;
        attacher.attachTo(this);
    }

    /** Shows or hides the refresh indicator; does nothing before setup or after detaching. */
    public void setRefreshing(boolean refreshing) {
        if (mPullToRefreshAttacher != null) {
            mPullToRefreshAttacher.setRefreshing(refreshing);
        }
    }

    public boolean isRefreshing() {
        return mPullToRefreshAttacher != null && mPullToRefreshAttacher.isRefreshing();
    }

    public void setRefreshComplete() {
        if (mPullToRefreshAttacher != null) {
            mPullToRefreshAttacher.setRefreshComplete();
        }
    }

    /** Drops the pull handling, e.g. when the hosting fragment is detached. */
    public void manuallyDetachFromWindow() {
        if (mPullToRefreshAttacher != null) {
            mPullToRefreshAttacher.destroy();
            mPullToRefreshAttacher = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mForceTouchPassThrough && mPullToRefreshAttacher != null && isEnabled()) {
            mPullToRefreshAttacher.handleTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mForceTouchPassThrough && mPullToRefreshAttacher != null && isEnabled()) {
            return mPullToRefreshAttacher.handleTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mPullToRefreshAttacher != null && isEnabled()) {
            if (!mForceTouchPassThrough) {
                mPullToRefreshAttacher.handleTouchEvent(ev);
            }
            // Keeps the rest of a touch that began on no child, so it can still become a pull.
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
