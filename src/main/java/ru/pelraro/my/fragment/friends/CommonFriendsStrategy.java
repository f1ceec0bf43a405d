/*
 * Pages a list of users for mUserId through the common-friends requests, and narrows the list
 * locally with the adapter's filter instead of searching on the server. Refresh clears the search
 * field and requests the first page. Append requests the next page at an offset equal to the
 * number of friends held. After each load the success callback reapplies the current field text as
 * the filter. The fragment's refreshing and appending flags stop requests from overlapping.
 */
package ru.pelraro.my.fragment.friends;

import android.util.Pair;

import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.adapter.EndlessAdapterWrapper;
import ru.pelraro.my.fragment.RefreshableListFragment;
import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;

public class CommonFriendsStrategy extends BaseFriendsStrategy {

    private AsyncRequestTask mRefreshTask;
    private AsyncRequestTask mAppendTask;

    public CommonFriendsStrategy(RefreshableListFragment fragment, String userId) {
        super(fragment, userId);
    }

    /**
     * Carries the appending state from the old wrapper to the new one, and loads automatically
     * until a first load has ended.
     */
    public void switchOn() {
        EndlessAdapterWrapper wrapper = mFragment.getAdapterWrapper();
        boolean isAppendingEnabled = false;
        if (wrapper != null) {
            isAppendingEnabled = wrapper.isAppendingEnabled();
        }

        mFragment.setListAdapter(mAdapter);
        mFragment.getAdapterWrapper().setAppendingEnabled(isAppendingEnabled);

        if (!mIsDataDownloaded) {
            mFragment.getPullToRefreshListView().setRefreshing();
            onRefresh();
        }
    }

    /**
     * Both flags are always reset, because this strategy has no search request that uses them.
     */
    public void switchOff() {
        stopTask(mRefreshTask);
        stopTask(mAppendTask);

        mFragment.setAppendingFlag(false);
        mFragment.setRefreshingFlag(false);
    }

    public void onRefresh() {
        if (!mFragment.getRefreshingFlag()) {
            mFragment.setRefreshingFlag(true);

            // Clearing the field removes any local filter before the new list arrives.
            mSearchEditText.setText("");

            ServerManager manager = MyWorldServerManager.getInstance();
            mRefreshTask = manager.friendsGetCommonLast(
                    this, mUserId, FRIENDS_LIMIT);

            stopTask(mAppendTask);

            mFragment.appendComplete(false);
            mFragment.setAppendingFlag(false);
        }
    }

    public void onAppend() {
        if (!mFragment.getAppendingFlag()) {
            // The offset is the number of friends held; for example, 10 loaded friends give offset
            // 10.
            if (!mFriends.isEmpty()) {
                mFragment.setAppendingFlag(true);

                ServerManager manager = MyWorldServerManager.getInstance();
                mAppendTask = manager.friendsGetCommonPrevious(
                        this, mUserId, FRIENDS_LIMIT, mFriends.size());
            } else {
                mFragment.appendComplete(false);
            }
        }
    }

    @Override
    public void onRequestFailure(RequestType type, Exception e, TreeMap<String, String> initialParams) {
        switch (type) {
            case FRIENDS_GET_COMMON_LAST:
                // A failed first load still counts as done, so switchOn does not retry it.
                mIsDataDownloaded = true;

                mFragment.refreshComplete();
                mFragment.setRefreshingFlag(false);
                handleError(e);
                break;
            case FRIENDS_GET_COMMON_PREVIOUS:
                mFragment.appendComplete(false);
                mFragment.setAppendingFlag(false);
                mFragment.getAdapterWrapper().notifyDataSetChanged();
                handleError(e);
                break;
        }
    }

    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> initialParams) {
        if (result != null) {
            // Both common-friends requests return a Pair whose second element is the user list; a
            // null result is ignored.
            List<User> friends = ((Pair<String, List<User>>) result).second;
            switch (type) {
                case FRIENDS_GET_COMMON_LAST:
                    mIsDataDownloaded = true;
                    // An empty first page leaves the previous list in place.
                    if (friends != null && !friends.isEmpty()) {
                        mFriends.clear();
                        mFriends.addAll(friends);
                        mFragment.getAdapterWrapper().setAppendingEnabled(true);

                        // Reapplies the current field text so the fresh list stays filtered.
                        mAdapter.getFilter().filter(mSearchEditText.getText());
                    }

                    mFragment.refreshComplete();
                    mFragment.setRefreshingFlag(false);
                    mFragment.getAdapterWrapper().notifyDataSetChanged();
                    break;
                case FRIENDS_GET_COMMON_PREVIOUS:
                    if (friends != null && !friends.isEmpty()) {
                        // New pages go through the adapter's syncAddFriends, and the filter is
                        // then reapplied so appended friends follow the current text.
                        mAdapter.syncAddFriends(friends);
                        mFragment.appendComplete(true);
                        mFragment.getAdapterWrapper().notifyDataSetChanged();

                        mAdapter.getFilter().filter(mSearchEditText.getText());
                    } else {
                        mFragment.appendComplete(false);
                    }
                    mFragment.setAppendingFlag(false);
                    break;
            }
        }
    }

    /**
     * Cached results are not used by this strategy.
     */
    @Override
    public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> initialParams) {

    }

    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {
        // Filtering is skipped until a list has been loaded.
        if (!mFriends.isEmpty()) {
            mAdapter.getFilter().filter(s);
        }
    }

    public void onResetButtonClick() {
        mAdapter.getFilter().filter(null);
    }

    public void onEnterKeyPressed() {
        // Do nothing
    }

    /**
     * Unlike the all-friends version, there is no search state to reset here.
     */
    private void stopTask(AsyncRequestTask task) {
        if (task != null) {
            task.cancel(true);
        }
    }

}
