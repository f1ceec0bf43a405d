// Stand-in for it.sephiroth.android.library.widget.HListView (the HListView library, not served
// by any registry here). Written for this project from its callers: a horizontal list that lays
// the adapter's views out left to right, filling the visible width.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public class HListView extends AbsHListView {

    public HListView(Context context) {
        super(context);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Views of the last layout by position, reused as they are when the data did not change. */
    private SparseArray<View> mActiveViews;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidth = 0;
        int childHeight = 0;
        // Without an exact height (or width) the first item tells the size, as a vertical list
        // does with its width.
        if (mAdapter != null && mItemCount > 0
                && (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY)) {
            View child = obtainView(0);
            measureItem(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    heightMode == MeasureSpec.UNSPECIFIED ? 0 : height - getPaddingTop() - getPaddingBottom());
            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
            addScrapView(child, 0);
        }
        if (widthMode != MeasureSpec.EXACTLY) {
            int wanted = getPaddingLeft() + getPaddingRight() + childWidth * mItemCount;
            width = widthMode == MeasureSpec.AT_MOST ? Math.min(width, wanted) : wanted;
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            int wanted = getPaddingTop() + getPaddingBottom() + childHeight;
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(height, wanted) : wanted;
        }
        setMeasuredDimension(Math.max(width, getSuggestedMinimumWidth()), Math.max(height, getSuggestedMinimumHeight()));
    }

    /** Measures a child for the given inner height (0 when the list height is open). */
    private void measureItem(View child, int unspecifiedWidthSpec, int innerHeight) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
            child.setLayoutParams(lp);
        }
        int widthSpec;
        if (lp.width > 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
        } else if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT && getWidth() > 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        } else {
            widthSpec = unspecifiedWidthSpec;
        }
        int heightSpec;
        if (lp.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else if (innerHeight <= 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            heightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST);
        }
        child.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    protected void layoutChildren() {
        final int listLeft = getPaddingLeft();
        final int listRight = getWidth() - getPaddingRight();

        int startPosition = mFirstPosition;
        int startLeft = getChildCount() > 0 ? getChildAt(0).getLeft() : listLeft;
        if (mNeedSync) {
            startPosition = mSyncPosition;
            startLeft = mSyncLeft;
            mNeedSync = false;
        }

        // Current children are kept by position; with changed data they are rebound instead.
        SparseArray<View> active = new SparseArray<>();
        for (int i = 0; i < getChildCount(); i++) {
            active.put(mFirstPosition + i, getChildAt(i));
        }
        detachAllViewsFromParent();
        if (mDataChanged) {
            for (int i = 0; i < active.size(); i++) {
                View child = active.valueAt(i);
                removeDetachedView(child, false);
                addScrapView(child, active.keyAt(i));
            }
            active.clear();
        }
        mDataChanged = false;

        if (mAdapter == null || mItemCount == 0) {
            mFirstPosition = 0;
        } else {
            mActiveViews = active;
            mFirstPosition = Math.max(0, Math.min(startPosition, mItemCount - 1));
            addItemView(mFirstPosition, startLeft, true);
            fillRight(listRight);
            fillLeft(listLeft);
            // No space is left after the last item, unless all items are narrower than the list.
            View last = getChildAt(getChildCount() - 1);
            if (mFirstPosition + getChildCount() == mItemCount && last.getRight() < listRight) {
                offsetChildren(listRight - last.getRight());
                fillLeft(listLeft);
            }
            // ...and no space before the first one.
            View first = getChildAt(0);
            if (mFirstPosition == 0 && first.getLeft() > listLeft) {
                offsetChildren(listLeft - first.getLeft());
                fillRight(listRight);
            }
            // Views of the last layout that are no longer shown are recycled.
            mActiveViews = null;
            for (int i = 0; i < active.size(); i++) {
                View child = active.valueAt(i);
                removeDetachedView(child, false);
                addScrapView(child, active.keyAt(i));
            }
            recycleOffscreenViews(listLeft, listRight);
        }
        invokeOnItemScrollListener();
        invalidate();
    }

    private void offsetChildren(int offset) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).offsetLeftAndRight(offset);
        }
    }

    @Override
    protected void fillRight(int limit) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int position = mFirstPosition + count;
        int nextLeft = getChildAt(count - 1).getRight();
        while (position < mItemCount && nextLeft < limit) {
            // Each new item's left edge is set to the previous item's right edge, so no divider
            // width is added between items, unlike the library's HListView, which leaves its
            // divider width between neighbouring items.
            nextLeft = addItemView(position, nextLeft, true).getRight();
            position++;
        }
    }

    @Override
    protected void fillLeft(int limit) {
        if (getChildCount() == 0) {
            return;
        }
        int prevRight = getChildAt(0).getLeft();
        while (mFirstPosition > 0 && prevRight > limit) {
            mFirstPosition--;
            prevRight = addItemView(mFirstPosition, prevRight, false).getLeft();
        }
    }

    /**
     * Adds the view for position with its left edge at x (toRight) or its right edge at x, and
     * returns it.
     */
    private View addItemView(int position, int x, boolean toRight) {
        View child = mActiveViews != null ? mActiveViews.get(position) : null;
        boolean reused = child != null;
        if (reused) {
            mActiveViews.remove(position);
        } else {
            child = obtainView(position);
        }
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
        }
        int index = toRight ? -1 : 0;
        if (reused) {
            attachViewToParent(child, index, lp);
        } else {
            addViewInLayout(child, index, lp, true);
        }
        if (!reused || child.isLayoutRequested()) {
            measureItem(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    getHeight() - getPaddingTop() - getPaddingBottom());
        }
        int w = child.getMeasuredWidth();
        int left = toRight ? x : x - w;
        int top = getPaddingTop();
        child.layout(left, top, left + w, top + child.getMeasuredHeight());
        return child;
    }
}
