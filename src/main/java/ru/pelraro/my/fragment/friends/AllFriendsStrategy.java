/*
 * Drives a friends list in two modes: the full friend list, paged from the server, and server-side
 * search results, paged the same way. Refresh and append start requests through the
 * MyWorldServerManager singleton. Results come back through onRequestSuccess, onRequestFailure and
 * onDataObtainedFromCache, which drop any response whose type belongs to the mode that is not
 * active. Typing posts a delayed message to a Handler whose callback is this class, so a search
 * starts two seconds after the last edit; pressing Enter starts it at once. The fragment's
 * refreshing and appending flags stop requests from overlapping, and the callbacks clear them when
 * a request ends.
 */
package ru.pelraro.my.fragment.friends;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.adapter.EndlessAdapterWrapper;
import ru.pelraro.my.fragment.RefreshableListFragment;
import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;

public class AllFriendsStrategy extends BaseFriendsStrategy implements Handler.Callback {

    /**
     * Results of the current search. A first page (offset 0) replaces the list and later pages
     * extend it; the adapter shows this list while in search mode.
     */
    private List<User> mFoundFriends = new ArrayList<User>();
    /**
     * Either MODE_ALL_FRIENDS or MODE_SEARCH_RESULTS; each callback checks it to ignore responses
     * that belong to the other mode.
     */
    private int mMode;
    private static final int MODE_ALL_FRIENDS = 0;
    private static final int MODE_SEARCH_RESULTS = 1;
    /**
     * When true, every request passes null as the user id instead of mUserId.
     */
    private boolean mOwnFriends;
    /**
     * Query whose results are on screen. It is set when a first search page succeeds and reset to
     * "" whenever the search task is stopped; onTextChanged compares new text against it.
     */
    private String mDisplayedQuery;
    /**
     * Query repeated when paging search results; unlike mDisplayedQuery, stopTask never clears it.
     */
    private String mFoundQuery;
    private AsyncRequestTask mAppendTask;
    private AsyncRequestTask mRefreshTask;
    private AsyncRequestTask mSearchTask;

    /**
     * Milliseconds between the last text change and the automatic search.
     */
    private static final int SEARCH_DELAY = 2 * 1000;
    private static final int SEARCH_MSG = 666;
    /**
     * Created in the constructor with this as callback, so handleMessage runs the delayed search
     * on the constructing thread's looper.
     */
    private Handler mSearchHandler;

    public AllFriendsStrategy(RefreshableListFragment fragment, String userId, boolean ownFriends) {
        super(fragment, userId);

        mMode = MODE_ALL_FRIENDS;
        mDisplayedQuery = "";

        mOwnFriends = ownFriends;

        mSearchHandler = new Handler(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each edit cancels the pending delayed search and any running search, so only the last
        // edit within the delay leads to a request.
        mSearchHandler.removeMessages(SEARCH_MSG);
        stopTask(mSearchTask);

        if (TextUtils.isEmpty(s)) {
            // Empty text returns to the full friend list.
            onResetButtonClick();
        } else if (!s.toString().equals(mDisplayedQuery) && s.length() > 1) {
            mSearchHandler.sendEmptyMessageDelayed(SEARCH_MSG, SEARCH_DELAY);
        }
    }

    /**
     * Leaves search mode and shows mFriends again; does nothing when already in all-friends mode.
     */
    public void onResetButtonClick() {
        if (mMode != MODE_ALL_FRIENDS) {
            mMode = MODE_ALL_FRIENDS;
            mAdapter.setFriendsNotFound(true);
            mAdapter.setFriends(mFriends);

            stopTask(mSearchTask);

            mFragment.setRefreshingFlag(false);
            mFragment.setAppendingFlag(false);

            // The pull-to-refresh header is shown and then completed at once to reset it, and
            // appendComplete(true) reopens paging for the full list.
            mFragment.getPullToRefreshListView().setRefreshing();
            mFragment.refreshComplete();
            mFragment.appendComplete(true);

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the appending state from the current wrapper before setListAdapter and applies it to
     * the wrapper the fragment returns afterwards. Before any adapter is set the wrapper may be
     * null, and appending then starts disabled.
     */
    public void switchOn() {
        EndlessAdapterWrapper wrapper = mFragment.getAdapterWrapper();
        boolean isAppendingEnabled = false;
        if (wrapper != null) {
            isAppendingEnabled = wrapper.isAppendingEnabled();
        }

        mFragment.setListAdapter(mAdapter);
        mFragment.getAdapterWrapper().setAppendingEnabled(isAppendingEnabled);
        // The first activation in all-friends mode loads the list automatically.
        if (mMode == MODE_ALL_FRIENDS && !mIsDataDownloaded) {
            mFragment.getPullToRefreshListView().setRefreshing();
            onRefresh();
        }
    }

    /**
     * Cancels only the list requests; a running search is left alone. The flags are reset only in
     * all-friends mode, because in search mode they track the search request.
     */
    public void switchOff() {
        stopTask(mRefreshTask);
        stopTask(mAppendTask);

        if (mMode == MODE_ALL_FRIENDS) {
            mFragment.setAppendingFlag(false);
            mFragment.setRefreshingFlag(false);
        }
    }

    /**
     * In all-friends mode this requests the first page. readCache is true only when nothing is
     * loaded yet, so onDataObtainedFromCache can fill the empty list. In search mode it reruns the
     * displayed query, or just ends the refresh when there is none.
     */
    public void onRefresh() {
        if (!mFragment.getRefreshingFlag()) {
            if (mMode == MODE_ALL_FRIENDS) {
                mFragment.setRefreshingFlag(true);

                boolean readCache = false;
                if (mFriends == null || mFriends.isEmpty()) {
                    readCache = true;
                }

                ServerManager manager = MyWorldServerManager.getInstance();
                mRefreshTask = manager.friendsGetLast(
                        this, true, FRIENDS_LIMIT, (mOwnFriends) ? null : mUserId, readCache);

                // Stopping the search task here also clears mDisplayedQuery and any pending
                // delayed search.
                stopTask(mAppendTask);
                stopTask(mSearchTask);

                // Paging stays closed until the refresh result arrives; a non-empty first page
                // re-enables appending in onRequestSuccess.
                mFragment.appendComplete(false);
                mFragment.setAppendingFlag(false);
            } else {
                if (!TextUtils.isEmpty(mDisplayedQuery)) {
                    mSearchHandler.removeMessages(SEARCH_MSG);
                    startSearch(mDisplayedQuery);
                } else {
                    mFragment.refreshComplete();
                }
            }
        }
    }

    /**
     * Trims the query, for example "  Ann " becomes "Ann", and ignores null or blank input. Before
     * requesting offset 0 it switches to search mode, cancels all three tasks and disables
     * appending on the wrapper.
     */
    private void startSearch(CharSequence query) {
        if (query != null) {
            String finalQuery = query.toString().trim();
            if (!TextUtils.isEmpty(finalQuery)) {
                mMode = MODE_SEARCH_RESULTS;

                stopTask(mSearchTask);
                stopTask(mRefreshTask);
                stopTask(mAppendTask);

                mFragment.getPullToRefreshListView().setRefreshing();

                mFragment.setAppendingFlag(false);
                mFragment.setRefreshingFlag(true);

                mFragment.getAdapterWrapper().setAppendingEnabled(false);

                ServerManager manager = MyWorldServerManager.getInstance();
                mSearchTask = manager.friendsSearch(
                        this, finalQuery, FRIENDS_LIMIT, 0, (mOwnFriends) ? null : mUserId);
            }
        }
    }

    /**
     * Searches immediately with the field's text and drops any delayed search. Whitespace-only
     * text starts nothing. setSearchEditText must have been called first.
     */
    public void onEnterKeyPressed() {
        Editable query = mSearchEditText.getText();
        if (!TextUtils.isEmpty(query) && !TextUtils.isEmpty(query.toString().trim())) {
            startSearch(query.toString());
        }

        mSearchHandler.removeMessages(SEARCH_MSG);
    }

    /**
     * The next page's offset is the number of items already held. For example, with 20 friends
     * loaded it requests offset 20 with limit 10. An empty list closes paging instead of
     * requesting.
     */
    public void onAppend() {
        if (!mFragment.getAppendingFlag()) {
            if (mMode == MODE_ALL_FRIENDS) {
                if (!mFriends.isEmpty()) {
                    mFragment.setAppendingFlag(true);

                    // Because this branch runs only when mFriends is non-empty, readCache stays
                    // false here.
                    boolean readCache = false;
                    if (mFriends == null || mFriends.isEmpty()) {
                        readCache = true;
                    }

                    ServerManager manager = MyWorldServerManager.getInstance();
                    mAppendTask = manager.friendsGetPrevious(
                            this, true, FRIENDS_LIMIT, mFriends.size(), (mOwnFriends) ? null : mUserId, readCache);
                } else {
                    mFragment.appendComplete(false);
                }
            } else {
                if (!mFoundFriends.isEmpty()) {
                    mFragment.setAppendingFlag(true);

                    ServerManager manager = MyWorldServerManager.getInstance();
                    // The next page repeats the query of the shown results, with the offset set to
                    // the number of results already shown.
                    mSearchTask = manager.friendsSearch(
                            this, mFoundQuery, FRIENDS_LIMIT, mFoundFriends.size(), (mOwnFriends) ? null : mUserId);
                } else {
                    mFragment.appendComplete(false);
                }
            }
        }
    }

    /**
     * Runs SEARCH_DELAY after the last scheduling edit and reads the field's current text, not the
     * text at the time of scheduling.
     */
    @Override
    public boolean handleMessage(Message msg) {
        startSearch(mSearchEditText.getText());
        return true;
    }


    /**
     * Each failure ends the operation that caused it and reports it through handleError. For
     * search requests, an "offset" of null or "0" means the first page failed, so the refresh
     * state ends; any other offset means an append failed.
     */
    @Override
    public void onRequestFailure(RequestType type, Exception e, TreeMap<String, String> initialParams) {
        switch (type) {
            case GET_FRIENDS_LAST:
                if (mMode == MODE_ALL_FRIENDS) {
                    // Setting this even on failure stops switchOn from starting another automatic
                    // load.
                    mIsDataDownloaded = true;

                    mFragment.refreshComplete();
                    mFragment.setRefreshingFlag(false);
                    handleError(e);
                }
                break;
            case GET_FRIENDS_PREVIOUS:
                if (mMode == MODE_ALL_FRIENDS) {
                    mFragment.appendComplete(false);
                    mFragment.setAppendingFlag(false);
                    mFragment.getAdapterWrapper().notifyDataSetChanged();

                    handleError(e);
                }
                break;
            case FRIENDS_SEARCH:
                if (mMode == MODE_SEARCH_RESULTS) {
                    String offset = initialParams.get("offset");
                    if (offset == null || offset.equals("0")) {
                        mFragment.refreshComplete();
                        mFragment.setRefreshingFlag(false);
                        handleError(e);
                    } else {
                        mFragment.appendComplete(false);
                        mFragment.setAppendingFlag(false);
                        mFragment.getAdapterWrapper().notifyDataSetChanged();

                        handleError(e);
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> initialParams) {
        List<User> friends;
        switch (type) {
            case GET_FRIENDS_LAST:
                if (mMode == MODE_ALL_FRIENDS) {
                    mAdapter.setFriendsNotFound(true);
                    mIsDataDownloaded = true;

                    friends = (List<User>) result;

                    // mFriends is cleared and refilled in place, then handed to the adapter again.
                    mFriends.clear();

                    if (friends != null && !friends.isEmpty()) {
                        mFriends.addAll(friends);
                        mFragment.getAdapterWrapper().setAppendingEnabled(true);
                    }
                    // A full-list load clears the search field.
                    mSearchEditText.setText(null);
                    mAdapter.setFriends(mFriends);

                    mFragment.refreshComplete();
                    mFragment.setRefreshingFlag(false);
                    mFragment.getAdapterWrapper().notifyDataSetChanged();
                }
                break;
            case GET_FRIENDS_PREVIOUS:
                if (mMode == MODE_ALL_FRIENDS) {
                    friends = (List<User>) result;
                    // An empty or null page closes paging with appendComplete(false); a non-empty
                    // page keeps it open.
                    if (friends != null && !friends.isEmpty()) {
                        mFriends.addAll(friends);
                        mFragment.appendComplete(true);
                    } else {
                        mFragment.appendComplete(false);
                    }
                    mFragment.setAppendingFlag(false);
                    mFragment.getAdapterWrapper().notifyDataSetChanged();
                }
                break;
            case FRIENDS_SEARCH:
                if (mMode == MODE_SEARCH_RESULTS) {
                    List<User> searchResults = ((Pair<String, List<User>>) result).second;
                    String offset = initialParams.get("offset");
                    if (offset == null || offset.equals("0")) {
                        // A null result becomes an empty list, so later pages can be added with
                        // addAll.
                        if (searchResults == null) {
                            searchResults = new LinkedList<User>();
                        }
                        mFoundFriends = searchResults;
                        mAdapter.setFriends(mFoundFriends);
                        mDisplayedQuery = initialParams.get("query");
                        // The query is saved in mFoundQuery so that later pages repeat it even
                        // after stopTask clears mDisplayedQuery.
                        mFoundQuery = mDisplayedQuery;

                        mFragment.refreshComplete();
                        mFragment.setRefreshingFlag(false);
                        mFragment.setAppendingFlag(false);

                        // With limit 10, 10 results keep paging open, while 7 or 0 close it. An
                        // empty first page also sets the not-found state.
                        if ((searchResults != null &&
                                    !searchResults.isEmpty()) && searchResults.size() >= FRIENDS_LIMIT) {
                            mFragment.appendComplete(true);
                        } else {
                            mFragment.appendComplete(false);
                        }

                        if (mFoundFriends.isEmpty()) {
                            mAdapter.setFriendsNotFound(true);
                        }
                    } else {
                        if (searchResults != null && !searchResults.isEmpty()) {
                            mFoundFriends.addAll(searchResults);
                            mFragment.setAppendingFlag(false);
                            // A page shorter than the limit is the last one; for example, 4
                            // results out of 10 close paging.
                            if (searchResults.size() < FRIENDS_LIMIT) {
                                mFragment.appendComplete(false);
                            } else {
                                mFragment.appendComplete(true);
                            }
                        } else {
                            mFragment.appendComplete(false);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Only cached GET_FRIENDS_LAST data is used, and only while mFriends is empty, so cached data
     * never overwrites a loaded list.
     */
    @Override
    public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> initialParams) {
        if (type == RequestType.GET_FRIENDS_LAST && result != null) {
            List<User> friends;
            if (mFriends == null || mFriends.isEmpty()) {
                friends = (List<User>) result;
                if (!friends.isEmpty()) {
                    mFriends.addAll(friends);
                    mFragment.getAdapterWrapper().notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Accepts null. The search task is recognised by identity, and stopping it also drops the
     * delayed search and resets mDisplayedQuery so the same query can run again.
     */
    private void stopTask(AsyncRequestTask task) {
        if (task != null) {
            task.cancel(true);
            if (task == mSearchTask) {
                mSearchHandler.removeMessages(SEARCH_MSG);
                mDisplayedQuery = "";
            }
        }
    }
}
