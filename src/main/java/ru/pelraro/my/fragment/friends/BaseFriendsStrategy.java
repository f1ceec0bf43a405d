/*
 * Holds the state every friends strategy shares: the fragment, a FriendsAdapter built over
 * mFriends, the search field, the user id and an optional error handler. It also opens a profile
 * when an item is tapped. Subclasses implement the abstract hooks for activation, refresh, paging
 * and search input. They receive request results through AsyncRequestListener.
 */
package ru.pelraro.my.fragment.friends;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.adapter.FriendsAdapter;
import ru.pelraro.my.fragment.RefreshableListFragment;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.util.ErrorHandler;

public abstract class BaseFriendsStrategy implements AsyncRequestListener {

    /**
     * Page size for every friends request; strategies also compare a page's size against it to
     * decide whether more pages may follow.
     */
    protected static final int FRIENDS_LIMIT = 10;

    protected RefreshableListFragment mFragment;
    protected FriendsAdapter mAdapter;
    protected EditText mSearchEditText;
    protected String mUserId;
    protected ErrorHandler mErrorHandler;
    /**
     * Friend list handed to the adapter in the constructor.
     */
    protected List<User> mFriends = new ArrayList<User>();

    /**
     * Set once the first load ends, whether it succeeds or fails; switchOn loads automatically
     * only while this is false.
     */
    protected boolean mIsDataDownloaded;

    public BaseFriendsStrategy(RefreshableListFragment fragment, String userId) {
        mFragment = fragment;
        mUserId = userId;
        // The fragment must already be attached to an activity, or getActivity() returns null
        // here.
        mAdapter = new FriendsAdapter(fragment.getActivity().getApplicationContext(), mFriends);
    }

    /**
     * List positions include header views. For example, with one header, position 3 maps to
     * adapter item 2. A null item opens nothing.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity activity = (MainActivity) mFragment.getActivity();
        int headersCount = mFragment.getListView().getHeaderViewsCount();

        // List positions include header views, adapter positions don't
        User friend = mAdapter.getItem(position - headersCount);
        if (friend != null) {
            activity.openProfile(friend.uid, true);
        }
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        mErrorHandler = errorHandler;
    }

    /**
     * Errors are silently dropped when no handler has been set.
     */
    protected void handleError(Exception e) {
        if (mErrorHandler != null) {
            mErrorHandler.handleError(e);
        }
    }

    public void setSearchEditText(EditText searchEditText) {
        mSearchEditText = searchEditText;
    }

    public abstract void switchOn();
    public abstract void switchOff();
    public abstract void onRefresh();
    public abstract void onAppend();
    public abstract void onTextChanged(CharSequence s, int start,
                                       int before, int count);
    public abstract void onResetButtonClick();
    public abstract void onEnterKeyPressed();
}
