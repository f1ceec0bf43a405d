/*
 * Base adapter that records the list's scroll state so subclasses can bind rows cheaply while
 * scrolling and finish them later through completeBinding.
 */
package ru.pelraro.my.adapter;

import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

public abstract class BaseLazyAdapter extends BaseAdapter {

    protected int mScrollState;

    public int getScrollState() {
        return mScrollState;
    }

    public void setScrollState(int scrollState) {
        this.mScrollState = scrollState;
    }

    /**
     * True only for SCROLL_STATE_IDLE; touch scrolling and flinging both count as partial binding.
     */
    public boolean fullBinding() {
        return mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    }

    public abstract void completeBinding(View view, int position);

    public static class BaseViewHolder {
        // set once the full binding has been applied to the view
        public boolean isBindingCompleted;
    }
}
