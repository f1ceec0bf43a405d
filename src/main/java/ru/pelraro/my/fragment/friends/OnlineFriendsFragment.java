/*
 * Loads online friends, or online members of a community, in pages of 500 with no cache, music
 * info or grouping. A refresh restarts at offset 0 and replaces the list and adapter, while an
 * append continues from the stored offset and adds to the list. The flags isRefreshing and
 * isAppending ignore repeat calls while a load is pending, and each load cancels the previous task
 * first. After either kind of result, any stored filter query is applied again.
 */
package ru.pelraro.my.fragment.friends;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.PaginationResponse;

public class OnlineFriendsFragment extends BaseFriendsFragment {

    /**
     * Page size sent as the limit on every request.
     */
    private static final int ONLINE_DOWNLOAD_LIMIT = 500;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mCommunity) {
            setEmptyText(R.string.empty_online_members);
        } else {
            setEmptyText(R.string.empty_online);
        }
    }

    @Override
    protected boolean loadMusicInfo() {
        return false;
    }

    @Override
    public void onRefresh(boolean forceUpdate) {
        if (!isRefreshing) {
            // The offset is reset before the request, so onRequestSuccess sees offset 0 and treats
            // the response as a refresh.
            mOffset = 0;
            isRefreshing = true;
            cancelRequestTask();
            mRequestTask = MyWorldServerManager.getInstance()
                    .friendsGetOnline(this, ONLINE_DOWNLOAD_LIMIT, mOffset, mUserId);
        }
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        if (!isAppending) {
            isAppending = true;
            cancelRequestTask();
            mRequestTask = MyWorldServerManager.getInstance()
                    .friendsGetOnline(this, ONLINE_DOWNLOAD_LIMIT, mOffset, mUserId);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> params) {
        // Results arriving after the fragment is detached are dropped.
        if (!isAdded()) return;
        if (type == RequestType.GET_FRIENDS_ONLINE) {
            PaginationResponse response = (PaginationResponse) result;
            // The offset from the server becomes the start of the next append.
            mOffset = response.offset;
            ArrayList friends = (ArrayList) response.data;

            if (isRefreshRequest(params)) {
                mLastUpdate = System.currentTimeMillis();
                mFriends = friends;
                mAdapter = createAdapter();
                setListAdapter(mAdapter);
                // Appending stays on while more remain; for example offset 500 of total 730
                // enables it, and offset 730 disables it.
                getAdapterWrapper().setAppendingEnabled(response.offset < response.totalCount);
                refreshComplete();
                isRefreshing = false;
                // The new adapter starts unfiltered, so the current query is applied to it again.
                if (!TextUtils.isEmpty(mFilterQuery)) {
                    mAdapter.getFilter().filter((mFilterQuery));
                }
            } else {
                mFriends.addAll(friends);
                appendComplete(response.offset < response.totalCount);
                isAppending = false;
                // The adapter is handed the grown list before being told its data changed.
                mAdapter.setFriends(mFriends);
                mAdapter.notifyDataSetChanged();
                if (!TextUtils.isEmpty(mFilterQuery)) {
                    mAdapter.getFilter().filter((mFilterQuery));
                }
            }
            mRequestTask = null;
        }
    }

    @Override
    public void onRequestFailure(RequestType type, Exception exc, TreeMap<String, String> params) {
        if (!isAdded()) return;
        if (type == RequestType.GET_FRIENDS_ONLINE) {
            mRequestTask = null;
            if (isRefreshRequest(params)) {
                // A failed refresh shows the failure state; a failed append only reports the error
                // and keeps the loaded list.
                setState(STATE_FAIL, true);
                mErrorHandler.handleError(exc, false);
                isRefreshing = false;
            } else {
                mErrorHandler.handleError(exc, true);
                isAppending = false;
            }
        }
    }

    @Override
    protected boolean readFromCache() {
        return false;
    }

    @Override
    protected boolean isGroupingSupported() {
        return false;
    }

    private boolean isRefreshRequest(TreeMap<String, String> params) {
        // A missing offset or "0" marks a refresh; any other value, such as "500", marks an
        // append.
        String offset = params.get("offset");
        return offset == null || offset.equals("0");
    }

}
