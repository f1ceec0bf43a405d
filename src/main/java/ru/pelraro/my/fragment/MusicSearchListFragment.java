/*
 * Shows a music screen that starts as a list of browse choices and switches to paged track search
 * once the user types. Text changes are debounced through a Handler message that calls
 * startSearch, which sends a first-page request. Pull-to-refresh and reaching the end of the list
 * send further requests, and onRequestSuccess and onRequestFailure merge the pages into
 * mFoundTracks and reset the refresh and append flags inherited from RefreshableListFragment.
 * Local play, pause and stop broadcasts, plus the service state read on resume, mark the playing
 * row only while search mode shows a playlist that came from search. Tapping a found track hands
 * the list to the shared Playlist and starts the music service and the player screen.
 */
package ru.pelraro.my.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.PlayerActivity;
import ru.pelraro.my.adapter.MusicAdapter;
import ru.pelraro.my.audio.Playlist;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.service.MusicService;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.PrefUtils;

/**
 * The fragment is its own listener for text, editor, click, touch, item and Handler events, so
 * every input path ends in startSearch, resetQuery or a screen change.
 */
public class MusicSearchListFragment extends RefreshableListFragment implements AsyncRequestListener, TextWatcher, android.view.View.OnClickListener,
        android.view.View.OnTouchListener, TextView.OnEditorActionListener, Handler.Callback, AdapterView.OnItemClickListener {

    /**
     * MODE_SELECT_MODE shows the fixed choice list with pulling disabled; MODE_SEARCH shows tracks
     * with pull-down refresh.
     */
    public static enum MusicMode {MODE_SELECT_MODE, MODE_SEARCH}

    /**
     * The only message posted to the debounce Handler; removing it cancels a pending automatic
     * search.
     */
    private static final int SEARCH_MSG = 1;

    /**
     * Milliseconds of typing silence before a search is sent automatically.
     */
    private static final int SEARCH_DELAY = 1000;

    /**
     * Page size sent with every search and also the step between page offsets, e.g. 0, 200, 400.
     */
    private static final int TRACKS_LIMIT = 200;

    /**
     * Key of the single column in each row map of the choice list, bound to the row's text view.
     */
    private static final String COLUMN_MODE = "mode";

    /**
     * These are compared with the raw position given to onItemClick, with no header count
     * subtracted.
     */
    private static final int MODE_SELECT_POSITION_MY = 1;

    private static final int MODE_SELECT_POSITION_POPULAR = 2;

    private static final int MODE_SELECT_POSITION_FRIENDS = 3;

    /**
     * Null until the first setMode, so that first call always applies its branch.
     */
    private MusicMode mMode = null;

    private EditText mSearchView;

    private ImageButton mResetQueryBtn;

    private View mSearchPanel;

    private Handler mSearchHandler;

    /**
     * Accumulates the pages of the current query; the adapter is bound to this same list and the
     * Playlist receives it on a tap.
     */
    private List<MusicTrack> mFoundTracks = new ArrayList<MusicTrack>();

    /**
     * Offset of the last page applied; onAppend requests this plus TRACKS_LIMIT.
     */
    private int mLastSearchOffset;

    /**
     * Query whose results the list holds; startSearch skips text equal to it, and refresh and
     * append re-send it.
     */
    private String mDisplayedQuery;

    private BaseAdapter mModeSelectionAdapter;

    private MusicAdapter mMusicAdapter;

    private MusicReceiver mReceiver = new MusicReceiver();

    /**
     * Pending first-page and next-page requests, kept so they can be cancelled before a
     * replacement starts.
     */
    private AsyncRequestTask mSearchTask, mAppendTask;

    private ErrorHandler mErrorHandler;

    /**
     * Set when a result is applied; a track tap checks it before loading mFoundTracks into the
     * Playlist.
     */
    private boolean mIsSearchResultsChanged = true;
    /**
     * Shared playlist whose source decides whether play events concern this list.
     */
    private Playlist mPlaylist;

    @Override
    protected int getRootViewRes() {
        return R.layout.fr_music_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent inflates getRootViewRes and sets up the list; the search widgets are looked
        // up in that tree.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mSearchView = (EditText) view.findViewById(R.id.search_view);
        mResetQueryBtn = (ImageButton) view.findViewById(R.id.reset_query_btn);
        mSearchPanel = view.findViewById(R.id.search_panel);

        mSearchView.addTextChangedListener(this);
        mSearchView.setOnEditorActionListener(this);
        mResetQueryBtn.setOnClickListener(this);
        mSearchPanel.setOnTouchListener(this);

        // Disabled while the box is empty; onTextChanged enables it on the first character.
        mResetQueryBtn.setEnabled(false);

        // Logs an analytics event each time the view is created.
        FlurryAgent.logEvent("\u041c\u0443\u0437\u044b\u043a\u0430");

        return view;
    }

    /**
     * Builds both adapters once the activity exists: the choice list from the music_modes array
     * with one map per row, and a track adapter with no tracks.
     */
    private void initAdapters() {
        List<Map<String, String>> data = new ArrayList<Map<String, String>>();
        String[] modes = getResources().getStringArray(R.array.music_modes);
        for (String mode : modes) {
            Map<String, String> rowData = new HashMap<String, String>();
            rowData.put(COLUMN_MODE, mode);
            data.add(rowData);
        }
        mModeSelectionAdapter = new SimpleAdapter(getActivity(), data, R.layout.item_music_select_mode, new String[]{COLUMN_MODE}, new int[]{R.id.tv__select_music_mode});
        mMusicAdapter = new MusicAdapter(getActivity(), null);
    }

    /**
     * Swaps adapter and pull mode only on a real change, so repeated calls in the same mode keep
     * the current list.
     */
    private void setMode(MusicMode mode) {
        if (mMode != mode) {

            switch (mode) {
                case MODE_SELECT_MODE:
                    getPullToRefreshListView().setMode(PullToRefreshBase.Mode.DISABLED);
                    setListAdapter(mModeSelectionAdapter);
                    break;
                case MODE_SEARCH:
                    getPullToRefreshListView().setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                    setListAdapter(mMusicAdapter);
                    // A fresh empty list instead of mFoundTracks, so old results are not shown
                    // while the new query loads.
                    mMusicAdapter.setTracks(new ArrayList<MusicTrack>(), false);
                    mMusicAdapter.notifyDataSetChanged();
                    break;
            }

            mMode = mode;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapters must exist before setMode installs one of them.
        initAdapters();

        getListView().setOnItemClickListener(this);

        setMode(MusicMode.MODE_SELECT_MODE);
        switch (mMode) {
            case MODE_SEARCH:
                mMusicAdapter.setTracks(mFoundTracks, true);
                if (mFoundTracks == null || mFoundTracks.isEmpty()) {
                    startSearch();
                } else {
                    appendComplete(true);
                    mMusicAdapter.notifyDataSetChanged();
                }
                break;
        }
        getPullToRefreshListView().getRefreshableView().setOnItemClickListener(this);

        // Created last; onRequestFailure passes errors to it.
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler uses the current thread's looper and calls back handleMessage for debounced
        // searches.
        mSearchHandler = new Handler(this);
        mPlaylist = Playlist.getInstance(getActivity());
    }

    @Override
    public void onDestroyView() {
        // Cancels requests and the pending debounce so no callback or delayed search runs against
        // views that are going away.
        stopAppendTask();
        stopSearchTask();
        isAppending = false;
        isRefreshing = false;
        appendComplete(false);
        refreshComplete();
        mSearchHandler.removeMessages(SEARCH_MSG);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // Registered only between onStart and onStop, so events sent while stopped are missed;
        // onResume catches up from the service state.
        IntentFilter filter = new IntentFilter("ru.pelraro.my.action.event.PLAY");
        filter.addAction("ru.pelraro.my.action.event.PAUSE");
        filter.addAction("ru.pelraro.my.action.event.STOP");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
        super.onStart();
    }

    @Override
    public void onResume() {
        // Maps the service's static state to a synthetic event: paused, playing and preparing
        // count as PLAY so the current track is marked, and any other state clears the mark.
        MusicService.State musicState = MusicService.sState;
        String fakeMusicEvent;
        switch (musicState) {
            case Paused:
            case Playing:
            case Preparing:
                fakeMusicEvent = "ru.pelraro.my.action.event.PLAY";
                break;
            default:
                fakeMusicEvent = "ru.pelraro.my.action.event.STOP";
                break;
        }

        handleMusicEvent(fakeMusicEvent);
        // Scrolls to the playing track when it is part of the shown search results.
        selectPlayingItem();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Ignored while a refresh is running; otherwise cancels both requests and re-sends the
        // displayed query from offset 0.
        if (!isRefreshing) {
            stopSearchTask();
            stopAppendTask();
            isRefreshing = true;
            isAppending = false;
            appendComplete(false);
            switch (mMode) {
                case MODE_SEARCH:
                    mSearchTask = MyWorldServerManager.getInstance().audioSearch(this, mDisplayedQuery, TRACKS_LIMIT, 0);
                    break;
            }
        }
    }

    @Override
    public void onAppend(ListAdapter wrappedAdapter) {
        // One page load at a time and none during a refresh. Example: after pages at offsets 0 and
        // 200, mLastSearchOffset is 200, so this asks for offset 400.
        if (!isAppending && !isRefreshing) {

            switch (mMode) {
                case MODE_SEARCH:
                    isAppending = true;
                    stopAppendTask();
                    mAppendTask = MyWorldServerManager.getInstance().audioSearch(this, mDisplayedQuery, TRACKS_LIMIT, mLastSearchOffset + TRACKS_LIMIT);
                    break;
            }
        }
    }

    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> initialParams) {
        mMusicAdapter.setListInitialized(true);

        switch (type) {
            case AUDIO_SEARCH:
                // Taken from the request parameters, so it is recorded even when the check below
                // drops the result.
                mDisplayedQuery = initialParams.get("query");
                String query = mSearchView.getText().toString().trim();
                // A result is applied only if the trimmed box text still matches the query it was
                // sent for. Results for text typed over are dropped.
                if (query.equals(mDisplayedQuery)) {
                    @SuppressWarnings("unchecked")
                    Pair<Integer, List<MusicTrack>> searchResult = (Pair<Integer, List<MusicTrack>>) result;
                    mIsSearchResultsChanged = true;

                    showTrackIfValidPlaylist();
                    refreshComplete();
                    isRefreshing = false;
                    isAppending = false;
                    // Rebinds the adapter to mFoundTracks in place of the empty list setMode gave
                    // it; the list is then filled in place.
                    mMusicAdapter.setTracks(mFoundTracks, true);

                    if (searchResult != null && !searchResult.second.isEmpty()) {
                        String offset = initialParams.get("offset");
                        // An absent offset or "0" marks a new first page, so earlier pages are
                        // cleared before adding.
                        if (offset == null || offset.equals("0")) {
                            mFoundTracks.clear();
                        }

                        mFoundTracks.addAll(searchResult.second);
                        // A non-empty page passes true so the end of the list can load the next
                        // page.
                        appendComplete(true);
                    } else {
                        // An empty or null page stops further paging; for a fresh search it also
                        // clears the found tracks.
                        String offset = initialParams.get("offset");
                        if (offset == null || offset.equals("0")) {
                            mFoundTracks.clear();
                        }
                        appendComplete(false);
                    }

                    // Stores the offset of the page just applied: a reply to offset "400" sets
                    // 400, a first page sets 0. A non-numeric offset makes parseInt throw
                    // NumberFormatException.
                    String offset = initialParams.get("offset");
                    if (offset != null && !offset.equals("0")) {
                        mLastSearchOffset = Integer.parseInt(offset);
                    } else {
                        mLastSearchOffset = 0;
                    }
                    // Notifies through the wrapping adapter returned by the parent.
                    getAdapterWrapper().notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Cached data is ignored; only live results change the list.
     */
    @Override
    public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> initialParams) {

    }


    @Override
    public void onRequestFailure(RequestType type, Exception e, TreeMap<String, String> initialParams) {
        mMusicAdapter.setListInitialized(true);

        switch (type) {
            case AUDIO_SEARCH:
                // Sets the field directly without setMode, so the adapter and pull mode stay as
                // they are.
                mMode = MusicMode.MODE_SEARCH;
                showTrackIfValidPlaylist();
                String offset = initialParams.get("offset");
                // A first-page failure resets the offset and gives the adapter null tracks; a
                // failed later page keeps the pages already shown.
                boolean isFirstPage = offset == null || offset.equals("0");
                if (isFirstPage) {
                    mLastSearchOffset = 0;
                }
                mDisplayedQuery = initialParams.get("query");
                isRefreshing = false;
                isAppending = false;
                appendComplete(false);
                if (isFirstPage) {
                    mMusicAdapter.setTracks(null, true);
                }

                refreshComplete();
                // Passed on only after the list flags and spinners are settled.
                mErrorHandler.handleError(e);
                break;
        }
    }

    /**
     * Sends nothing for blank text or for the query already displayed. Example: "abc " after "abc"
     * trims to the same query and is skipped.
     */
    private void startSearch() {
        String query = mSearchView.getText().toString();
        query = query.trim();
        if (!TextUtils.isEmpty(query) && !query.equals(mDisplayedQuery)) {
            stopSearchTask();
            stopAppendTask();
            isAppending = false;
            isRefreshing = true;
            appendComplete(false);
            refreshComplete(false);
            mSearchTask = MyWorldServerManager.getInstance().audioSearch(this, query, TRACKS_LIMIT, 0);
            // Called after the request is queued; setMode clears the list only when coming from
            // select mode.
            setMode(MusicMode.MODE_SEARCH);
            // Shows the refresh spinner as if the user had pulled.
            getPullToRefreshListView().setRefreshing();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;

        float x = event.getX();

        if (x >= mResetQueryBtn.getLeft()) {
            onClick(mResetQueryBtn);
            handled = true;
        }

        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_query_btn:
                resetQuery(true);
                break;
        }
    }

    /**
     * onTextChanged passes false because the user cleared the text and is still typing.
     */
    private void resetQuery(boolean hideKeyboard) {
        mResetQueryBtn.setEnabled(false);
        // This fires onTextChanged with empty text, but the button is already disabled, so
        // resetQuery is not entered again and no delayed search is posted.
        mSearchView.setText(null);

        stopSearchTask();
        stopAppendTask();
        isRefreshing = false;
        isAppending = false;

        if (hideKeyboard) {
            hideKeyboard();
        }

        // Cleared so that typing the same text again searches again.
        mDisplayedQuery = "";
        refreshComplete(true);
        appendComplete(false);

        setMode(MusicMode.MODE_SELECT_MODE);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every change drops the pending message and any in-flight first-page request, then
        // reposts. Example: keys at 0, 300 and 700 ms give one search at 1700 ms.
        mSearchHandler.removeMessages(SEARCH_MSG);
        if (mSearchTask != null) {
            stopSearchTask();
            isRefreshing = false;
            refreshComplete();
        }
        // The reset button's enabled state follows whether there is text; going empty resets the
        // screen.
        if (s.length() == 0 && mResetQueryBtn.isEnabled()) {
            resetQuery(false);
        } else if (s.length() > 0 && !mResetQueryBtn.isEnabled()) {
            mResetQueryBtn.setEnabled(true);
        }

        if (s.length() > 0) {
            mSearchHandler.sendEmptyMessageDelayed(SEARCH_MSG, SEARCH_DELAY);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // A null event, a search or done action, or an Enter key-down starts the search at once;
        // && binds tighter, so the key checks apply only to the last clause.
        if (event == null || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || event.getAction() == KeyEvent
                .ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            handled = true;
            hideKeyboard();
            // Drops the debounce so the same text is not searched again a second later.
            mSearchHandler.removeMessages(SEARCH_MSG);
            startSearch();
        }
        return handled;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        startSearch();
        return handled;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
    }

    /**
     * cancel(true) may interrupt the running request; clearing the field makes later calls no-ops.
     */
    private void stopAppendTask() {
        if (mAppendTask != null) {
            mAppendTask.cancel(true);
            mAppendTask = null;
        }

    }

    private void stopSearchTask() {
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
            mSearchTask = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

        // Positions other than the three constants do nothing.
        switch (mMode) {
            case MODE_SELECT_MODE:
                Bundle params = new Bundle();
                switch (position) {
                    case MODE_SELECT_POSITION_MY:
                        params.putSerializable("music_mode", MusicFixedListFragment.Mode.MODE_UID);
                        params.putSerializable("user_id", PrefUtils.getUid());
                        ((MainActivity) getActivity()).showFragment(MusicFixedListFragment.class.getName(), params, true, false, false);
                        break;
                    case MODE_SELECT_POSITION_POPULAR:
                        params.putSerializable("music_mode", MusicFixedListFragment.Mode.MODE_POPULAR);
                        ((MainActivity) getActivity()).showFragment(MusicFixedListFragment.class.getName(), params, true, false, false);
                        break;
                    case MODE_SELECT_POSITION_FRIENDS:
                        params.putBoolean("friends_music", true);
                        ((MainActivity) getActivity()).showFragment(FriendsFragment.class.getName(), params, true, false, false);
                        break;
                }
                break;
            case MODE_SEARCH:
                // Header rows are subtracted to get the adapter index.
                MusicTrack track = (MusicTrack) mMusicAdapter.getItem(position - getListView().getHeaderViewsCount());
                // Tracks without an id are ignored.
                if (track != null && !TextUtils.isEmpty(track.mid)) {
                    if (mIsSearchResultsChanged) {
                        // The Playlist is replaced with mFoundTracks tagged as search source,
                        // which lets later play events mark rows here.
                        mPlaylist.setPlaylist(mFoundTracks, Playlist.SOURCE_SEARCH);
                    }

                    Intent intent = new Intent(getActivity(), MusicService.class);
                    // The service receives the track id to play, then the player screen is opened
                    // over this one.
                    intent.setAction("ru.pelraro.my.action.PLAY");
                    intent.putExtra("mid", track.mid);
                    getActivity().startService(intent);

                    Intent playerIntent = new Intent(getActivity(), PlayerActivity.class);
                    getActivity().startActivity(playerIntent);
                }
                break;
        }
    }

    /**
     * A null track hides the mark; the adapter is null before onActivityCreated.
     */
    private void setPlayingTrack(MusicTrack track) {
        if (mMusicAdapter != null) {
            if (track != null) {
                mMusicAdapter.setPlayingTrack(track);
                mMusicAdapter.showPlayingTrack(true);
            } else {
                mMusicAdapter.showPlayingTrack(false);
            }
        }
    }

    /**
     * Toggles only the mark's visibility; the marked track stays as it is.
     */
    private void showTrackIfValidPlaylist() {
        if (mMusicAdapter != null) {
            int playlist = mPlaylist.getSource();
            if (isValidPlaylist(playlist)) {
                mMusicAdapter.showPlayingTrack(true);
            } else {
                mMusicAdapter.showPlayingTrack(false);
            }
        }
    }

    private void handleMusicEvent(String event) {
        // Read from the service's static field rather than from the broadcast intent.
        MusicTrack track = MusicService.sCurrentTrack;
        int playlist = mPlaylist.getSource();

        if ("ru.pelraro.my.action.event.PLAY".equals(event) || "ru.pelraro.my.action.event.PAUSE".equals(event)) {
            if (isValidPlaylist(playlist)) {
                setPlayingTrack(track);
            } else {
                setPlayingTrack(null);
            }

            // Redraws the visible rows with the new mark.
            mMusicAdapter.notifyDataSetChanged();
        } else {
            setPlayingTrack(null);
            mMusicAdapter.notifyDataSetChanged();
        }
    }

    // playlist source 1 is the one filled from search results
    private boolean isValidPlaylist(int playlist) {
        return (mMode == MusicMode.MODE_SEARCH && playlist == Playlist.SOURCE_SEARCH);
    }

    /**
     * The position comes from the Playlist, which was loaded from mFoundTracks, so it matches the
     * adapter index; the range check covers a shorter list.
     */
    private void selectPlayingItem() {
        int source = mPlaylist.getSource();
        if (isValidPlaylist(source)) {
            MusicTrack track = mMusicAdapter.getPlayingTrack();
            if (track != null) {
                int trackPosition = mPlaylist.getTrackPosition(track.mid);
                ListView listView = getListView();
                if (trackPosition >= 0 && trackPosition < mMusicAdapter.getCount()) {
                    listView.setSelection(trackPosition + listView.getHeaderViewsCount());
                }
            }
        }
    }

    /**
     * Forwards each registered action to handleMusicEvent; LocalBroadcastManager delivers it on
     * the main thread.
     */
    private class MusicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            handleMusicEvent(action);
        }
    }

}
