/*
 * Base for pull-to-refresh list and grid fragments, built around the PullToRefreshLayout with id
 * ptr_layout. assignViewMembers looks up the layout, and initViews wires it with this fragment as
 * the listener. A user pull calls onRefresh(true). A code-driven refresh() updates the indicator
 * or state first and then calls onRefresh(false). refreshComplete stops the indicator.
 */
package ru.pelraro.my.fragment;

import android.view.View;
import android.widget.AbsListView;

import ru.pelraro.my.R;
import ru.pelraro.my.util.UIUtils;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class RefreshableFragment<V extends AbsListView> extends StatefulListFragment<V>
                                                                 implements OnRefreshListener {

    private PullToRefreshLayout mPullToRefreshLayout;

    public PullToRefreshLayout getPullToRefreshLayout() {
        ensureList();
        return mPullToRefreshLayout;
    }

    @Override
    public void refresh() {
        refresh(false);
    }

    /**
     * Passing true only updates the indicator or state and does not call onRefresh, for a refresh
     * already started by a pull.
     */
    public void refresh(boolean fromRefreshStarted) {
        ensureList();
        // In STATE_DATA only the refresh indicator is turned on; any other state is reset to
        // STATE_PRELOADER.
        if (getState() == STATE_DATA) {
            mPullToRefreshLayout.setRefreshing(true);
        } else {
            setState(STATE_PRELOADER, false);
        }

        if (!fromRefreshStarted) {
            onRefresh(false);
        }
    }

    @Override
    public void onRefreshStarted(View view) {
        onRefresh(true);
    }

    public void refreshComplete() {
        mPullToRefreshLayout.setRefreshComplete();
        if (getAdapterWrapper() != null) {
            getAdapterWrapper().notifyDataSetChanged();
        }
    }

    /**
     * Unlike the no-argument form, lets the caller skip notifying the adapter wrapper.
     */
    public void refreshComplete(boolean notifyDataChanged) {
        mPullToRefreshLayout.setRefreshComplete();
        if (notifyDataChanged && getAdapterWrapper() != null) {
            getAdapterWrapper().notifyDataSetChanged();
        }
    }

    @Override
    protected void assignViewMembers(View contentView) {
        super.assignViewMembers(contentView);
        mPullToRefreshLayout = (PullToRefreshLayout) contentView.findViewById(R.id.ptr_layout);
    }

    @Override
    protected void initViews(View contentView) {
        super.initViews(contentView);

        // getDataView returns the pull layout, so it starts hidden when helpers exist.
        if (hasHelpers()) {
            getDataView().setVisibility(View.GONE);
        }

        // Any child can start a pull, and each pull reaches onRefreshStarted through this
        // listener.
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .options(UIUtils.createPtrOptions())
                .listener(this)
                .setup(mPullToRefreshLayout);
    }

    @Override
    protected View getDataView() {
        return mPullToRefreshLayout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mPullToRefreshLayout.manuallyDetachFromWindow();
    }
}
