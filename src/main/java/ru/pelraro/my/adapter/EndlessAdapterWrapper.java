/*
 * Wraps a ListAdapter and, while appending is enabled, adds one progress row at the bottom or at
 * the top. Every adapter method first checks whether a position is that row and otherwise
 * delegates to the wrapped adapter, shifting positions by one in top mode. Showing the progress
 * row posts the listener's onAppend, so more data loads when the user scrolls to that row.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class EndlessAdapterWrapper extends BaseEndlessAdapterWrapper {
    public static final int MODE_BOTTOM_PROGRESS = 0;
    public static final int MODE_TOP_PROGRESS = 1;

    /**
     * Only the five-argument constructor sets the mode; the others keep bottom.
     */
    private int mMode = MODE_BOTTOM_PROGRESS;

    public EndlessAdapterWrapper(Context context, ListAdapter wrapped, OnAppendListener listener) {
        super(context, wrapped, listener);
    }

    public EndlessAdapterWrapper(Context context, ListAdapter wrapped, OnAppendListener listener,
            int pendingLayout)
    {
        super(context, wrapped, listener, pendingLayout);
    }

    public EndlessAdapterWrapper(Context context, ListAdapter wrapped, OnAppendListener listener,
            int pendingLayout, int mode)
    {
        super(context, wrapped, listener, pendingLayout);
        mMode = mode;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mWrappedAdapter;
    }

    @Override
    public int getCount() {
        if (isAppendingEnabled()) {
            // One extra slot for the progress row.
            return mWrappedAdapter.getCount() + 1;
        } else {
            return mWrappedAdapter.getCount();
        }
    }

    @Override
    public int getViewTypeCount() {
        if (isAppendingEnabled()) {
            return mWrappedAdapter.getViewTypeCount() + 1;
        } else {
            return mWrappedAdapter.getViewTypeCount();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isAppendingEnabled() && isPendingItem(position)) {
            // Marking the progress row as ignored keeps ListView from recycling it into
            // convertView for wrapped rows.
            return IGNORE_ITEM_VIEW_TYPE;
        } else {
            return mWrappedAdapter.getItemViewType(correctPosition(position));
        }
    }

    @Override
    public Object getItem(int position) {
        if (isAppendingEnabled() && isPendingItem(position)) {
            return null;
        }
        return mWrappedAdapter.getItem(correctPosition(position));
    }

    @Override
    public long getItemId(int position) {
        if (isAppendingEnabled() && isPendingItem(position)) {
            return 0;
        }
        return mWrappedAdapter.getItemId(correctPosition(position));
    }

    @Override
    public boolean isEnabled(int position) {
        // The progress row cannot be clicked or selected.
        return !(isAppendingEnabled() && isPendingItem(position))
                && mWrappedAdapter.isEnabled(correctPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (isAppendingEnabled() && isPendingItem(position)) {
            view = getPendingView();

            if (mListener != null) {
                // Posted instead of called directly so the listener runs after getView returns,
                // not during layout; every request for the progress view posts again.
                mAppendHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onAppend(mWrappedAdapter);
                    }
                });
            }
        } else {
            view = mWrappedAdapter.getView(correctPosition(position), convertView, parent);
        }

        return view;
    }

    private boolean isPendingItem(int position) {
        // With 10 wrapped items, bottom mode puts the progress row at position 10, and top mode
        // puts it at 0 while positions 1 to 10 map to wrapped 0 to 9.
        return mMode == MODE_BOTTOM_PROGRESS && position == mWrappedAdapter.getCount() ||
                mMode == MODE_TOP_PROGRESS && position == 0;
    }

    // In top mode the progress item occupies position 0, shifting wrapped items by one
    private int correctPosition(int position) {
        return isAppendingEnabled() && mMode == MODE_TOP_PROGRESS ? position - 1 : position;
    }

    private View getPendingView() {
        // A single progress view is inflated without a parent on first use and returned on every
        // later call.
        if (mPendingView == null) {
            mPendingView = View.inflate(mContext, mPendingLayout, null);
        }

        return mPendingView;
    }
}
