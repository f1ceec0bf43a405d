/*
 * Shows a paged list of users for one info block. The block type (top users, suggestions or top
 * content) comes from the InfoBlockConfig in the arguments and picks both the title and the server
 * call. onRefresh asks for the page at offset 0, and onAppend asks for the next page from the
 * offset the last response returned. Both share onRequestSuccess and onRequestFailure, which tell
 * a first page from a later one by the "offset" request parameter. The isRefreshing and
 * isAppending flags block overlapping requests and are cleared on each outcome. Loaded users are
 * kept in the saved state and shown again when the view is created.
 */
package ru.pelraro.my.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.adapter.InfoBlockListAdapter;
import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.block.InfoBlockConfig;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.PaginationResponse;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.mystats.GoogleAnalyticsTracker;

/**
 * Страница инфоблока
 */
public class SuggestFragment extends RefreshableListFragment implements AsyncRequestListener, AdapterView.OnItemClickListener {

    private static final String STATE_USERS = "state_users";

    /**
     * Page size passed to every server call, for both the first page and later ones.
     */
    private static final int LIMIT = 30;

    private InfoBlockConfig mConfig;

    private AsyncRequestTask mRequestTask;

    /**
     * Offset returned by the last response; it stays 0 until a page arrives.
     */
    private int mNextOffset;
    private int mTotalCount;

    private List<User> mUsers = new ArrayList<User>();
    private ErrorHandler mErrorHandler;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Users restored from the saved state get an adapter at once, without waiting for a new
        // request.
        if (mUsers != null && mUsers.size() > 0) {
            initAdapter();
        }
        super.onViewCreated(view, savedInstanceState);
        FlurryAgent.logEvent("Инфоблок");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnItemClickListener(this);

        mErrorHandler = ErrorHandler.newInstanceForFragment(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mConfig = (InfoBlockConfig) args.getParcelable("info_block_config");
        }

        if (savedInstanceState != null) {
            // This can be null, because onSaveInstanceState stores the list only when it is
            // non-empty; the null checks elsewhere cover that case.
            mUsers = savedInstanceState.getParcelableArrayList(STATE_USERS);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalyticsTracker.getInstance(getActivity()).sendScreenView("Инфоблок");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mUsers != null && mUsers.size() > 0) {
            outState.putParcelableArrayList(STATE_USERS, (ArrayList<User>) mUsers);
        }
    }

    @Override
    public CharSequence getTitle() {
        int titleResId = 0;
        // mConfig must be set from the arguments before the title is asked for; its type picks the
        // string resource.
        switch (mConfig.getType()) {
            case TOP_USERS:
                titleResId = R.string.feedblock_topusers;
                break;
            case SUGGESTS:
                titleResId = R.string.feedblock_suggest;
                break;
            case TOP_CONTENT:
                titleResId = R.string.feedblock_topcontent;
                break;
        }

        return getActivity().getString(titleResId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        stopRequestTask();

        // The flags are reset here because the cancelled request may never report back, which would
        // block every later refresh and append.
        isRefreshing = false;
        isAppending = false;
    }

    @Override
    public void onRefresh(boolean full) {
        if (!isRefreshing) {
            // isAppending is set as well, so an append cannot start while the first page is
            // loading.
            isRefreshing = true;
            isAppending = true;

            // Any earlier task, for example a pending append, is cancelled so that its result
            // cannot mix with the new first page.
            stopRequestTask();

            ServerManager serverManager = MyWorldServerManager.getInstance();

            switch (mConfig.getType()) {
                case TOP_USERS:
                    // TOP_USERS and TOP_CONTENT call the same method and differ only in the
                    // boolean flag.
                    mRequestTask = serverManager.usersTopContent(this, false, LIMIT, 0);
                    break;
                case SUGGESTS:
                    mRequestTask = serverManager.friendsGetSuggests(this, true, LIMIT, 0);
                    break;
                case TOP_CONTENT:
                    mRequestTask = serverManager.usersTopContent(this, true, LIMIT, 0);
                    break;
            }
        }
    }

    @Override
    public void onAppend(ListAdapter wrappedAdapter) {
        // No running task is cancelled here; the isAppending flag, which onRefresh also sets, is
        // what prevents overlapping requests.
        if (!isAppending) {
            isAppending = true;

            ServerManager serverManager = MyWorldServerManager.getInstance();

            switch (mConfig.getType()) {
                case TOP_USERS:
                    // For example, if the first page returned offset 30, this asks for up to 30
                    // users starting at 30.
                    mRequestTask = serverManager.usersTopContent(this, false, LIMIT, mNextOffset);
                    break;
                case SUGGESTS:
                    mRequestTask = serverManager.friendsGetSuggests(this, true, LIMIT, mNextOffset);
                    break;
                case TOP_CONTENT:
                    mRequestTask = serverManager.usersTopContent(this, true, LIMIT, mNextOffset);
                    break;
            }
        }
    }

    private void stopRequestTask() {
        if (mRequestTask != null) {
            mRequestTask.cancel(false);
            mRequestTask = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is taken from the parent's adapter and not from mUsers, so a wrapping adapter
        // still resolves the tapped position.
        User item = (User)parent.getAdapter().getItem(position);
        getActivity().startActivity(new Intent(getActivity(), ProfileActivity.class)
                .putExtra("user_id", item.uid)
                .putExtra("is_community", item instanceof Community));
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getActionBar().setTitle(getTitle());
    }

    @Override
    public void onRequestFailure(RequestType type, Exception error, TreeMap<String, String> initialParams) {
        // A result can arrive after the fragment is detached, when getActivity would return null.
        if (!isAdded()) {
            return;
        }

        String offset = initialParams.get("offset");
        // A missing offset or "0" means a first page. A failed append from offset 30 clears only
        // the append flag and leaves the refresh state alone.
        boolean isFirstPageRequested = offset == null || offset.equals("0");

        if (isFirstPageRequested) {
            refreshComplete();
            isRefreshing = false;
        }

        isAppending = false;
        appendComplete(false);

        // The failure state appears only if no list has ever been shown; otherwise the loaded rows
        // stay visible.
        if(getListAdapter() == null) {
            // error state
            setState(STATE_FAIL, true);
        }

        mErrorHandler.handleError(error);

    }

    @Override
    public void onRequestSuccess(RequestType type, Object responseData, TreeMap<String, String> initialParams) {
        if (!isAdded()) {
            return;
        }

        PaginationResponse<List<User>> response = (PaginationResponse<List<User>>) responseData;
        List<User> list = response.data;

        // The next offset and the total count come from the server, not from offset plus LIMIT.
        mNextOffset = response.offset;
        mTotalCount = response.totalCount;

        String offset = initialParams.get("offset");
        boolean isFirstPageRequested = offset == null || offset.equals("0");
        if (isFirstPageRequested) {
            refreshComplete();
            isRefreshing = false;

            // A first page replaces the old list. Clearing it means an empty first page reaches
            // the empty-state check below.
            mUsers = null;
        }

        isAppending = false;

        if (list != null && !list.isEmpty()) {

            if (isFirstPageRequested) {
                mUsers = list;
                initAdapter();
            } else {
                mUsers.addAll(list);
                initAdapter();
            }

            // appendComplete gets true after a non-empty page and false after an empty page or a
            // failure.
            appendComplete(true);
        } else {
            // An empty state is shown when the first page came back empty (mUsers was cleared) or
            // when no adapter exists yet.
            if(getListAdapter() == null || mUsers == null || mUsers.isEmpty()) {
                // empty state
                setState(STATE_EMPTY, true);
            }
            appendComplete(false);
        }
    }



    private void initAdapter() {
        // The adapter is created once; later pages pass the grown list to it and ask it to redraw.
        InfoBlockListAdapter adapter = (InfoBlockListAdapter) getListAdapter();
        if (adapter == null) {
            adapter = new InfoBlockListAdapter(getActivity(), mUsers, mConfig.getType());
            setListAdapter(adapter);
        } else {
            adapter.setUsers(mUsers);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType type, Object cachedData, TreeMap<String, String> initialParams) {
    }

}
