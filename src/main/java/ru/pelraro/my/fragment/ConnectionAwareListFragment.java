/*
 * Base for lists that retry their first load when the network comes back. While started, it
 * listens for connectivity broadcasts. When a connection is reported and the list has no content,
 * it hides the list and calls the subclass's startDownloadTask. isLoading blocks further downloads
 * until a success or failure for the subclass's getRequestType clears it, so subclasses that
 * override the callbacks must call super.
 */
package ru.pelraro.my.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import java.util.TreeMap;

import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;

public abstract class ConnectionAwareListFragment extends BaseListFragment implements AsyncRequestListener {

    private boolean isLoading;

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as connected.
            if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {

                ListAdapter adapter = getListAdapter();
                // The header wrapper is unwrapped so that header rows do not count as content.
                if (adapter instanceof HeaderViewListAdapter) {
                    adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                }

                // Only a missing or empty adapter triggers a download, and only one at a time.
                if ((adapter == null || adapter.isEmpty()) && !isLoading) {
                    isLoading = true;
                    setListShown(false);
                    startDownloadTask();
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        getActivity().registerReceiver(mConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored.
        try {
            getActivity().unregisterReceiver(mConnectivityReceiver);
        } catch (IllegalArgumentException ignore) {
        }
    }

    protected abstract void startDownloadTask();
    protected abstract RequestType getRequestType();

    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> params) {
        // Results for other request types leave the loading flag as it is.
        if (type == getRequestType()) {
            isLoading = false;
        }
    }

    @Override
    public void onRequestFailure(RequestType type, Exception error, TreeMap<String, String> params) {
        if (type == getRequestType()) {
            isLoading = false;
        }
    }

}
