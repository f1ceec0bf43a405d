// Stand-in for it.sephiroth.android.library.widget.AbsHListView (the HListView library, not served
// by any registry here). Written for this project from its callers: the scrolling part of a
// horizontal list (adapter binding, view recycling, touch drag, fling, smooth scroll, scroll
// listener, saved state). HListView lays the children out.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Scrolls a horizontal row of adapter views that a subclass lays out through fillLeft and
 * fillRight. setAdapter and setSelectionFromLeft only record state and request a layout. Drags
 * from onTouchEvent and frames of the FlingRunnable all move the children through
 * trackMotionScroll, which clamps at the first and last items, recycles views that leave the edges
 * into per-type scrap lists for obtainView to reuse, and reports to the scroll listener. A fling,
 * or a smoothScrollBy call, waits while mDataChanged is set so the layout can rebind the children
 * first.
 */
public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    private static final int TOUCH_MODE_REST = -1;
    private static final int TOUCH_MODE_DOWN = 0;
    private static final int TOUCH_MODE_SCROLL = 1;

    protected ListAdapter mAdapter;
    /** True until the next layout after the adapter or its data changed: children are rebound. */
    protected boolean mDataChanged;

    /** A position (and the left edge of its view) to show on the next layout. */
    protected boolean mNeedSync;
    protected int mSyncPosition;
    protected int mSyncLeft;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mItemCount = mAdapter != null ? mAdapter.getCount() : 0;
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    /** Views out of the screen, one list per view type, given back to the adapter as convertView. */
    private ArrayList<View>[] mScrap;

    private OnScrollListener mOnScrollListener;
    private int mLastScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    private int mTouchMode = TOUCH_MODE_REST;
    private int mMotionX;
    private int mLastX;
    private int mMotionPosition = INVALID_POSITION;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinimumVelocity;
    private final int mMaximumVelocity;

    private FlingRunnable mFlingRunnable;

    public AbsHListView(Context context) {
        this(context, null);
    }

    public AbsHListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsHListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        setClickable(true);
        setFocusableInTouchMode(true);
        setWillNotDraw(false);
    }

    // region adapter

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        endFlingIfRunning();
        removeAllViewsInLayout();
        mAdapter = adapter;
        mFirstPosition = 0;
        mItemCount = 0;
        int typeCount = 1;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
            mItemCount = adapter.getCount();
            typeCount = Math.max(1, adapter.getViewTypeCount());
        }
        mScrap = new ArrayList[typeCount];
        for (int i = 0; i < typeCount; i++) {
            mScrap[i] = new ArrayList<>();
        }
        mDataChanged = true;
        requestLayout();
        invalidate();
    }

    /**
     * Returns the view for a position: the adapter's view, bound into a recycled view of the same
     * type when one is free.
     */
    protected View obtainView(int position) {
        int type = mAdapter.getItemViewType(position);
        View convertView = null;
        if (type >= 0 && type < mScrap.length && !mScrap[type].isEmpty()) {
            convertView = mScrap[type].remove(mScrap[type].size() - 1);
        }
        View child = mAdapter.getView(position, convertView, this);
        if (convertView != null && child != convertView) {
            addScrapView(convertView, position);
        }
        return child;
    }

    /** Keeps a view that left the list (already removed from it) for reuse. */
    protected void addScrapView(View view, int position) {
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return;
        }
        int type = mAdapter.getItemViewType(position);
        if (type >= 0 && type < mScrap.length) {
            mScrap[type].add(view);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    // endregion

    // region selection and state

    public void setSelection(int position) {
        setSelectionFromLeft(position, getPaddingLeft());
    }

    /**
     * Shows the item at position with its left edge at x pixels from this view's left edge, on
     * the next layout.
     */
    public void setSelectionFromLeft(int position, int x) {
        if (mAdapter == null) {
            return;
        }
        endFlingIfRunning();
        mNeedSync = true;
        mSyncPosition = position;
        mSyncLeft = x;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        if (mNeedSync) {
            ss.position = mSyncPosition;
            ss.left = mSyncLeft;
        } else if (getChildCount() > 0) {
            ss.position = mFirstPosition;
            ss.left = getChildAt(0).getLeft();
        } else {
            ss.position = 0;
            ss.left = getPaddingLeft();
        }
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mNeedSync = true;
        mSyncPosition = ss.position;
        mSyncLeft = ss.left;
        requestLayout();
    }

    static class SavedState extends BaseSavedState {
        int position;
        int left;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            position = in.readInt();
            left = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(position);
            out.writeInt(left);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    // endregion

    // region scrolling

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
        invokeOnItemScrollListener();
    }

    protected void invokeOnItemScrollListener() {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(this, mFirstPosition, getChildCount(), mItemCount);
        }
    }

    private void reportScrollStateChange(int newState) {
        if (newState != mLastScrollState) {
            mLastScrollState = newState;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(this, newState);
            }
        }
    }

    /** Adds views on the right while the next view would start left of limit. */
    protected abstract void fillRight(int limit);

    /** Adds views on the left while the first view ends right of limit. */
    protected abstract void fillLeft(int limit);

    /**
     * Moves the children by delta pixels (negative moves them left, showing later items), never
     * past the first item's left or the last item's right edge. Returns true when the full
     * distance could not be moved.
     */
    protected boolean trackMotionScroll(int delta) {
        if (getChildCount() == 0 || delta == 0) {
            return getChildCount() == 0;
        }
        final int listLeft = getPaddingLeft();
        final int listRight = getWidth() - getPaddingRight();
        int move = delta;
        if (move < 0) {
            fillRight(listRight - move);
            if (mFirstPosition + getChildCount() >= mItemCount) {
                int max = Math.max(0, getChildAt(getChildCount() - 1).getRight() - listRight);
                move = Math.max(move, -max);
            }
        } else {
            fillLeft(listLeft - move);
            if (mFirstPosition == 0) {
                int max = Math.max(0, listLeft - getChildAt(0).getLeft());
                move = Math.min(move, max);
            }
        }
        if (move != 0) {
            for (int i = getChildCount() - 1; i >= 0; i--) {
                getChildAt(i).offsetLeftAndRight(move);
            }
            recycleOffscreenViews(listLeft, listRight);
            invokeOnItemScrollListener();
            invalidate();
        }
        return move != delta;
    }

    protected void recycleOffscreenViews(int listLeft, int listRight) {
        while (getChildCount() > 1 && getChildAt(0).getRight() <= listLeft) {
            View child = getChildAt(0);
            removeViewInLayout(child);
            addScrapView(child, mFirstPosition);
            mFirstPosition++;
        }
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= listRight) {
            int index = getChildCount() - 1;
            View child = getChildAt(index);
            removeViewInLayout(child);
            addScrapView(child, mFirstPosition + index);
        }
    }

    /**
     * Scrolls by distance pixels over duration ms; a positive distance brings later items in.
     */
    public void smoothScrollBy(int distance, int duration) {
        if (mFlingRunnable == null) {
            mFlingRunnable = new FlingRunnable();
        }
        if (distance == 0 || getChildCount() == 0) {
            mFlingRunnable.endFling();
            return;
        }
        mFlingRunnable.startScroll(distance, duration);
    }

    private void endFlingIfRunning() {
        if (mFlingRunnable != null) {
            mFlingRunnable.endFling();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        endFlingIfRunning();
    }

    private class FlingRunnable implements Runnable {
        private final OverScroller mScroller = new OverScroller(getContext());
        private int mLastFlingX;
        private boolean mRunning;

        void start(int velocityX) {
            mScroller.fling(0, 0, velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
            go();
        }

        void startScroll(int distance, int duration) {
            // A positive distance scrolls the view right, so the children move left.
            mScroller.startScroll(0, 0, -distance, 0, duration);
            go();
        }

        private void go() {
            removeCallbacks(this);
            mLastFlingX = 0;
            mRunning = true;
            reportScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
            postOnAnimation(this);
        }

        boolean isRunning() {
            return mRunning;
        }

        @Override
        public void run() {
            if (!mRunning) {
                return;
            }
            if (mDataChanged) {
                // Let the layout rebind the children first.
                postOnAnimation(this);
                return;
            }
            boolean more = mScroller.computeScrollOffset();
            int x = mScroller.getCurrX();
            int delta = x - mLastFlingX;
            mLastFlingX = x;
            boolean atEdge = trackMotionScroll(delta);
            if (more && !atEdge && !mScroller.isFinished()) {
                postOnAnimation(this);
            } else {
                endFling();
            }
        }

        void endFling() {
            removeCallbacks(this);
            mScroller.abortAnimation();
            if (mRunning) {
                mRunning = false;
                if (mTouchMode != TOUCH_MODE_SCROLL) {
                    reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                }
            }
        }
    }

    // endregion

    // region touch

    public int pointToPosition(int x, int y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return mFirstPosition + i;
            }
        }
        return INVALID_POSITION;
    }

    private boolean startScrollIfNeeded(int x) {
        if (Math.abs(x - mMotionX) > mTouchSlop) {
            mTouchMode = TOUCH_MODE_SCROLL;
            mLastX = x;
            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            reportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            return true;
        }
        return false;
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void onTouchDown(MotionEvent ev) {
        mMotionX = mLastX = (int) ev.getX();
        mMotionPosition = pointToPosition(mMotionX, (int) ev.getY());
        // A touch on a running fling stops it and keeps the gesture as a drag.
        if (mFlingRunnable != null && mFlingRunnable.isRunning()) {
            mTouchMode = TOUCH_MODE_SCROLL;
            mFlingRunnable.endFling();
            reportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        } else {
            mTouchMode = TOUCH_MODE_DOWN;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                recycleVelocityTracker();
                trackVelocity(ev);
                onTouchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (mTouchMode == TOUCH_MODE_DOWN) {
                    startScrollIfNeeded((int) ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchMode = TOUCH_MODE_REST;
                recycleVelocityTracker();
                break;
        }
        return mTouchMode == TOUCH_MODE_SCROLL;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return isClickable();
        }
        trackVelocity(ev);
        final int x = (int) ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchMode == TOUCH_MODE_DOWN) {
                    startScrollIfNeeded(x);
                }
                if (mTouchMode == TOUCH_MODE_SCROLL) {
                    int delta = x - mLastX;
                    mLastX = x;
                    trackMotionScroll(delta);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTouchMode == TOUCH_MODE_SCROLL) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int velocity = (int) mVelocityTracker.getXVelocity();
                    mTouchMode = TOUCH_MODE_REST;
                    if (Math.abs(velocity) > mMinimumVelocity && getChildCount() > 0) {
                        if (mFlingRunnable == null) {
                            mFlingRunnable = new FlingRunnable();
                        }
                        mFlingRunnable.start(velocity);
                    } else {
                        reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                    }
                } else if (mTouchMode == TOUCH_MODE_DOWN) {
                    mTouchMode = TOUCH_MODE_REST;
                    // A tap only ends in performItemClick here. Holding a finger still never
                    // produces a long press, unlike AbsListView, whose long presses reach an
                    // OnItemLongClickListener.
                    performClickAt(mMotionPosition);
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mTouchMode == TOUCH_MODE_SCROLL) {
                    reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                }
                mTouchMode = TOUCH_MODE_REST;
                recycleVelocityTracker();
                break;
        }
        return true;
    }

    private void performClickAt(int position) {
        if (mAdapter == null || mDataChanged || position == INVALID_POSITION || position >= mItemCount
                || !mAdapter.isEnabled(position)) {
            return;
        }
        View child = getChildAt(position - mFirstPosition);
        if (child != null) {
            performItemClick(child, position, mAdapter.getItemId(position));
        }
    }

    // endregion
}
