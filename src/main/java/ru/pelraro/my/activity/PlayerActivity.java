/*
 * Runs the full-screen music player screen, which mirrors the shared MusicManager's playback state
 * and sends playback commands to MusicService. Commands such as play, pause, back and forward go
 * out as Intents with an action string. The screen also binds to the service for seeking and for
 * the interrupted state. MusicManager callbacks drive updateState, updateTimeInfo and the
 * secondary progress, and a Settings observer plus the volume keys keep the volume bar and mute
 * box matched to the music stream. The add and remove buttons send link and unlink requests
 * through MyWorldServerManager, and a pending request is tracked per track id until its result
 * comes back. A playlist fragment can be layered over the player, and the back stack listener
 * swaps the visible controls.
 */
package ru.pelraro.my.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.audio.AudioSettings;
import ru.pelraro.my.audio.MusicListener;
import ru.pelraro.my.audio.MusicManager;
import ru.pelraro.my.audio.MusicProgressListener;
import ru.pelraro.my.audio.Playlist;
import ru.pelraro.my.fragment.PlaylistFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.service.MusicService;
import ru.pelraro.my.util.PrefUtils;

public class PlayerActivity extends SessionTrackingActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ServiceConnection,
        MusicListener, AsyncRequestListener, FragmentManager.OnBackStackChangedListener,MusicProgressListener {

    private Playlist mPlaylist;
    private MusicManager mMusicManager;
    /**
     * Pending server edits keyed by track mid. An entry is put just before a link or unlink
     * request is sent and removed when its success or failure arrives. While the current track has
     * an entry, updateAddOrRemoveTrackButtons shows only the progress bar.
     */
    private Map<String, EditAction> mTracksInEditing = new HashMap<>();
    /**
     * Set in onServiceConnected and cleared on disconnect, so it is null until the first bind
     * after onResume completes. Seeking, the interrupted-state lookup and the result handlers all
     * check it first.
     */
    private MusicService mService;

    private View mPlaybackView;

    private ImageButton mPlayBtn;
    private ImageButton mPauseBtn;
    private ImageButton mAddTrackBtn;
    private ImageButton mRemoveBtn;
    private ImageButton mOpenPlaylistBtn;
    private ImageButton mReturnToPlaylist;

    private CheckBox mMuteBtn;

    private SeekBar mVolumeBar;
    private SeekBar mTimeBar;

    private TextView mElapsedTimeView;
    private TextView mDurationView;
    private TextView mTitleView;
    private TextView mArtistView;
    private TextView mUploaderView;
    private TextView mAddTrackLabel;
    private TextView mRemoveTrackLabel;

    private CheckBox mRepeatCheckBox;
    private CheckBox mRandomCheckBox;

    private CheckedTextView mRepeatLabel;
    private CheckedTextView mRandomLabel;

    private ProgressBar mProgressBar;

    private AudioManager mAudioManager;
    /**
     * Watches Settings.System so volume changes made outside this screen, such as by another app
     * or the system volume panel, reach the volume bar and mute box.
     */
    private SettingsContentObserver mSettingsObserver;

    /**
     * Non-null only while a playlist fragment added by openPlaylist may be on screen.
     * onBackStackChanged clears it once the fragment is no longer resumed.
     */
    private Fragment mPlaylistFragment;

    /**
     * Kind of pending request stored per mid in mTracksInEditing. The visibility logic only checks
     * whether an entry is present, not which action it holds.
     */
    public enum EditAction{Add, Remove}

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must be looked up after setContentView, so findViews and every listener setup
        // below depend on this order.
        setContentView(R.layout.ac_player);

        mPlaylist = Playlist.getInstance(getApplicationContext());
        mMusicManager = MusicManager.getInstance();
        findViews();

        mPlayBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);
        mAddTrackBtn.setOnClickListener(this);
        mAddTrackLabel.setOnClickListener(this);
        mRemoveBtn.setOnClickListener(this);
        mRemoveTrackLabel.setOnClickListener(this);
        mOpenPlaylistBtn.setOnClickListener(this);
        mReturnToPlaylist.setOnClickListener(this);

        // The add and remove controls stay hidden until updateState knows the current track and
        // whether it is already added.
        mAddTrackBtn.setVisibility(View.INVISIBLE);
        mRemoveBtn.setVisibility(View.INVISIBLE);
        mAddTrackLabel.setVisibility(View.INVISIBLE);
        mRemoveTrackLabel.setVisibility(View.INVISIBLE);

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.forward).setOnClickListener(this);

        mRepeatCheckBox = (CheckBox) findViewById(R.id.repeat_track);
        mRandomCheckBox = (CheckBox) findViewById(R.id.random_track);
        // The boxes take their saved modes before their listeners are attached. Otherwise
        // onCheckedChanged would fire and write the same values straight back to AudioSettings.
        mRepeatCheckBox.setChecked(AudioSettings.isRepeatePlaylistMode(this));
        mRandomCheckBox.setChecked(AudioSettings.isRandomTrackMode(this));
        mRepeatLabel.setChecked(mRepeatCheckBox.isChecked());
        mRandomLabel.setChecked(mRandomCheckBox.isChecked());
        mRepeatCheckBox.setOnCheckedChangeListener(this);
        mRandomCheckBox.setOnCheckedChangeListener(this);

        findViewById(R.id.close_btn).setOnClickListener(this);

        mMuteBtn.setOnCheckedChangeListener(this);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mSettingsObserver = new SettingsContentObserver(new Handler());

        // The volume bar uses the stream's own volume steps as its range, so a bar progress value
        // can be passed to setStreamVolume unchanged.
        mVolumeBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mVolumeBar.setOnSeekBarChangeListener(this);
        mTimeBar.setOnSeekBarChangeListener(this);

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            getActionBar().hide();


        // Posting to the view queue delays configTouchDelegates until after the first layout pass.
        // Before that pass the parents' measured width and height would still be zero, giving an
        // empty touch area.
        mRemoveBtn.post(new Runnable() {
            @Override
            public void run() {
                configTouchDelegates();
            }
        });
    }

    private void findViews() {
        mPlaybackView = findViewById(R.id.playback);

        mPlayBtn = (ImageButton) findViewById(R.id.play);
        mPauseBtn = (ImageButton) findViewById(R.id.pause);
        mAddTrackBtn = (ImageButton) findViewById(R.id.add_track);
        mRemoveBtn = (ImageButton) findViewById(R.id.remove_track);
        mVolumeBar = (SeekBar) findViewById(R.id.volume_bar);
        mTimeBar = (SeekBar) findViewById(R.id.time_bar);
        mElapsedTimeView = (TextView) findViewById(R.id.elapsed_time);
        mDurationView = (TextView) findViewById(R.id.full_time);
        mTitleView = (TextView) findViewById(R.id.title);
        mArtistView = (TextView) findViewById(R.id.artist);
        mUploaderView = (TextView) findViewById(R.id.mid);
        mOpenPlaylistBtn = (ImageButton) findViewById(R.id.open_playlist_btn);
        mReturnToPlaylist = (ImageButton) findViewById(R.id.return_to_player_btn);
        mRepeatLabel = (CheckedTextView) findViewById(R.id.repeat_track_label);
        mRandomLabel = (CheckedTextView) findViewById(R.id.shuffle_track_label);
        mAddTrackLabel = (TextView) findViewById(R.id.add_track_label);
        mRemoveTrackLabel = (TextView) findViewById(R.id.remove_track_label);
        mMuteBtn = (CheckBox) findViewById(R.id.mute_btn);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    private void configTouchDelegates() {
        setTouchDelegate(mRepeatCheckBox);
        setTouchDelegate(mRandomCheckBox);
    }

    /**
     * Widens the view's hit area to its parent's full measured rectangle, so a tap anywhere in the
     * parent toggles the checkbox. A parent holds a single TouchDelegate, so this only works for
     * views that each have their own parent. A view whose parent is not a View gets no delegate.
     */
    private void setTouchDelegate(View view) {
        if(view.getParent() instanceof View){
            View parent = (View) view.getParent();
            Rect bounds = new Rect();
            bounds.top = 0;
            bounds.left = 0;
            bounds.right = parent.getMeasuredWidth();
            bounds.bottom = parent.getMeasuredHeight();
            TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
            parent.setTouchDelegate(touchDelegate);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the volume and time views from current values, because changes made while the
        // screen was paused were not delivered here.
        updateVolumeBar(false);
        if(mMusicManager.getCurrentTrack() != null)
            updateTimeInfo(mMusicManager.getCurrentProgress(), mMusicManager.getCurrentTrack().duration);

        getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true,
                mSettingsObserver);

        // Binding is asynchronous. The updateState call below runs with mService possibly still
        // null, and onServiceConnected repeats it once the service is available.
        bindService(new Intent(this, MusicService.class), this, BIND_AUTO_CREATE);
        mMusicManager.registerGeneralProgressListener(this);
        mMusicManager.registerMusicListener(this);
        updateState(mMusicManager.getCurrentState(), mMusicManager.getCurrentTrack());
    }

    @Override
    protected void onPause() {
        // Undoes each registration made in onResume, so no callbacks reach this activity while it
        // is paused.
        getContentResolver().unregisterContentObserver(mSettingsObserver);
        mMusicManager.unregisterMusicListener(this);
        unbindService(this);
        mMusicManager.unregisterGeneralProgressListener(this);
        super.onPause();
    }


    /**
     * Reads the music stream volume and mirrors it on the bar and the mute box. A zero volume
     * checks the box. When ignoreListener is false, the bar's listener is detached during
     * setProgress, so the update does not call setStreamVolume again. The mute box listener is
     * always detached while it is set, so onCheckedChanged does not change the volume in reply.
     */
    private void updateVolumeBar(boolean ignoreListener) {
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (ignoreListener) {
            mVolumeBar.setProgress(volume);
        } else  {
            mVolumeBar.setOnSeekBarChangeListener(null);
            mVolumeBar.setProgress(volume);
            mVolumeBar.setOnSeekBarChangeListener(this);
        }

        mMuteBtn.setOnCheckedChangeListener(null);

        if(volume == 0)
            mMuteBtn.setChecked(true);
        else
            mMuteBtn.setChecked(false);

        mMuteBtn.setOnCheckedChangeListener(this);
    }

    /**
     * Progress and duration are in seconds here, and onStopTrackingTouch relies on that when it
     * multiplies by 1000. For example, progress 65 of duration 200 sets max 200 and shows "01:05".
     */
    private void updateTimeInfo(int progress, int duration) {
        mTimeBar.setMax(duration);
        mTimeBar.setProgress(progress);
        mElapsedTimeView.setText(getTimeString(progress));
    }

    /**
     * The bar's max is left unchanged, and only the position, the buffered part and the elapsed
     * label are cleared.
     */
    private void resetTimeInfo() {
        mTimeBar.setProgress(0);
        mTimeBar.setSecondaryProgress(0);
        mElapsedTimeView.setText("00:00");
    }

    /**
     * Passing true shows "00:00". Passing false shows the current track's duration, or leaves the
     * old text in place when there is no current track.
     */
    private void updateDurationView(boolean reset) {
        if(reset)
            mDurationView.setText("00:00");
        else {
            if(mMusicManager != null) {
                MusicTrack track = mMusicManager.getCurrentTrack();
                if(track != null)
                    mDurationView.setText(getTimeString(track.duration));
            }

        }
    }

    /**
     * Formats whole seconds as minutes and seconds, each padded to two digits. For example, 125
     * gives 2 minutes and 5 seconds, so "02:05". Minutes are not capped at 59, so 6000 gives
     * "100:00".
     */
    private String getTimeString(int seconds) {
        StringBuilder sb = new StringBuilder();
        int tmp = seconds / 60;
        if(tmp < 10)
            sb.append('0');
        sb.append(tmp);
        sb.append(':');
        tmp = seconds % 60;
        // Appending the int 0 adds the same "0" character as the char '0' used for minutes.
        if(tmp < 10)
            sb.append(0);
        sb.append(tmp);
        return sb.toString();
    }

    /**
     * Passing false with no current track leaves the previous title, artist and id text showing.
     */
    private void updateTrackInfo(boolean reset) {
        if(reset) {
            mTitleView.setText(null);
            mArtistView.setText(null);
            mUploaderView.setText(null);
        } else {
            if(mMusicManager != null) {
                MusicTrack track = mMusicManager.getCurrentTrack();
                if(track != null) {
                    mTitleView.setText(track.title);
                    mArtistView.setText(track.artist);
                    if(!TextUtils.isEmpty(track.mid))
                        mUploaderView.setText("ID : " + track.mid);
                    else
                        mUploaderView.setText(null);
                }
            }
        }
    }

    /**
     * Picks one of four layouts. A pending edit for the current track shows only the progress bar.
     * An added track shows remove, and a track not added shows add. With no track, everything is
     * hidden.
     */
    private void updateAddOrRemoveTrackButtons() {
        MusicTrack track = mMusicManager.getCurrentTrack();
        if(track != null) {
            if(mTracksInEditing.get(track.mid) != null) {
                mAddTrackBtn.setVisibility(View.INVISIBLE);
                mRemoveBtn.setVisibility(View.INVISIBLE);
                mAddTrackLabel.setVisibility(View.INVISIBLE);
                mRemoveTrackLabel.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                if(track.isAdded) {
                    mAddTrackBtn.setVisibility(View.INVISIBLE);
                    mRemoveBtn.setVisibility(View.VISIBLE);
                    mAddTrackLabel.setVisibility(View.INVISIBLE);
                    mRemoveTrackLabel.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.INVISIBLE);
                } else {
                    mAddTrackBtn.setVisibility(View.VISIBLE);
                    mRemoveBtn.setVisibility(View.INVISIBLE);
                    mAddTrackLabel.setVisibility(View.VISIBLE);
                    mRemoveTrackLabel.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            mAddTrackBtn.setVisibility(View.INVISIBLE);
            mRemoveBtn.setVisibility(View.INVISIBLE);
            mAddTrackLabel.setVisibility(View.INVISIBLE);
            mRemoveTrackLabel.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Besides hiding the controls, this re-enables both labels, which onClick disables while a
     * request is pending.
     */
    private void hideAddRemoveTrackButtons() {
        mAddTrackBtn.setVisibility(View.INVISIBLE);
        mRemoveBtn.setVisibility(View.INVISIBLE);
        mAddTrackLabel.setVisibility(View.INVISIBLE);
        mRemoveTrackLabel.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mAddTrackLabel.setEnabled(true);
        mRemoveTrackLabel.setEnabled(true);
    }

    /**
     * Applies one MusicService state to the controls. The track argument is not read; track
     * details always come from mMusicManager.getCurrentTrack().
     */
    private void updateState(MusicService.State state, MusicTrack track) {
        switch (state) {
            // The pause button is shown but disabled, and seeking is blocked until the track is
            // ready. The duration is cleared because it is not known yet.
            case Preparing:
                mPlayBtn.setVisibility(View.INVISIBLE);
                mPauseBtn.setVisibility(View.VISIBLE);
                mPauseBtn.setEnabled(false);
                mTimeBar.setEnabled(false);
                updateDurationView(true);
                resetTimeInfo();
                updateTrackInfo(false);
                updateAddOrRemoveTrackButtons();
                break;
            case Playing:
                mPlayBtn.setVisibility(View.INVISIBLE);
                mPauseBtn.setVisibility(View.VISIBLE);
                mPauseBtn.setEnabled(true);
                mTimeBar.setEnabled(true);
                updateDurationView(false);
                updateTrackInfo(false);
                updateAddOrRemoveTrackButtons();
                break;
            // A pause can follow any earlier state, so the service's interrupted state decides
            // whether track info is shown or cleared. Without a bound service, only the play and
            // pause buttons change.
            case Paused:
                mPauseBtn.setVisibility(View.INVISIBLE);
                mPlayBtn.setVisibility(View.VISIBLE);
                mPauseBtn.setEnabled(true);
                mTimeBar.setEnabled(true);
                if(mService != null) {
                    MusicService.State interruptedState = mService.getInterruptedState();
                    switch (interruptedState) {
                        case Preparing:
                            updateDurationView(false);
                            resetTimeInfo();
                            updateTrackInfo(false);
                            updateAddOrRemoveTrackButtons();
                            break;
                        case Playing:
                            updateDurationView(false);
                            updateTrackInfo(false);
                            updateAddOrRemoveTrackButtons();
                            break;
                        case Paused:
                            updateDurationView(false);
                            updateTrackInfo(false);
                            updateAddOrRemoveTrackButtons();
                            break;
                        // A pause that interrupted a stop, or any unknown state, is shown like an
                        // empty player, with cleared time, duration and track info and hidden edit
                        // controls.
                        case Stopped:
                        default:
                            resetTimeInfo();
                            updateDurationView(true);
                            updateTrackInfo(true);
                            hideAddRemoveTrackButtons();
                    }
                }
                break;
            // The track info is still shown, but the time is reset and the add and remove controls
            // are hidden.
            case Stopped:
                mPauseBtn.setVisibility(View.INVISIBLE);
                mPlayBtn.setVisibility(View.VISIBLE);
                mPauseBtn.setEnabled(true);
                mTimeBar.setEnabled(true);
                updateDurationView(false);
                resetTimeInfo();
                updateTrackInfo(false);
                hideAddRemoveTrackButtons();
                break;
        }

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is assumed to be MusicService.LocalBinder, which holds only for the
        // in-process service this activity binds to.
        mService = ((MusicService.LocalBinder)service).getService();
        // Runs updateState again now that mService is set, so the Paused branch can read the
        // interrupted state it skipped before binding.
        updateState(mMusicManager.getCurrentState(), mMusicManager.getCurrentTrack());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    @Override
    public void onStateChanged(String id, MusicTrack track, MusicService.State state) {
        updateState(state, track);
    }

    @Override
    public void onProgressChanged(String id, MusicTrack track, int progress, int duration) {
        updateTimeInfo(progress, duration);
    }

    @Override
    public void onSecondaryProgressChanged(String id, MusicTrack track, int secondaryProgress) {
            mTimeBar.setSecondaryProgress(secondaryProgress);
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // Back, forward, play and pause reach the service as Intents, and startService delivers
        // each action even if the service is not running.
        Intent intent = new Intent(this, MusicService.class);
        switch (id) {
            case R.id.back:
                intent.setAction("ru.pelraro.my.action.MUSIC_BACK");
                startService(intent);
                break;
            case R.id.forward:
                intent.setAction("ru.pelraro.my.action.MUSIC_FORWARD");
                startService(intent);
                break;
            case R.id.close_btn:
                finish();
                break;
            case R.id.open_playlist_btn:
                openPlaylist();
                break;
            case R.id.play:
                intent.setAction("ru.pelraro.my.action.MUSIC_PLAY");
                startService(intent);
                // The buttons are flipped at once for quick feedback. The state callback that
                // follows from MusicManager corrects them through updateState.
                mPlayBtn.setVisibility(View.INVISIBLE);
                mPauseBtn.setVisibility(View.VISIBLE);
                break;
            case R.id.pause:
                intent.setAction("ru.pelraro.my.action.MUSIC_PAUSE");
                startService(intent);
                mPauseBtn.setVisibility(View.INVISIBLE);
                mPlayBtn.setVisibility(View.VISIBLE);
                break;
            case R.id.return_to_player_btn:
                onBackPressed();
                break;
            case R.id.add_track:
            case R.id.add_track_label:
                // Unregistered users get a popup instead of the add request. Removal has no such
                // check.
                if(PrefUtils.isUnregUser())
                    UnregPopupActivity.show(this, R.string.unreg_popup_music_add);
                else {
                    // The progress bar replaces the buttons only when a request was actually sent,
                    // which requires a current track.
                    if(addTrack()) {
                        mAddTrackBtn.setVisibility(View.INVISIBLE);
                        mRemoveBtn.setVisibility(View.INVISIBLE);
                        mProgressBar.setVisibility(View.VISIBLE);
                        mAddTrackLabel.setEnabled(false);
                    }
                }
                break;
            case R.id.remove_track:
            case R.id.remove_track_label:
                if(removeTrack()) {
                    mRemoveBtn.setVisibility(View.INVISIBLE);
                    mAddTrackBtn.setVisibility(View.INVISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mRemoveTrackLabel.setEnabled(false);
                }
                break;

        }
    }

    /**
     * Adds the playlist fragment over the player and puts it on the back stack, so Back or the
     * return button pops it. executePendingTransactions applies the add at once, so
     * onBackStackChanged already sees the fragment resumed.
     */
    private void openPlaylist() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Bundle args = new Bundle();
        mPlaylistFragment = Fragment.instantiate(this,
                PlaylistFragment.class.getName(), args);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.fragment_container, mPlaylistFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        int id = compoundButton.getId();
        switch (id) {
            case R.id.mute_btn:
                int vol;
                // Unmuting sets the stream to half its maximum rather than the previous level. For
                // example, a maximum of 15 gives 15 / 2 = 7.
                if(!checked)
                    vol = (mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) / 2;
                else
                    vol = 0;
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
                // The bar's listener stays attached here, so onProgressChanged also writes this
                // volume to the stream.
                mVolumeBar.setProgress(vol);
                break;
            case R.id.random_track:
                AudioSettings.setRandomTrackMode(this, checked);
                mRandomLabel.setChecked(checked);
                break;
            case R.id.repeat_track:
                AudioSettings.setRepeateTrackMode(this, checked);
                mRepeatLabel.setChecked(checked);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        View v = seekBar;
        if(v.getId() == R.id.volume_bar) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            // If the stream still reads 0 after a positive value was requested, the ringer is
            // switched to normal mode and the value is applied again.
            if ((mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) && (i > 0)) {
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Converts the bar's seconds to milliseconds for the service. For example, progress 90 seeks
     * to 90000. The seek is dropped if the service is not bound.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        View v = seekBar;
        if(v.getId() == R.id.time_bar) {
            if(mService != null)
                mService.seekTo(seekBar.getProgress() * 1000);
        }
    }

    /**
     * Any change under Settings.System, including descendant URIs, triggers a full volume refresh.
     * The Handler passed in delivers onChange on the thread that created it, which is the main
     * thread from onCreate.
     */
    private class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
                // Uses updateVolumeBar(false), so the bar refresh does not write the volume back
                // to the stream.
                updateVolumeBar(false);
        }
    }

    /**
     * Marks the current track as pending removal and sends the unlink request. The return value is
     * false, with nothing sent, when there is no current track.
     */
    private boolean removeTrack() {
        if(mMusicManager != null) {
            MusicTrack track = mMusicManager.getCurrentTrack();
            if(track != null) {
                mTracksInEditing.put(track.mid, EditAction.Remove);
                MyWorldServerManager.getInstance().audioUnlink(this,track.mid);
                return true;
            }
        }
        return false;
    }

    private boolean addTrack() {
        if(mMusicManager != null) {
            MusicTrack track = mMusicManager.getCurrentTrack();
            if(track != null) {
                // The mid is recorded before the request is sent.
                mTracksInEditing.put(track.mid, EditAction.Add);
                MyWorldServerManager.getInstance().audioLink(this, track.mid);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDataObtainedFromCache(RequestType type, Object data, TreeMap<String, String> params) {

    }

    @Override
    public void onRequestSuccess(RequestType type, Object data, TreeMap<String, String> params) {
        // The result is taken as a Boolean, and a null result counts as failure.
        Boolean res = (Boolean) data;
        if(res == null)
            res = false;
        switch (type) {
            case AUDIO_LINK:
                handleAddingResult(params.get("mid"), res);
                break;
            case AUDIO_UNLINK:
                // The unlink request's track id comes back under the "mids" parameter, while the
                // link request uses "mid".
                handleRemovingResult(params.get("mids"), res);
                break;
        }
    }

    @Override
    public void onRequestFailure(RequestType type, Exception e, TreeMap<String, String> params) {
        switch (type) {
            case AUDIO_LINK:
                handleAddingResult(params.get("mid"), false);
                break;
            case AUDIO_UNLINK:
                handleRemovingResult(params.get("mids"), false);
                break;
        }
    }

    /**
     * The pending entry is always removed, but the controls and toast change only when the service
     * is bound and the result is for the track now playing. If the track changed in the meantime,
     * the next updateAddOrRemoveTrackButtons call shows the right layout.
     */
    private void handleAddingResult(String mid ,boolean res) {
        mTracksInEditing.remove(mid);
        if(mService != null) {
            MusicTrack track = mMusicManager.getCurrentTrack();
            if(track != null) {
                if(track.mid.equals(mid)) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mRemoveTrackLabel.setEnabled(true);
                    mAddTrackLabel.setEnabled(true);
                    if(res) {
                        mAddTrackBtn.setVisibility(View.INVISIBLE);
                        mRemoveBtn.setVisibility(View.VISIBLE);
                        mAddTrackLabel.setVisibility(View.INVISIBLE);
                        mRemoveTrackLabel.setVisibility(View.VISIBLE);
                        Toast.makeText(PlayerActivity.this, R.string.track_adding_success, Toast.LENGTH_SHORT).show();
                    } else {
                        mAddTrackBtn.setVisibility(View.VISIBLE);
                        mRemoveBtn.setVisibility(View.INVISIBLE);
                        mAddTrackLabel.setVisibility(View.VISIBLE);
                        mRemoveTrackLabel.setVisibility(View.INVISIBLE);
                        Toast.makeText(PlayerActivity.this, R.string.track_adding_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Mirrors handleAddingResult. A successful removal shows add, and a failed one keeps remove,
     * since the track is still linked.
     */
    private void handleRemovingResult(String mid, boolean res) {
        mTracksInEditing.remove(mid);
        if(mService != null) {
            MusicTrack track = mMusicManager.getCurrentTrack();
            if(track != null) {
                if(track.mid.equals(mid)) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mRemoveTrackLabel.setEnabled(true);
                    mAddTrackLabel.setEnabled(true);
                    if(res) {
                        Toast.makeText(PlayerActivity.this, R.string.track_removing_success, Toast.LENGTH_SHORT).show();
                        mAddTrackBtn.setVisibility(View.VISIBLE);
                        mRemoveBtn.setVisibility(View.INVISIBLE);
                        mAddTrackLabel.setVisibility(View.VISIBLE);
                        mRemoveTrackLabel.setVisibility(View.INVISIBLE);
                    } else {
                        Toast.makeText(PlayerActivity.this, R.string.track_removing_failed, Toast.LENGTH_SHORT).show();
                        mAddTrackBtn.setVisibility(View.INVISIBLE);
                        mRemoveBtn.setVisibility(View.VISIBLE);
                        mAddTrackLabel.setVisibility(View.INVISIBLE);
                        mRemoveTrackLabel.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        if(mPlaylistFragment != null && mPlaylistFragment.isResumed()) {
            mOpenPlaylistBtn.setVisibility(View.GONE);
            mReturnToPlaylist.setVisibility(View.VISIBLE);
            mPlaybackView.setVisibility(View.INVISIBLE);
        } else {
            mOpenPlaylistBtn.setVisibility(View.VISIBLE);
            mReturnToPlaylist.setVisibility(View.GONE);
            mPlaybackView.setVisibility(View.VISIBLE);
            mPlaylistFragment = null;
        }
        // Re-evaluated at the end because returning from the playlist may show a different current
        // track or a finished edit.
        updateAddOrRemoveTrackButtons();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // mAudioManager is set in onCreate, and until then key handling falls through to the
        // default.
        if (mAudioManager == null)
            return super.onKeyDown(keyCode, event);
        int action = event.getKeyCode();
        switch (action){
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The volume keys change only the music stream, with no system sound or vibration,
                // and are consumed so the default handling does not run as well. The bar is
                // refreshed right away.
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                updateVolumeBar(false);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                updateVolumeBar(false);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
