/*
 * Runs the playback screen for one video clip. It puts overlay controls around a display surface
 * and fetches the clip's metadata from the server before the first play. It then follows player
 * state callbacks to switch between the play, pause and replay buttons, the loading spinner and
 * the time labels. The field mControlsState records which group of bars and panels should show,
 * and setControlsState applies that group for the current orientation. A Handler message hides
 * shown controls after a timeout, and many user actions restart it. Volume stays in sync with the
 * system music stream, and a touch controller passes taps, seek drags and volume gestures back
 * here.
 */
package ru.pelraro.my.fragment.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;
import java.util.TreeMap;

import org.apache.http.client.HttpResponseException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.LikesActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.activity.video.VideoPlayerActivity;
import ru.pelraro.my.fragment.BaseFragment;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.ui.RelativeLayoutCompat;
import ru.pelraro.my.ui.vertical.VerticalSeekBar;
import ru.pelraro.my.ui.video.TwoStateButton;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.NumberFormatter;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.ShareTool;
import ru.pelraro.my.util.UpdateableContent;
import ru.pelraro.my.util.Utils;
import ru.pelraro.my.util.data.Sync;
import ru.pelraro.my.video.ControlsState;
import ru.pelraro.my.video.OrientationSwitcher;
import ru.pelraro.my.video.PlayerAnimationManager;
import ru.pelraro.my.video.PlayerTouchController;
import ru.pelraro.my.video.VideoListener;
import ru.pelraro.my.video.VideoPlayer;
import ru.pelraro.my.video.VideoQualityManager;
import ru.pelraro.my.video.VideoState;
import ru.pelraro.my.video.display.AbsDisplay;
import ru.pelraro.my.video.display.DisplayFactory;

/**
 * One instance receives every UI, player, network, dialog and touch callback, so each handler
 * dispatches on view id or request type. The host activity must implement OrientationSwitcher and
 * VideoLikesListener, because onAttach casts to both.
 */
public class VideoPlayerFragment extends BaseFragment implements View.OnClickListener, VideoListener, SeekBar.OnSeekBarChangeListener, VerticalSeekBar.OnSeekBarChangeListener,
		 AsyncRequestListener, CompoundButton.OnCheckedChangeListener, RelativeLayoutCompat.OnLayoutChangeListenerCompat, PlayerTouchController.Callback, PlayerTouchController.TouchListener,
		 Handler.Callback, AbsDisplay.DisplayListener, AlertDialogFragment.AlertDialogFragmentClickListener {
	private static final String TAG = VideoPlayerFragment.class.getSimpleName();

	/**
	 * The "what" code of the delayed message that handleMessage treats as a request to hide the
	 * controls.
	 */
	private static final int MSG_HIDE_CONTROLS = 1;
	/**
	 * Delay in milliseconds passed to sendEmptyMessageDelayed by restartTimer.
	 */
	private static final int UI_TIMEOUT = 4000;
	/**
	 * Bundle key for mSavedPosition in the saved instance state.
	 */
	private static final String SAVED_SEEK = "seek";
	/**
	 * Key for the clip, used in both the fragment arguments and the saved instance state.
	 */
	private static final String STATE_VIDEO = "video_clip";

	/**
	 * Created lazily by getPlayer and destroyed in onDestroyView, so every other use checks it for
	 * null first.
	 */
	private VideoPlayer mPlayer;
	private AbsDisplay mDisplay;
	/**
	 * Stays null until the arguments or setVideo supply a clip; configView and setControlsState do
	 * nothing while it is null.
	 */
	private VideoClip mVideoClip;
	/**
	 * When this is non-null, onResume deletes this content URI through the content resolver and
	 * then clears the field.
	 */
	private Uri mSavedPreviewForShare;
	/**
	 * Position to start from on the next play, in time-bar units. It is set when playback stops or
	 * when the user seeks while nothing is playing, and processPlayClick consumes it and resets it
	 * to 0.
	 */
	private int mSavedPosition;

	private View mPlayBtn;
	private View mPauseBtn;
	private View mReplayBtn;
	private SeekBar mTimeBar;
	private View mProgressBar;
	private TextView mProgressLabel;
	private TextView mRemainingTimeLabel;
	private CheckBox mMuteBtn;
	private VerticalSeekBar mVolumeBar;
	private View mSettingsBtn;
	private View mExpandBtn;
	private View mLandscapeShareBtn;
	private View mAddVideoBtn;
	private View mDeleteVideoBtn;
	private TextView mLikesBtn;
	private TextView mCommentsBtn;
	private View mAbuseBtn;
	private TextView mErrorMsgView;

	/**
	 * The portrait top-bar buttons are switched between active and inactive as the controls are
	 * shown or hidden, rather than being removed.
	 */
	private TwoStateButton mPortraitSettingsBtn;
	private TwoStateButton mPortraitShareBtn;

	private TwoStateButton mBackBtn;
	private View mCollapseBtn;
	private View mSettingsPanel;
	private View mSettingsProgressBar;
	private View mSettingsButtons;
	private View mCloseSettingsBtn;
	/**
	 * Inflated the first time a landscape layout is shown on a first playback, and set back to
	 * null when the user taps to dismiss it.
	 */
	private View mTutorialView;
	private View mQualityBtn;
	private TextView mQualityLabel;

	// bars & panels
	private RelativeLayoutCompat mRootView;
	private View mTopBarPort;
	private FiledImageView mPreview;
	private View mTopBarLand;
	private View mErrorPanel;
	private View mTopBarBg;
	private View mBottomBar;
	private View mCenterBar;
	private RelativeLayoutCompat mRightBar;
	private View mLikesPanel;

	// orientations
	private int mCurrentOrientation;
	private OrientationSwitcher mOrientationSwitcher;

	// video metadata loading
	private AsyncRequestTask mMetadataTask;

	// video player utils
	private int mPlayerWidth;
	private int mPlayerHeight;
	/**
	 * Size reported by the player through onVideoSizeChanged. configVideoSize does nothing until
	 * both this pair and the player size are positive.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Set when playback completes. It decides where the next play starts and whether the play or
	 * replay button shows after a seek.
	 */
	private boolean mIsPlaybackCompleted;
	/**
	 * Stays false until initRightBar has set up the volume views. Until then updateVolumeControls
	 * returns early, because onResume and the volume callbacks can arrive before a clip exists.
	 */
	private boolean mIsVolumeBarInitialized;
	/**
	 * Key into the clip's URL map. It starts as the default that VideoQualityManager picks, and
	 * the quality dialog changes it.
	 */
	private String mSelectedQuality;

	// error handling
	private ErrorHandler mErrorHandler;
	private VideoLikesListener mVideoLikesListener;
	private PlayerTouchController mTouchController;

	// ui visibility
	private Handler mHandler;
	/**
	 * The group of controls currently requested. configView and setProgressBarVisibility apply it
	 * again.
	 */
	private ControlsState mControlsState = ControlsState.Showed;
	private AudioManager mAudioManager;
	private SettingsContentObserver mSettingsObserver;
	private HeadsetsReceiver mHeadsetsReceiver = new HeadsetsReceiver();
	/**
	 * The last nonzero volume set from the volume bar; unmuting restores it.
	 */
	private int mLastVolume;

	/**
	 * Read from preferences in onCreate. While it is true, a landscape layout shows the tutorial
	 * overlay and hides the controls.
	 */
	private boolean mIsFirstPlayback;
	private PlayerAnimationManager mAnimationManager;
	/**
	 * True until the first successful play call after a clip is set, so that onReviewVideo counts
	 * that play exactly once.
	 */
	private boolean mIsReview;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts throw ClassCastException if the host activity does not implement the
		// interface.
		mOrientationSwitcher = (OrientationSwitcher) activity;
		mVideoLikesListener = (VideoLikesListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Because the fragment is retained, its fields (player state, clip, saved position)
		// survive configuration changes, while onCreateView still builds new views each time.
		setRetainInstance(true);

		// reading videoClip
		mVideoClip = getArguments().getParcelable(STATE_VIDEO);
		if (mVideoClip == null && savedInstanceState != null) {
			mVideoClip = savedInstanceState.getParcelable(STATE_VIDEO);
		}

		mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		// The Handler is created on the thread that runs onCreate, so onChange is delivered on
		// that thread.
		mSettingsObserver = new SettingsContentObserver(new Handler());
		mErrorHandler = ErrorHandler.newInstanceForFragment(this);
		mTouchController = new PlayerTouchController(getActivity(), this, this);
		mIsFirstPlayback = PrefUtils.isFirstVideoPlayback();
		// Messages sent through this handler go to handleMessage on this fragment.
		mHandler = new Handler(this);
		mAnimationManager = new PlayerAnimationManager();

		mIsReview = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent, so the container plays no part in the layout
		// parameters.
		View rootView = View.inflate(getActivity(), R.layout.fr_video_player, null);

		findViews(rootView);
		// This must come after findViews, because it adds the display view into mDisplayContainer.
		initDisplay();

		mRootView.setOnLayoutChangeListenerCompat(this);

		mCurrentOrientation = getResources().getConfiguration().orientation;
		// With no clip yet, only the spinner is shown; setVideo completes the setup later.
		if (mVideoClip == null) {
			setProgressBarVisibility(true);
		} else {
			initView(rootView, savedInstanceState);
			configView(mCurrentOrientation);
		}

		return rootView;
	}

	/**
	 * Only the first clip is accepted, and later calls are ignored. If the view already exists the
	 * controls are built at once; otherwise onCreateView builds them when it runs.
	 */
	public void setVideo(VideoClip video) {
		if (mVideoClip == null) {
			mVideoClip = video;

			if (getView() != null) {
				setProgressBarVisibility(false);
				initView(getView(), null);
				configView(mCurrentOrientation);
			}

			mIsReview = true;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(SAVED_SEEK, mSavedPosition);
		outState.putParcelable(STATE_VIDEO, mVideoClip);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		// The metadata request is cancelled and the player released together with the views it
		// draws into.
		if (mMetadataTask != null) {
			mMetadataTask.cancel(true);
			mMetadataTask = null;
		}

		if (mPlayer != null) {
			mPlayer.destroy();
			mPlayer = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		// notifyForDescendants is true, so a change under any system setting calls
		// updateVolumeControls, including volume changes made outside the app.
		getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
				 mSettingsObserver);
		// Picks up any volume change made while the fragment was paused.
		updateVolumeControls();

		IntentFilter headsetsFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		getActivity().registerReceiver(mHeadsetsReceiver, headsetsFilter);

		// If the controls were hidden when the user left, they are shown again on return; a
		// completed clip keeps its own layout.
		if (mVideoClip != null && !mIsPlaybackCompleted && mControlsState == ControlsState.Hidden) {
			setControlsState(ControlsState.Showed, false);
		}

		if (mSavedPreviewForShare != null) {
			getActivity().getContentResolver().delete(mSavedPreviewForShare, null, null);
			mSavedPreviewForShare = null;
		}
	}

	@Override
	public void onPause() {
		// These unregister calls pair with the registrations in onResume.
		getActivity().getContentResolver().unregisterContentObserver(mSettingsObserver);
		getActivity().unregisterReceiver(mHeadsetsReceiver);

		stopTimer();
		// Stopping here records the current position in mSavedPosition, so the next play resumes
		// from it.
		stopPlayback();

		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();

		if (mVideoClip != null) {
			// Reapplies the completed layout, because the view may have been rebuilt while
			// playback was already finished.
			if (mIsPlaybackCompleted) {
				switchToCompletedState();
			}
		}
	}

	private void initView(View rootView, Bundle savedInstanceState) {
		// savedInstanceState is passed only to the bottom bar, which restores the saved seek
		// position from it.
		initBottomBar(savedInstanceState);
		initTopBar();
		initRightBar();
		initSettingsPanel(rootView);
		setPreview();

		mRootView.setClickable(true);
		// Every touch is consumed so it does not reach views below; the touch controller only sees
		// touches once a clip exists.
		mRootView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mVideoClip != null) {
					mTouchController.onTouch(event);
				}
				return true;
			}
		});
	}

	private void findViews(View rootView) {
		mTopBarLand = rootView.findViewById(R.id.vp_top_bar);
		mPortraitSettingsBtn = (TwoStateButton) rootView.findViewById(R.id.vp_btn_settings_portrait);
		mPortraitShareBtn = (TwoStateButton) rootView.findViewById(R.id.vp_btn_share_portrait);
		mBackBtn = (TwoStateButton) rootView.findViewById(R.id.vp_btn_back);
		mTopBarPort = rootView.findViewById(R.id.vp_topbar_portrait);
		mTopBarBg = rootView.findViewById(R.id.top_bar_bg);
		mBottomBar = rootView.findViewById(R.id.vp_bottom_bar);
		mRightBar = (RelativeLayoutCompat) rootView.findViewById(R.id.right_bar);
		mCenterBar = rootView.findViewById(R.id.center_bar);
		mLikesPanel = rootView.findViewById(R.id.likes_panel);
		mPlayBtn = rootView.findViewById(R.id.vp_play);
		mPauseBtn = rootView.findViewById(R.id.vp_pause);
		mReplayBtn = rootView.findViewById(R.id.vp_replay);
		mProgressLabel = (TextView) rootView.findViewById(R.id.vp_progress_label);
		mMuteBtn = (CheckBox) rootView.findViewById(R.id.vp_btn_mute);
		mVolumeBar = (VerticalSeekBar) rootView.findViewById(R.id.vp_volume_bar);
		mTimeBar = (SeekBar) rootView.findViewById(R.id.vp_progress);
		mSettingsBtn = rootView.findViewById(R.id.vp_btn_settings);
		mLandscapeShareBtn = rootView.findViewById(R.id.vp_btn_share);
		mExpandBtn = rootView.findViewById(R.id.vp_btn_expand);
		mCollapseBtn = rootView.findViewById(R.id.vp_btn_collapse);
		mProgressBar = rootView.findViewById(R.id.vp_progress_bar);
		mPreview = (FiledImageView) rootView.findViewById(R.id.vp_preview);
		mSettingsPanel = rootView.findViewById(R.id.settings_panel);
		mSettingsProgressBar = rootView.findViewById(R.id.settings_progress_bar);
		mSettingsButtons = rootView.findViewById(R.id.settings_buttons);
		mQualityBtn = rootView.findViewById(R.id.btn_quality);
		mQualityLabel = (TextView) rootView.findViewById(R.id.quality_label);
		mAddVideoBtn = rootView.findViewById(R.id.btn_add_video);
		mDeleteVideoBtn = rootView.findViewById(R.id.btn_delete_video);
		mAbuseBtn = rootView.findViewById(R.id.btn_abuse);
		mCommentsBtn = (Button) rootView.findViewById(R.id.vp_btn_comment);
		mLikesBtn = (Button) rootView.findViewById(R.id.vp_btn_like);
		mRootView = (RelativeLayoutCompat) rootView.findViewById(R.id.vp_root);
		mErrorPanel = rootView.findViewById(R.id.error_panel);
		mErrorMsgView = (TextView) rootView.findViewById(R.id.error_msg);
		mCloseSettingsBtn = rootView.findViewById(R.id.close_settings_btn);
		// This field is declared at the end of the class.
		mDisplayContainer = (ViewGroup) rootView.findViewById(R.id.display_container);
	}

	private void initBottomBar(Bundle savedInstanceState) {
		// The time bar's maximum is the clip duration, so bar progress, saved positions and
		// durations all use the same units.
		mTimeBar.setMax(mVideoClip.getDuration());
		mRemainingTimeLabel = (TextView) mBottomBar.findViewById(R.id.vp_duration);
		mRemainingTimeLabel.setText(DateUtil.getTimeString(mVideoClip.getDuration()));

		if (savedInstanceState != null) {
			// Restores mSavedPosition as a side effect of building the label text, so the next
			// play starts from the saved seek.
			mProgressLabel.setText(DateUtil.getTimeString(mSavedPosition = savedInstanceState.getInt(SAVED_SEEK)));
			mTimeBar.setProgress(mSavedPosition);
			mTimeBar.setSecondaryProgress(0);
		} else {
			// The bar stays disabled until the player reports Playing, Paused or Stopped, which
			// blocks seeking before any stream is loaded.
			mTimeBar.setEnabled(false);
		}

		mPlayBtn.setOnClickListener(this);
		mPauseBtn.setOnClickListener(this);
		mReplayBtn.setOnClickListener(this);
		mExpandBtn.setOnClickListener(this);
		mCollapseBtn.setOnClickListener(this);
		mTimeBar.setOnSeekBarChangeListener(this);
		mBottomBar.setOnClickListener(this);
	}

	private void initTopBar() {
		mLikesBtn.setOnClickListener(this);
		mCommentsBtn.setOnClickListener(this);
		mPortraitSettingsBtn.setOnClickListener(this);
		mPortraitShareBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mSettingsBtn.setOnClickListener(this);
		mLandscapeShareBtn.setOnClickListener(this);

		TextView title = (TextView) mTopBarLand.findViewById(R.id.vp_title);
		title.setText(mVideoClip.getTitle());

		if (!mVideoClip.isLikeable() && mVideoClip.getLikesCount() == 0) {
			mLikesBtn.setVisibility(View.GONE);
		} else {
			updateLikes();
		}

		updateComments();
	}

	private void initRightBar() {
		// Set before updateVolumeControls so that the call below is not skipped.
		mIsVolumeBarInitialized = true;

		mVolumeBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		updateVolumeControls();
		mMuteBtn.setOnCheckedChangeListener(this);
		mVolumeBar.setOnSeekBarChangeListener(this);

		// Enlarges the mute button's touch area to the whole width of the right bar, running from
		// one margin above the button down to the bar's bottom. The rectangle is recomputed only
		// when the layout really changed.
		mRightBar.setOnLayoutChangeListenerCompat(new RelativeLayoutCompat.OnLayoutChangeListenerCompat() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, boolean changed) {
				if (changed) {
					int margin = getResources().getDimensionPixelOffset(R.dimen.margin);
					Rect expandRect = new Rect();
					mMuteBtn.getHitRect(expandRect);
					expandRect.top -= margin;
					expandRect.bottom = mRightBar.getHeight();
					expandRect.left = 0;
					expandRect.right = mRightBar.getWidth();
					mRightBar.setTouchDelegate(new TouchDelegate(expandRect, mMuteBtn));
				}
			}
		});
	}

	private void initSettingsPanel(View rootView) {
		mAddVideoBtn.setOnClickListener(this);
		mDeleteVideoBtn.setOnClickListener(this);
		mAbuseBtn.setOnClickListener(this);
		mQualityBtn.setOnClickListener(this);
		mQualityLabel.setOnClickListener(this);
		mCloseSettingsBtn.setOnClickListener(this);

		// The owner sees a delete button and other users see an add button. INVISIBLE keeps the
		// layout space that GONE would free.
		if (mVideoClip.getOwner().uid.equals(PrefUtils.getUid())) {
			mAddVideoBtn.setVisibility(View.INVISIBLE);
			mDeleteVideoBtn.setVisibility(View.VISIBLE);
		} else {
			mAddVideoBtn.setVisibility(View.VISIBLE);
			mDeleteVideoBtn.setVisibility(View.INVISIBLE);
		}

		// The abuse button is hidden when the clip carries no abuse parameters.
		if (mVideoClip.getAbuseParams() == null || mVideoClip.getAbuseParams().isEmpty()) {
			mAbuseBtn.setVisibility(View.GONE);
		}

		VideoQualityManager qualityManager = new VideoQualityManager();
		mSelectedQuality = qualityManager.chooseDefaultQuality(mVideoClip);
		setQualityLabel(mSelectedQuality);
	}

	private void setQualityLabel(String quality) {
		// The label shows the quality key wrapped in parentheses.
		mQualityLabel.setText("(" + quality + ")");
	}

	private void initDisplay() {
		mDisplay = DisplayFactory.getDisplay();
		View view = mDisplay.buildView(getActivity(), this);
		// The display view fills its container; configVideoSize later sizes the picture inside it.
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				 FrameLayout.LayoutParams.MATCH_PARENT));
		mDisplayContainer.addView(view);
	}

	private String chooseVideoUrl() {
		// Plain map lookup, so the result is null if the selected key is missing from the clip's
		// URLs.
		return mVideoClip.getUrls().get(mSelectedQuality);
	}

	private void setPreview() {
		mPreview.setImageUrl(mVideoClip.getPreviewFiled());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		mCurrentOrientation = newConfig.orientation;
		// The view is reconfigured in place for the new orientation instead of being rebuilt.
		configView(mCurrentOrientation);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.vp_pause:
			processPauseClick();
			break;
		case R.id.vp_bottom_bar:
			// A tap on the bottom bar only delays auto-hide; it never hides the bar.
			if (mControlsState == ControlsState.Showed) {
				restartTimer();
			}
			break;
		case R.id.vp_play:
			processPlayClick();
			break;
		case R.id.vp_replay:
			processReplayClick();
			break;
		case R.id.vp_btn_expand:
		case R.id.vp_btn_collapse:
			// The host activity switches the orientation, and the result comes back through
			// onConfigurationChanged.
			mOrientationSwitcher.switchOrientation();
			restartTimer();
			break;
		case R.id.vp_btn_back:
			getActivity().finish();
			break;
		case R.id.vp_btn_like:
			// Unregistered users get a sign-up popup. A clip that cannot be liked but already has
			// likes opens the list of likers instead of sending a like.
			if (!PrefUtils.isUnregUser()) {
				if (!mVideoClip.isLikeable() && mVideoClip.getLikesCount() > 0) {
					startLikesActivity();
				} else {
					mVideoLikesListener.onLike();
					restartTimer();
				}

			} else {
				UnregPopupActivity.show(getActivity(), R.string.unreg_popup_video_like);
			}
			break;
		case R.id.vp_btn_comment:
			// Playback is paused before the host opens comments.
			if (mPlayer != null && mPlayer.getState() == VideoState.Playing) {
				mPlayer.pause();
			}
			mVideoLikesListener.onComment();
			restartTimer();
			break;
		case R.id.vp_btn_settings:
		case R.id.vp_btn_settings_portrait:
			// The timer is stopped so the settings panel stays up until it is closed.
			setControlsState(ControlsState.Settings, false);
			stopTimer();
			break;
		case R.id.btn_quality:
		case R.id.quality_label:
			showQualityDialog();
			break;
		case R.id.btn_add_video:
			if (!PrefUtils.isUnregUser()) {
				addVideo();
			} else {
				UnregPopupActivity.show(getActivity(), R.string.unreg_popup_video_add);
			}

			break;
		case R.id.btn_delete_video:
			deleteVideo();
			break;
		case R.id.btn_abuse:
			// The button is hidden at once; onRequestFailure shows it again if the request fails.
			MyWorldServerManager.getInstance().streamAbuse(this, mVideoClip.getAbuseParams(), false);
			mAbuseBtn.setVisibility(View.GONE);
			break;
		case R.id.close_settings_btn:
			setControlsState(ControlsState.Showed, false);
			break;
		case R.id.vp_tutorial:
			// Dismissing the tutorial also clears mIsFirstPlayback, so configView stops bringing
			// it back.
			if (mTutorialView != null) {
				mTutorialView.setVisibility(View.GONE);
				mTutorialView = null;
			}

			mIsFirstPlayback = false;
			setControlsState(ControlsState.Showed, false);
			restartTimer();
			break;
		case R.id.vp_btn_share:
		case R.id.vp_btn_share_portrait:
			shareVideo();
			break;
		}
	}

	private void shareVideo() {
		if (mVideoClip != null) {
			ShareTool.shareVideo(getActivity(), mVideoClip.getClickUrl(), null, mVideoClip.getTitle(),
					 mVideoClip.getThreadId());
		}
	}

	private void startLikesActivity() {
		Intent intent = new Intent(getActivity(), LikesActivity.class);
		intent.putExtra("thread_id", mVideoClip.getThreadId());
		startActivity(intent);
	}

	private void showQualityDialog() {
		if (!mVideoClip.getUrls().isEmpty()) {
			// The dialog lists the map keys in keySet order, and onDialogButtonClick rebuilds the
			// array the same way to turn the checked index back into a key. The URL map must not
			// change between the two calls.
			Set<String> qualities = mVideoClip.getUrls().keySet();
			String[] strQualities = qualities.toArray(new String[qualities.size()]);

			new AlertDialogFragment.Builder().setTitle(R.string.video_quality_title)
					 .setNegativeButton(R.string.video_qaulity_cancel).setItems(strQualities)
					 .setSelectedItem(Utils.indexOf(mSelectedQuality, strQualities)).show(this);
		}
	}

	@Override
	public void onDialogButtonClick(int buttonType, int checkedId) {
		// A negative checkedId means no item was picked, and then nothing changes.
		if (checkedId < 0) {
			return;
		}

		Set<String> qualities = mVideoClip.getUrls().keySet();
		String[] strQualities = qualities.toArray(new String[qualities.size()]);

		mSelectedQuality = strQualities[checkedId];
		setQualityLabel(mSelectedQuality);

		// A loaded stream is restarted with the new URL at the current bar position, or from 0 if
		// it had completed. A stopped or missing player just keeps the new key for the next play.
		if (mPlayer != null && mPlayer.getState() != VideoState.Stopped) {
			int progress = 0;
			if (mPlayer.getState() != VideoState.Completed) {
				progress = mTimeBar.getProgress();
			}
			mPlayer.play(mVideoClip, chooseVideoUrl(), progress);
			setControlsState(ControlsState.Showed, false);
		}
	}

	private void processPlayClick() {
		// Without metadata the first tap only starts loading it, and onRequestSuccess calls this
		// method again once the metadata arrives.
		if (mVideoClip.getMetadata() == null) {
			loadMetadata();
		} else {
			// A completed clip plays from the bar position, because the user may have dragged it
			// back. Otherwise a saved position is used once and then cleared.
			int seek = 0;
			if (mIsPlaybackCompleted) {
				seek = mTimeBar.getProgress();
			} else if (mSavedPosition > 0) {
				seek = mSavedPosition;
				mSavedPosition = 0;
			}

			VideoPlayer player = getPlayer();
			player.play(mVideoClip, chooseVideoUrl(), seek);

			// Only the first play after a clip is set counts as a view here; replays are counted
			// in processReplayClick.
			if (mIsReview) {
				mIsReview = false;
				onReviewVideo();
			}
		}
		setControlsState(ControlsState.Showed, false);

		DisplayFactory.getDisplay();
	}

	private void processReplayClick() {
		// A replay always starts from 0, drops any saved position and counts as a new view.
		VideoPlayer player = getPlayer();
		player.play(mVideoClip, chooseVideoUrl(), 0);
		mSavedPosition = 0;
		setControlsState(ControlsState.Showed, false);

		onReviewVideo();
	}

	/**
	 * Get player or create it if null and set its display.
	 */
	private VideoPlayer getPlayer() {
		// The display is attached only when the player is created, and the same player is reused
		// for every later play call.
		if (mPlayer == null) {
			mPlayer = new VideoPlayer(getActivity());
			mPlayer.setVideoListener(this);
			setDisplay();
		}
		return mPlayer;
	}

	private void loadMetadata() {
		// A second tap while a request is in flight adds no new request.
		if (mMetadataTask == null) {
			setProgressBarVisibility(true);
			mPreview.setVisibility(View.GONE);

			mMetadataTask = MyWorldServerManager.getInstance().getVideoMetadata(this, mVideoClip);
		}
	}

	/**
	 * Pausing keeps the controls shown and restarts the auto-hide countdown.
	 */
	private void processPauseClick() {
		if (mPlayer != null) {
			mPlayer.pause();
		}
		restartTimer();
	}

	private void addVideo() {
		MyWorldServerManager.getInstance().videoAdd(this, mVideoClip.getThreadId(), null);

		// The settings buttons and close button are hidden while the request runs, and the
		// response handlers show them again.
		mSettingsButtons.setVisibility(View.GONE);
		mCloseSettingsBtn.setVisibility(View.GONE);
		mSettingsProgressBar.setVisibility(View.VISIBLE);
	}

	private void deleteVideo() {
		MyWorldServerManager.getInstance().videoDel(this, mVideoClip.getThreadId());

		mSettingsButtons.setVisibility(View.GONE);
		// Unlike addVideo, this leaves the close button visible during the request.
		mSettingsProgressBar.setVisibility(View.VISIBLE);
	}

	private void switchControlsVisibility() {
		// Showing the controls restarts the timer through setControlsState. Hiding them stops the
		// timer so no stale hide message remains.
		if (mControlsState == ControlsState.Hidden) {
			setControlsState(ControlsState.Showed, true);
		} else {
			setControlsState(ControlsState.Hidden, true);
			stopTimer();
		}
	}

	private void configView(int orientation) {
		if (mVideoClip == null) {
			return;
		}
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mCollapseBtn.setVisibility(View.VISIBLE);
			mExpandBtn.setVisibility(View.GONE);
			if (mIsFirstPlayback) {
				// The tutorial is inflated only once. The preference is cleared as soon as it is
				// inflated, so later sessions skip it, but in this session it shows again each
				// time the screen returns to landscape until it is dismissed.
				if (mTutorialView == null) {
					mTutorialView = View.inflate(getActivity(), R.layout.view_vp_tutorial, null);
					mTutorialView.setOnClickListener(this);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							 RelativeLayout.LayoutParams.MATCH_PARENT);
					mTutorialView.setLayoutParams(params);
					mRootView.addView(mTutorialView);
					PrefUtils.setFirstVideoPlayback(false);
				} else {
					mTutorialView.setVisibility(View.VISIBLE);
				}

				setControlsState(ControlsState.Hidden, false);
			} else {
				setControlsState(mControlsState, false);
			}
		} else {
			mCollapseBtn.setVisibility(View.GONE);
			mExpandBtn.setVisibility(View.VISIBLE);
			// Portrait keeps the tutorial hidden but leaves mIsFirstPlayback set.
			if (mTutorialView != null) {
				mTutorialView.setVisibility(View.GONE);
			}
			setControlsState(mControlsState, false);
		}
	}

	private void setProgressBarVisibility(boolean visible) {
		// Asking for a spinner that is already visible returns without reapplying the controls.
		if (mProgressBar.getVisibility() == View.VISIBLE && visible) {
			return;
		}

		if (visible) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.GONE);
		}
		// Reapplies the current controls state, so the center bar is hidden while the spinner
		// shows and comes back once it is gone.
		setControlsState(mControlsState, false);
	}

	private void setControlsState(ControlsState controlsState, boolean withAnimation) {
		// Does nothing until a clip exists, and in that case the state is not recorded either.
		if (mVideoClip == null) {
			return;
		}
		mControlsState = controlsState;
		switch (controlsState) {
		case Hidden:
			// Hidden, Error and Settings clear any running bar animations first, so a
			// half-finished show animation cannot override the new visibility.
			stopTimer();
			mBottomBar.clearAnimation();
			mTopBarBg.clearAnimation();
			mRightBar.clearAnimation();
			mCenterBar.clearAnimation();

			// While the spinner is visible the center bar is hidden directly, with no animation,
			// in both Hidden and Showed.
			if (mProgressBar.getVisibility() == View.VISIBLE) {
				setViewVisibility(mCenterBar, View.GONE);
			} else {
				if (withAnimation) {
					mAnimationManager.hideCenterBar(getActivity(), mCenterBar);
				} else {
					setViewVisibility(mCenterBar, View.GONE);
				}
			}

			if (withAnimation) {
				mAnimationManager.hideBottomBar(getActivity(), mBottomBar);
				mAnimationManager.hideTopBarBg(getActivity(), mTopBarBg);
			} else {
				setViewVisibility(mBottomBar, View.GONE);
				setViewVisibility(mTopBarBg, View.GONE);
			}

			mTopBarLand.setVisibility(View.GONE);
			setViewVisibility(mErrorPanel, View.GONE);
			setViewVisibility(mSettingsPanel, View.GONE);

			// In portrait the top bar stays on screen, but its buttons are made inactive instead
			// of being hidden.
			if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				setViewVisibility(mTopBarPort, View.VISIBLE);
				mPortraitSettingsBtn.setIsActive(false);
				mPortraitShareBtn.setIsActive(false);
				mBackBtn.setIsActive(false);
				setViewVisibility(mRightBar, View.GONE);
			} else {
				setViewVisibility(mTopBarPort, View.GONE);
				if (withAnimation) {
					mAnimationManager.hideRightBar(getActivity(), mRightBar);
				} else {
					setViewVisibility(mRightBar, View.GONE);
				}
			}
			break;
		case Showed:
			if (mProgressBar.getVisibility() == View.VISIBLE) {
				setViewVisibility(mCenterBar, View.GONE);
			} else {
				if (withAnimation) {
					mAnimationManager.showCenterBar(getActivity(), mCenterBar);
				} else {
					setViewVisibility(mCenterBar, View.VISIBLE);
				}
			}

			if (withAnimation) {
				mAnimationManager.showBottomBar(getActivity(), mBottomBar);
				mAnimationManager.showTopBarBg(getActivity(), mTopBarBg);
			} else {
				setViewVisibility(mBottomBar, View.VISIBLE);
				setViewVisibility(mTopBarBg, View.VISIBLE);
			}

			setViewVisibility(mErrorPanel, View.GONE);
			setViewVisibility(mSettingsPanel, View.GONE);

			if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				setViewVisibility(mTopBarPort, View.VISIBLE);
				mPortraitSettingsBtn.setIsActive(true);
				mPortraitShareBtn.setIsActive(true);
				mBackBtn.setIsActive(true);
				setViewVisibility(mTopBarLand, View.GONE);
				setViewVisibility(mRightBar, View.GONE);
				setViewVisibility(mLikesPanel, View.GONE);
			} else {
				setViewVisibility(mTopBarPort, View.GONE);
				setViewVisibility(mTopBarLand, View.VISIBLE);
				setViewVisibility(mLikesPanel, View.VISIBLE);
				if (withAnimation) {
					mAnimationManager.showRightBar(getActivity(), mRightBar);
				} else {
					setViewVisibility(mRightBar, View.VISIBLE);
				}
			}

			// Showed is the only state that starts the auto-hide countdown.
			restartTimer();
			break;
		case Error:
			// The error layout shows the bars without animation, hides the right bar and stops the
			// timer, so the error panel stays up.
			stopTimer();
			mBottomBar.clearAnimation();
			mTopBarBg.clearAnimation();
			mRightBar.clearAnimation();
			mCenterBar.clearAnimation();

			if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
				setViewVisibility(mTopBarPort, View.VISIBLE);
				mPortraitSettingsBtn.setIsActive(true);
				mPortraitShareBtn.setIsActive(true);
				mBackBtn.setIsActive(true);
				setViewVisibility(mTopBarLand, View.GONE);
				setViewVisibility(mLikesPanel, View.GONE);
			} else {
				setViewVisibility(mTopBarPort, View.GONE);
				setViewVisibility(mTopBarLand, View.VISIBLE);
				setViewVisibility(mLikesPanel, View.VISIBLE);
			}
			setViewVisibility(mTopBarBg, View.VISIBLE);
			setViewVisibility(mBottomBar, View.VISIBLE);
			setViewVisibility(mRightBar, View.GONE);
			setViewVisibility(mErrorPanel, View.VISIBLE);
			setViewVisibility(mSettingsPanel, View.GONE);
			setViewVisibility(mCenterBar, View.VISIBLE);
			break;
		case Settings:
			// Settings hides everything except the settings panel, and the timer stays stopped
			// until the panel is closed.
			stopTimer();
			mBottomBar.clearAnimation();
			mTopBarBg.clearAnimation();
			mRightBar.clearAnimation();
			mCenterBar.clearAnimation();
			setViewVisibility(mBottomBar, View.GONE);
			setViewVisibility(mTopBarBg, View.GONE);
			setViewVisibility(mTopBarPort, View.GONE);
			setViewVisibility(mTopBarLand, View.GONE);
			setViewVisibility(mErrorPanel, View.GONE);
			setViewVisibility(mRightBar, View.GONE);
			setViewVisibility(mSettingsPanel, View.VISIBLE);
			setViewVisibility(mCenterBar, View.GONE);
			break;
		}
	}

	private void setErrorText(int msg) {
		mErrorMsgView.setText(msg);
	}

	private void setViewVisibility(View view, int visibility) {
		// The view is touched only when its visibility actually differs.
		if (view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Change view states according to the playback state
	 */
	@Override
	public void onVideoStateChanged(VideoState videoState, VideoClip videoClip) {
		DebugLog.d(TAG, "onVideoStateChanged [" + videoState + "]");

		switch (videoState) {
		case Preparing:
			// While preparing, all transport buttons are disabled and the pause button shows
			// beside the spinner, so repeated taps cannot start a second play.
			mIsPlaybackCompleted = false;
			mPlayBtn.setEnabled(false);
			mPauseBtn.setEnabled(false);
			mReplayBtn.setEnabled(false);
			mPlayBtn.setVisibility(View.INVISIBLE);
			mPauseBtn.setVisibility(View.VISIBLE);
			mReplayBtn.setVisibility(View.INVISIBLE);
			mPreview.setVisibility(View.INVISIBLE);
			setProgressBarVisibility(true);
			mTimeBar.setEnabled(false);
			break;
		case Playing:
			mIsPlaybackCompleted = false;
			// Only the Playing state clears mIsPlaybackCompleted and enables the time bar at the
			// same time, because a stream is now loaded.
			mPlayBtn.setEnabled(true);
			mPauseBtn.setEnabled(true);
			mReplayBtn.setEnabled(true);
			mPlayBtn.setVisibility(View.INVISIBLE);
			mPauseBtn.setVisibility(View.VISIBLE);
			mReplayBtn.setVisibility(View.INVISIBLE);
			mPreview.setVisibility(View.INVISIBLE);
			setProgressBarVisibility(false);
			mTimeBar.setEnabled(true);
			break;
		case Paused:
		// Paused and Stopped share one layout: the play button is visible and the spinner is gone.
		case Stopped:
			mPlayBtn.setEnabled(true);
			mPauseBtn.setEnabled(true);
			mReplayBtn.setEnabled(true);
			mPlayBtn.setVisibility(View.VISIBLE);
			mPauseBtn.setVisibility(View.INVISIBLE);
			mReplayBtn.setVisibility(View.INVISIBLE);
			mPreview.setVisibility(View.INVISIBLE);
			setProgressBarVisibility(false);
			mTimeBar.setEnabled(true);
			break;
		case Completed:
			switchToCompletedState();
			// When playback completes in landscape, the host is asked to switch orientation.
			if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				mOrientationSwitcher.switchOrientation();
			}
			mTimeBar.setEnabled(true);
		}
	}

	private void switchToCompletedState() {
		// This also runs from onStart. The play or replay button is chosen from how close the bar
		// position is to the end.
		mIsPlaybackCompleted = true;
		mPlayBtn.setEnabled(true);
		mPauseBtn.setEnabled(true);
		mReplayBtn.setEnabled(true);
		mPauseBtn.setVisibility(View.INVISIBLE);
		int progress = mTimeBar.getProgress();
		setPlayBtnVisibility(progress);
		mPreview.setVisibility(View.VISIBLE);
		setProgressBarVisibility(false);
		setControlsState(ControlsState.Showed, false);
		// setControlsState(Showed) has just started the countdown, so stopping it here keeps the
		// completed controls on screen.
		stopTimer();
	}

	@Override
	public void onVideoError(int what, int extra) {
		// The error panel is shown for any error, while only the unknown/unsupported pair is
		// recorded against the selected quality.
		setErrorText(R.string.unsupported_video_msg);
		setControlsState(ControlsState.Error, false);

		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
			VideoQualityManager qualityManager = new VideoQualityManager();
			qualityManager.addUnplayableQuality(mSelectedQuality);
		}
	}

	@Override
	public void onVideoInfo(int what, int extra) {
		// Buffering events only move the spinner while the player reports Playing.
		if (mPlayer != null && mPlayer.getState() == VideoState.Playing) {
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				if (mProgressBar.getVisibility() != View.VISIBLE) {
					setProgressBarVisibility(true);
				}
			} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				if (mProgressBar.getVisibility() == View.VISIBLE) {
					setProgressBarVisibility(false);
				}
			}
		}
	}

	@Override
	public void onLoadingProgressChanged(int percent) {
		mTimeBar.setSecondaryProgress(percent);
	}

	@Override
	public void onTimeProgressChanged(int progress) {
		mTimeBar.setProgress(progress);
		mProgressLabel.setText(DateUtil.getTimeString(progress));
		setRemainigTime(progress);
	}

	private void setRemainigTime(int progress) {
		int duration = mVideoClip.getDuration();
		// Progress is rounded down to whole thousands before it is subtracted. For example,
		// duration 60000 and progress 12345 give 60000 - 12000 = 48000.
		String remainingTime = DateUtil.getTimeString(duration - progress / 1000 * 1000);
		mRemainingTimeLabel.setText(remainingTime);
	}

	@Override
	public void onVideoSizeChanged(int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		configVideoSize();
	}

	@Override
	public void onLayoutChange(View view, int left, int top, int right, int bottom, boolean changed) {
		if (changed) {
			// The usable size is the root view's bounds minus its padding.
			mPlayerWidth = right - left - mRootView.getPaddingLeft() - mRootView.getPaddingRight();
			mPlayerHeight = bottom - top - mRootView.getPaddingTop() - mRootView.getPaddingBottom();
			configVideoSize();
		}
	}

	private void configVideoSize() {
		if (mVideoWidth > 0 && mVideoHeight > 0 && mPlayerWidth > 0 && mPlayerHeight > 0) {
			// The video is scaled by the smaller of the two ratios so it fits inside the player
			// without cropping. For example, a 1280x720 player and 640x480 video give ratios 2.0
			// and 1.5, so the picture is 960x720.
			float percent = Math.min((float) mPlayerWidth / mVideoWidth, (float) mPlayerHeight / mVideoHeight);
			mDisplay.setDisplaySize((int) (percent * mVideoWidth), (int) (percent * mVideoHeight));
		}
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		stopTimer();
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		// Only the time bar seeks. A loaded stream (Playing or Paused) seeks directly; otherwise
		// the position is kept for the next play.
		if (bar.getId() == R.id.vp_progress) {
			int progress = bar.getProgress();
			mProgressLabel.setText(DateUtil.getTimeString(progress));
			setRemainigTime(progress);
			if (mPlayer != null && (mPlayer.getState() == VideoState.Playing || mPlayer.getState() == VideoState.Paused)) {
				mPlayer.seekTo(progress);
			} else {
				mSavedPosition = progress;
			}

			// After completion, a drag back from the end swaps replay for play.
			if (mIsPlaybackCompleted) {
				setPlayBtnVisibility(progress);
			}
		}

		restartTimer();
	}

	@Override
	public void onProgressChanged(VerticalSeekBar bar, int progress, boolean fromUser) {
		if (bar.getId() == R.id.vp_volume_bar) {
			// The stream volume is set to the bar value, and any nonzero value is remembered for
			// unmuting.
			int index = progress;
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			if (index > 0) {
				mLastVolume = index;
			}
			// If the stream still reads 0 after a nonzero request, the ringer mode is set to
			// normal and the volume applied again.
			if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 && index > 0) {
				mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			}

			// The mute box follows the bar. setChecked calls onCheckedChanged only when the state
			// changes, and on unmute that sets the volume to mLastVolume, which has just been set
			// to this index.
			if (index == 0) {
				mMuteBtn.setChecked(true);
			} else {
				mMuteBtn.setChecked(false);
			}
		}
	}

	@Override
	public void onStartTrackingTouch(VerticalSeekBar bar) {
		stopTimer();
	}

	@Override
	public void onStopTrackingTouch(VerticalSeekBar bar) {
		restartTimer();
	}

	private void setPlayBtnVisibility(int progress) {
		// The replay button shows when the position is within 1500 of the end. With duration
		// 60000, a progress of 59000 (difference 1000) shows replay, while 58000 (difference 2000)
		// shows play.
		if (Math.abs(mVideoClip.getDuration() - progress) > 1500) {
			mPlayBtn.setVisibility(View.VISIBLE);
			mReplayBtn.setVisibility(View.INVISIBLE);
		} else {
			mPlayBtn.setVisibility(View.INVISIBLE);
			mReplayBtn.setVisibility(View.VISIBLE);
		}
	}

	private void updateVolumeControls() {
		if (!mIsVolumeBarInitialized) {
			return;
		}

		int currentIndex = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Listeners are detached during these programmatic updates, so writing the system volume
		// into the widgets does not write it back to AudioManager.
		mVolumeBar.setOnSeekBarChangeListener(null);
		mVolumeBar.setProgress(currentIndex);
		mVolumeBar.setOnSeekBarChangeListener(this);

		boolean isMuted = mVolumeBar.getProgress() == 0;
		if (mMuteBtn.isChecked() != isMuted) {
			mMuteBtn.setOnCheckedChangeListener(null);
			mMuteBtn.setChecked(isMuted);
			mMuteBtn.setOnCheckedChangeListener(this);
		}
	}

	@Override
	public void onDataObtainedFromCache(RequestType requestType, Object object, TreeMap<String, String> paramsMap) {
	}

	@Override
	public void onRequestFailure(RequestType requestType, Exception e, TreeMap<String, String> paramsMap) {
		switch (requestType) {
		case GET_VIDEO_METADATA:
			// The spinner is only hidden when the fragment is resumed. Clearing the task lets the
			// next play tap retry the request.
			if (isResumed()) {
				setProgressBarVisibility(false);
			}
			mMetadataTask = null;
			setErrorText(R.string.unknown_video_error);
			setControlsState(ControlsState.Error, false);
			break;
		case STREAM_ABUSE:
			mAbuseBtn.setVisibility(View.VISIBLE);
			// A failed report shows the abuse button again so it can be retried.
			mErrorHandler.handleError(e);
			break;
		case VIDEO_ADD:
			mSettingsButtons.setVisibility(View.VISIBLE);
			mSettingsProgressBar.setVisibility(View.GONE);
			mCloseSettingsBtn.setVisibility(View.VISIBLE);

			// status code 100 means the video is already added
			if (e instanceof HttpResponseException
					 && ((HttpResponseException) e).getStatusCode() == 100) {
				Toast.makeText(getActivity(), R.string.video_added, Toast.LENGTH_SHORT).show();
				setControlsState(ControlsState.Showed, false);
			} else {
				mErrorHandler.handleError(e);
			}
			break;
		case VIDEO_DEL:
			mSettingsButtons.setVisibility(View.VISIBLE);
			mSettingsProgressBar.setVisibility(View.GONE);

			// VIDEO_DEL errors are shown only while the fragment is attached.
			if (isAdded()) {
				mErrorHandler.handleError(e);
			}
			break;
		}
	}

	@Override
	public void onRequestSuccess(RequestType requestType, Object object, TreeMap<String, String> paramsMap) {
		switch (requestType) {
		case GET_VIDEO_METADATA:
			setProgressBarVisibility(false);
			mMetadataTask = null;
			// A null result is treated as a failure. Playback starts automatically only when the
			// fragment is resumed; otherwise the user has to tap play again.
			if (object != null) {
				VideoClip.Metadata metadata = (VideoClip.Metadata) object;
				mVideoClip.setMetadata(metadata);
				mPreview.setVisibility(View.GONE);
				if (isResumed()) {
					processPlayClick();
				}
			} else {
				setErrorText(R.string.unknown_video_error);
				setControlsState(ControlsState.Error, false);
			}
			break;
		case VIDEO_ADD:
			mSettingsButtons.setVisibility(View.VISIBLE);
			mSettingsProgressBar.setVisibility(View.GONE);
			mCloseSettingsBtn.setVisibility(View.VISIBLE);
			// A true Boolean result means success; null or false shows the failure toast.
			if (object != null && (Boolean) object) {
				if (isAdded()) {
					Toast.makeText(getActivity(), R.string.video_adding_successed, Toast.LENGTH_SHORT).show();
				}
				UpdateableContent.MyVideo.logUpdate();
				setControlsState(ControlsState.Showed, false);
			} else {
				if (isAdded()) {
					Toast.makeText(getActivity(), R.string.video_adding_failed, Toast.LENGTH_SHORT).show();
				}
			}

			break;
		case VIDEO_DEL:
			mSettingsButtons.setVisibility(View.VISIBLE);
			mSettingsProgressBar.setVisibility(View.GONE);

			if (isAdded()) {
				// Boolean.TRUE.equals also treats a null result as a failure, and a successful
				// delete closes the screen.
				if (Boolean.TRUE.equals(object)) {
					Toast.makeText(getActivity(), R.string.video_deleting_successed, Toast.LENGTH_SHORT).show();
					UpdateableContent.MyVideo.logUpdate();
					getActivity().finish();
				} else {
					Toast.makeText(getActivity(), R.string.video_deleting_failed, Toast.LENGTH_SHORT).show();
				}
			}

			break;
		}
	}

	@Override
	public void onDisplayCreated() {
	}

	@Override
	public void onDisplayChanged() {
	}

	@Override
	public void onDisplaySizeChanged() {

	}

	@Override
	public void onDisplayDestroyed() {
		DebugLog.d(TAG, "surfaceDestroyed");
		stopPlayback();
	}

	private void stopPlayback() {
		stopTimer();

		if (mPlayer != null) {
			int progress = mTimeBar.getProgress();
			// A position exactly at the end is not saved, so a finished clip is not resumed at its
			// last frame.
			if (progress != mVideoClip.getDuration()) {
				mSavedPosition = progress;
			}
			mPlayer.stop();
		}
	}

	private void setDisplay() {
		if (mPlayer != null) {
			mPlayer.setDisplay(mDisplay);
		}
	}

	/**
	 * Implemented by the host activity, which handles the like and comment actions; it reports
	 * back through likesChanged and commentsChanged.
	 */
	public interface VideoLikesListener {

		public void onLike();

		public void onComment();
	}

	/**
	 * Entry point for the host activity to push new like state into the clip and the button.
	 */
	public void likesChanged(int likesCount, boolean isLiked) {
		mVideoClip.setLikesCount(likesCount);
		mVideoClip.setLikedByMe(isLiked);

		updateLikes();
	}

	private void updateLikes() {
		String likesCount = NumberFormatter.doGrouped(mVideoClip.getLikesCount());
		mLikesBtn.setText(likesCount);

		// The icon reflects whether the current user has liked the clip.
		if (mVideoClip.isLikedByMe()) {
			mLikesBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ab_liked, 0, 0, 0);
		} else {
			mLikesBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_navbar_like_normal, 0, 0, 0);
		}
	}

	public void commentsChanged(int commentsCount) {
		mVideoClip.setCommentsCount(commentsCount);
		updateComments();
	}

	private void updateComments() {
		// A count of 0 shows an empty label rather than "0".
		if (mVideoClip.getCommentsCount() > 0) {
			String commentsCount = NumberFormatter.doGrouped(mVideoClip.getCommentsCount());
			mCommentsBtn.setText(commentsCount);
		} else {
			mCommentsBtn.setText("");
		}
	}

	/**
	 * Registered only between onResume and onPause, and calls updateVolumeControls on any change
	 * in system settings.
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
			updateVolumeControls();
		}
	}

	/**
	 * A headset being plugged in or unplugged can change the music volume, so the controls are
	 * re-read.
	 */
	private class HeadsetsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateVolumeControls();
		}
	}

	/**
	 * Handles volume keys
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mAudioManager == null) {
			return false;
		}

		int direction = 0;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			direction = 1;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			direction = -1;
		}
		if (direction != 0) {
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			updateVolumeControls();

			// A volume key reveals hidden controls in landscape so the user can see the new level.
			if (mControlsState == ControlsState.Hidden && mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				setControlsState(ControlsState.Showed, true);
			}

			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
		if (btn.getId() == R.id.vp_btn_mute) {
			int index = 0;
			// Unmuting restores the last nonzero volume, or half of the maximum if there is none;
			// with a maximum of 15 that is 7, after integer division.
			if (!isChecked) {
				index = mLastVolume > 0 ? mLastVolume
						 : mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
			}
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

			mVolumeBar.setProgress(index);
			restartTimer();
		}
	}

	/**
	 * The Callback getters give the touch controller the bounds it needs to map gestures to seek
	 * and volume values.
	 */
	@Override
	public int getVideoDuration() {
		return mVideoClip.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return mTimeBar.getProgress();
	}

	@Override
	public int getPlayerWidth() {
		return mPlayerWidth;
	}

	@Override
	public int getPlayerHeight() {
		return mPlayerHeight;
	}

	@Override
	public int getCurrentVolume() {
		return mVolumeBar.getProgress();
	}

	@Override
	public int getMaxVolume() {
		return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onTouchSeekStarted() {
		// Seek gestures only act on a loaded stream with the time bar enabled. Playback is paused
		// during the drag, and the timer is stopped so the controls stay up.
		if (mPlayer != null && mPlayer.getState() != VideoState.Stopped
				 && mPlayer.getState() != VideoState.Preparing && mTimeBar.isEnabled()) {
			mPlayer.pause();

			if (mControlsState != ControlsState.Showed) {
				setControlsState(ControlsState.Showed, true);
			}
			stopTimer();
		}
	}

	@Override
	public void onTouchSeek(int dProgress) {
		if (mPlayer != null && mPlayer.getState() != VideoState.Stopped
				 && mPlayer.getState() != VideoState.Preparing && mTimeBar.isEnabled()) {
			// The value passed in is applied as the time bar's absolute progress.
			mTimeBar.setProgress(dProgress);

			if (mControlsState != ControlsState.Showed) {
				setControlsState(ControlsState.Showed, true);
			}
		}
	}

	@Override
	public void onTouchSeekCanceled(int dProgress) {
		// Playback resumes with a fresh play call at the given position, using the current quality
		// URL.
		if (mPlayer != null && mPlayer.getState() == VideoState.Paused && mTimeBar.isEnabled()) {
			mPlayer.play(mVideoClip, chooseVideoUrl(), dProgress);
		}
	}

	@Override
	public void onTouchVolume(int volume) {
		if (volume != mVolumeBar.getProgress()) {
			mVolumeBar.setProgress(volume);
		}

		// A volume gesture shows the controls without starting the countdown.
		if (mControlsState != ControlsState.Showed) {
			setControlsState(ControlsState.Showed, true);

			stopTimer();
		}
	}

	@Override
	public void onPlayerClick() {
		switchControlsVisibility();
	}

	@Override
	public void onTouchCanceled() {
		restartTimer();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == MSG_HIDE_CONTROLS) {
			// The message can arrive after the fragment has detached, so a missing activity skips
			// the hide.
			if (getActivity() != null) {
				if (mControlsState == ControlsState.Showed) {
					setControlsState(ControlsState.Hidden, true);
				}
			}
			return true;
		}
		return false;
	}

	private void restartTimer() {
		// Removing any pending message first leaves at most one hide message waiting, so the
		// countdown starts again from full.
		mHandler.removeMessages(MSG_HIDE_CONTROLS);
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, UI_TIMEOUT);
	}

	private void stopTimer() {
		mHandler.removeMessages(MSG_HIDE_CONTROLS);
	}

	private void onReviewVideo() {
		// The clip's view count is raised locally, the new count is logged with the thread id, and
		// the host activity, cast to VideoPlayerActivity, is asked to refresh its display of it.
		int reviewCount = mVideoClip.getViewCount() + 1;
		mVideoClip.setViewCount(reviewCount);
		Sync.logReview(mVideoClip.getThreadId(), reviewCount);
		if (getActivity() != null) {
			((VideoPlayerActivity) getActivity()).updateReviewCount();
		}
	}

	/**
	 * Set in findViews; initDisplay adds the display's view into it.
	 */
	private ViewGroup mDisplayContainer;
}
