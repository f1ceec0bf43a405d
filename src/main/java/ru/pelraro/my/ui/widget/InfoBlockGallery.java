/*
 * Horizontal list that can move ahead by a page of cells. saveScrollingState records the last
 * visible position and decides whether a jump is due. scrollToNextIfNeed jumps only if that
 * position is unchanged and the list is not scrolling, so it depends on an earlier save call.
 */
package ru.pelraro.my.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class InfoBlockGallery extends AutoAlignListView {

    private boolean mIsNeedScrollToNext;
    private int mSavedLastVisibleItem;

    public InfoBlockGallery(Context context) {
        super(context);
    }

    public InfoBlockGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoBlockGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void saveScrollingState(int firstVisibleItem) {
        mSavedLastVisibleItem = getLastVisiblePosition();
        final int lastVisible = getLastVisiblePosition();
        if (lastVisible == firstVisibleItem) {
            mIsNeedScrollToNext = true;
        } else {
            View v1 = getChildAt(0);
            View v2 = getChildAt(1);
            if (v1 != null && v2 != null) {
                int cellWidth = v2.getLeft() - v1.getLeft();
                int listWidth = getWidth();
                // A nonzero remainder means a cell is partly cut off at the edge; with exactly two
                // visible items this sets the flag.
                int validCases = listWidth % cellWidth;
                if (validCases > 0 && firstVisibleItem == lastVisible - 1) {
                    mIsNeedScrollToNext = true;
                } else {
                    mIsNeedScrollToNext = false;
                }
            } else {
                mIsNeedScrollToNext = false;
            }
        }
    }

    public void scrollToNextIfNeed() {
        final int lastVisible = getLastVisiblePosition();
        if (mIsNeedScrollToNext && mSavedLastVisibleItem == lastVisible) {
            if (!isScrolling()) {
                scrollToNext();
            }
        }
    }

    private void scrollToNext() {
        View v1 = getChildAt(0);
        View v2 = getChildAt(1);
        if (v1 != null && v2 != null) {
            int cellWidth = v2.getLeft() - v1.getLeft();
            int listWidth = getWidth();
            // Scrolls by every cell that fits, whole or partial, minus one. Width 500 with cells
            // 200 apart gives ceil(2.5) - 1 = 2 cells, which is 400 pixels.
            int scroll = (int) Math.ceil(listWidth / (double) cellWidth) - 1;
            smoothScrollBy(scroll * cellWidth, SCROLL_DURATION);
        }
    }
}
