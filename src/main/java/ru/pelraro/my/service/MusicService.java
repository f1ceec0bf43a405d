/*
 * Plays music tracks in the background as an Android service. It is driven by action intents
 * through onStartCommand and by a bound LocalBinder for position and seek queries. Each request is
 * routed by the current State: track lookups in Playlist go to onTrackRetrieved, and playTrack
 * then prepares a MediaPlayer asynchronously so onPrepared can start it. Every state change goes
 * through setState, which drives the half-second progress timer and the remote-control playback
 * state, and is usually followed by notifyMusicListeners, which sends a local broadcast and
 * informs MusicManager. Audio focus, the Wi-Fi lock, the foreground notification and the player
 * are taken while preparing or playing and released through relaxResources on pause, stop, error
 * and destroy.
 */
package ru.pelraro.my.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.PlayerActivity;
import ru.pelraro.my.audio.AudioSettings;
import ru.pelraro.my.audio.MediaButtonHelper;
import ru.pelraro.my.audio.MusicManager;
import ru.pelraro.my.audio.MusicReceiver;
import ru.pelraro.my.audio.NoiseReceiver;
import ru.pelraro.my.audio.Playlist;
import ru.pelraro.my.audio.RemoteControlClientCompat;
import ru.pelraro.my.audio.RemoteControlHelper;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.remote.util.ServerRedirect;
import ru.pelraro.my.util.CompatUtils;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;

/**
 * The service is its own listener for player, audio focus, handler and noise callbacks, so all of
 * them read and change the same fields below.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener, Handler.Callback, NoiseReceiver.Callback {
    /**
     * Preparing covers the time between prepareAsync and onPrepared. Paused also covers a track
     * that is selected but not loaded yet; mInterruptedState tells the two kinds of pause apart.
     */
    public enum State {Stopped, Preparing, Playing, Paused}
    /**
     * Only setState writes this field, so the progress timer and the remote-control state are
     * updated on every change.
     */
    private State sState = State.Stopped;

    public enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused           // we have full audio focus
    }

    private static final String TAG = "MusicService";

    // The volume we set the media player to when we lose audio focus, but are
    // allowed to reduce
    // the volume instead of stopping playback.
    public final static float DUCK_VOLUME = 0.1f;

    /**
     * These are the message code and delay for the progress timer: while Playing or Preparing,
     * handleMessage runs about every 500 ms and posts itself again.
     */
    private final static int MSG_UPDATE_TIME = 1;
    private final static int UPDATING_INTERVAL = 500;

    private AudioManager mAudioManager;

    private MediaPlayer mPlayer;
    private Notification mNotification;

    /**
     * These are the actions onStartCommand accepts; it ignores any other action.
     */
    public static final String ACTION_PLAY = "ru.pelraro.my.action.MUSIC_PLAY";
    public static final String ACTION_PAUSE = "ru.pelraro.my.action.MUSIC_PAUSE";
    public static final String ACTION_BACK = "ru.pelraro.my.action.MUSIC_BACK";
    public static final String ACTION_STOP = "ru.pelraro.my.action.MUSIC_STOP";
    public static final String ACTION_FORWARD = "ru.pelraro.my.action.MUSIC_FORWARD";
    public static final String ACTION_TOGGLE = "ru.pelraro.my.action.MUSIC_TOGGLE";

    /**
     * notifyMusicListeners sends these as local broadcasts; Preparing is reported as EVENT_PLAY,
     * the same as Playing.
     */
    public static final String EVENT_PLAY = "ru.pelraro.my.action.event.MUSIC_PLAY";
    public static final String EVENT_PAUSE = "ru.pelraro.my.action.event.MUSIC_PAUSE";
    public static final String EVENT_STOP = "ru.pelraro.my.action.event.MUSIC_STOP";

    /**
     * This extra holds the id of the track to play, which is looked up in Playlist.
     */
    public static final String EXTRA_MID = "mid";

    /**
     * Example: back pressed at 2500 ms goes to the previous track, while at 45000 ms it restarts
     * the current track from 0.
     */
    public static final int RESET_TRACK_LIMIT = 3000; // ms

    /**
     * setUpAsForeground always uses this id, so each call replaces the earlier notification.
     */
    public static final int NOTIFICATION_ID = 2;

    /**
     * playTrack captures this id, and isTrackChanged compares it with Playlist's current id. That
     * way a change of playlist counts as a new track even when the same mid is requested.
     */
    private String mPlaylistId;

    /**
     * Within this class only onDestroy sets this to null. After a stop it therefore stays
     * available for a play, back or forward request that carries no mid.
     */
    private MusicTrack sCurrentTrack;

    /**
     * When this is false, onTrackRetrieved selects a track without starting it and onPrepared does
     * not start the player. Back and forward clear it while paused or stopped; every play request
     * sets it again.
     */
    private boolean mStartPlayingAfterRetrieve = true;

    /**
     * This holds the state that was active before the current pause. Playing means the prepared
     * player was kept and can resume in place. Preparing means the player was released or never
     * loaded the track, so playTrack must load it again.
     */
    private State mInterruptedState;
    /**
     * This is true while the current Paused state was caused by losing audio focus.
     */
    private boolean mPausedByFocusLoss;
    /**
     * The position in ms saved when playback ends offline before the track's end.
     * configAndStartMediaPlayer seeks to it after the next start and then sets it back to 0.
     */
    private int mInterruptedPosition;

    /**
     * onBind returns this, so bound clients in the same process can call the public methods
     * directly.
     */
    private IBinder mBinder = new LocalBinder();

    /**
     * getService hands out the running instance itself.
     */
    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * A full Wi-Fi lock is held while a streamed track is loading or playing, and relaxResources
     * releases it with the other resources.
     */
    private static final String WIFI_LOCK_TAG = "myworld_wifi_lock";
    private WifiManager.WifiLock mWifiLock;

    // Indicates the state of our AudioFocus
    private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    /**
     * configRemoteControls creates this on the first entry into Playing or Preparing. Until then
     * it is null, which is why other methods check it for null.
     */
    private RemoteControlClientCompat mRemoteControlClientCompat;
    private ComponentName mMediaButtonReceiverComponent;

    /**
     * The handler uses this service as its Callback, so timer messages arrive in handleMessage.
     */
    private Handler mHandler;
    private Playlist mPlaylist;
    private MusicManager mMusicManager;

    /**
     * This receiver calls onNoise.
     */
    private NoiseReceiver mNoiseReceiver;

    @Override
    public void onCreate() {
        DebugLog.d(TAG, "onCreate");

        super.onCreate();

        // The Wi-Fi lock is only created here; playTrack and configAndStartMediaPlayer acquire it.
        final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG);

        mAudioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mPlaylist = Playlist.getInstance(getApplicationContext());
        // This marks the service as running in AudioSettings, and onDestroy clears the flag.
        AudioSettings.setServiceLaunched(this, true);

        mHandler = new Handler(this);
        mMusicManager = MusicManager.getInstance();

        mMediaButtonReceiverComponent = new ComponentName(this, MusicReceiver.class);
        mNoiseReceiver = new NoiseReceiver(this);
        // The receiver stays registered for the service's whole lifetime and is unregistered first
        // thing in onDestroy.
        NoiseReceiver.register(this, mNoiseReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        DebugLog.d(TAG, "onStartCommand: " + action + "[" + sState + "]");

        if (ACTION_PLAY.equals(action)) {
            processPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            processPauseRequest();
        } else if (ACTION_BACK.equals(action)) {
            processBackRequest();
        } else if (ACTION_STOP.equals(action)) {
            processStopRequest();
        } else if (ACTION_FORWARD.equals(action)) {
            processForwardRequest();
        } else if (ACTION_TOGGLE.equals(action)) {
            processToggle(intent);
        }

        // With this return value the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Toggle plays from Stopped or Paused and pauses from Playing or Preparing. The intent is
     * passed on so that a mid extra is still used.
     */
    private void processToggle(Intent intent) {
        if (sState == State.Stopped || sState == State.Paused) {
            processPlayRequest(intent);
        } else {
            processPauseRequest();
        }
    }

    /**
     * Returns true when no track is current, when the mid differs, or when Playlist now reports a
     * non-null id that differs from the one the last playTrack captured. Example: current mid a
     * from playlist P1, and a is requested after Playlist moved to P2, gives true. A null Playlist
     * id never counts as a change. The mid must not be null.
     */
    private boolean isTrackChanged(String mid) {
        return sCurrentTrack == null || !mid.equals(sCurrentTrack.mid) || (mPlaylist.getPlaylistId() != null && !mPlaylist.getPlaylistId().equals(mPlaylistId));
    }

    private void processPlayRequest(Intent intent) {
        DebugLog.d(TAG, "processPlayRequest [" + sState + "]");

        mStartPlayingAfterRetrieve = true;

        String mid = null;
        Bundle extras = intent.getExtras();

        if (extras != null) {
            mid = extras.getString(EXTRA_MID);
        }

        // This stays false for a request without a mid, so Playing and Preparing ignore that
        // request and Paused resumes the current track.
        boolean isTrackChanged = false;

        // A play request without a mid can only resume the current track. With nothing playing
        // and no current track, the service is told to stop.
        if (!TextUtils.isEmpty(mid)) {
            isTrackChanged = isTrackChanged(mid);
        } else if (sState == State.Stopped && sCurrentTrack == null) {
            // In this case the Stopped branch below finds neither a mid nor a current track, so
            // nothing else happens.
            stopPlaying();
            stopSelf();
        }

        switch (sState) {
            case Stopped:
                // if track id is not empty then start play it
                if (!TextUtils.isEmpty(mid)) {
                    // The track is looked up, and because the flag was set above, onTrackRetrieved
                    // starts it through playTrack.
                    retrieveTrack(mid);
                } else if (sCurrentTrack != null) {
                    // track id is empty so play the track that has been already played recently
                    tryToGetAudioFocus();
                    // Stopping always releases the player, so the current track has to be loaded
                    // again from its link.
                    playTrack();
                }
                break;
            case Playing:
            case Preparing:
                // A request for the track already playing or loading leaves playback as it is.
                if (isTrackChanged) {
                    stopPlaying();
                    retrieveTrack(mid);
                }
                break;
            case Paused:
                mStartPlayingAfterRetrieve = true;

                if (isTrackChanged) {
                    stopPlaying();
                    retrieveTrack(mid);
                } else if (sCurrentTrack != null) {
                    // The pause came while Playing, so the prepared player was kept and restarts
                    // in place. The foreground notification is restored first, because the pause
                    // removed it.
                    if (mInterruptedState == State.Playing) {
                        setState(State.Playing);
                        setUpAsForeground(sCurrentTrack.title, sCurrentTrack.artist);
                        tryToGetAudioFocus();
                        configAndStartMediaPlayer();
                        notifyMusicListeners();
                    } else if (mInterruptedState == State.Preparing) {
                        // The pause came while Preparing or from an error, so the player was
                        // released and the track is prepared from scratch.
                        tryToGetAudioFocus();
                        playTrack();
                    }

                    // The pause being resumed is over, so the interrupted state no longer applies.
                    mInterruptedState = null;
                } else {
                    // Paused with no current track leaves nothing to resume, so everything is
                    // released.
                    stopPlaying();
                }
                break;
        }
    }

    /**
     * If Playlist returns null, onTrackRetrieved stops playback.
     */
    private void retrieveTrack(String mid) {
        DebugLog.d(TAG, "retrieveTrack [" + sState + "]");

        MusicTrack track = mPlaylist.getTrack(mid);

        onTrackRetrieved(track);
    }

    private void retrieveNextRandomTrack() {
        DebugLog.d(TAG, "retrieveNextRandomTrack [" + sState + "]");

        // This follows the next random mid stored on the current track. If there is none, playback
        // stops and the notification is removed.
        if (sCurrentTrack != null && sCurrentTrack.nextRandomMid != null) {
            MusicTrack nextTrack = mPlaylist.getTrack(sCurrentTrack.nextRandomMid);
            onTrackRetrieved(nextTrack);
        } else {
            stopPlaying();
            stopForeground(true);
        }
    }

    private void retrievePrevRandomTrack() {
        DebugLog.d(TAG, "retrievePrevRandomTrack [" + sState + "]");

        // This mirrors retrieveNextRandomTrack, using the previous random mid stored on the
        // current track.
        if (sCurrentTrack != null && sCurrentTrack.prevRandomMid != null) {
            MusicTrack prevTrack = mPlaylist.getTrack(sCurrentTrack.prevRandomMid);
            onTrackRetrieved(prevTrack);
        } else {
            stopPlaying();
            stopForeground(true);
        }
    }

    private void retrievePrevTrack(boolean userActivity) {
        DebugLog.d(TAG, "retrievePrevTrack [" + sState + "]");

        // Without a current track there is nothing to step back from, so playback stops.
        if (sCurrentTrack != null) {
            // Random mode passes Playlist the whole current track, while sequential mode passes
            // only its mid. userActivity is passed through as given: true for user back and
            // forward requests, false when a track completes.
            if (AudioSettings.isRandomTrackMode(this)) {
                MusicTrack prevTrack = mPlaylist.getPrevRandomTrack(sCurrentTrack, userActivity);
                onTrackRetrieved(prevTrack);
            } else {
                MusicTrack prevTrack = mPlaylist.getPrevTrack(sCurrentTrack.mid, userActivity);
                onTrackRetrieved(prevTrack);
            }
        } else {
            stopPlaying();
            stopForeground(true);
        }
    }

    private void retrieveNextTrack(boolean userActivity) {
        DebugLog.d(TAG, "retrieveNextTrack [" + sState + "]");

        if (sCurrentTrack != null) {
            // The mode choice and the userActivity rule are the same as in retrievePrevTrack.
            if (AudioSettings.isRandomTrackMode(this)) {
                MusicTrack nextTrack = mPlaylist.getNextRandomTrack(sCurrentTrack, userActivity);
                onTrackRetrieved(nextTrack);
            } else {
                MusicTrack nextTrack = mPlaylist.getNextTrack(sCurrentTrack.mid, userActivity);
                onTrackRetrieved(nextTrack);
            }
        } else {
            stopPlaying();
            stopForeground(true);
        }
    }

    /**
     * getSignedTrackUrl appends the stored access token under this query parameter name.
     */
    private static final String ACCESS_TOKEN = "session_key";

    void playTrack() {
        DebugLog.d(TAG, "playTrack [" + sState + "]");

        // Entering Stopped first stops the progress timer and marks the remote control as stopped
        // before the new load begins.
        setState(State.Stopped);

        // This id is captured so isTrackChanged can later tell whether the playlist was switched.
        mPlaylistId = mPlaylist.getPlaylistId();

        try {
            // This creates the player on first use, or resets the existing one so a new data
            // source can be set.
            createMediaPlayerIfNeeded();

            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            String link = sCurrentTrack.link;

            // For registered users the access token is appended to the link; unregistered users
            // request the link unsigned. In both cases the result passes through
            // ServerRedirect.rewrite before MediaPlayer receives it.
            if (!PrefUtils.isUnregUser()) {
                link = getSignedTrackUrl(link);
            }

            mPlayer.setDataSource(ServerRedirect.rewrite(link));

            // Preparing is set before prepareAsync, so the state is already correct when
            // onPrepared or onError arrives.
            setState(State.Preparing);
            setUpAsForeground(sCurrentTrack.title, sCurrentTrack.artist);
            mPlayer.prepareAsync();

            notifyMusicListeners();

            // The lock is taken only after the load has started, and the isHeld check avoids
            // acquiring it twice.
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
        } catch (IOException ex) {
            // An IOException from setDataSource arrives before Preparing is set, so the state
            // stays Stopped. The foreground status and Wi-Fi lock are dropped, but the player is
            // kept for the next reset.
            DebugLog.printStackTrace(ex);
            relaxResources(false); // release everything except MediaPlayer
        } catch (UnsupportedOperationException ex) {
            // This exception is only logged; the state and any held resources stay as they were at
            // that point.
            DebugLog.printStackTrace(ex);
        }
    }

    /**
     * setState calls this on every entry into Playing or Preparing. Each call registers the media
     * button receiver again, creates and registers the remote control client once, and refreshes
     * the transport flags and metadata.
     */
    private void configRemoteControls() {
        MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);

        // The PendingIntent sends ACTION_MEDIA_BUTTON to MusicReceiver, so media buttons come back
        // to the app through that receiver.
        if (mRemoteControlClientCompat == null) {
            Intent mediaButtonIntent = new Intent(
                    Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this,
                    0, mediaButtonIntent, CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT);

            mRemoteControlClientCompat = new RemoteControlClientCompat(
                    mediaPendingIntent);

            RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
        }

        mRemoteControlClientCompat.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        // Update the remote controls
        if (sCurrentTrack == null) {
            // Without a current track only the registration and flags are updated.
            return;
        }

        // editMetadata(true) starts from empty metadata, so values from the previous track don't
        // carry over. The artist string fills both the artist and the album field.
        RemoteControlClientCompat.MetadataEditorCompat editorCompat = mRemoteControlClientCompat
                .editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
                        sCurrentTrack.artist)
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM,
                        sCurrentTrack.artist)
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
                        sCurrentTrack.title)
                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
                        sCurrentTrack.duration);

        editorCompat.apply();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The buffered share is reported only while a track is current and a network is connected.
        // It becomes an absolute value in the units of the track's duration: a duration of 240 at
        // 50 percent gives 120, and the int cast truncates any fraction.
        if (sCurrentTrack != null && isOnline()) {
            int secondaryProgress = (int) ((sCurrentTrack.duration * percent) / 100.0);
            mMusicManager.notifySecondaryProgressChanged(mPlaylistId, sCurrentTrack, secondaryProgress);
        }
    }

    /**
     * Releases resources used by the service for playback. This includes the "foreground service"
     * status and notification, the wake locks and possibly the MediaPlayer.
     *
     * @param releaseMediaPlayer Indicates whether the Media Player should also be released or not
     */
    private void relaxResources(boolean releaseMediaPlayer) {
        DebugLog.d(TAG, "relaxResources : " + releaseMediaPlayer + "[" + sState + "]");

        // stop being a foreground service
        stopForeground(true);

        // stop and release the Media Player, if it's available
        if (releaseMediaPlayer && mPlayer != null) {
            // Setting mPlayer to null after release makes createMediaPlayerIfNeeded build a new
            // player, and the null checks elsewhere skip it.
            mPlayer.release();
            mPlayer = null;
        }

        // The Wi-Fi lock is released whether or not the player is released.
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    private void processPauseRequest() {
        DebugLog.d(TAG, "processPauseRequest [" + sState + "]");
        // Paused has no case here, so a second pause request does nothing.
        switch (sState) {
            case Playing:
                // Pause media player and cancel the 'foreground service' state.
                mInterruptedState = sState;
                // Recording Playing lets a later play request resume this same player at its
                // position.
                setState(State.Paused);
                mPlayer.pause();
                relaxResources(false); // while paused, we always retain the MediaPlayer
                notifyMusicListeners();
                stopForeground(true);
                break;
            case Preparing:
                // A pause during loading cancels the load: the player is released and the flag is
                // cleared. The next play request reloads the track through playTrack.
                mInterruptedState = sState;
                mStartPlayingAfterRetrieve = false;
                setState(State.Paused);
                relaxResources(true);
                notifyMusicListeners();
                stopForeground(true);
                break;
            case Stopped:
                // Stopped with no current track leaves nothing to pause, so the service shuts
                // itself down.
                if (sCurrentTrack == null) {
                    stopPlaying();
                    stopSelf();
                }
                break;
        }
    }

    private void processBackRequest() {
        DebugLog.d(TAG, "processBackRequest [" + sState + "]");
        switch (sState) {
            case Paused:
                // Stepping back while paused selects the previous track without starting it.
                mStartPlayingAfterRetrieve = false;
                // TODO: get rid of duplicated code
                if (mInterruptedState == State.Preparing) {
                    // The player was already released in this case, so the previous track is
                    // selected right away.
                    stopPlaying();
                    retrievePrevTrack(true);
                } else if (mInterruptedState == State.Playing) {
                    // Within the first RESET_TRACK_LIMIT ms this moves to the previous track.
                    // Later than that it rewinds the kept player and stays paused.
                    if (mPlayer.getCurrentPosition() < RESET_TRACK_LIMIT) {
                        stopPlaying(false);
                        retrievePrevTrack(true);
                    } else {
                        mPlayer.seekTo(0);
                        notifyMusicListeners();
                    }
                }
                break;
            case Preparing:
                // Audio focus is kept (false) because the previous track is loaded right after.
                stopPlaying(false);
                retrievePrevTrack(true);
                break;
            case Playing:
                if (mPlayer.getCurrentPosition() < RESET_TRACK_LIMIT) {
                    stopPlaying(false);
                    retrievePrevTrack(true);
                } else {
                    mPlayer.seekTo(0);
                    notifyMusicListeners();
                }
                break;
            case Stopped:
                // From Stopped the previous track is selected but not started.
                if (sCurrentTrack != null) {
                    mStartPlayingAfterRetrieve = false;
                    retrievePrevTrack(true);
                } else {
                    stopPlaying();
                    stopSelf();
                }
                break;
        }
    }

    private void processForwardRequest() {
        DebugLog.d(TAG, "processForwardRequest [" + sState + "]");
        switch (sState) {
            // Paused clears the auto-start flag and then falls through to the same
            // stop-and-advance as Preparing and Playing. The next track is therefore selected but
            // stays paused.
            case Paused:
                mStartPlayingAfterRetrieve = false;
            case Preparing:
            case Playing:
                // Audio focus is kept across the switch; stopPlaying(false) still releases the
                // player and the Wi-Fi lock.
                stopPlaying(false);
                retrieveNextTrack(true);
                break;
            case Stopped:
                if (sCurrentTrack != null) {
                    mStartPlayingAfterRetrieve = false;
                    retrieveNextTrack(true);
                } else {
                    stopPlaying();
                    stopSelf();
                }
                break;
        }
    }

    private void processStopRequest() {
        // The state and event are published first. Then the player, Wi-Fi lock and focus are
        // released, and the service stops itself.
        DebugLog.d(TAG, "processStopRequest [" + sState + "]");
        setState(State.Stopped);
        notifyMusicListeners();
        stopForeground(true);
        stopPlaying();
        stopSelf();
    }

    /**
     * A full stop also gives up audio focus.
     */
    private void stopPlaying() {
        stopPlaying(true);
    }

    /**
     * Every stop releases the player. Giving up focus is optional and is skipped when another
     * track is about to be loaded.
     */
    private void stopPlaying(boolean tryGiveUpAudioFocus) {
        DebugLog.d(TAG, "stopPlaying [" + sState + "]");
        setState(State.Stopped);
        relaxResources(true);

        if (tryGiveUpAudioFocus) {
            giveUpAudioFocus();
        }

        notifyMusicListeners();
    }

    /**
     * Makes sure the media player exists and has been reset. This will create the media player if
     * needed, or reset the existing media player if one already exists.
     */
    private void createMediaPlayerIfNeeded() {
        DebugLog.d(TAG, "createMediaPlayerIfNeeded [" + sState + "]");
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();

            // Make sure the media player will acquire a wake-lock while playing. If we don't do
            // that, the CPU might go to sleep while the song is playing, causing playback to stop.
            //
            // Remember that to use this, we have to declare the android.permission.WAKE_LOCK
            // permission in AndroidManifest.xml.
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media players notified when the playback is complete, so the
            // next song can be triggered
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
        } else {
            // reset puts an existing player back in its idle state and drops the previous data
            // source.
            mPlayer.reset();
        }
    }


    /**
     * Builds an ongoing notification that opens PlayerActivity and puts the service in the
     * foreground. It is called on each load and each resume, because pausing and stopping remove
     * the foreground status.
     */
    private void setUpAsForeground(String songName, String artistName) {
        DebugLog.d(TAG, "setUpAsForeground [" + sState + "]");

        Intent startActivityIntent = new Intent(getApplicationContext(), PlayerActivity.class);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
                startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT);

        Notification notification;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),
                "notification_general");
        // A missing title falls back to a default string resource; a missing artist leaves out the
        // text line.
        builder.setContentTitle(TextUtils.isEmpty(songName) ? getString(R.string.default_track_title) : songName);

        if (!TextUtils.isEmpty(artistName)) {
            builder.setContentText(artistName);
        }

        builder.setSmallIcon(R.drawable.ic_music_notif_small);
        builder.setContentIntent(pi);
        builder.setOngoing(true);
        builder.setWhen(0);

        notification = builder.build();

        // The built notification is also kept in mNotification.
        startForeground(NOTIFICATION_ID, mNotification = notification);
    }

    /**
     * Builds a PendingIntent for PlayerActivity, with that activity's declared parents as its back
     * stack.
     */
    private PendingIntent buildNotificationIntent() {
        Intent targetActivityIntent = new Intent(MusicService.this, PlayerActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MusicService.this);

        stackBuilder.addParentStack(PlayerActivity.class);
        stackBuilder.addNextIntent(targetActivityIntent);

        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT);
    }

    /**
     * Called when media player is done preparing.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        DebugLog.d(TAG, "onPrepared [" + sState + "]");
        // The media player is done preparing. That means we can start playing if we
        // have audio focus.
        if (mStartPlayingAfterRetrieve) {
            // The player starts only while the auto-start flag is set; otherwise the state is left
            // unchanged.
            setState(State.Playing);
            configAndStartMediaPlayer();
            notifyMusicListeners();
        }
    }

    /**
     * Called when media player is done playing current song.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        DebugLog.d(TAG, "onCompletion [" + sState + "]");
        // With a network, the next track follows with userActivity false. Without one, the end is
        // treated as a broken stream and handled below.
        if (isOnline()) {
            // The media player finished playing the current song, so we go ahead and start the next.
            setState(State.Stopped);
            notifyMusicListeners();
            retrieveNextTrack(false);
        } else {
            // A position short of the duration is saved. Then onError pauses and releases
            // everything, so the next play request reloads the track and seeks back. Example:
            // duration 200000 and position 73000 save 73000.
            int mediaDuration = player.getDuration();
            if (mediaDuration != player.getCurrentPosition()) {
                mInterruptedPosition = player.getCurrentPosition();
            }
            onError(mPlayer, 0, 0);
        }
    }

    /**
     * Only the active network is checked; if there is no network info, the service counts as
     * offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Called when there's an error playing media. When this happens, the media player goes to the
     * Error state. We pause playback and release the media player.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DebugLog.d(TAG, "onError: what=" + what + ", extra" + extra + " [" + sState + "]");

        // Paused with interrupted Preparing marks the track as needing a full reload on the next
        // play request, because the player is released right after.
        setState(State.Paused);
        mInterruptedState = State.Preparing;
        relaxResources(true);
        giveUpAudioFocus();
        stopForeground(true);
        notifyMusicListeners();

        return true; // true indicates we handled the error
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        DebugLog.d(TAG, "onAudioFocusChange [" + sState + "]");
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mAudioFocus = AudioFocus.Focused;
                // Regaining focus while Playing restores full volume after ducking. A pause is
                // undone only if configAndStartMediaPlayer caused it through focus loss. A user
                // pause went through setState, which cleared mPausedByFocusLoss, so that pause
                // stays in place.
                if (sState == State.Playing) {
                    configAndStartMediaPlayer();
                } else if (sState == State.Paused && mPausedByFocusLoss
                        && mInterruptedState == State.Playing && mPlayer != null) {
                    setState(State.Playing);
                    configAndStartMediaPlayer();
                    notifyMusicListeners();
                    mInterruptedState = null;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Both permanent and transient loss pause playback: with NoFocusNoDuck,
            // configAndStartMediaPlayer pauses the player and records the interruption.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost audio focus, so pause playback if it is running
                mAudioFocus = AudioFocus.NoFocusNoDuck;
                if (mPlayer != null && mPlayer.isPlaying()) {
                    configAndStartMediaPlayer();
                }
                break;
            // With NoFocusCanDuck, configAndStartMediaPlayer lowers the volume to DUCK_VOLUME and
            // keeps playing.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost audio focus, but can 'duck' (play quietly instead of ceasing)
                mAudioFocus = AudioFocus.NoFocusCanDuck;
                // Only lower the volume if we are playing.
                if (mPlayer != null && mPlayer.isPlaying()) {
                    configAndStartMediaPlayer();
                }
                break;
        }
    }

    /**
     * Try to get the system audio focus.
     */
    void tryToGetAudioFocus() {
        DebugLog.d(TAG, "tryToGetAudioFocus [" + sState + "]");
        // Focus is requested only when it isn't already Focused. If the request is denied the
        // field is left unchanged, so with NoFocusNoDuck configAndStartMediaPlayer does not start
        // the player.
        if (mAudioFocus != AudioFocus.Focused
                && mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            mAudioFocus = AudioFocus.Focused;
    }

    /**
     * Give up the audio focus.
     */
    void giveUpAudioFocus() {
        DebugLog.d(TAG, "giveUpAudioFocus [" + sState + "]");
        // Focus is abandoned only when Focused, and the field changes only if the system grants
        // the abandon.
        if (mAudioFocus == AudioFocus.Focused
                && mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    /**
     * Appends the stored access token as the session_key query parameter and keeps the link's
     * existing path and parameters.
     */
    private String getSignedTrackUrl(String link) {
        return Uri.parse(link).buildUpon().appendQueryParameter(ACCESS_TOKEN, PrefUtils.getAccessToken()).toString();
    }

    /**
     * Starts playing the current media file. This method should be called after the media player
     * finishes preparing, or when the player has been paused and the user gave the focus back to
     * us.
     *
     * Checks the audio focus and adjusts the playback, which can be a pause if no audio focus
     * has been gained, a lowered volume if we may duck, or full volume if we have the audio focus.
     */
    private void configAndStartMediaPlayer() {
        DebugLog.d(TAG, "configAndStartMediaPlayer [focus = " + mAudioFocus + "]  [" + sState + "]");
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck, we have to pause and remember the
            // state we were interrupted in.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();

                mInterruptedState = sState;
                setState(State.Paused);
                // This flag must be set after setState, because setState clears it;
                // onAudioFocusChange reads it to decide whether to resume.
                mPausedByFocusLoss = true;
                notifyMusicListeners();

                // Media buttons and the remote control client are unregistered while another app
                // holds focus. The Focused branch below registers them again.
                if (mRemoteControlClientCompat != null) {
                    RemoteControlHelper.unregisterRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
                }
                MediaButtonHelper.unregisterMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);
            }

            // The Wi-Fi lock is released even when the player was not playing, and the method
            // returns without starting playback.
            if (mWifiLock.isHeld()) {
                mWifiLock.release();
            }

            return;
        } else if (mAudioFocus == AudioFocus.NoFocusCanDuck)
            mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);  // we'll be relatively quiet
        else {
            // With full focus the volume goes back to full, and media buttons and the remote
            // control client are registered again.
            mPlayer.setVolume(1.0f, 1.0f); // we can be loud

            if (mRemoteControlClientCompat != null) {
                RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
            }

            MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);
        }

        try {
            // If acquiring the lock fails, the failure is logged and playback goes on without the
            // lock.
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
        } catch (UnsupportedOperationException ex) {
            DebugLog.printStackTrace(ex);
        }

        // start is skipped when the player is already playing, so repeated calls, such as when a
        // duck ends, only change the volume. A position saved while offline is applied once after
        // start and then reset.
        if (!mPlayer.isPlaying()) {
            mPlayer.start();
            if (mInterruptedPosition > 0) {
                mPlayer.seekTo(mInterruptedPosition);
                mInterruptedPosition = 0;
            }
        }

        // Buffering updates are listened to only after playback has been started here.
        mPlayer.setOnBufferingUpdateListener(this);
    }

    @Override
    public void onDestroy() {
        DebugLog.d(TAG, "onDestroy [" + sState + "]");

        // The receiver is unregistered first, so no noise callback reaches the service while it is
        // torn down.
        NoiseReceiver.unregister(this, mNoiseReceiver);

        // Service is being killed, so make sure we release our resources
        setState(State.Stopped);
        relaxResources(true);
        giveUpAudioFocus();

        // This clears the flag that onCreate set.
        AudioSettings.setServiceLaunched(this, false);

        setCurrentTrack(null);

        super.onDestroy();
    }

    /**
     * Makes the track current both here and in MusicManager. It then either starts the track or
     * leaves it selected as Paused with interrupted Preparing, which the next play request turns
     * into playTrack. A null track stops playback and removes the notification.
     */
    public void onTrackRetrieved(MusicTrack track) {
        DebugLog.d(TAG, "onTrackRetrieved [" + sState + "]");
        if (track != null) {
            setCurrentTrack(track);
            mMusicManager.setCurrentTrack(track);

            if (mStartPlayingAfterRetrieve) {
                tryToGetAudioFocus();
                playTrack();
            } else {
                setState(State.Paused);
                mInterruptedState = State.Preparing;
                notifyMusicListeners();
            }
        } else {
            stopPlaying();
            stopForeground(true);
        }
    }

    private void notifyMusicListeners() {
        DebugLog.d(TAG, "notifyMusicListeners [" + sState + "]");

        String action = null;

        switch (sState) {
            case Playing:
            case Preparing:
                action = EVENT_PLAY;
                break;
            case Paused:
                action = EVENT_PAUSE;
                break;
            case Stopped:
                action = EVENT_STOP;
                break;
        }

        // Each call sends one local broadcast and passes the playlist id, track and state to
        // MusicManager.
        Intent intentEvent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentEvent);

        mMusicManager.notifyMusicStateChanged(mPlaylistId, sCurrentTrack, sState);
    }

    /**
     * Returns the position in ms. It returns 0 when there is no player or when the player rejects
     * the query in its current state.
     */
    public int getPlayerPosition() {
        if (mPlayer != null) {
            try {
                return mPlayer.getCurrentPosition();
            } catch (Exception ex) {
                DebugLog.printStackTrace(ex);
            }
        }

        return 0;
    }

    /**
     * Seeking is allowed only while Playing or paused from Playing, the two cases where the player
     * holds a prepared track; in other states it is absent or still loading. Errors are logged and
     * ignored.
     */
    public void seekTo(int progress) {
        if (mPlayer != null && (sState == State.Playing || (sState == State.Paused && mInterruptedState == State.Playing))) {
            try {
                mPlayer.seekTo(progress);
            } catch (Exception ex) {
                DebugLog.printStackTrace(ex);
            }
        }
    }

    /**
     * Lets bound clients tell a paused prepared track (Playing) apart from one that must be
     * reloaded (Preparing).
     */
    public State getInterruptedState() {
        return mInterruptedState;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setCurrentTrack(MusicTrack track) {
        sCurrentTrack = track;
    }

    /**
     * The timer is started or stopped only on a real change of state, so setting Playing twice
     * keeps a single pending tick. Every call clears mPausedByFocusLoss, and the switch copies the
     * state to the remote control. Playing and Preparing also run configRemoteControls, which
     * creates the client on first use.
     */
    public void setState(State state) {
        if (sState != state) {
            if (state == State.Playing || state == State.Preparing) {
                startTimeListening();
            } else {
                stopTimeListening();
            }
        }

        sState = state;
        mPausedByFocusLoss = false;

        switch (sState) {
            case Playing:
                configRemoteControls();
                if (mRemoteControlClientCompat != null) {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }
                break;
            case Paused:
                if (mRemoteControlClientCompat != null) {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                }
                break;
            case Stopped:
                if (mRemoteControlClientCompat != null) {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                }
                break;
            case Preparing:
                configRemoteControls();
                if (mRemoteControlClientCompat != null) {
                    mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
                }
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Progress is sent only for a prepared track, that is while Playing or paused from
        // Playing. The position is turned from ms into whole seconds, so 73450 gives 73, and is
        // sent with the track's duration, or 0 without a track.
        if (sState == State.Playing || (sState == State.Paused && mInterruptedState == State.Playing)) {
            int progress = 0;

            if (mPlayer != null) {
                progress = mPlayer.getCurrentPosition();
                progress /= 1000;
            }

            int duration = 0;

            if (sCurrentTrack != null) {
                duration = sCurrentTrack.duration;
            }

            mMusicManager.notifyMainProgressChanged(mPlaylistId, sCurrentTrack, progress, duration);
        }

        // Each tick posts itself again; the chain ends only when setState calls stopTimeListening.
        startTimeListening();

        return true;
    }

    /**
     * Removing the pending message first keeps at most one tick queued.
     */
    private void startTimeListening() {
        stopTimeListening();
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, UPDATING_INTERVAL);
    }

    private void stopTimeListening() {
        mHandler.removeMessages(MSG_UPDATE_TIME);
    }

    @Override
    public void onNoise() {
        // Noise events pause only while Playing or Preparing; a pause during Preparing cancels the
        // load.
        if (sState == State.Playing || sState == State.Preparing) {
            processPauseRequest();
        }
    }
}
