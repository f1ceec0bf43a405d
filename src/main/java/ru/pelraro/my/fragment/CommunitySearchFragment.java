/*
 * Searches communities by query and shows the results in a grid with subscribe buttons. Paging
 * uses the base class's mFoundItems, mSearchOffset and mLastSuccessfulQuery. A refresh replaces
 * the result list and builds a new adapter, while an append adds the next page to the list.
 * mSearchTask acts as the busy marker for both paths. A finished subscription sets the host
 * activity's result to RESULT_OK, and that mark is kept across recreation so the caller still
 * learns that a subscription happened.
 */
package ru.pelraro.my.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.adapter.CommunityAdapter;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.PaginationResponse;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.data.Sync;

public class CommunitySearchFragment extends BaseSearchFragment<GridView, Community> implements AsyncRequestListener {

    private static final String STATE_DONE_SUBSCRIPTION = "CommunitySearchFragment.subscription";

    private CommunityAdapter mAdapter;
    /**
     * Set once any subscription finishes in a state other than None; nothing in this class resets
     * it.
     */
    private boolean mDoneSubscription;
    private LinkedList<Community> mSubscribeQueue = new LinkedList<Community>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mDoneSubscription = savedInstanceState.getBoolean(STATE_DONE_SUBSCRIPTION);
            // After recreation, RESULT_OK is set again on the host activity when a subscription
            // had already been made.
            if (mDoneSubscription) {
                getActivity().setResult(Activity.RESULT_OK);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // On return to this screen, the subscription states of the found items are updated through
        // Sync and redrawn.
        if (mAdapter != null && mFoundItems != null) {
            Sync.updateCommunities(mFoundItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fr_search_list_with_avatars,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setSearchHint(R.string.community_search_hint);
        setEmptyText(R.string.community_search_empty_text);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_DONE_SUBSCRIPTION, mDoneSubscription);
    }

    @Override
    public void onDestroyView() {
        mAdapter = null;
        super.onDestroyView();
    }

    @Override
    protected void initAdapter() {
        // Built over the current mFoundItems; a refresh calls this again with a new list, which
        // replaces the adapter.
        mAdapter = new CommunityAdapter(mFoundItems);
        mAdapter.setSubscribeListener(new MySubscribeListener(mAdapter));
        setListAdapter(mAdapter);
    }

    @Override
    public void onRefresh(boolean force) {
        // Any running search is cancelled first; an empty query starts no new request.
        if (mSearchTask != null) {
            mSearchTask.cancel(false);
        }
        String query = getQuery();
        if (!TextUtils.isEmpty(query)) {
            mSearchTask = MyWorldServerManager.getInstance().groupsSearch(this, query,
                    DOWNLOAD_LIMIT, 0);
        }
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        // Runs only when no search is in flight, and uses the last successful query rather than
        // the current text, so new pages continue the results on screen.
        if (mSearchTask == null) {
            mSearchTask = MyWorldServerManager.getInstance().groupsSearch(this, mLastSuccessfulQuery,
                    DOWNLOAD_LIMIT, mSearchOffset);
        }
    }

    @Override
    public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        User user = mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), ProfileActivity.class);
        intent.putExtra("user_id", user.uid);
        intent.putExtra("is_community", true);
        getActivity().startActivity(intent);
    }

    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> params) {
        if (!isAdded()) return;

        switch (type) {
            case GROUPS_SEARCH:
                PaginationResponse<ArrayList<Community>> response = (PaginationResponse<ArrayList<Community>>)result;
                mSearchOffset = response.offset;
                // A refresh replaces the list and records its query as the one later pages use; an
                // append adds to the list and rebuilds the adapter if the view was recreated.
                if (isRefreshRequest(params)) {
                    mFoundItems = response.data;
                    initAdapter();
                    getAdapterWrapper().setAppendingEnabled((response.totalCount > response.offset));
                    mLastSuccessfulQuery = params.get("query");
                } else {
                    mFoundItems.addAll(response.data);
                    if (mAdapter == null) {
                        initAdapter();
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                // For example, total 40 and offset 30 leave appending on; offset 45 turns it off.
                getAdapterWrapper().setAppendingEnabled(response.totalCount > response.offset);
                // Clearing the task lets the next onAppend start a request.
                mSearchTask = null;
                break;
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> params) {
        // do nothing
    }

    @Override
    public void onRequestFailure(RequestType type, Exception error, TreeMap<String, String> params) {
        if (!isAdded()) return;
        switch (type) {
            case GROUPS_SEARCH:
                // Refresh and append failures differ only in the flag passed to handleError; in
                // both cases the task is cleared so searching can resume.
                if (isRefreshRequest(params)) {
                    mErrorHandler.handleError(error, false);
                } else {
                    mErrorHandler.handleError(error, true);
                }
                mSearchTask = null;
                break;
        }
    }

    private class MySubscribeListener extends CommunityAdapter.DefaultSubscribeListener {
        public MySubscribeListener(CommunityAdapter adapter) {
            super(adapter);
        }

        @Override
        public void onSubscribeClick(Community community) {
            // Unregistered users get a prompt instead of a subscription request.
            if (PrefUtils.isUnregUser()) {
                UnregPopupActivity.show(getActivity(), R.string.unreg_popup_subscribe);
            } else {
                super.onSubscribeClick(community);
            }
        }

        @Override
        public void onSubscribeFinished(Community community, Community.SubscriptionState newState) {
            super.onSubscribeFinished(community, newState);

            // Any result other than None, such as Subscribed or Waiting, counts as a completed
            // subscription.
            if (newState != Community.SubscriptionState.None) {
                if (getActivity() != null) {
                    getActivity().setResult(Activity.RESULT_OK);
                }
                mDoneSubscription = true;
            }
        }
    }
}
