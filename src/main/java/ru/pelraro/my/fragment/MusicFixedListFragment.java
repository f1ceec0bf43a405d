/*
 * Shows a pull-to-refresh list of music tracks and starts playback when a row is tapped; the list
 * holds either one user's tracks or the popular ones, depending on the mode in the fragment
 * arguments. onRefresh and onAppend ask the server manager for pages of TRACKS_LIMIT tracks.
 * onRequestSuccess and onRequestFailure, called back through AsyncRequestListener, merge those
 * pages into mTracks and reset the refresh and append flags. Playback broadcasts caught between
 * onStart and onStop, plus an event built from the service state in onResume, keep the adapter's
 * playing-track highlight in step with MusicService. The highlight shows only when the shared
 * Playlist's source matches this fragment's mode.
 */
package ru.pelraro.my.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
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

public class MusicFixedListFragment extends RefreshableListFragment implements AsyncRequestListener,
        AdapterView.OnItemClickListener {

    /**
     * Page size for every request, and also the step between page offsets: the first page uses
     * offset 0 and the first append asks for offset 200.
     */
    private static final int TRACKS_LIMIT = 200;

    private Mode               mMode         = Mode.MODE_UID;

    private MusicAdapter       mMusicAdapter;

    private ErrorHandler       mErrorHandler;

    /**
     * Starts as the uid from preferences in onCreate; in MODE_UID, readExtra later replaces it
     * with the "user_id" argument.
     */
    private String             mUid;

    /**
     * Offset of the last page that loaded; the next append requests this value plus TRACKS_LIMIT.
     */
    private int                mLastPlaylistOffset;

    /**
     * Holds the one tracked request; refresh and append each cancel it through stopAppendTask
     * before starting a new one.
     */
    private AsyncRequestTask   mAppendTask;

    /**
     * Backing list given to the adapter in onCreateView and onRequestSuccess, and passed to the
     * shared Playlist when a row is tapped.
     */
    private List<MusicTrack>   mTracks       = new ArrayList<MusicTrack>();

    private MusicReceiver      mReceiver     = new MusicReceiver();

    private Playlist           mPlaylist;

    /**
     * Set on each successful load; while it is true, a tap rebuilds the shared Playlist from
     * mTracks.
     */
    private boolean            mIsUserPlaylistChanged  = true;

    public enum Mode {
        MODE_UID, MODE_POPULAR
    }

    @Override
    protected int getRootViewRes() {
        return R.layout.fr_music_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View v = super.onCreateView(inflater, container, b);
        View searchPanel = v.findViewById(R.id.search_panel);
        searchPanel.setVisibility(View.GONE);
        readExtra();
        mMusicAdapter = new MusicAdapter(getActivity(), null);
        setListAdapter(mMusicAdapter);
        mMusicAdapter.setTracks(mTracks, false);
        // Clears both busy flags and reports both operations finished, so the onRefresh call below
        // gets past its isRefreshing guard.
        isRefreshing = false;
        isAppending = false;
        appendComplete(false);
        refreshComplete(false);
        final PullToRefreshListView ptrl = getPullToRefreshListView();
        // Shows the refresh indicator, then calls onRefresh directly to request the first page.
        ptrl.setRefreshing();
        onRefresh(ptrl);
        FlurryAgent.logEvent("Музыка");
        return v;
    }

    private void readExtra() {
        // The mode comes from the "music_mode" argument; only MODE_UID reads a further argument,
        // naming the user whose tracks are listed.
        mMode = (Mode) getArguments().getSerializable("music_mode");
        if (mMode != null) {
            switch (mMode) {
                case MODE_UID:
                    mUid = getArguments().getString("user_id");
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final PullToRefreshListView ptrl = getPullToRefreshListView();
        // Row taps go to onItemClick; the listener is set on the ListView wrapped inside the
        // pull-to-refresh view.
        ptrl.getRefreshableView().setOnItemClickListener(this);
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUid = PrefUtils.getUid();
        mPlaylist = Playlist.getInstance(getActivity());
    }

    @Override
    public void onDestroyView() {
        stopAppendTask();
        isAppending = false;
        isRefreshing = false;
        appendComplete(false);
        refreshComplete();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // Registration here is paired with unregistration in onStop, so playback events are
        // handled only while the fragment is started.
        final IntentFilter ifMusic = new IntentFilter("ru.pelraro.my.action.event.PLAY");
        ifMusic.addAction("ru.pelraro.my.action.event.PAUSE");
        ifMusic.addAction("ru.pelraro.my.action.event.STOP");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, ifMusic);
        super.onStart();
    }

    @Override
    public void onResume() {
        // Broadcasts sent while the fragment was stopped are missed, so the current MusicService
        // state is turned into an equivalent event. Preparing, Playing and Paused all map to PLAY,
        // and any other state maps to STOP.
        String fakeMusicEvent;        
        switch (MusicService.sState) {
        case Preparing:
        case Playing:
            fakeMusicEvent = "ru.pelraro.my.action.event.PLAY";
            break;
        case Paused:
            fakeMusicEvent = "ru.pelraro.my.action.event.PLAY";
            break;
        default:
            fakeMusicEvent = "ru.pelraro.my.action.event.STOP";
            break;
        }
        handleMusicEvent(fakeMusicEvent);        
        // Scrolls to the playing row after handleMusicEvent has updated the adapter's playing
        // track.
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
        // Does nothing while a refresh is already running. Every refresh asks for offset 0, which
        // makes onRequestSuccess clear mTracks before adding the new page.
        if (!isRefreshing) {
            stopAppendTask();
            isRefreshing = true;
            
            // force reset of appending state
            isAppending = false;
            appendComplete(false);
            
            switch (mMode) {
            case MODE_UID:
                mAppendTask = MyWorldServerManager.getInstance().audioGet(this, mUid, TRACKS_LIMIT, 0);
                break;
            case MODE_POPULAR:
                mAppendTask = MyWorldServerManager.getInstance().audioGetTop(this, TRACKS_LIMIT, 0);
                break;
            }
        }
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        // isAppending blocks a second append until a callback clears it. Each mode asks for the
        // page after the last loaded one; for example, with mLastPlaylistOffset at 200 the request
        // uses offset 400 and limit 200.
        if (!isAppending) {
            switch (mMode) {
            case MODE_UID:
                isAppending = true;
                stopAppendTask();
                mAppendTask = MyWorldServerManager.getInstance().audioGet(this, mUid, TRACKS_LIMIT,
                        mLastPlaylistOffset + TRACKS_LIMIT);
                break;
            case MODE_POPULAR:
                isAppending = true;
                stopAppendTask();
                mAppendTask = MyWorldServerManager.getInstance().audioGetTop(this, TRACKS_LIMIT,
                        mLastPlaylistOffset + TRACKS_LIMIT);
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> initialParams) {
        // Runs for every request type, but only the two track request types change the list.
        mMusicAdapter.setListInitialized(true);
        switch (type) {
        case AUDIO_GET:
        case AUDIO_GET_TOP:
            // Marks the list as new, so the next tap passes it to the Playlist.
            mIsUserPlaylistChanged = true;
            showTrackIfValidPlaylist();
            List<MusicTrack> tracks = (List<MusicTrack>) result;
            mMusicAdapter.setTracks(mTracks, false);
            // A null or empty page leaves mTracks unchanged and passes false to appendComplete. A
            // non-empty page replaces the list when its offset is missing or "0" and is appended
            // to it otherwise.
            if (tracks == null || tracks.isEmpty()) {
                appendComplete(false);
            } else {
                String offset = initialParams.get("offset");
                if (offset == null || offset.equals("0")) {
                    mTracks.clear();
                }
                mTracks.addAll(tracks);
                appendComplete(true);
            }
            // Records the offset that was requested, not the number of tracks received; for
            // example, a page requested at offset 400 sets 400 even if it held fewer than 200
            // tracks.
            String offsetString = initialParams.get("offset");
            if (offsetString == null || offsetString.equals("0")) {
                mLastPlaylistOffset = 0;
            } else {
                mLastPlaylistOffset = Integer.parseInt(offsetString);
            }
            isRefreshing = false;
            isAppending = false;
            refreshComplete();
            // Notifies the wrapper around the adapter, so the list redraws from the updated
            // mTracks.
            getAdapterWrapper().notifyDataSetChanged();
            break;
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> initialParams) {
        // nop
    }

    @Override
    public void onRequestFailure(RequestType type, Exception e, TreeMap<String, String> initialParams) {
        mMusicAdapter.setListInitialized(true);
        switch (type) {
        case AUDIO_GET:
        case AUDIO_GET_TOP:
            // Keeps the current mode, so the next request and the valid playlist source stay the
            // same.
            showTrackIfValidPlaylist();
            // With the offset back at 0, the next append requests offset 200, the second page,
            // again.
            mLastPlaylistOffset = 0;
            refreshComplete();
            isRefreshing = false;
            isAppending = false;
            mErrorHandler.handleError(e);
            break;
        }
    }

    /**
     * Cancels the task with interruption and drops the reference; with no task it does nothing.
     */
    private void stopAppendTask() {
        if (mAppendTask != null) {
            mAppendTask.cancel(true);
            mAppendTask = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView positions include header rows, so the header count is subtracted to index the
        // adapter. Tracks without a mid are ignored, because the service is told what to play by
        // mid.
        final MusicTrack track = (MusicTrack) mMusicAdapter.getItem(position - getListView().getHeaderViewsCount());
        if (null != track && !TextUtils.isEmpty(track.mid)) {
            switch (mMode) {
            case MODE_UID:
                // The Playlist's source tag records which mode built it, and isValidPlaylist later
                // compares against that tag.
                if (mIsUserPlaylistChanged) {
                    mPlaylist.setPlaylist(mTracks, Playlist.SOURCE_USER_PLAYLIST);
                }
                break;
            case MODE_POPULAR:
                if (mIsUserPlaylistChanged) {
                    mPlaylist.setPlaylist(mTracks, Playlist.SOURCE_POPULAR);
                }
                break;
            }
            // Tells the service to play the tapped track by its mid, then opens the player screen.
            final Intent intent = new Intent(getActivity(), MusicService.class);
            intent.setAction("ru.pelraro.my.action.PLAY");
            intent.putExtra("mid", track.mid);
            getActivity().startService(intent);

            final Intent i = new Intent(getActivity(), PlayerActivity.class);
            getActivity().startActivity(i);
        }
    }

    /**
     * Does nothing before the adapter exists. A null track hides the highlight without replacing
     * the adapter's stored playing track.
     */
    private void setPlayingTrack(MusicTrack track) {
        if (null != mMusicAdapter) {
            if (track != null) {
                mMusicAdapter.setPlayingTrack(track);
                mMusicAdapter.showPlayingTrack(true);
            } else {
                mMusicAdapter.showPlayingTrack(false);
            }
        }
    }

    /**
     * Re-applies highlight visibility after a load, based only on whether the Playlist source
     * matches the mode.
     */
    private void showTrackIfValidPlaylist() {
        if (null != mMusicAdapter) {
            if (isValidPlaylist(mPlaylist.getSource())) {
                mMusicAdapter.showPlayingTrack(true);
            } else {
                mMusicAdapter.showPlayingTrack(false);
            }
        }
    }

    /**
     * PLAY and PAUSE highlight MusicService's current track only when the Playlist was built in
     * this mode; STOP and any other action clear the highlight. Both branches redraw the list.
     */
    private void handleMusicEvent(String event) {
        MusicTrack playedTrack = MusicService.sCurrentTrack;
        int playlistSource = mPlaylist.getSource();
        if ("ru.pelraro.my.action.event.PLAY".equals(event)
                || "ru.pelraro.my.action.event.PAUSE".equals(event)) {
            if (isValidPlaylist(playlistSource)) {
                setPlayingTrack(playedTrack);
            } else {
                setPlayingTrack(null);
            }
            mMusicAdapter.notifyDataSetChanged();
        } else {
            setPlayingTrack(null);
            mMusicAdapter.notifyDataSetChanged();
        }
    }

    // playlist source 0 holds the user's tracks, 3 the popular ones
    private boolean isValidPlaylist(int playlistSource) {
        // A Playlist built in the other mode never matches, so its playing track is not
        // highlighted in this list.
        return (mMode == Mode.MODE_UID && playlistSource == Playlist.SOURCE_USER_PLAYLIST)
                || (mMode == Mode.MODE_POPULAR && playlistSource == Playlist.SOURCE_POPULAR);
    }

    /**
     * Reads the adapter's stored playing track, so it depends on handleMusicEvent having run
     * first, as it does in onResume.
     */
    private void selectPlayingItem() {
        int playlistSource = mPlaylist.getSource();

        if (isValidPlaylist(playlistSource)) {
            MusicTrack playedTrack = mMusicAdapter.getPlayingTrack();
            if (playedTrack != null) {
                // Uses the playlist index, shifted past header rows, as a list row, which holds
                // because the playlist was built from mTracks in the same order; the bounds check
                // covers a shorter list.
                int playlistPosition = mPlaylist.getTrackPosition(playedTrack.mid);
                ListView lv = getListView();
                // The bounds check skips scrolling when the playlist index falls outside the
                // adapter's rows.
                if (playlistPosition >= 0 && playlistPosition < mMusicAdapter.getCount()) {
                    lv.setSelection(playlistPosition + lv.getHeaderViewsCount());
                }
            }
        }
    }

    private class MusicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Passes the broadcast action to handleMusicEvent, which handles the PLAY, PAUSE and
            // STOP actions registered in onStart.
            handleMusicEvent(action);
        }
    }

}
