/*
 * Grid counterpart of the endless wrapper. When appending is enabled it pads the last row with
 * invisible stub cells so the progress cell starts a new row. That cell is wrapped in a layout
 * forced to the full grid width so it spans the row. setGridParams supplies the column count and
 * width the padding and sizing rely on. Wrapped positions are not shifted, because stubs and the
 * progress cell always come after the wrapped items.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

public class EndlessGridAdapterWrapper extends BaseEndlessAdapterWrapper {
    private int mNumColumns = 1;
    /**
     * Zero until setGridParams gives a positive width; the progress layout is measured with this
     * width.
     */
    private int mGridWidth;

    private View mLastView;

    public EndlessGridAdapterWrapper(Context context, ListAdapter wrapped,
            OnAppendListener listener)
    {
        super(context, wrapped, listener);
    }

    public EndlessGridAdapterWrapper(Context context, ListAdapter wrapped,
            OnAppendListener listener, int pendingLayout)
    {
        super(context, wrapped, listener, pendingLayout);
    }

    public void setGridParams(int numColumns, int gridWidth) {
        boolean updated = false;
        // Non-positive values are ignored, and the grid is redrawn only when a value actually
        // changes.
        if (numColumns > 0 && mNumColumns != numColumns) {
            mNumColumns = numColumns;
            updated = true;
        }
        if (gridWidth > 0 && mGridWidth != gridWidth) {
            mGridWidth = gridWidth;
            updated = true;
        }

        if (updated) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        int wrappedCount = mWrappedAdapter != null ? mWrappedAdapter.getCount() : 0;

        if (isAppendingEnabled()) {
            // Fill the last row with stubs so the progress item starts a new row
            int rem = wrappedCount % mNumColumns;
            // With 7 items and 3 columns, rem is 1, so count is 9 and getCount returns 10:
            // positions 7 and 8 are stubs and 9 is the progress cell.
            int count = rem > 0 ? wrappedCount + (mNumColumns - rem) : wrappedCount;
            return count + 1;
        } else {
            return wrappedCount;
        }
    }

    @Override
    public int getViewTypeCount() {
        // A missing wrapped adapter still counts as one view type.
        int wrappedCount = mWrappedAdapter != null ? mWrappedAdapter.getViewTypeCount() : 1;
        return isAppendingEnabled() ? wrappedCount + 1 : wrappedCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (isAppendingEnabled() && isPendingItemOrStub(position)) {
            return IGNORE_ITEM_VIEW_TYPE;
        } else {
            return mWrappedAdapter.getItemViewType(position);
        }
    }

    public boolean isPendingItemOrStub(int position) {
        // True for every position past the wrapped items, whether or not appending is enabled.
        return position >= getWrappedCount();
    }

    private int getWrappedCount() {
        return mWrappedAdapter == null ? 0 : mWrappedAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        if (isPendingItemOrStub(position)) {
            return null;
        } else if (mWrappedAdapter != null) {
            return mWrappedAdapter.getItem(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return !isPendingItemOrStub(position) && mWrappedAdapter != null ?
                mWrappedAdapter.getItemId(position) : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        if (isPendingItemOrStub(position)) {
            return false;
        } else if (mWrappedAdapter != null) {
            return mWrappedAdapter.isEnabled(position);
        } else {
            return false;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (getItemViewType(position) == IGNORE_ITEM_VIEW_TYPE) {
            // Stubs only fill the tail of a partly full row, so the ignored cell in column 0 is
            // always the progress cell; with 7 items and 3 columns, 9 % 3 is 0.
            if (position % mNumColumns == 0) {
                if (mPendingView == null) {
                    // The inflated progress view is built once and reused for every later call.
                    FullWidthFixedViewLayout layout = new FullWidthFixedViewLayout(mContext);
                    View pendingView = View.inflate(mContext, mPendingLayout, null);
                    layout.addView(pendingView);
                    mPendingView = layout;
                }
                view = mPendingView;
                notifyAppendListener();
            } else {
                if (convertView != null) {
                    view = convertView;
                } else {
                    view = new View(mContext);
                    // One pixel wide, so the stub takes up almost no width.
                    view.setLayoutParams(new AbsListView.LayoutParams(1, AbsListView.LayoutParams.WRAP_CONTENT));
                }
                view.setVisibility(View.INVISIBLE);
                // Height comes from mLastView, the view this method returned last, normally the
                // previous cell in the same row, so the stub matches the row height.
                view.setMinimumHeight(mLastView.getMeasuredHeight());
            }
        } else {
            view = mWrappedAdapter.getView(position, convertView, parent);
        }

        mLastView = view;
        return view;
    }

    private void notifyAppendListener() {
        if (mListener != null) {
            mAppendHandler.post(new Runnable() {
                public void run() {
                    mListener.onAppend(mWrappedAdapter);
                }
            });
        }
    }

    /**
     * Replaces the width the grid offers with mGridWidth and keeps the original mode, so the
     * progress cell in column 0 is laid out across the whole grid.
     */
    private class FullWidthFixedViewLayout extends FrameLayout {
        public FullWidthFixedViewLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mGridWidth, widthMode);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
