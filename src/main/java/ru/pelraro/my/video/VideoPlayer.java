/*
 * Plays one video clip at a time through a single MediaPlayer and reports state, errors, video
 * size, buffering and time progress to one VideoListener. The public calls play, pause, stop and
 * seekTo look at the current VideoState and the state saved before a pause, and then restart
 * through playClip, resume the existing player, or release it. Playback starts only after both
 * onPrepared and a valid onVideoSizeChanged have arrived, in either order.
 * configAndStartMediaPlayer then applies audio focus, volume, the wifi lock and any pending seek.
 * A Handler message repeats every 200 ms for progress while the state is Playing or Preparing, and
 * audio focus changes and the noise callback can pause or resume playback.
 */
package ru.pelraro.my.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.my.audio.AudioFocus;
import ru.pelraro.my.audio.NoiseReceiver;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.util.ServerRedirect;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.video.display.AbsDisplay;

public class VideoPlayer implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener, Handler.Callback,
        NoiseReceiver.Callback, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnInfoListener {

    public static final int ERROR_UNSUPPORTED = -1010;

    private static final String TAG = VideoPlayer.class.getSimpleName();
    private static final String WIFI_LOCK_TAG = "myworld_wifi_lock";
    private static final int MSG_UPDATE_TIME = 1;
    private static final int UPDATING_INTERVAL = 200;
    public static final float DUCK_VOLUME = 0.1f;

    private VideoListener mVideoListener;

    /**
     * Starts as Stopped; the play and pause switches branch on it, and only setState changes it so
     * the progress timer stays in step.
     */
    private VideoState mState = VideoState.Stopped;
    /**
     * The state held just before entering Paused: Playing means resume the existing player, and
     * Preparing means prepare again through playClip.
     */
    private VideoState mInterruptedState = VideoState.Stopped;

    private AudioManager mAudioManager;
    private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    /**
     * Set when a focus loss paused running playback, so that regaining focus resumes it
     * automatically.
     */
    private boolean mPlayWhenGetFocus;
    private MediaPlayer mPlayer;
    private VideoClip mVideo;
    private WifiManager.WifiLock mWifiLock;
    private AbsDisplay mDisplay;
    private VideoStatsSender mStats;

    private Context mContext;
    private Handler mHandler;
    private NoiseReceiver mNoiseReceiver;

    private String mVideoUrl;
    private boolean mIsPrepared;
    /**
     * Pending seek in milliseconds, applied and cleared by configAndStartMediaPlayer just before
     * start.
     */
    private int mSeek;
    /**
     * Together with mIsPrepared, this gates the start: each is set by its own callback, and
     * whichever arrives second starts playback.
     */
    private boolean mIsSizeKnown;

    public VideoPlayer(Context context) {
        // Keeps the application context so the player does not hold an activity alive.
        mContext = context.getApplicationContext();
        init();
    }

    /**
     * Creates the wifi lock, audio manager, progress handler and headset-noise receiver; the
     * constructor calls it, and destroy undoes the receiver registration.
     */
    public void init() {
        DebugLog.d(TAG, "init");

        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        mHandler = new Handler(this);

        mNoiseReceiver = new NoiseReceiver(this);
        NoiseReceiver.register(mContext, mNoiseReceiver);
    }

    public void destroy() {
        DebugLog.d(TAG, "destroy [" + mState + "]");

        try {
            NoiseReceiver.unregister(mContext, mNoiseReceiver);
        } catch (Exception ignored) {
        }
        // The state goes to Stopped first so the progress timer is cancelled before the player is
        // released.
        setState(VideoState.Stopped);
        relaxResources(true);
        giveUpAudioFocus();
        mPlayWhenGetFocus = false;
    }

    public void play(VideoClip video, String videoUrl, int seekTo) {
        DebugLog.d(TAG, "play");
        // Returns without action only when neither the arguments nor the stored clip give both a
        // clip and a URL; for example, play(null, null, 0) after stop() does nothing.
        if ((video == null || TextUtils.isEmpty(videoUrl)) && (mVideo == null || TextUtils.isEmpty(mVideoUrl))) {
            return;
        }
        // A restart is requested only for a URL other than the current one.
        // With the same URL, a Preparing or Playing clip keeps going.
        boolean hasNewClip = video != null && !TextUtils.isEmpty(videoUrl);
        // Example: the current URL is "a". Calling play(clip, "a", 5000) while Playing gives
        // needReset false, and playback continues.
        boolean needReset = hasNewClip && !videoUrl.equals(mVideoUrl);
        if (hasNewClip) {
            mVideo = video;
            mVideoUrl = videoUrl;
        }
        // The seek is stored for every call, but it only takes effect on branches that reach
        // configAndStartMediaPlayer.
        mSeek = seekTo;
        switch (mState) {
            case Stopped:
                tryToGetAudioFocus();
                playClip();
                break;

            case Preparing:
            case Playing:
                if (needReset) {
                    stopPlaying();
                    tryToGetAudioFocus();
                    playClip();
                }
                break;

            case Paused:
                if (needReset) {
                    stopPlaying();
                    tryToGetAudioFocus();
                    playClip();
                } else if (mInterruptedState == VideoState.Playing) {
                    setState(VideoState.Playing);
                    tryToGetAudioFocus();
                    // Resumes the paused player in place, starting at mSeek if a seek was given.
                    configAndStartMediaPlayer();
                    notifyListeners();
                } else if (mInterruptedState == VideoState.Preparing) {
                    tryToGetAudioFocus();
                    // Paused while preparing means the player was already released, so the clip is
                    // prepared again from the start.
                    playClip();
                } else { // any other interrupted state
                    setState(VideoState.Stopped);
                }
                break;

            case Completed:
                // A null player here means it was released after completion, so it must be rebuilt
                // even for the same URL.
                if (needReset || mPlayer == null) {
                    relaxResources(true);
                    tryToGetAudioFocus();
                    playClip();
                } else {
                    setState(VideoState.Playing);
                    configAndStartMediaPlayer();
                    notifyListeners();
                }
        }
    }

    public void pause() {
        DebugLog.d(TAG, "pause");
        // Without a clip or URL there is nothing to resume, so pause falls back to a full stop.
        if ((mVideo == null || TextUtils.isEmpty(mVideoUrl))) {
            stopPlaying();
            return;
        }
        switch (mState) {
            case Playing:
                mInterruptedState = mState;
                setState(VideoState.Paused);
                mPlayer.pause();
                // The player is kept, so play() can resume it; only the wifi lock is dropped.
                relaxResources(false); // while paused, we don't hold wifi lock
                notifyListeners();
                break;

            case Preparing:
                mInterruptedState = mState;
                setState(VideoState.Paused);
                // A player still preparing cannot be paused, so it is released, and resuming
                // prepares it again.
                relaxResources(true);
                notifyListeners();
                break;

            case Stopped:
                stopPlaying();
                break;
        }
    }

    public void stop() {
        DebugLog.d(TAG, "stop");
        stopPlaying();
        mVideo = null;
    }

    public void seekTo(int timeMs) {
        DebugLog.d(TAG, "seekTo " + timeMs + "ms [" + mState + "]");
        if (mPlayer == null) {
            return;
        }
        switch (mState) {
            case Playing:
                // Reports the jump from the current position to the target to the stats sender
                // before moving.
                mStats.seek(mPlayer.getCurrentPosition(), timeMs);
                // The timer is stopped during the seek and then restarted, which delays the next
                // progress report by a full interval.
                stopTimeListening();
                try {
                    mPlayer.seekTo(timeMs);
                    startTimeListening();
                } catch (Exception e) {
                    DebugLog.printStackTrace(e);
                }
                break;

            case Paused:
                if (mInterruptedState == VideoState.Playing) {
                    mStats.seek(mPlayer.getCurrentPosition(), timeMs);
                    stopTimeListening();
                    // The target is stored as the pending seek, so configAndStartMediaPlayer
                    // applies it, rounded down to whole seconds, when playback resumes.
                    mSeek = timeMs;
                    setState(VideoState.Playing);
                    tryToGetAudioFocus();
                    configAndStartMediaPlayer();
                    notifyListeners();
                } else if (mInterruptedState == VideoState.Preparing) {
                    mStats.seek(mPlayer.getCurrentPosition(), timeMs);
                    stopTimeListening();
                    mSeek = timeMs;
                    tryToGetAudioFocus();
                    playClip();
                }
                break;
        }
    }

    /**
     * Set display for video
     * @param display Display
     */
    public void setDisplay(AbsDisplay display) {
        DebugLog.d(TAG, "setDisplay [" + mState + "]");
        mDisplay = display;
    }

    /**
     * Set video listener
     * @param listener Listener
     */
    public void setVideoListener(VideoListener listener) {
        mVideoListener = listener;
    }

    /**
     * Notifies the listener of the current state
     */
    public void requestState() {
        notifyListeners();
    }

    /**
     * Get current state of video display
     * @return Current state
     */
    public VideoState getState() {
        return mState;
    }

    /**
     * Send current state and video to the video listener
     */
    private void notifyListeners() {
        DebugLog.d(TAG, "notifyListeners");
        if (mVideoListener != null) {
            mVideoListener.onVideoStateChanged(mState, mVideo);
        }
    }

    private void sendErrorToListeners(int what, int extra) {
        if (mVideoListener == null) {
            return;
        }
        mVideoListener.onVideoError(what, extra);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        DebugLog.d(TAG, "onPrepared");

        // Start waits until the video size is also known; onVideoSizeChanged finishes the start if
        // it comes later.
        mIsPrepared = true;

        if (mIsSizeKnown) {
            setState(VideoState.Playing);
            configAndStartMediaPlayer();
            notifyListeners();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DebugLog.d(TAG, "onError: what=" + what + ", extra" + extra + " [" + mState + "]");

        // An error is recorded as a pause that interrupted preparation, so a later play() with the
        // same URL prepares the clip again through playClip.
        setState(VideoState.Paused);
        mInterruptedState = VideoState.Preparing;
        relaxResources(true);
        giveUpAudioFocus();
        notifyListeners();

        sendErrorToListeners(what, extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        DebugLog.d(TAG, "onCompletion [" + mState + "]");

        // Reaching the end while offline is treated as a stream failure with codes 0,0 rather than
        // a real finish.
        if (isOnline()) {
            setState(VideoState.Completed);
            notifyListeners();
            // Reports the full duration as progress, so the position reads as complete.
            fixTimeProgress();
        } else {
            onError(mPlayer, 0, 0);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.v(TAG, "onVideoSizeChanged: width = " + width + "  height = " + height);

        // A zero dimension is ignored, so the start gate stays closed until a valid size arrives.
        if (width == 0 || height == 0) {
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
            return;
        }
        if (mVideoListener != null) {
            mVideoListener.onVideoSizeChanged(width, height);
        }

        mIsSizeKnown = true;

        if (mIsPrepared) {
            setState(VideoState.Playing);
            configAndStartMediaPlayer();
            notifyListeners();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mStats.playbackStarted();
        if (mVideoListener != null && isOnline()) {
            // Converts the buffered percentage into clip time. For example, a duration of 200 and
            // 50 percent give a progress of 100.
            int progress = (int) ((double) (mVideo.getDuration() * percent) / 100);
            mVideoListener.onLoadingProgressChanged(progress);
        }
    }

    /**
     * Used on completion to push the progress to exactly the clip duration.
     */
    private void fixTimeProgress() {
        if (mVideoListener == null || mVideo == null) {
            return;
        }
        int progress = mVideo.getDuration();
        mVideoListener.onTimeProgressChanged(progress);
    }

    public boolean isOnline() {

        ConnectivityManager conman = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conman.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private void setState(VideoState newState) {
        // The timer is only touched on a real transition: entering Playing or Preparing starts it,
        // and entering any other state stops it.
        if (mState != newState) {
            if (newState == VideoState.Playing || newState == VideoState.Preparing) {
                startTimeListening();
            } else {
                stopTimeListening();
            }
        }
        mState = newState;
    }

    private void createMediaPlayerIfNeeded() {
        DebugLog.d(TAG, "createMediaPlayerIfNeeded [" + mState + "]");
        // Listeners and the display are attached only once, when the player is created; an
        // existing player is just reset and reused.
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();

            if (mDisplay != null) {
                mDisplay.attachTo(mPlayer);
            }

            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnBufferingUpdateListener(this);
            mPlayer.setOnVideoSizeChangedListener(this);
            mPlayer.setOnInfoListener(this);

            // A new player has neither callback yet, so both gate flags are cleared.
            mIsPrepared = false;
            mIsSizeKnown = false;
        } else {
            mPlayer.reset();
        }
    }

    private void configAndStartMediaPlayer() {
        DebugLog.d(TAG, "configAndStartMediaPlayer [focus = " + mAudioFocus + "]  [" + mState + "]");
        // Without focus and without permission to duck, a running player is paused and flagged to
        // resume on regain, and the wifi lock is dropped.
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck, we have to pause, even if mState is Playing.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                mInterruptedState = mState;
                setState(VideoState.Paused);
                mPlayWhenGetFocus = true;
                notifyListeners();
            }
            if (mWifiLock.isHeld()) {
                mWifiLock.release();
            }
            return;
        }
        if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
            mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME); // we'll be relatively quiet
        } else {
            mPlayer.setVolume(1.0f, 1.0f); // we can be loud.
        }
        // we have the audio focus now.
        try {
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
        } catch (UnsupportedOperationException e) {
            DebugLog.printStackTrace(e);
        }
        if (!mPlayer.isPlaying()) { // start playback, applying a pending seek rounded down to whole seconds
            if (mSeek > 0) {
                // Integer division rounds down to whole seconds. For example, 12345 ms becomes
                // 12000 ms.
                int correctPosition = mSeek / 1000 * 1000;
                mSeek = correctPosition;
                mPlayer.seekTo(correctPosition);
                mSeek = 0;
            }
            mPlayer.start();
        }
    }

    /*
     * Sets the current video url as the data source, with the video key passed as an auth header,
     * and starts asynchronous preparation. On failure the wifi lock is released.
     */
    private void playClip() {
        DebugLog.d(TAG, "playClip [" + mState + "]");
        // Moving to Stopped first cancels the progress timer while the new source is loaded.
        setState(VideoState.Stopped);
        try {
            createMediaPlayerIfNeeded();
            Uri thisUri = Uri.parse(ServerRedirect.rewrite(mVideoUrl));

            Map<String, String> headers = new HashMap<String, String>();
            // The video key from the clip metadata is sent as a request header on the stream.
            headers.put("x-video-auth", mVideo.getMetadata().getVideoKey());

            // setDataSource with a Context, Uri and header Map is called through reflection and
            // not by a direct call.
            Method setDataSourceMethod = mPlayer.getClass().getMethod("setDataSource", Context.class, Uri.class, Map.class);
            setDataSourceMethod.invoke(mPlayer, mContext, thisUri, headers);

            setState(VideoState.Preparing);
            // Each new preparation gets a fresh stats sender for the current clip.
            mStats = new VideoStatsSender(mVideo);
            mPlayer.prepareAsync();
            notifyListeners(); // prepare was not synchronous, so we should notify now, after state was changed

            // If we are streaming from the internet, we want to hold a Wifi lock, which prevents the Wifi radio from going to sleep while the video is
            // playing.
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }

        } catch (Exception e) {
            DebugLog.printStackTrace(e);
            // On failure the player is kept but the wifi lock is freed; the listener gets the
            // state and then an error with codes 0,0.
            relaxResources(false);
            notifyListeners();
            sendErrorToListeners(0, 0);
        }
    }

    void tryToGetAudioFocus() {
        DebugLog.d(TAG, "tryToGetAudioFocus [" + mState + "]");
        // Asks only when focus is not already held; if the request is refused, the focus field
        // keeps its old value.
        if (mAudioFocus != AudioFocus.Focused) {
            int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AudioFocus.Focused;
            }
        }
    }

    void giveUpAudioFocus() {
        DebugLog.d(TAG, "giveUpAudioFocus [" + mState + "]");
        // Focus is given up only if it was held, and the field changes only when the system
        // accepts the release.
        if (mAudioFocus == AudioFocus.Focused) {
            int result = mAudioManager.abandonAudioFocus(this);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = AudioFocus.NoFocusNoDuck;
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        DebugLog.d(TAG, "onAudioFocusChange [" + mState + "]");
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mAudioFocus = AudioFocus.Focused;
                // When playing, calling configAndStartMediaPlayer again restores full volume.
                if (mState == VideoState.Playing) {
                    configAndStartMediaPlayer();
                } else if (mState == VideoState.Paused && mPlayWhenGetFocus) {
                    mPlayWhenGetFocus = false;
                    if (mInterruptedState == VideoState.Playing) {
                        setState(VideoState.Playing);
                        configAndStartMediaPlayer();
                        notifyListeners();
                    } else if (mInterruptedState == VideoState.Preparing) {
                        playClip();
                    }
                    mInterruptedState = null;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mAudioFocus = AudioFocus.NoFocusNoDuck;
                // configAndStartMediaPlayer sees NoFocusNoDuck, pauses the running player and sets
                // mPlayWhenGetFocus.
                if (mPlayer != null && mPlayer.isPlaying()) {
                    configAndStartMediaPlayer();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Playback continues at DUCK_VOLUME, which is 10 percent of full volume, until
                // focus returns.
                mAudioFocus = AudioFocus.NoFocusCanDuck;
                if (mPlayer != null && mPlayer.isPlaying()) {
                    configAndStartMediaPlayer();
                }
                break;

            default:
                break;
        }
    }

    private void stopPlaying() {
        DebugLog.d(TAG, "stopPlaying [" + mState + "]");
        setState(VideoState.Stopped);
        relaxResources(true);
        notifyListeners();
        // Stats are sent on every stop, except for unregistered users.
        if (mStats != null && !PrefUtils.isUnregUser()) {
            mStats.send();
        }
    }

    private void relaxResources(boolean releaseMediaPlayer) {
        DebugLog.d(TAG, "relaxResources : " + releaseMediaPlayer + "[" + mState + "]");
        // stop and release the Media Player, if it's available
        if (releaseMediaPlayer && mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // we can also release the Wifi lock, if we're holding it
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    // Periodic time progress update, rescheduled on each message
    @Override
    public boolean handleMessage(Message msg) {
        // With no listener, the message is not re-posted, so the periodic updates stop until
        // startTimeListening runs again.
        if (mVideoListener == null) {
            return true;
        }
        // Progress is reported while playing, and also while paused from playing, so the shown
        // position holds steady; if there is no player, 0 is reported.
        if (mState == VideoState.Playing || (mState == VideoState.Paused && mInterruptedState == VideoState.Playing)) {
            int progress = 0;
            if (mPlayer != null) {
                progress = mPlayer.getCurrentPosition();
                mStats.progressChanged(progress);
            }
            mVideoListener.onTimeProgressChanged(progress);
        }
        // Re-posts itself, so updates continue every 200 ms until stopTimeListening removes the
        // message.
        startTimeListening();
        return true;
    }

    private void startTimeListening() {
        // Any pending message is removed first, so at most one update is ever queued.
        stopTimeListening();
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, UPDATING_INTERVAL);
    }

    private void stopTimeListening() {
        mHandler.removeMessages(MSG_UPDATE_TIME);
    }

    public static class VideoException extends Exception {

        public VideoException(String message) {
            super(message);
        }
    }

    @Override
    public void onNoise() {
        DebugLog.d(TAG, "onNoise [" + mState + "]");
        // A noise event pauses only active or preparing playback; other states are left as they
        // are.
        if (mState == VideoState.Playing || mState == VideoState.Preparing) {
            pause();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mPlayer, int what, int extra) {
        DebugLog.d(TAG, "onInfo [" + what + "]");
        if (mVideoListener != null) {
            mVideoListener.onVideoInfo(what, extra);
        }
        // Returning false means the info event is not treated as handled here.
        return false;
    }

    private void logErrorToAcra(int what, int extra) {
        if (what == 0 && extra == 0) { // skip errors without codes
            return;
        }
        StringBuilder sb = new StringBuilder("Video error: (").append(what).append(", ").append(extra).append(")\nVideo: ");
        if (!TextUtils.isEmpty(mVideoUrl)) {
            sb.append(mVideoUrl);
        }
        if (mVideo != null && mVideo.getMetadata() != null && !TextUtils.isEmpty(mVideo.getMetadata().getVideoKey())) {
            sb.append("\nVideo key: " + mVideo.getMetadata().getVideoKey());
        } else {
            sb.append("\nNo video key.");
        }
        DebugLog.safeThrow(new VideoException(sb.toString()));
    }
}
