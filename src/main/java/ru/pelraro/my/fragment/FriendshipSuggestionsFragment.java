/*
 * Shows paged friend suggestions under a header row and lets the user add or reject one person at
 * a time. onRefresh and onAppend request pages of 50 from friendsIncubator. Results come back to
 * onRequestSuccess or onRequestFailure, keyed by RequestType. mProgressPerson marks the single
 * person whose add or reject is pending, blocks further actions, and is removed from mUsers when
 * the action succeeds. setListEmpty switches to a "no suggestions" header, and the next non-empty
 * page rebuilds the header and adapter; the retained instance keeps mUsers across view recreation.
 */
package ru.pelraro.my.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.adapter.PeopleAdapterAbs;
import ru.pelraro.my.adapter.PersonAdapter;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.PaginationResponse;
import ru.pelraro.my.util.FriendsHelper;
import ru.pelraro.my.util.UpdateableContent;

public class FriendshipSuggestionsFragment extends RefreshableListFragment implements AsyncRequestListener, View.OnClickListener, PeopleAdapterAbs.FriendshipRejectListener<Person> {

    private static final int DOWNLOAD_LIMIT = 50;
    /**
     * Offset the server reported with the last page. onRefresh resets it to 0, and a page that
     * arrives while it is 0 replaces the list instead of extending it.
     */
    private int mOffset;
    private PersonAdapter mAdapter;
    private List<Person> mUsers = new ArrayList<Person>();
    private TextView mHeaderView;
    /**
     * Person whose add or reject request is pending, or null when none is. The adapter reads it
     * through isFriendshipInProgress.
     */
    private Person mProgressPerson;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(false);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_friend_suggest, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ListView listView = getListView();

        setEmptyText(R.string.no_friends_suggestions);
        listView.addHeaderView(getHeaderView());

        // Suggestions kept by the retained instance are shown at once; otherwise no adapter is set
        // until the first page arrives.
        if(!mUsers.isEmpty()) {
            initAdapter();
            refreshComplete();
        } else {
            setListAdapter(null);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onListItemClick(AdapterView<?> parent, View v, int position, long id) {
        super.onListItemClick(parent, v, position, id);

        // position is shifted by the header view
        Person person = mAdapter.getItem(position - 1);
        if(person != null) {
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            intent.putExtra("user_id", person.uid);
            startActivity(intent);
        }
    }

    /**
     * Each call inflates a new header and replaces mHeaderView, so the previous header must be
     * removed from the list first.
     */
    private View getHeaderView() {
        mHeaderView = (TextView) View.inflate(getActivity(), R.layout.header_friendship_suggestions, null);
        return mHeaderView;
    }

    private void initAdapter() {
        setListAdapter(mAdapter = new PersonAdapter(false, this, mUsers));
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object data, TreeMap<String, String> urlParams) {
        if(!isAdded()) {
            return;
        }
        switch (requestType) {
            case FRIENDS_INCUBATOR:
                PaginationResponse pagedPersons = (PaginationResponse) data;
                // A null response or a total of 0 shows the empty state.
                if(pagedPersons != null && pagedPersons.totalCount != 0) {
                    // Coming back from the empty state needs the normal header again. The adapter
                    // is set to null before addHeaderView because ListView on older platform
                    // versions accepts headers only when no adapter is set.
                    if (mAdapter == null || mUsers.isEmpty()) {
                        ListView listView = getListView();
                        listView.removeHeaderView(mHeaderView);
                        listView.setAdapter(null);
                        listView.addHeaderView(getHeaderView());
                        mUsers = new ArrayList<Person>();
                        initAdapter();
                    }
                    if (pagedPersons != null && pagedPersons.data != null) {
                        if (mOffset == 0) {
                            mUsers.clear();
                        }
                        mUsers.addAll((Collection) pagedPersons.data);

                        mOffset = pagedPersons.offset;
                        // Appending stays on while the server total exceeds what is loaded and the
                        // page was non-empty. Example: with a total of 120, two pages leave 100 in
                        // mUsers, so it stays on; a third page of 20 makes 120, which is not more
                        // than 120, so it turns off.
                        appendComplete(pagedPersons.totalCount > mUsers.size() && !((ArrayList) pagedPersons.data).isEmpty());
                    }
                    isRefreshing = false;
                    isAppending = false;
                    refreshComplete();
                    mAdapter.notifyDataSetChanged();
                } else {
                    setListEmpty();
                    refreshComplete();
                }
                break;
            case FRIENDS_ADD:
                if (mProgressPerson != null) {
                    // The accepted person leaves the list. If that was the last one, the empty
                    // state is shown; in either case the friends content is logged as updated.
                    mUsers.remove(mProgressPerson);
                }
                mProgressPerson = null;

                if(mUsers.isEmpty()) {
                    setListEmpty();
                } else {
                    mAdapter.notifyDataSetChanged();
                }

                UpdateableContent.Friend.logUpdate();
                break;
            case FRIENDS_REMOVE:
                if (mProgressPerson != null) {
                    mUsers.remove(mProgressPerson);
                }
                mProgressPerson = null;

                if(mUsers.isEmpty()) {
                    setListEmpty();
                } else {
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Swaps the header for the "no suggestions" text and rebuilds the adapter on the cleared list;
     * the next non-empty load restores the header and adapter.
     */
    private void setListEmpty() {
        TextView header = (TextView)View.inflate(getActivity(), R.layout.header_friendship_suggestions, null);
        header.setText(R.string.no_friends_suggestions);
        ListView listView = getListView();
        listView.removeHeaderView(mHeaderView);
        mHeaderView = header;
        listView.setAdapter(null);
        listView.addHeaderView(header);
        mUsers.clear();
        initAdapter();
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object data, TreeMap<String, String> urlParams) {
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception requestException, TreeMap<String, String> urlParams) {
        if(!isAdded()) {
            return;
        }
        switch (requestType) {
            case FRIENDS_INCUBATOR:
                // Any failed page load, first or appended, clears the loaded suggestions and shows
                // the empty state.
                setListEmpty();
                isRefreshing = false;
                isAppending = false;
                break;
            case FRIENDS_ADD:
                // Clearing the pending person lets a new add or reject start, and the redraw
                // removes its in-progress display through isFriendshipInProgress.
                mProgressPerson = null;
                mAdapter.notifyDataSetChanged();
                break;
            case FRIENDS_REMOVE:
                mProgressPerson = null;
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the reject button is handled here; it switches to the empty state once no
        // suggestions remain.
        if (view.getId() == R.id.reject_friend_btn) {
            if(mUsers.isEmpty()) {
                setListEmpty();
            }
        }
    }

    @Override
    public void onRefresh(boolean silentRefresh) {
        // A refresh always restarts from offset 0, while onAppend sends the stored offset. Neither
        // method sets isRefreshing or isAppending; the success handler clears both.
        mOffset = 0;
        MyWorldServerManager.getInstance().friendsIncubator(this, DOWNLOAD_LIMIT, mOffset);
    }

    @Override
    public void onAppend(ListAdapter source) {
        MyWorldServerManager.getInstance().friendsIncubator(this, DOWNLOAD_LIMIT, mOffset);
    }

    @Override
    public void onFriendshipClick(Person person) {
        // Ignored while another add or reject is pending. The person is marked right after the
        // request is sent, so the redraw shows that row in progress.
        if(mProgressPerson == null) {
            FriendsHelper helper = new FriendsHelper(getActivity(), this);
            helper.showConfirmationToast(false);
            helper.addFriend(person, true);
            mProgressPerson = person;
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean isFriendshipInProgress(Person person) {
        // Reference comparison: only the exact object that was clicked counts as in progress.
        return person == mProgressPerson;
    }

    @Override
    public void onRejectClick(Person person) {
        // Same one-at-a-time guard and marking as onFriendshipClick, but sends the reject request
        // instead.
        if(mProgressPerson == null) {
            FriendsHelper helper = new FriendsHelper(getActivity(), this);
            helper.showConfirmationToast(false);
            helper.cancelFriendship(person);
            mProgressPerson = person;
            mAdapter.notifyDataSetChanged();
        }
    }
}
