/*
 * Screen for finding users: it shows server suggestions first, runs a debounced, paged text
 * search, and can look users up by the phones and emails collected from device contacts. Typing
 * two or more characters posts SEARCH_MSG to mSearchHandler after SEARCH_DELAY ms. Each further
 * keystroke removes that message and cancels a running search, so a request goes out only after
 * typing pauses. Every request answers through onRequestSuccess and onRequestFailure, keyed by
 * RequestType, which swap the adapter's data and mode (suggestions or search) and close the
 * refresh or append indicators. mDisplayedQuery records which query the shown results belong to,
 * and it decides whether a new search is needed and whether an appended page still applies.
 */
package ru.pelraro.my.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.adapter.AddFriendListener;
import ru.pelraro.my.adapter.SearchAdapter;
import ru.pelraro.my.fragment.dialog.ProgressDialogFragment;
import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.CollectContactInfoTask;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.FlurryHelper;
import ru.pelraro.my.util.FriendsHelper;

public class SearchFragment extends RefreshableListFragment implements AsyncRequestListener,
        View.OnClickListener, TextView.OnEditorActionListener,
        Handler.Callback, TextWatcher,
        CollectContactInfoTask.CollectContactInfoListener,
        DialogInterface.OnCancelListener, AddFriendListener, View.OnTouchListener, AdapterView.OnItemClickListener {
    @SuppressWarnings("all")
    private static final String TAG = SearchFragment.class.getSimpleName();

    /**
     * Page size for text search; each append's offset equals the number of users already shown.
     */
    private static final int SEARCH_LIMIT = 10;
    /**
     * Debounce delay in milliseconds between the last keystroke and the automatic search.
     */
    private static final int SEARCH_DELAY = 1000;

    /**
     * The only message sent to mSearchHandler, though handleMessage runs a search for any message.
     */
    private static final int SEARCH_MSG = 1;

    private static final String TAG_PROGRESS_DIALOG = "progress_dialog";
    private View mSearchContactsBtn;
    private EditText mSearchView;
    private ImageButton mExtendedSearchBtn;
    private ImageButton mResetQueryBtn;

    private AsyncRequestTask mSearchTask;
    private AsyncRequestTask mAppendTask;

    /**
     * Set to an empty list in the constructor, so a new fragment starts with an empty list rather
     * than null.
     */
    private List<User> mUsers;
    /**
     * Query whose results are displayed. It is set from the request's own "query" parameter on
     * success, cleared after a contact lookup, and written back into the search box when the
     * header is rebuilt.
     */
    private String mDisplayedQuery;

    private ErrorHandler mErrorHandler;
    private Handler mSearchHandler;

    /**
     * Collected contact data is held only weakly, so once it has been collected as garbage the
     * contacts button collects it again. The initial null references force collection on the first
     * press.
     */
    private WeakReference<String> mWeakPhones = new WeakReference<String>(null);
    private WeakReference<String> mWeakEmails = new WeakReference<String>(null);

    private CollectContactInfoTask mCollectContactInfoTask;
    private FriendsHelper mFriendsHelper;

    public SearchFragment() {
        mUsers = new ArrayList<User>();
    }

    @Override
    protected int getRootViewRes() {
        return R.layout.fr_search;
    }

    private ProgressDialogFragment mProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        PullToRefreshListView ptrListView = (PullToRefreshListView) view
                .findViewById(R.id.ptr_list);
        ListView listView = (ListView) view.findViewById(android.R.id.list);

        View header = buildHeader();
        listView.addHeaderView(header);
        // When the view is rebuilt, the adapter the fragment kept is reused along with its results
        // and mode. Only a new fragment starts in suggestion mode.
        SearchAdapter adapter = (SearchAdapter) getListAdapter();
        if (adapter == null) {
            adapter = new SearchAdapter(getActivity(), mUsers, 0, SearchAdapter.MODE_SUGGESTIONS);
            setListAdapter(adapter);
        }
        adapter.setAddFriendListener(this);

        // The pull gesture is off, but the refresh indicator is still driven in code through
        // setRefreshing.
        ptrListView.setMode(PullToRefreshBase.Mode.DISABLED);

        FlurryHelper.logEvent("Найти друзей", "Тип", "Быстрый поиск");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler uses this fragment as its Callback, so the delayed SEARCH_MSG arrives in
        // handleMessage on the thread that ran onCreate.
        mSearchHandler = new Handler(this);
        mFriendsHelper = new FriendsHelper(getActivity(), this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SearchAdapter adapter = (SearchAdapter) getListAdapter();
        // Suggestions load only when the adapter is in suggestion mode and empty, so search
        // results shown earlier are not replaced.
        if (adapter.getMode() == SearchAdapter.MODE_SUGGESTIONS
                && (adapter.getData() == null || adapter.getData().isEmpty())) {
            getPullToRefreshListView().setRefreshing();
            this.onRefresh(getPullToRefreshListView());
        }

        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
        getPullToRefreshListView().setOnItemClickListener(this);
    }

    @Override
    public void onPause() {
        hideKeyboard();
        super.onPause();
    }

    private View buildHeader() {
        View header = View.inflate(getActivity(), R.layout.header_search, null);
        mSearchContactsBtn = header.findViewById(R.id.search_contacts_btn);
        mSearchView = (EditText) header.findViewById(R.id.search_view);
        mExtendedSearchBtn = (ImageButton) header.findViewById(R.id.extended_search_btn);
        mResetQueryBtn = (ImageButton) header.findViewById(R.id.reset_query_btn);
        // The reset button stays disabled until the box has text; onTextChanged keeps it in step.
        mResetQueryBtn.setEnabled(false);
        mResetQueryBtn.setOnClickListener(this);

        // setup listeners
        mSearchContactsBtn.setOnClickListener(this);
        mExtendedSearchBtn.setOnClickListener(this);
        mSearchView.setOnEditorActionListener(this);
        mSearchView.addTextChangedListener(this);
        View searchLayout = header.findViewById(R.id.search_panel);
        searchLayout.setOnTouchListener(this);

        // restore query
        if (!TextUtils.isEmpty(mDisplayedQuery)) {
            mSearchView.setText(mDisplayedQuery);
        }
        return header;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.reset_query_btn:
                // setText(null) fires onTextChanged with empty text, which removes any pending
                // SEARCH_MSG. mDisplayedQuery and the shown results stay as they were.
                mResetQueryBtn.setEnabled(false);
                mSearchView.setText(null);
                if (mSearchTask != null) {
                    mSearchTask.cancel(true);
                    mSearchTask = null;
                }

                hideKeyboard();
                refreshComplete(false);
                break;
            case R.id.search_contacts_btn:
                // Both weak references must still hold for the cached data to be reused. Otherwise
                // the contacts are collected again behind a progress dialog: onCollectingProgress
                // updates it, and cancelling it stops the task through onCancel.
                if (mWeakPhones.get() != null && mWeakEmails.get() != null) {
                    startServerContactSearch(mWeakPhones.get(), mWeakEmails.get());
                } else {
                    String message = getString(R.string.collecting_contact_info);
                    mProgress = ProgressDialogFragment.newInstance(message, true, ProgressDialog.STYLE_HORIZONTAL);
                    mProgress.setCancelListener(this);
                    mProgress.show(getFragmentManager(), TAG_PROGRESS_DIALOG);
                    Context ctx = getActivity().getApplicationContext();
                    mCollectContactInfoTask = new CollectContactInfoTask(ctx, this);
                    mCollectContactInfoTask.executeParallel();
                }
                FlurryHelper.logEvent("Найти друзей", "Тип", "Поиск из адресной книги");
                break;
            case R.id.extended_search_btn:
                // Both requests are cancelled and both flags cleared before leaving for extended
                // search, so nothing is marked as running when the user comes back.
                if (mSearchTask != null) {
                    mSearchTask.cancel(true);
                    mSearchTask = null;
                }

                if (mAppendTask != null) {
                    mAppendTask.cancel(true);
                    mAppendTask = null;
                }

                refreshComplete();
                isRefreshing = false;

                appendComplete(false);
                isAppending = false;

                // start extended search
                MainActivity activity = (MainActivity) getActivity();
                Bundle params = new Bundle();
                // The box text is passed as typed, without the trimming that startSearch applies.
                params.putString("query", mSearchView.getText().toString());
                activity.showFragment(ExtendedSearchFragment.class.getName(), params, true,
                        false);
                break;
        }
    }

    private void startServerContactSearch(String phones, String emails) {
        // The USERS_LOOK success or failure branch dismisses this dialog.
        mProgress = ProgressDialogFragment.newInstance(
                getString(R.string.contact_info_processing), false);
        mProgress.show(getFragmentManager(), TAG_PROGRESS_DIALOG);
        ServerManager man = MyWorldServerManager.getInstance();
        man.usersLook(this, phones, emails);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // A refresh only reloads suggestions. In search mode no request is sent and isRefreshing
        // stays false.
        if (!isRefreshing) {
            SearchAdapter adapter = (SearchAdapter) getListAdapter();
            int mode = adapter.getMode();
            if (mode == SearchAdapter.MODE_SUGGESTIONS) {
                isRefreshing = true;
                mSearchTask = MyWorldServerManager.getInstance().friendsGetSuggests(this, true);
            }

        }
    }

    @Override
    public void onAppend(ListAdapter mWrappedAdapter) {
        if (!isAppending) {
            SearchAdapter adapter = (SearchAdapter) getListAdapter();
            List<User> users = adapter.getData();
            int mode = adapter.getMode();
            // Only text-search results are paged: suggestions and contact matches never append.
            // The offset is the number of loaded users; for example, 10 shown gives offset 10 for
            // the next 10.
            if (mode == SearchAdapter.MODE_SEARCH && !TextUtils.isEmpty(mDisplayedQuery)
                    && users != null && users.size() > 0) {
                downloadMoreResults(users.size());
                isAppending = true;
            } else {
                appendComplete(false);
            }
        }

        // The base class onAppend runs whether or not a page was requested.
        super.onAppend(mWrappedAdapter);
    }

    private void downloadMoreResults(int offset) {
        // Any earlier append is dropped so only one page request is active.
        if (mAppendTask != null) {
            mAppendTask.cancel(true);
            mAppendTask = null;
        }
        ServerManager manager = MyWorldServerManager.getInstance();
        mAppendTask = manager.usersFastSearch(this, mDisplayedQuery, SEARCH_LIMIT, offset);

    }

    @Override
    public void onDataObtainedFromCache(RequestType type, Object result,
                                        TreeMap<String, String> initialParams) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> initialParams) {
        SearchAdapter adapter = (SearchAdapter) getListAdapter();
        Pair<Integer, List<User>> searchResult;
        switch (type) {
            case GET_SUGGESTS:
                // A null result becomes an empty list, so the adapter and a later mUsers.clear()
                // get a list.
                mUsers = (List<User>) result;
                if (mUsers == null) {
                    mUsers = new LinkedList<User>();
                }

                adapter.setData(mUsers, 0, SearchAdapter.MODE_SUGGESTIONS);
                refreshComplete();
                isRefreshing = false;
                break;
            case SEARCH_USERS_LAST:

                // A new first page replaces the list, so an append for the old list is cancelled.
                if (mAppendTask != null) {
                    mAppendTask.cancel(true);
                    mAppendTask = null;
                }

                searchResult = (Pair<Integer, List<User>>) result;
                if (searchResult != null) {
                    // Taken from the request's parameters, meaning the query that was actually
                    // sent, which can differ from the current box text.
                    mDisplayedQuery = initialParams.get("query");
                    mUsers = searchResult.second;

                    adapter.setData(mUsers, searchResult.first, SearchAdapter.MODE_SEARCH);
                    refreshComplete();
                    isRefreshing = false;

                    isAppending = false;
                    // The count in searchResult.first is compared with the loaded users: with 25
                    // and 10 loaded appending stays open, with 25 and 25 it closes.
                    if (searchResult.first > mUsers.size()) {
                        appendComplete(true);
                    } else {
                        appendComplete(false);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case SEARCH_USERS_PREVIOUS:
                searchResult = (Pair<Integer, List<User>>) result;
                if (searchResult != null) {
                    String query = initialParams.get("query");
                    isAppending = false;
                    List<User> newUsers = searchResult.second;
                    // A page for an older query is discarded, but appending is left open.
                    if (query.equals(mDisplayedQuery)) {
                        if (newUsers != null && !newUsers.isEmpty()) {
                            // Users are added to mUsers in place, and notifyDataSetChanged below
                            // redraws the rows.
                            mUsers.addAll(newUsers);
                            if (searchResult.first > mUsers.size()) {
                                appendComplete(true);
                            } else {
                                appendComplete(false);
                            }
                        } else {
                            appendComplete(false);
                        }
                    } else { // query changed - restart search
                        appendComplete(true);
                    }
                    adapter.notifyDataSetChanged();

                }
                break;
            case USERS_LOOK:
                DebugLog.d(TAG, "Contact info search succesful result");
                if (mProgress != null) {
                    mProgress.dismiss();
                }

                List<User> lookedUp = (List<User>) result;
                if (lookedUp != null) {
                    // Contact matches are shown in search mode with the count equal to their size,
                    // and mDisplayedQuery is cleared. As a result onAppend never pages them, and
                    // typing the earlier query again triggers a fresh search.
                    mUsers = lookedUp;
                    mDisplayedQuery = null;
                    if (mAppendTask != null) {
                        mAppendTask.cancel(true);
                        mAppendTask = null;
                    }
                    isAppending = false;
                    appendComplete(false);
                    adapter.setData(mUsers, mUsers.size(), SearchAdapter.MODE_SEARCH);
                }
                break;
            case FRIENDS_ADD:
                // just notify that data altered
                getAdapterWrapper().notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onRequestFailure(RequestType type, Exception e, TreeMap<String, String> initialParams) {
        switch (type) {
            case GET_SUGGESTS:
                // The shown list is emptied before the error is reported.
                mUsers.clear();
                refreshComplete();
                isRefreshing = false;
                mErrorHandler.handleError(e);
                break;
            case SEARCH_USERS_LAST:
                mUsers.clear();
                refreshComplete();
                isRefreshing = false;
                mErrorHandler.handleError(e);
                break;
            case SEARCH_USERS_PREVIOUS:
                appendComplete(false);
                isAppending = false;
                mErrorHandler.handleError(e);
                break;
            case USERS_LOOK:
                DebugLog.d(TAG, "Contact info search failed");
                // The dialog is dismissed only while it is visible.
                if (mProgress != null && mProgress.isProgressVisible()) {
                    mProgress.dismiss();
                }
                mErrorHandler.handleError(e);
                break;
            case FRIENDS_ADD:
                mErrorHandler.handleError(e);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // start search if there is no key event, on SEARCH or DONE, or on a
        // hardware "Enter" press
        if (event == null || actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // make sure search not executed twice
            handled = true;

            hideKeyboard();

            startSearch();

            // A SEARCH_MSG may still be pending from typing. Because mDisplayedQuery changes only
            // on success, that message would cancel and resend the request just started.
            mSearchHandler.removeMessages(SEARCH_MSG);
        }
        return handled;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Every message is treated as the debounced search.
        startSearch();
        return true;
    }

    private void startSearch() {
        String query = mSearchView.getText().toString();
        // Surrounding spaces are ignored, so " anna " and "anna" are the same query and the second
        // is not sent again.
        query = query.trim();
        if (TextUtils.isEmpty(query)) {
            query = " "; // an empty query is sent as a single space
        }

        // Skipped when the shown results already belong to this query. A query still in flight has
        // not set mDisplayedQuery yet, so repeating it cancels and resends it.
        if (!query.equals(mDisplayedQuery)) {
            DebugLog.d(TAG, "Search started [" + query + "]");
            if (mSearchTask != null) {
                mSearchTask.cancel(true);
                mSearchTask = null;
            }

            if (mAppendTask != null) {
                mAppendTask.cancel(true);
                mAppendTask = null;
            }

            // Paging stays closed until the first page of the new query arrives.
            isAppending = false;
            appendComplete(false);
            mSearchTask = MyWorldServerManager.getInstance().usersFastSearch(this, query,
                    SEARCH_LIMIT, 0);

            getPullToRefreshListView().setRefreshing();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit drops the pending search and cancels a running one.
        mSearchHandler.removeMessages(SEARCH_MSG);

        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
            refreshComplete();
            isRefreshing = false;
        }

        if (s.length() == 0 && mResetQueryBtn.isEnabled()) {
            mResetQueryBtn.setEnabled(false);
        } else if (s.length() > 0 && !mResetQueryBtn.isEnabled()) {
            mResetQueryBtn.setEnabled(true);
        }

        // Only text of two or more characters schedules a search. Deleting down to one character
        // leaves no search running and the previous results shown.
        if (s.length() > 1) {
            mSearchHandler.sendEmptyMessageDelayed(SEARCH_MSG, SEARCH_DELAY);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
    }

    @Override
    public void onCollectedInfo(String phones, String emails) {
        DebugLog.d(TAG, "onCollectedInfo");
        // This is the collecting dialog shown in onClick.
        mProgress.dismiss();
        // Stored weakly so a later button press can reuse the data while it is still in memory.
        mWeakPhones = new WeakReference<String>(phones);
        mWeakEmails = new WeakReference<String>(emails);
        startServerContactSearch(phones, emails);
    }

    @Override
    public void onCollectingProgress(Integer progress, Integer count) {
        if (mProgress != null && mProgress.isProgressVisible()) {
            mProgress.setProgress(progress, count);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (mCollectContactInfoTask != null) {
            // Interrupts the collecting task when the user cancels the progress dialog.
            mCollectContactInfoTask.cancel(true);
        }
    }

    @Override
    public void onAddFriend(User user) {
        if (user != null) {
            mFriendsHelper.addFriend(user);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;

        float x = event.getX();
        // A touch on the search panel at or right of the reset button's left edge acts as a reset
        // click and is consumed. Touches further left return false.
        if (x >= mResetQueryBtn.getLeft()) {
            onClick(mResetQueryBtn);
            handled = true;
        }

        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity activity = (MainActivity) getActivity();
        // The item comes from the list's own adapter, so rows whose item is not a User, such as
        // headers, open nothing.
        Object item = parent.getAdapter().getItem(position);
        if (item != null && item instanceof User) {
            User user = (User) item;
            activity.openProfile(user.uid, true);
        }
    }

}
