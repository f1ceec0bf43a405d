/*
 * Shows the local playlist as a list whose row for the current track is highlighted, and keeps
 * that highlight in step with the player. The adapter is built from the Playlist singleton in
 * onCreateView, and MusicManager's state plus local play, pause and stop broadcasts decide which
 * track is marked. Tapping a row starts MusicService to play that track. Swiping a row links or
 * unlinks the track on the server through MyWorldServerManager. The receiver is registered in
 * onResume and unregistered in onPause, and the touch listener is built on the first onResume
 * after each new view.
 */
package ru.pelraro.my.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.adapter.MusicAdapter;
import ru.pelraro.my.audio.MusicManager;
import ru.pelraro.my.audio.Playlist;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.service.MusicService;
import ru.pelraro.my.ui.DefaultMusicSwipeListener;
import ru.pelraro.my.ui.OnMusicSwipeListener;
import ru.pelraro.my.ui.SwipeTouchListener;
import ru.pelraro.my.util.PrefUtils;

public class PlaylistFragment extends RefreshableListFragment
        implements AdapterView.OnItemClickListener, AsyncRequestListener, OnMusicSwipeListener.OnTrackActionListener {

    private MusicAdapter mAdapter;
    /**
     * One receiver instance, so the same object registered in onResume is the one unregistered in
     * onPause.
     */
    private MusicReceiver mReceiver = new MusicReceiver();
    private SwipeTouchListener mTouchListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fr_playlist, container, false);
        List<MusicTrack> tracks = Playlist.getInstance(getActivity()).getPlaylist();
        mAdapter = new MusicAdapter(getActivity(), tracks);
        mAdapter.setItemResId(R.layout.item_playlist_track);
        setListAdapter(mAdapter);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnItemClickListener(this);
        getListView().setSelector(android.R.color.transparent);
        // Turns off appending and pull-to-refresh, so this list shows only the tracks given to the
        // adapter.
        getAdapterWrapper().setAppendingEnabled(false);
        getPullToRefreshLayout().setEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Built once per view so the swipe handling always uses the current list view and
        // adapter.
        if (mTouchListener == null) {
            SwipeTouchListener touchListener = new SwipeTouchListener(getListView());
            OnMusicSwipeListener swipeListener = new DefaultMusicSwipeListener(mAdapter);
            swipeListener.setOnTrackActionListener(this);
            touchListener.setOnSwipeListener(swipeListener);
            touchListener.observeAdapter(mAdapter);
            getListView().setOnTouchListener(touchListener);
            mTouchListener = touchListener;
        }

        // update music state
        String action = "ru.pelraro.my.action.event.MUSIC_PLAY";
        IntentFilter filter = new IntentFilter(action);
        filter.addAction("ru.pelraro.my.action.event.MUSIC_PAUSE");
        filter.addAction("ru.pelraro.my.action.event.MUSIC_STOP");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
        // Only Preparing, Playing and Paused keep the action as MUSIC_PLAY; any other state
        // switches it to MUSIC_STOP. For example, Paused keeps the current track highlighted,
        // while an idle player clears the highlight.
        switch (MusicManager.getInstance().getCurrentState()) {
            case Preparing:
            case Playing:
            case Paused:
                break;
            default:
                action = "ru.pelraro.my.action.event.MUSIC_STOP";
        }
        // Broadcasts sent while the fragment was paused were not received, so the state is re-read
        // here right after registering.
        handleMusicEvent(action);
        selectPlayingItem();

    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cleared so the next onResume builds a swipe listener for the new list view.
        mTouchListener = null;
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Click positions count header views, so they are shifted to adapter positions; with one
        // header, a click at 3 reads adapter item 2.
        position = position - getListView().getHeaderViewsCount();
        MusicTrack track = mAdapter.getItem(position);
        if (track != null) {
            // Tracks with an empty or null mid are ignored; otherwise the mid is passed to the
            // service as the "mid" extra.
            if (!TextUtils.isEmpty(track.mid)) {
                Intent intent = new Intent(getActivity(), MusicService.class);
                intent.setAction("ru.pelraro.my.action.MUSIC_PLAY");
                intent.putExtra("mid", track.mid);
                getActivity().startService(intent);
            }
        }
    }

    @Override
    public void onRequestFailure(RequestType requestType, final Exception error, final TreeMap<String, String> params) {
        // Results arriving after the fragment is detached are dropped; for attached fragments no
        // request type has a case yet.
        if (!isAdded()) return;
        switch (requestType) {
            default:
                break;
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, final Object data, final TreeMap<String, String> params) {
    }

    @Override
    public void onRequestSuccess(RequestType requestType, final Object response, final TreeMap<String, String> params) {
        if (!isAdded()) return;
        switch (requestType) {
            default:
                break;
        }
    }


    /**
     * A null track only hides the highlight, and the adapter keeps its last playing track.
     */
    private void setPlayingTrack(MusicTrack playingTrack) {
        if (mAdapter != null) {
            if (playingTrack != null) {
                mAdapter.setPlayingTrack(playingTrack);
                mAdapter.showPlayingTrack(true);
            } else {
                mAdapter.showPlayingTrack(false);
            }
        }
    }

    private class MusicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            handleMusicEvent(action);
        }
    }

    private void handleMusicEvent(String action) {
        MusicTrack track = MusicManager.getInstance().getCurrentTrack();
        // Play and pause both mark the current track; any other action, including stop or null,
        // clears the mark. Each branch redraws the rows.
        if ("ru.pelraro.my.action.event.MUSIC_PLAY".equals(action)
                || "ru.pelraro.my.action.event.MUSIC_PAUSE".equals(action)) {
            setPlayingTrack(track);
            mAdapter.notifyDataSetChanged();
        } else {
            setPlayingTrack(null);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void selectPlayingItem() {
        // Scrolls only when a track is highlighted. Its position is looked up in the Playlist by
        // mid, and positions below zero or past the adapter count are skipped.
        if (mAdapter.getCount() > 0 && mAdapter.isShowPlayingTrack()) {
            MusicTrack playingTrack = mAdapter.getPlayingTrack();
            if (playingTrack != null) {
                int position = Playlist.getInstance(getActivity()).getTrackPosition(playingTrack.mid);
                ListView list = getListView();
                if (position >= 0 && position < mAdapter.getCount()) {
                    list.setSelection(position);
                }
            }
        }
    }

    @Override
    public boolean onRemoveTrack(MusicTrack track) {
        // Always reports success; the request reports back to this fragment as its listener.
        MyWorldServerManager.getInstance().audioUnlink(this, track.mid);
        return true;
    }

    @Override
    public boolean onAddTrack(MusicTrack track) {
        // For an unregistered user no request is sent; a popup is shown and false is returned.
        if (!PrefUtils.isUnregUser()) {
            MyWorldServerManager.getInstance().audioLink(this, track.mid);
            return true;
        } else {
            UnregPopupActivity.show(getActivity(), R.string.unreg_popup_music_add);
            return false;
        }
    }
}
