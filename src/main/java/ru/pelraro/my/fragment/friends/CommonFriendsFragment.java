/*
 * Shows the friends shared with the user in mUserId, always loading from the server rather than
 * the cache, with grouping and music info turned off. onRefresh asks for the first page, and
 * onAppend asks for the next page using the current list size as the offset. onRequestSuccess then
 * either replaces mFriends and builds a new adapter, or extends the list and refreshes the
 * existing adapter. Each request first cancels any pending mRequestTask. isRefreshing and
 * isAppending stop a second request of the same kind from starting. Any active filter query is
 * applied again after each load.
 */
package ru.pelraro.my.fragment.friends;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.request.RequestType;

public class CommonFriendsFragment extends BaseFriendsFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.empty_common_friends);
    }

    @Override
    protected boolean readFromCache() {
        return false;
    }

    @Override
    protected boolean isGroupingSupported() {
        return false;
    }

    @Override
    protected boolean loadMusicInfo() {
        return false;
    }

    @Override
    public void onRefresh(boolean forced) {
        // isRefreshing is cleared only in the FRIENDS_GET_COMMON_LAST branch of onRequestSuccess.
        if (!isRefreshing) {
            isRefreshing = true;
            cancelRequestTask();
            mRequestTask = MyWorldServerManager.getInstance().friendsGetCommonLast(this, mUserId, getDownloadLimit());
        }
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        if (!isAppending) {
            isAppending = true;
            cancelRequestTask();
            // The offset is the number already loaded, so with 20 friends shown the next page
            // starts at 20.
            mRequestTask = MyWorldServerManager.getInstance().friendsGetCommonPrevious(this, mUserId, DOWNLOAD_LIMIT, mFriends.size());
        }
    }

    @Override
    public void onRequestSuccess(RequestType type, Object response, TreeMap<String, String> params) {
        // A response that arrives after the fragment is detached is dropped.
        if (!isAdded()) return;
        Pair result;
        switch (type) {
            case FRIENDS_GET_COMMON_LAST:
                result = (Pair) response;
                // The response is a Pair of the total count and the list for this page.
                int resultSize = (Integer) result.first;
                mFriends = (ArrayList) result.second;

                mAdapter = createAdapter();
                setListAdapter(mAdapter);

                // Appending stays on only while the total exceeds DOWNLOAD_LIMIT; for example, a
                // total of 45 with a limit of 20 turns it on.
                getAdapterWrapper().setAppendingEnabled(resultSize > DOWNLOAD_LIMIT);
                refreshComplete();
                isRefreshing = false;
                mRequestTask = null;
                if (!TextUtils.isEmpty(mFilterQuery)) {
                    mAdapter.getFilter().filter(mFilterQuery);
                }
                break;
            case FRIENDS_GET_COMMON_PREVIOUS:
                result = (Pair) response;
                resultSize = (Integer) result.first;

                mFriends.addAll((Collection) result.second);
                mAdapter.setFriends(mFriends);
                mAdapter.notifyDataSetChanged();
                // Passes whether more remain: with a total of 45, this is true after 40 are loaded
                // and false after 45.
                appendComplete(resultSize > mFriends.size());
                isAppending = false;
                mRequestTask = null;
                if (!TextUtils.isEmpty(mFilterQuery)) {
                    mAdapter.getFilter().filter(mFilterQuery);
                }
                break;
        }
    }
}
