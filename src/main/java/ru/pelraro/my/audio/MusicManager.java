/*
 * Process-wide hub between the player and the UI: the player reports progress and state changes
 * through the notify methods, and MusicManager passes them on to registered listeners while
 * remembering the latest playlist id, track, state and progress so screens created later can read
 * them through the getters. Progress listeners are kept per playlist id, plus a general list that
 * hears every playlist; state listeners form one list. Outside getInstance, no method takes a
 * lock.
 */
package ru.pelraro.my.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.service.MusicService;
import ru.pelraro.my.util.DebugLog;

public class MusicManager {
    private static final String TAG = MusicManager.class.getSimpleName();

    private static MusicManager sInstance;

    /**
     * Listeners keyed by playlist id; a key is present only while its list is non-empty, since
     * unregistering the last listener removes the entry.
     */
    private Map<String, List<MusicProgressListener>> mProgressListeners = new HashMap<>();
    private List<MusicProgressListener> mGeneralProgressListeners = new LinkedList<>();
    private List<MusicListener> mMusicListeners = new LinkedList<>();
    private String mCurrentPlaylistId;
    private MusicTrack mCurrentTrack;
    /**
     * Starts as Stopped before any state has been reported.
     */
    private MusicService.State mCurrentState = MusicService.State.Stopped;
    private int mCurrentProgress;
    private int mCurrentSecondaryProgress;

    private MusicManager() {
    }

    /**
     * Lazily creates the single instance; the lock is taken only while sInstance is still null.
     */
    public static MusicManager getInstance() {
        if (sInstance == null) {
            synchronized (MusicManager.class) {
                if (sInstance == null) {
                    sInstance = new MusicManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * @param playlistId unique track list id
     * @param listener   listener
     */
    public void registerProgressListener(String playlistId, MusicProgressListener listener) {
        // A null id registers nothing. The same listener may be added more than once and then is
        // notified once per registration.
        if (playlistId == null) {
            return;
        }

        List<MusicProgressListener> listeners = mProgressListeners.get(playlistId);
        if (listeners == null) {
            listeners = new ArrayList<MusicProgressListener>();
            mProgressListeners.put(playlistId, listeners);
        }

        listeners.add(listener);
        DebugLog.d(TAG, "registerProgressListener [ playlists : " + mProgressListeners.size() + " listeners : " + (listeners == null ? 0 : listeners.size()) + "]");
    }

    public void unregisterProgressListener(String playlistId, MusicProgressListener listener) {
        if (playlistId == null) {
            return;
        }

        List<MusicProgressListener> listeners = mProgressListeners.get(playlistId);
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                // Matches by reference, not equals(), and removes only the first match, so a
                // listener registered twice needs two calls.
                if (listeners.get(i) == listener) {
                    listeners.remove(i);
                    break;
                }
            }

            if (listeners.isEmpty()) {
                mProgressListeners.remove(playlistId);
            }
        }

        // listeners still holds the list just dropped from the map, so the logged count can be 0
        // after its entry is gone.
        DebugLog.d(TAG, "unregisterProgressListener [ playlists : " + mProgressListeners.size() + " listeners : " + (listeners == null ? 0 : listeners.size()) + "]");
    }

    public void registerGeneralProgressListener(MusicProgressListener listener) {
        mGeneralProgressListeners.add(listener);
    }

    public void unregisterGeneralProgressListener(MusicProgressListener listener) {
        int size = mGeneralProgressListeners.size();
        for (int i = 0; i < size; i++) {
            if (mGeneralProgressListeners.get(i) == listener) {
                mGeneralProgressListeners.remove(i);
                break;
            }
        }
    }

    public void registerMusicListener(MusicListener listener) {
        mMusicListeners.add(listener);
    }

    public void unregisterMusicListener(MusicListener listener) {
        for (int i = 0; i < mMusicListeners.size(); i++) {
            if (mMusicListeners.get(i) == listener) {
                mMusicListeners.remove(i);
                break;
            }
        }
    }

    /**
     * Records the elapsed seconds, then notifies the listeners of that playlist first and the
     * general listeners second. A null playlist id is dropped before anything is stored, so it
     * leaves getCurrentProgress unchanged.
     */
    public void notifyMainProgressChanged(String playlistId, MusicTrack track, int currentSeconds, int totalSeconds) {
        if (playlistId == null) {
            return;
        }

        mCurrentProgress = currentSeconds;

        List<MusicProgressListener> listeners = mProgressListeners.get(playlistId);
        if (listeners != null) {
            for (MusicProgressListener listener : listeners) {
                listener.onProgressChanged(playlistId, track, currentSeconds, totalSeconds);
            }
        }

        for (MusicProgressListener listener : mGeneralProgressListeners) {
            listener.onProgressChanged(playlistId, track, currentSeconds, totalSeconds);
        }
    }

    /**
     * Same order as the main progress call; percent is stored as-is for
     * getCurrentSecondaryProgress.
     */
    public void notifySecondaryProgressChanged(String playlistId, MusicTrack track, int percent) {
        if (playlistId == null) {
            return;
        }

        mCurrentSecondaryProgress = percent;

        List<MusicProgressListener> listeners = mProgressListeners.get(playlistId);
        if (listeners != null) {
            for (MusicProgressListener listener : listeners) {
                listener.onSecondaryProgressChanged(playlistId, track, percent);
            }
        }

        for (MusicProgressListener listener : mGeneralProgressListeners) {
            listener.onSecondaryProgressChanged(playlistId, track, percent);
        }
    }

    /**
     * Unlike the progress calls, a null playlist id is accepted and stored. The snapshot is
     * updated before listeners run, so a listener calling the getters already sees the new track
     * and state.
     */
    public void notifyMusicStateChanged(final String playlistId, final MusicTrack track, final MusicService.State state) {
        mCurrentPlaylistId = playlistId;
        mCurrentTrack = track;
        mCurrentState = state;

        // Stopping zeroes both progress values; other states keep the last reported ones until new
        // progress arrives.
        if (mCurrentState == MusicService.State.Stopped) {
            mCurrentProgress = 0;
            mCurrentSecondaryProgress = 0;
        }

        for (MusicListener listener : mMusicListeners) {
            listener.onStateChanged(playlistId, track, state);
        }
    }

    public MusicService.State getCurrentState() {
        return mCurrentState;
    }

    public String getCurrentPlaylistId() {
        return mCurrentPlaylistId;
    }

    public MusicTrack getCurrentTrack() {
        return mCurrentTrack;
    }

    public int getCurrentProgress() {
        return mCurrentProgress;
    }

    public int getCurrentSecondaryProgress() {
        return mCurrentSecondaryProgress;
    }

    /**
     * Changes the snapshot without notifying any listener.
     */
    public void setCurrentPlaylistId(String playlistId) {
        mCurrentPlaylistId = playlistId;
    }

    public void setCurrentTrack(MusicTrack t) {
        mCurrentTrack = t;
    }

    /**
     * Subscribes a receiver to the play, pause and stop event actions through
     * LocalBroadcastManager, which delivers only broadcasts sent within this app's process.
     */
    public static void registerMusicReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter("ru.pelraro.my.action.event.MUSIC_PLAY");
        filter.addAction("ru.pelraro.my.action.event.MUSIC_PAUSE");
        filter.addAction("ru.pelraro.my.action.event.MUSIC_STOP");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregisterMusicReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
