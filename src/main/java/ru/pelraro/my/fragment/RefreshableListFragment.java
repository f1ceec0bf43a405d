/*
 * List form of the pull-to-refresh fragment, inflating fr_ptr_list.
 */
package ru.pelraro.my.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.BaseEndlessAdapterWrapper;
import ru.pelraro.my.adapter.EndlessAdapterWrapper;
import ru.pelraro.my.util.DebugLog;

public abstract class RefreshableListFragment extends RefreshableFragment<ListView> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logOnCreateView(getClass().getSimpleName());
        return inflater.inflate(R.layout.fr_ptr_list, container, false);
    }

    @Override
    public BaseEndlessAdapterWrapper createAdapterWrapper(ListAdapter adapter) {
        // Each adapter is wrapped in an EndlessAdapterWrapper, with this fragment passed along.
        return new EndlessAdapterWrapper(getActivity(), adapter, this);
    }
}
