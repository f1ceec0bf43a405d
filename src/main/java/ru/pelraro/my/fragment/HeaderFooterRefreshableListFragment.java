package ru.pelraro.my.fragment;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import ru.pelraro.my.adapter.BaseEndlessAdapterWrapper;

/**
 * <code>HeaderFooterRefreshableListFragment</code> is the same as {@link RefreshableListFragment}
 * but wraps its list adapter in a {@link HeaderViewListAdapter} that holds the fixed
 * header and footer {@link android.view.View}s added to this fragment.
 */
public class HeaderFooterRefreshableListFragment extends RefreshableListFragment {
    /**
     * Adapter wrapper holding the headers and footers; null until
     * {@link #createAdapterWrapper(android.widget.ListAdapter)} is called.
     */
    private HeaderViewListAdapter mHeaderAdapterWrapper;

    /**
     * The list of headers.
     */
    private ArrayList<ListView.FixedViewInfo> mHeaderViewInfos = new ArrayList<>();

    /**
     * The list of footers.
     */
    private ArrayList<ListView.FixedViewInfo> mFooterViewInfos = new ArrayList<>();

    /**
     * Add a header {@link View}. Headers are displayed at the beginning
     * of the list.
     *
     * @param v The {@link View} to add.
     */
    public void addHeaderView(View v) {
        // A null view is ignored without error.
        if (v == null) {
            return;
        }
        // FixedViewInfo is an inner class of ListView, so a list view must already exist when
        // headers are added.
        final ListView.FixedViewInfo info = getListView().new FixedViewInfo();
        info.view = v;
        info.data = null;
        // Header rows cannot be selected, so they are skipped by selection and clicks.
        info.isSelectable = false;
        mHeaderViewInfos.add(info);
    }

    /**
     * Removes the specified header {@link View}.
     * <b> Will <i>not</i> refresh the list if needed. To see the
     * changes, you will need to call {@link HeaderFooterRefreshableListFragment#setListAdapter}</b>
     *
     * @param v The {@link View} to remove.
     */
    public void removeHeaderView(View v) {
        // Once createAdapterWrapper has built the wrapper the removal goes through it; before that
        // the view is taken out of the stored header list directly.
        if (mHeaderAdapterWrapper != null) {
            mHeaderAdapterWrapper.removeHeader(v);
        } else {
            removeViewInfo(mHeaderViewInfos, v);
        }
    }

    /**
     * Add a footer {@link View}. Footers are added to the end of the list.
     *
     * @param v The {@link View} to add.
     */
    public void addFooterView(View v) {
        if (v == null) {
            return;
        }
        final ListView.FixedViewInfo info = getListView().new FixedViewInfo();
        info.view = v;
        info.data = null;
        info.isSelectable = false;
        mFooterViewInfos.add(info);
    }

    /**
     * Removes the specified footer {@link View}.
     * <b> Will <i>not</i> refresh the list if needed. To see the
     * changes, you will need to call {@link HeaderFooterRefreshableListFragment#setListAdapter}</b>
     *
     * @param v The {@link View} to remove.
     */
    public void removeFooterView(View v) {
        if (mHeaderAdapterWrapper != null) {
            mHeaderAdapterWrapper.removeFooter(v);
        } else {
            removeViewInfo(mFooterViewInfos, v);
        }
    }

    /** Takes the view's entry out of a stored list, before any wrapper has been built on it. */
    private static void removeViewInfo(ArrayList<ListView.FixedViewInfo> infos, View v) {
        for (int i = 0; i < infos.size(); i++) {
            if (infos.get(i).view == v) {
                infos.remove(i);
                return;
            }
        }
    }

    /**
     * Returns the number of headers in this fragment.
     */
    public int getHeadersCount() {
        // Counts only the views added through addHeaderView, not views the ListView itself holds.
        return mHeaderViewInfos.size();
    }

    /**
     * Returns the number of footers in this fragment.
     */
    public int getFootersCount() {
        return mFooterViewInfos.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseEndlessAdapterWrapper createAdapterWrapper(ListAdapter adapter) {
        // The header wrapper sits innermost, and the superclass wraps it in turn. The field keeps
        // the inner wrapper so later header and footer removals reach it.
        adapter = mHeaderAdapterWrapper = createHeaderAdapterWrapper(adapter);
        return super.createAdapterWrapper(adapter);
    }

    /**
     * Returns the wrapped adapter. This method unwraps the adapter used setting list adapter via
     * {@link #setListAdapter(android.widget.ListAdapter)}.
     */
    public ListAdapter getOriginalListAdapter() {
        // The cast throws ClassCastException if the current list adapter is not a
        // HeaderViewListAdapter.
        return ((HeaderViewListAdapter) getListAdapter()).getWrappedAdapter();
    }

    /**
     * Wraps the original adapter together with the header and footer views.
     *
     * @param adapter original list adapter
     * @return instance of {@link HeaderViewListAdapter}
     */
    private HeaderViewListAdapter createHeaderAdapterWrapper(ListAdapter adapter) {
        return new HeaderViewListAdapter(mHeaderViewInfos, mFooterViewInfos, adapter);
    }
}
