/*
 * GridView that notifies an optional listener after every measure pass. It gives column count,
 * column width and horizontal spacing on all API levels. Newer versions use the GridView getters;
 * older ones estimate the values from the positions and sizes of the laid-out children.
 */
package ru.pelraro.my.ui.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class GridViewCompat extends GridView {

    public interface OnMeasuredListener {

        void onMeasured(GridViewCompat gridView);
    }

    private OnMeasuredListener mListener;

    public GridViewCompat(Context context) {
        super(context);
    }

    public GridViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Runs after super.onMeasure, so the listener can read the measured size.
        if (mListener != null) {
            mListener.onMeasured(this);
        }
    }

    public void setOnMeasuredListener(OnMeasuredListener listener) {
        mListener = listener;
    }

    public int getNumColumnsCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return getNumColumns();
        } else {
            int columns = 0;
            //this works assuming all columns have equal width
            final int childCount = getChildCount();
            if (childCount > 0) {
                final View child = getChildAt(0);
                if (child != null) {
                    final int childWidth = child.getMeasuredWidth();
                    if (childWidth > 0) {
                        final int hSpacing = getHorizontalSpacingCompat();
                        // n columns need n*w + (n-1)*s pixels, so n = (available + s) / (w + s).
                        // With width 480, padding 10 per side, spacing 10 and cells 100 wide, (460
                        // + 10) / 110 = 4.
                        columns = (getWidth() - getPaddingLeft() - getPaddingRight() + hSpacing) / (childWidth + hSpacing);
                    }
                }
            }

            return columns > 0 ? columns : 0;
        }
    }

    public int getColumnWidthCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return getColumnWidth();
        } else {
            int width = 0;
            // Uses the first child's laid-out width; the result is 0 when the grid has no
            // children.
            if (getChildCount() > 0) {
                View cell = getChildAt(0);
                width = cell.getRight() - cell.getLeft();
            }
            return width;
        }
    }

    public int getHorizontalSpacingCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return getHorizontalSpacing();
        } else {
            if (getChildCount() > 1) {
                final View child1 = getChildAt(0);
                final View child2 = getChildAt(1);
                // A gap counts only when the second child starts to the right of the first. In a
                // single column it sits below the first, and the result is 0.
                if (child2.getLeft() > child1.getRight()) {
                    return child2.getLeft() - child1.getRight();
                } else {
                    return 0;
                }
            } else {
                return 0;
            }
        }
    }
}
