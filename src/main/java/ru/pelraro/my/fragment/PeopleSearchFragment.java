/*
 * Searches users with the query from BaseSearchFragment through usersFastSearch and shows them in
 * a list of people. onRefresh cancels any running search and asks for DOWNLOAD_LIMIT results from
 * offset 0. onAppend asks for the page at mSearchOffset only when no search is running. Results
 * arrive as SEARCH_USERS_LAST, which replaces mFoundItems, or SEARCH_USERS_PREVIOUS, which adds to
 * it. In both cases the total count in the result pair decides whether appending stays enabled.
 * Every callback clears mSearchTask, which is what lets the next append start. With the
 * "friend_chooser" argument set, clicking a person returns them to the calling activity instead of
 * opening their profile.
 */
package ru.pelraro.my.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.adapter.PersonAdapter;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;

public class PeopleSearchFragment extends BaseSearchFragment<ListView, Person>
        implements AsyncRequestListener {

    /**
     * True when the "friend_chooser" argument is set. Clicks then return the chosen user as the
     * activity result.
     */
    private boolean mFriendChooser;
    private PersonAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFriendChooser = getArguments().getBoolean("friend_chooser", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return LayoutInflater.from(getActivity()).inflate(R.layout.fr_search_list_with_avatars,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setSearchHint(R.string.people_search_hint);
        setEmptyText(R.string.people_search_empty_text);
    }

    @Override
    public void onDestroyView() {
        // The adapter goes with the view. A later page result then builds a new one through
        // initAdapter.
        mAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onRefresh(boolean hasCache) {
        // A new query supersedes any search that is still in progress.
        if (mSearchTask != null) {
            mSearchTask.cancel(false);
        }
        mSearchTask = MyWorldServerManager.getInstance().usersFastSearch(this,
                                                                         getQuery(),
                                                                         DOWNLOAD_LIMIT,
                                                                         0);
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        // A non-null mSearchTask means a search is running, so appends never overlap each other or
        // a refresh.
        if (mSearchTask == null) {
            mSearchTask = MyWorldServerManager.getInstance().usersFastSearch(this,
                                                                             getQuery(),
                                                                             DOWNLOAD_LIMIT,
                                                                             mSearchOffset);
        }
    }

    @Override
    protected void showFragment() {
        super.showFragment();
    }

    @Override
    public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position is used directly as the adapter index.
        final User user = mAdapter.getItem(position);
        if (mFriendChooser) {
            // In chooser mode the whole user goes back under "user" with RESULT_OK, and the
            // activity closes.
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("user", user));
            getActivity().finish();
        } else {
            final Intent i = new Intent(getActivity(), ProfileActivity.class);
            i.putExtra("user_id", user.uid);
            getActivity().startActivity(i);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRequestSuccess(RequestType requestType, Object result,
            TreeMap<String, String> params) {
        if (!isAdded()) return;

        // A null result only ends the task; the list shown is left unchanged.
        if (result == null) {
            mSearchTask = null;
            return;
        }

        switch (requestType) {
            case SEARCH_USERS_LAST: {
                final Pair<Integer, ArrayList<Person>> items = (Pair<Integer, ArrayList<Person>>)result;
                mFoundItems = items.second;
                initAdapter();
                // For example, a total of 42 with 20 found keeps appending enabled, and once 42
                // are loaded it stops.
                getAdapterWrapper().setAppendingEnabled(mFoundItems.size() < items.first);
                // The query is read from the request's own parameters, so it is the one that
                // produced these results.
                mLastSuccessfulQuery = params.get("query");
                // The next append starts right after the first page.
                mSearchOffset = DOWNLOAD_LIMIT;
                mSearchTask = null;
            }
                break;

            case SEARCH_USERS_PREVIOUS: {
                final Pair<Integer, ArrayList<Person>> items = (Pair<Integer, ArrayList<Person>>)result;
                // The list can be null if this page arrives before any first-page result.
                if (mFoundItems == null) {
                    mFoundItems = new ArrayList<Person>();
                }
                mFoundItems.addAll(items.second);
                // The adapter is null after the view was recreated, so a fresh one is built from
                // the full list.
                if (mAdapter == null) {
                    initAdapter();
                } else {
                    mAdapter.setFriends(mFoundItems);
                    mAdapter.notifyDataSetChanged();
                }
                getAdapterWrapper().setAppendingEnabled(mFoundItems.size() < items.first);
                // The offset grows by the page size, not by the count returned. After the first
                // page and one append it is twice DOWNLOAD_LIMIT.
                mSearchOffset += DOWNLOAD_LIMIT;
                mSearchTask = null;
            }
                break;
        }
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception ex,
                                 TreeMap<String, String> params) {
        if (!isAdded()) return;

        // Both failures clear the task so the next refresh or append can start.
        switch (requestType) {
            case SEARCH_USERS_LAST:
                mSearchTask = null;
                mErrorHandler.handleError(ex, false);
                break;

            case SEARCH_USERS_PREVIOUS:
                mSearchTask = null;
                mErrorHandler.handleError(ex, false);
                break;
        }
    }

    @Override
    protected void initAdapter() {
        // A new adapter is built over mFoundItems and set on the list each time.
        setListAdapter(mAdapter = new PersonAdapter(false, mFoundItems));
    }

    /**
     * Cached data is ignored; only onRequestSuccess changes the results.
     */
    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object data, TreeMap<String, String> params) {
        // do nothing
    }
}
