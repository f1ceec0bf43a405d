/*
 * Shows the people who liked a thread, given by the "thread_id" argument, as a refreshable list
 * that loads pages of LIKES_LIMIT people through MyWorldServerManager.likesShow. A refresh resets
 * the offset to 0 and replaces the contents of mLikes. An append asks for the page at mNextOffset
 * and adds it to mLikes. Both report back through onRequestSuccess or onRequestFailure. The
 * adapter holds the same mLikes list, so results are written into that list and then announced
 * with notifyDataSetChanged. The isRefreshing and isAppending flags inherited from the base
 * fragment keep an append from starting while another load is running. Saved state keeps the
 * loaded people, the offset and whether appending was enabled.
 */
package ru.pelraro.my.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.adapter.PersonAdapter;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.ErrorHandler;

public class LikesFragment extends RefreshableListFragment
        implements AsyncRequestListener, AdapterView.OnItemClickListener {

    private String mThreadId;
    /**
     * Page size for every request; each successful response also moves mNextOffset forward by this
     * amount.
     */
    private static int LIKES_LIMIT = 15;
    private static final String STATE_LIKES = "state_likes";
    private static final String STATE_APPENDING = "state_append";
    private static final String STATE_NEXT_OFFSET = "state_next_offset";
    private PersonAdapter mAdapter;
    private AsyncRequestTask mTask;
    /**
     * Shared with PersonAdapter. onCreate can replace it with the restored list, which is null
     * when nothing was saved, so later code checks for null.
     */
    private List<Person> mLikes = new LinkedList<Person>();
    /**
     * Set to true when a page comes back null or empty.
     */
    private boolean mIsAllDataLoaded;
    /**
     * Offset of the next append. It grows by LIKES_LIMIT on every success, even when fewer people
     * came back.
     */
    private int mNextOffset;
    private ErrorHandler mErrorHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mThreadId = args.getString("thread_id");
        }
        if (savedInstanceState != null) {
            // State is written only when the list is non-empty, so a missing key leaves mLikes
            // null here.
            mLikes = savedInstanceState.getParcelableArrayList(STATE_LIKES);
            mNextOffset = savedInstanceState.getInt(STATE_NEXT_OFFSET, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (mLikes != null && !mLikes.isEmpty()) {
            // Restored people are shown at once. Appending stays enabled unless the saved state
            // recorded it as disabled, and a missing key counts as enabled.
            setListAdapter(mAdapter = new PersonAdapter(mLikes));
            getAdapterWrapper().setAppendingEnabled(
                    savedInstanceState == null || savedInstanceState.getBoolean(STATE_APPENDING,
                            true));
        }
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The adapter wrapper must exist because its appending flag is saved together with the
        // list.
        if (mLikes != null && mLikes.size() > 0 && getAdapterWrapper() != null) {
            outState.putParcelableArrayList(STATE_LIKES, new ArrayList<Person>(mLikes));
            outState.putBoolean(STATE_APPENDING, getAdapterWrapper().isAppendingEnabled());
            outState.putInt(STATE_NEXT_OFFSET, mNextOffset);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnItemClickListener(this);
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels the pending request and clears both flags so a recreated view can start loading
        // again. The callbacks check isAdded for results that arrive after the fragment is
        // detached.
        stopLoadingTask();
        isRefreshing = isAppending = false;
    }

    @Override
    public void onRefresh(boolean hasCache) {
        // A second refresh while one is running is ignored. A running append is cancelled and
        // superseded by the refresh.
        if (!isRefreshing) {
            isRefreshing = true;

            stopLoadingTask();
            isAppending = false;
            // a refresh starts loading from the beginning again
            mNextOffset = 0;
            loadLikes(LIKES_LIMIT, 0);
        }
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        // Appends wait while a refresh or another append is in progress.
        if (!isAppending && !isRefreshing) {
            isAppending = true;
            loadLikes(LIKES_LIMIT, mNextOffset);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRequestSuccess(RequestType requestType, Object result,
                                 TreeMap<String, String> params) {
        if (!isAdded()) return;
        // Runs for refreshes too: onRefresh sets the offset to 0, so after a refresh it is 15 and
        // the next append asks for offset 15, then 30.
        mNextOffset += LIKES_LIMIT;
        // Only the list in the pair's second slot is used here.
        Pair<Integer, List<Person>> response = (Pair<Integer, List<Person>>) result;
        List<Person> likes = response != null ? response.second : null;

        if (isRefreshing) {

            if (likes != null) {

                if (mLikes != null) {
                    // reusing the mLikes collection keeps the adapter unchanged
                    mLikes.clear();
                } else {
                    mLikes = new LinkedList<Person>();
                }
                mLikes.addAll(likes);
            }
            // A null or empty first page means there is nothing more to append.
            mIsAllDataLoaded = likes == null || likes.isEmpty();
            isAppending = isRefreshing = false;
            refreshComplete();

            // An adapter is created only on the first load. After that it already points at
            // mLikes.
            if (getListAdapter() == null) {
                // no need to recreate an existing adapter, it holds a reference to mLikes
                setListAdapter(mAdapter = new PersonAdapter(mLikes));
            }

            // Appending is switched on only when the refresh returned at least one person.
            appendComplete(!mIsAllDataLoaded);

        } else {

            // Append branch: new people are added after the ones already shown.
            isAppending = false;
            if (likes != null) {
                mLikes.addAll(likes);
            }
            if (likes == null || likes.isEmpty()) {
                appendComplete(false);
                mIsAllDataLoaded = true;
            } else {
                appendComplete(true);
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception ex,
                                 TreeMap<String, String> params) {
        if (!isAdded()) return;

        // A failed refresh empties the list and shows the failure state. A failed append only
        // stops appending and keeps the loaded people.
        if (isRefreshing) {

            appendComplete(false);
            isAppending = isRefreshing = false;
            if (mLikes != null) {
                mLikes.clear();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            setState(STATE_FAIL, true);
            refreshComplete();

        } else {

            isAppending = false;
            appendComplete(false);
        }
        mErrorHandler.handleError(ex);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's positions count header rows, so they are subtracted to index mLikes.
        // Positions at or past the list size, such as footer rows, are ignored.
        position -= getListView().getHeaderViewsCount();
        if (position < mLikes.size()) {
            final User user = mLikes.get(position);
            // Person is assignable to User. The profile screen receives the uid as "user_id".
            startActivity(new Intent(getActivity(), ProfileActivity.class).putExtra(
                    "user_id", user.uid));
        }
    }

    private void loadLikes(int limit, int offset) {
        // The task is kept so stopLoadingTask can cancel it.
        mTask = MyWorldServerManager.getInstance().likesShow(this, mThreadId, limit, offset);
    }

    private void stopLoadingTask() {
        if (mTask != null) {
            mTask.cancel(false);
            mTask = null;
        }
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.likes_title);
    }

    /**
     * Cached data is ignored; only onRequestSuccess updates the list.
     */
    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object data, TreeMap<String, String> params) {
        // do nothing
    }
}
