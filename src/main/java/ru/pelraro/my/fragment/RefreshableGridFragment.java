/*
 * Grid form of the pull-to-refresh fragment. It inflates fr_ptr_grid and wraps adapters in an
 * EndlessGridAdapterWrapper. The wrapper is given the grid's column count and inner width when it
 * is created and again after every measure of the grid.
 */
package ru.pelraro.my.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.BaseEndlessAdapterWrapper;
import ru.pelraro.my.adapter.EndlessGridAdapterWrapper;
import ru.pelraro.my.ui.widget.GridViewCompat;
import ru.pelraro.my.util.DebugLog;

public abstract class RefreshableGridFragment extends RefreshableFragment<GridViewCompat> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logOnCreateView(getClass().getSimpleName());
        return inflater.inflate(R.layout.fr_ptr_grid, container, false);
    }

    @Override
    public BaseEndlessAdapterWrapper createAdapterWrapper(ListAdapter adapter) {
        final EndlessGridAdapterWrapper adapterWrapper = new EndlessGridAdapterWrapper(
                getActivity(), adapter, this);
       // Needs the fragment's view to exist already. If no grid with id ptr_list is found, the
       // wrapper gets no grid parameters.
       final GridViewCompat gridView = (GridViewCompat) getView().findViewById(R.id.ptr_list);
        if (gridView != null) {
            setGridParamsToAdapter(gridView, adapterWrapper);
            gridView.setOnMeasuredListener(new GridViewCompat.OnMeasuredListener() {
                @Override
                public void onMeasured(GridViewCompat gridView) {
                    // Reads the wrapper currently held by the fragment rather than the one
                    // captured here, so a later wrapper also gets fresh parameters.
                    final EndlessGridAdapterWrapper gridAdapterWrapper =
                            (EndlessGridAdapterWrapper) getAdapterWrapper();
                    if (gridAdapterWrapper != null) {
                        setGridParamsToAdapter(gridView, gridAdapterWrapper);
                    }
                }
            });
        }
        return adapterWrapper;
    }

    private void setGridParamsToAdapter(GridViewCompat gridView,
                                        EndlessGridAdapterWrapper adapterWrapper) {
        int numColumns = gridView.getNumColumnsCompat();
        // Width inside the padding: with a measured width of 720 and 16 padding on each side, 688
        // is passed.
        int gridWidth = gridView.getMeasuredWidth() - gridView.getPaddingLeft() - gridView.getPaddingRight();
        adapterWrapper.setGridParams(numColumns, gridWidth);
    }
}
