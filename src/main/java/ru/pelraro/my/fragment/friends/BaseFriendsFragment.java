/*
 * Base list fragment that loads a user's friends from the server and shows them with endless
 * paging or grouped sections. onRefresh fetches the first batch, and onAppend fetches the next
 * page starting from mOffset. The results come back through the AsyncRequestListener callbacks,
 * which replace or extend mFriends, rebuild or update the adapter, reapply any text filter and
 * switch paging on or off. The instance is retained across configuration changes, so the loaded
 * list survives and onViewCreated rebuilds the adapter from it. Subclasses decide whether
 * grouping, music info and cached reads are used.
 */
package ru.pelraro.my.fragment.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListAdapter;

import com.lanberen.hlplib.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.adapter.BaseEndlessAdapterWrapper;
import ru.pelraro.my.adapter.EndlessIndexedAdapterWrapper;
import ru.pelraro.my.adapter.PersonAdapter;
import ru.pelraro.my.adapter.UserAdapterAbs;
import ru.pelraro.my.fragment.RefreshableListFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.PaginationResponse;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.UpdateableContent;

public abstract class BaseFriendsFragment extends RefreshableListFragment implements AsyncRequestListener{

    /**
     * Grouping needs the friend count to be strictly between 0 and this limit.
     */
    private static final int GROUPING_LIMIT = 600;
    protected static final int DOWNLOAD_LIMIT = 15;
    private static final String STATE_OFFSET = "OnlineFriendsFragment.offset";
    private static final String STATE_FRIENDS = "BaseFriendsFragment.Friends";
    private static final String STATE_APPENDING_ENABLED = "BaseFriendsFragment.Appending";

    protected String mUserId;
    protected int mFriendsCount;
    protected int mOffset;
    protected boolean mFriendChooser;
    protected AsyncRequestTask mRequestTask;
    protected UserAdapterAbs<Person> mAdapter;
    protected ArrayList<Person> mFriends = new ArrayList<Person>();
    protected ErrorHandler mErrorHandler;
    protected long mLastUpdate;
    protected String mFilterQuery;
    protected boolean mCommunity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserId = getArguments().getString("user_id");
        mFriendsCount = getArguments().getInt("friends_count");
        mFriendChooser = getArguments().getBoolean("friend_chooser", false);
        mCommunity = getArguments().getBoolean("is_community", false);

        mErrorHandler = ErrorHandler.newInstanceForFragment(this);

        // The offset is restored from saved state here; the friend list itself lives on only
        // through the retained instance.
        if( savedInstanceState != null && savedInstanceState.containsKey(STATE_OFFSET) ) {
            mOffset = savedInstanceState.getInt(STATE_OFFSET);
        }
        // Retaining the instance keeps mFriends, mOffset and mRequestTask while the view is
        // recreated, for example after a rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // When friends were kept from a retained instance, the adapter is rebuilt before the base
        // class sets up the view. Appending is turned back on unless saved state recorded it as
        // off.
        if (mFriends != null && mFriends.size() > 0) {
            mAdapter = createAdapter();
            setListAdapter(mAdapter);
            getAdapterWrapper().setAppendingEnabled(savedInstanceState == null ||
                                                    savedInstanceState.getBoolean(STATE_APPENDING_ENABLED, true));
            if (!TextUtils.isEmpty(mFilterQuery)) {
                mAdapter.getFilter().filter(mFilterQuery);
            }
        }
        setFailText(R.string.error_data_failed_or_access_denied);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only refreshes a list that already has data and whose last update is old enough for
        // friend content.
        if (!mFriends.isEmpty() && UpdateableContent.needUpdate(mLastUpdate, UpdateableContent.Friend)) {
            onRefresh(false);
        }
    }

    @Override
    public void onDestroyView() {
        // The adapter belongs to the destroyed view and is dropped here, while the retained
        // fragment keeps only the data.
        mAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paging state is saved only when there is data and a wrapper, which matches the case in
        // which onViewCreated restores it.
        if (mFriends != null && mFriends.size() > 0 && getAdapterWrapper() != null) {
            outState.putBoolean(STATE_APPENDING_ENABLED, getAdapterWrapper().isAppendingEnabled());
            outState.putInt(STATE_OFFSET, mOffset);
        }
    }

    @Override
    public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        User human = mAdapter.getItem(position);
        // In chooser mode the tapped user goes back to the calling activity as the result and the
        // screen closes; otherwise their profile opens.
        if (mFriendChooser) {
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("user", human));
            getActivity().finish();
        } else {
            Intent i = new Intent(getActivity(), ProfileActivity.class);
            i.putExtra("user_id", human.uid);
            getActivity().startActivity(i);
        }
    }

    @Override
    public void onRefresh(boolean reset) {
        if (!isRefreshing) {
            isRefreshing = true;
            // Any outstanding request, including an append, is cancelled before the new refresh
            // starts.
            cancelRequestTask();
            mRequestTask = MyWorldServerManager.getInstance().friendsGetLast(this, true,
                    getDownloadLimit(), mUserId, readFromCache(), new GroupProcessor(), loadMusicInfo());
        }
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        // Appending is skipped while a refresh or another append is running, and it continues from
        // the offset of the last page received.
        if (!isAppending && !isRefreshing) {
            isAppending = true;
            cancelRequestTask();
            mRequestTask = MyWorldServerManager.getInstance().friendsGetPrevious(this, true,
                    DOWNLOAD_LIMIT, mOffset, mUserId, new GroupProcessor(), loadMusicInfo());
        }
    }

    @Override
    public BaseEndlessAdapterWrapper createAdapterWrapper(ListAdapter adapter) {
        return new EndlessIndexedAdapterWrapper(getActivity(), adapter, this);
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        if (mAdapter != null) {
            // Grouped lists use a divider style that includes group headers.
            int attr = isGroupingEnabled() ? R.attr.mwDividerWithAvatarsAndGroups : R.attr.mwDividerWithAvatars;
            int dividerResId = Utils.resolveAttribute(getActivity(), attr).resourceId;
            getListView().setDivider(getResources().getDrawable(dividerResId));
        }
    }

    public void filter(String query) {
        // The query is kept even when there is no adapter yet, so applyFilter can reapply it after
        // the next load.
        mFilterQuery = query;
        if (mAdapter != null) {
            mAdapter.getFilter().filter(query, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    // A filter that matches nothing switches to the empty state with no retry; any
                    // match shows the data state.
                    if (count == 0) {
                        setState(STATE_EMPTY_NO_RETRY, true);
                    } else {
                        setState(STATE_DATA, true);
                    }
                }
            });
        }
    }

    protected boolean isGroupingEnabled() {
        // Example: 250 friends with grouping supported gives true; 600 or 0 friends gives false.
        return isGroupingSupported() && 0 < mFriendsCount && mFriendsCount < GROUPING_LIMIT;
    }

    protected UserAdapterAbs<Person> createAdapter() {
        return new PersonAdapter(isGroupingEnabled(), mFriends);
    }

    protected int getDownloadLimit() {
        // Grouped lists request with a limit of 0, and onRequestSuccess then turns appending off
        // for them.
        return isGroupingEnabled() ? 0 : DOWNLOAD_LIMIT;
    }

    protected void cancelRequestTask() {
        if (mRequestTask != null) {
            mRequestTask.cancel(false);
            mRequestTask = null;
        }
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // Fast scrolling is only turned on for grouped lists.
        getListView().setFastScrollEnabled(isGroupingEnabled());
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object response, TreeMap<String, String> treeMap) {
        // Cached data is used only while nothing is loaded yet, so it never overwrites a list from
        // the server. Appending is turned off for that cached list.
        if (isAdded() && (mFriends == null || mFriends.size() <= 0)) {
            PaginationResponse data = (PaginationResponse) response;
            mFriends = (ArrayList<Person>) data.data;

            if (mFriends != null && !mFriends.isEmpty()) {
                mAdapter = createAdapter();
                setListAdapter(mAdapter);
                getAdapterWrapper().setAppendingEnabled(false);
            }
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object response, TreeMap<String, String> treeMap) {
        if (!isAdded()) {
            return;
        }
        switch (requestType) {
            case GET_FRIENDS_LAST:
            case GET_FRIENDS_WITH_MUSIC_LAST:
                // A full refresh replaces the list, records the time for the staleness check in
                // onStart and builds a new adapter.
                mLastUpdate = System.currentTimeMillis();
                PaginationResponse data = (PaginationResponse) response;
                mFriends = (ArrayList<Person>) data.data;
                mOffset = data.offset;
                mAdapter = createAdapter();
                setListAdapter(mAdapter);
                refreshComplete();
                isRefreshing = false;
                mRequestTask = null;
                applyFilter();
                // More pages are offered only for ungrouped lists that have not reached the total;
                // for example offset 15 of 40 keeps appending on.
                updateAppending(!isGroupingEnabled() && data.offset < data.totalCount);
                break;
            case GET_FRIENDS_PREVIOUS:
            case GET_FRIENDS_WITH_MUSIC_PREVIOUS:
                PaginationResponse appData = (PaginationResponse) response;
                mOffset = appData.offset;
                // The new page is added to the shared list and the existing adapter is updated in
                // place; for example offset 30 of 40 still allows one more page.
                mFriends.addAll((Collection<Person>) appData.data);
                if (mAdapter != null) {
                    mAdapter.setFriends(mFriends);
                    mAdapter.notifyDataSetChanged();
                }
                isAppending = false;
                mRequestTask = null;
                applyFilter();
                updateAppending(appData.offset < appData.totalCount);
                break;
            default:
                break;
        }
    }

    private void updateAppending(boolean append) {
        appendComplete(append);
        // When no more pages will come and the filter leaves nothing visible, the plain empty
        // state is shown.
        if (!append && mAdapter != null && mAdapter.isFiltered() && mAdapter.isEmpty()) {
            setState(STATE_EMPTY,true);
        }
    }

    private void applyFilter() {
        if (!TextUtils.isEmpty(mFilterQuery)) {
            filter(mFilterQuery);
        }
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception error, TreeMap<String, String> treeMap) {
        if (!isAdded()) {
            return;
        }
        switch (requestType) {
            case GET_FRIENDS_LAST:
            case GET_FRIENDS_WITH_MUSIC_LAST:
            case FRIENDS_GET_COMMON_LAST:
                isRefreshing = false;
                mRequestTask = null;
                mErrorHandler.handleError(error, false);
                // A failed refresh shows the failure state only when there is no adapter wrapper
                // yet, so a list already on screen stays visible.
                if(getAdapterWrapper() == null){
                    setState(STATE_FAIL, true);
                }
                break;
            case GET_FRIENDS_PREVIOUS:
            case GET_FRIENDS_WITH_MUSIC_PREVIOUS:
            case FRIENDS_GET_COMMON_PREVIOUS:
                // A failed append only clears its flag, so a later scroll can try the same offset
                // again.
                isAppending = false;
                mRequestTask = null;
                mErrorHandler.handleError(error, false);
                break;
            default:
                break;
        }
    }

    /**
     * Subclasses choose whether grouping may be used; isGroupingEnabled also checks the friend
     * count.
     */
    protected abstract boolean isGroupingSupported();

    /**
     * Passed to both the refresh and the append requests.
     */
    protected abstract boolean loadMusicInfo();

    /**
     * Passed only to the refresh request; when it is true, cached friends may arrive through
     * onDataObtainedFromCache.
     */
    protected abstract boolean readFromCache();

}
