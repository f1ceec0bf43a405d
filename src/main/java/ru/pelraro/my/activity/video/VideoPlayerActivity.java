/*
 * Shows one video clip: a player fragment on top and a list below whose header holds the clip's
 * details, likes, share button and related-video gallery, whose rows are comments, with a comment
 * input under it. The clip comes from saved state, else from the launch intent's "video_clip"
 * extra, else it is fetched by the intent's "thread_id", and showData then builds the adapters and
 * starts the likes, related-video and comment requests. Every server call reports back through
 * onRequestSuccess or onRequestFailure, which switch on RequestType; boolean guards and task
 * fields keep duplicate requests from overlapping. Rotation is pinned to the sensor variant of one
 * orientation, while OrientationManager and switchOrientation decide when to flip it and
 * configView resizes the player for each orientation.
 */
package ru.pelraro.my.activity.video;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.LikesActivity;
import ru.pelraro.my.activity.LikesPopupActivity;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.adapter.BaseEndlessAdapterWrapper;
import ru.pelraro.my.adapter.CommentsAdapter;
import ru.pelraro.my.adapter.EndlessAdapterWrapper;
import ru.pelraro.my.adapter.video.VideoGalleryAdapter;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.fragment.video.VideoPlayerFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Comment;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.ui.LikesPanel;
import ru.pelraro.my.ui.widget.EditTextExt;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.DeviceMetrics;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.LikeHelper;
import ru.pelraro.my.util.NumberFormatter;
import ru.pelraro.my.util.PluralsHelper;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.ShareTool;
import ru.pelraro.my.util.UIUtils;
import ru.pelraro.my.util.data.Sync;
import ru.pelraro.my.video.OrientationSwitcher;
import ru.pelraro.my.video.SlideAnimation;

public class VideoPlayerActivity extends MainMenuActivity
        implements OrientationSwitcher, View.OnClickListener, AsyncRequestListener,
        LikeHelper.LikeListener<VideoClip>, BaseEndlessAdapterWrapper.OnAppendListener,
        TextView.OnEditorActionListener, VideoPlayerFragment.VideoLikesListener,
        AbsListView.OnScrollListener, it.sephiroth.android.library.widget.AdapterView.OnItemClickListener {
    private static final String TAG = VideoPlayerActivity.class.getSimpleName();
    /**
     * Page size passed to streamGetCommentsPrevious for each batch of older comments.
     */
    private static final int COMMENTS_LIMIT = 20;
    /**
     * Bundle keys used by onSaveInstanceState and onCreate; the launch intent is read with the
     * same literal "video_clip" key.
     */
    private static final String STATE_VIDEO_CLIP = "video_clip";
    private static final String STATE_REPLYING_TO_COMMENT = "replied_comment";
    private static final String STATE_REPLYING_TO_NAME = "replied_name";
    /**
     * Fragment tag under which the single wait dialog is shown.
     */
    private static final String PROGRESS_TAG = "simple_progress";
    /**
     * Lets addVideoFragment find a fragment that FragmentManager restored after recreation, so a
     * second player is not added on top of it.
     */
    private static final String TAG_VIDEO_FRAGMENT = "video_fragment";
    /**
     * Fixed height of the player container in portrait; landscape uses MATCH_PARENT instead.
     */
    private int mPlayerHeight;
    private VideoClip mVideo;
    /**
     * Same list instance is handed to CommentsAdapter: older pages are inserted at index 0, newly
     * posted comments are appended at the end, and index 0 serves as the cursor for the next page.
     */
    private List<Comment> mComments = new ArrayList<Comment>();
    /**
     * Replaced wholesale by a successful VIDEO_RELATED response and handed to the gallery adapter
     * via setVideos.
     */
    private List<VideoClip> mRelatedVideos = new ArrayList<VideoClip>();

    private View mFragmentContainer;
    private ListView mListView;
    private TextView mDescription;
    private TextView mTitle;
    private TextView mViewCount;
    private TextView mOwnerName;
    private TextView mDate;
    private AvatarImageView mAvatar;
    private HListView mRelatedGallery;
    private View mRelatedBlock;
    private Button mLikeBtn;
    private Button mCommentBtn;
    private LikesPanel mAvatarsPanel;
    private EditTextExt mCommentField;
    private ImageButton mSendCommentBtn;
    private View mWriteCommentBlock;
    private CommentsAdapter mCommentsAdapter;
    private VideoGalleryAdapter mGalleryAdapter;
    private EndlessAdapterWrapper mGalleryAdapterWrapper;
    private View mSpace;
    private View mRelatedProgressBar;
    /**
     * Natural orientation of the display, computed once in onCreate; mCurrentOrientation is
     * refreshed on every configuration change.
     */
    private int mDefaultOrientation;
    private int mCurrentOrientation;
    private SlideAnimation mSlideAnimation;
    private VideoPlayerFragment mVideoFragment;
    /**
     * Set after LIKES_SHOW succeeds or fails, so rotating back to portrait does not refetch likes.
     */
    private boolean mIsLikesDownloaded;
    /**
     * True while a comments page request is in flight; loadComments returns early while it is set.
     */
    private boolean mIsCommentsAppending;
    private OrientationManager mOrientationManager;
    /**
     * Set when switchOrientation leaves the default orientation; while set, holding the device
     * upright does not switch back. Cleared once the device is turned sideways.
     */
    private boolean mIsDefaultLocked;
    /**
     * Set when switchOrientation leaves the non-default orientation; while set, turning the device
     * sideways does not switch back. Cleared once the device is held upright.
     */
    private boolean mIsNotDefaultLocked;
    private DialogFragment mProgressDialog;
    private ErrorHandler mErrorHandler;
    /**
     * Comment currently being posted or deleted; the non-cancelable wait dialog keeps a second
     * operation from starting until the response arrives.
     */
    private Comment mProcessingComment;
    /**
     * Reply target and the "Name, " prefix written into the field for it; both are cleared
     * together whenever the field stops starting with the prefix.
     */
    private Comment mReplyingToComment;
    private String mReplyingToName;
    private LikeHelper<VideoClip> mLikeHelper;
    private View mLikesBlock;
    private View mShareBtn;
    private View mProgressBlock;
    /**
     * Non-null while a likes request is outstanding; onConfigurationChanged checks it to avoid
     * starting a second one.
     */
    private AsyncRequestTask mAppendCommentsTask;
    private AsyncRequestTask mLikesTask;
    /**
     * True while a related-video request is in flight; onAppend returns early while it is set.
     */
    private boolean mIsVideoAppending;
    private AsyncRequestTask mRelatedVideoTask;
    /**
     * Dismissed and cleared when the screen turns to landscape.
     */
    private DialogFragment mLikesDialog;
    /**
     * Only ever set to true here, by the first qualifying scroll or by onComment;
     * configWriteCommentBlockVisibility requires it before showing the input.
     */
    private boolean mIsWriteCommentBlockShown;
    private View mMoreLikesBtn;
    private View mLikesDivider;

    /**
     * Keeps the reply state in step with the field. With prefix "Bob, " (5 chars), deleting one
     * char leaves "Bob,", which no longer starts with the prefix, so the reply is dropped; since
     * "Bob," is also a leading part of the prefix, the field is emptied. The reply fields are
     * cleared before setText("") so the nested callback sees no prefix and does not repeat this.
     */
    private TextWatcher mCommentTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            String replyName = mReplyingToName;
            String text = editable.toString();
            if (replyName != null && !text.startsWith(replyName)) {
                mReplyingToComment = null;
                mReplyingToName = null;
                if (text.length() < replyName.length()) {
                    String substring = replyName.substring(0, text.length());
                    if (substring.equals(text)) {
                        mCommentField.setText("");
                    }
                }

            }

            // Enables send for any non-empty text, even whitespace or the bare reply prefix;
            // sendComment rejects those after stripping the prefix and trimming.
            if (text.length() > 0) {
                mSendCommentBtn.setEnabled(true);
            } else {
                mSendCommentBtn.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before initView, because configView reads it when it sizes the player container.
        mPlayerHeight = getResources().getDimensionPixelOffset(R.dimen.video_player_height);
        Resources resources = getResources();
        mCurrentOrientation = resources.getConfiguration().orientation;
        // Must run before disableAutoRotate changes the requested orientation, since it reads the
        // live display rotation.
        mDefaultOrientation = getDefaultOrientation(mCurrentOrientation);
        // Pins rotation to the sensor variant of the current orientation, so only
        // OrientationManager and switchOrientation move between portrait and landscape.
        disableAutoRotate(mCurrentOrientation);
        mOrientationManager = new OrientationManager(this);
        mErrorHandler = ErrorHandler.newInstanceForActivity(this);
        // Hardware volume keys adjust the media stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getActionBar().hide();

        // Saved state takes precedence, so a recreated activity keeps the clip it already had
        // instead of refetching it.
        if (savedInstanceState != null) {
            mVideo = savedInstanceState.getParcelable(STATE_VIDEO_CLIP);
            mReplyingToComment = savedInstanceState.getParcelable(STATE_REPLYING_TO_COMMENT);
            mReplyingToName = savedInstanceState.getString(STATE_REPLYING_TO_NAME);
        }

        if (mVideo == null) {
            Bundle args = getIntent().getExtras();
            if (args != null) {
                mVideo = args.getParcelable("video_clip");
            }
        }
        // initView must come first: configView and showData use the view fields it fills. When
        // only a thread id was given, the player fragment is created with a null clip and receives
        // it later through setVideo.
        initView();
        configView(mCurrentOrientation);

        // Without a clip, the progress block stays visible until VIDEO_BY_THREAD_ID arrives and
        // calls showData.
        if (mVideo == null) {
            loadVideoByThreadId();
        } else {
            showData();
        }
    }

    /**
     * Requests the clip by the intent's "thread_id"; if the intent has no extras, no request is
     * made.
     */
    private void loadVideoByThreadId() {
        Bundle args = getIntent().getExtras();
        if (args != null) {
            String threadId = args.getString("thread_id");
            MyWorldServerManager.getInstance().getVideoByThreadId(this, threadId);
        }
    }

    /**
     * Order matters: the gallery wrapper must exist before onAppend is handed it, and mLikeHelper
     * must exist before any like click. Likes are loaded only in portrait; a landscape start
     * defers them to onConfigurationChanged. Comments are requested only when the new adapter
     * reports LOADING.
     */
    private void showData() {
        mLikeHelper = new LikeHelper<VideoClip>(mVideo, this, this, this);
        mProgressBlock.setVisibility(View.GONE);
        initCommentsList();
        initVideoInfoView();
        initGallery();
        initLikesAndCommentsViews();
        configWriteCommentBlockVisibility();
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            loadLikes();
        }
        onAppend(mGalleryAdapterWrapper);
        if (mCommentsAdapter.getState() == CommentsAdapter.AdapterState.LOADING) {
            loadComments();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The reply target and prefix are saved alongside the clip so the text watcher and
        // selection listener keep working on the restored field.
        outState.putParcelable(STATE_VIDEO_CLIP, mVideo);
        outState.putParcelable(STATE_REPLYING_TO_COMMENT, mReplyingToComment);
        outState.putString(STATE_REPLYING_TO_NAME, mReplyingToName);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The sensor listener runs only between onResume and onPause.
        mOrientationManager.enable();
    }

    @Override
    protected void onPause() {
        // Hides the keyboard before the screen goes away.
        UIUtils.hideKeyboard(mCommentField);
        mOrientationManager.disable();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mRelatedVideos != null) {
            // Re-syncs the related clips each time the screen becomes visible, for example after
            // returning from another player, and redraws only when Sync.updateVideos returns true.
            if (Sync.updateVideos(mRelatedVideos)) {
                mGalleryAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads the page of comments older than the oldest one loaded. The first call passes a null
     * cursor, and later calls pass the id of mComments.get(0). When the clip forbids reading
     * comments, the adapter is put in FORBIDDEN and no request is made.
     */
    private void loadComments() {
        if (mIsCommentsAppending) {
            return;
        }
        if (mVideo.isCanReadComments()) {

            mCommentsAdapter.setState(CommentsAdapter.AdapterState.LOADING);
            mIsCommentsAppending = true;

            String firstCommentId = (mComments == null || mComments.isEmpty()) ? null : mComments.get(0).id;
            mAppendCommentsTask = MyWorldServerManager.getInstance().streamGetCommentsPrevious(this, mVideo.getThreadId(), COMMENTS_LIMIT, firstCommentId, 0);
        } else {
            mCommentsAdapter.setState(CommentsAdapter.AdapterState.FORBIDDEN);
        }
    }

    /**
     * Called by EndlessAdapterWrapper when the gallery needs more items, and once from showData;
     * the in-flight flag drops calls that arrive before the previous response.
     */
    @Override
    public void onAppend(final ListAdapter wrapper) {
        if (mIsVideoAppending) {
            return;
        }
        mIsVideoAppending = true;
        mRelatedVideoTask = MyWorldServerManager.getInstance().getRelatedVideo(VideoPlayerActivity.this, mVideo.getThreadId(), 0, 0);
    }

    private void initView() {
        // Inflated without a parent and added as the list header, so the clip details scroll with
        // the comments; list positions must therefore subtract getHeaderViewsCount().
        View headerView = View.inflate(this, R.layout.header_video_page, null);
        mFragmentContainer = findViewById(R.id.fragment_container);
        mProgressBlock = findViewById(R.id.progress_bar);
        mRelatedBlock = headerView.findViewById(R.id.pager_block);
        mListView = (ListView) findViewById(R.id.content_view);
        mDescription = (TextView) headerView.findViewById(R.id.description);
        mTitle = (TextView) headerView.findViewById(R.id.title);
        mViewCount = (TextView) headerView.findViewById(R.id.view_count);
        mOwnerName = (TextView) headerView.findViewById(R.id.owner_name);
        mDate = (TextView) headerView.findViewById(R.id.date);
        mAvatar = (AvatarImageView) headerView.findViewById(R.id.owner_avatar);
        mRelatedGallery = (HListView) headerView.findViewById(R.id.related_pager);
        mLikeBtn = (Button) headerView.findViewById(R.id.like_btn);
        mCommentBtn = (Button) headerView.findViewById(R.id.comment_btn);
        mAvatarsPanel = (LikesPanel) headerView.findViewById(R.id.avatars);
        mCommentField = (EditTextExt) findViewById(R.id.comment_field);
        mSendCommentBtn = (ImageButton) findViewById(R.id.send_comment_btn);
        mWriteCommentBlock = findViewById(R.id.write_comment);
        mLikesBlock = headerView.findViewById(R.id.likes_block);
        mLikesDivider = headerView.findViewById(R.id.likes_divider);
        mSpace = findViewById(R.id.comment_field_space);
        mMoreLikesBtn = headerView.findViewById(R.id.more_likes);
        mRelatedProgressBar = headerView.findViewById(R.id.recommended_progress);
        mShareBtn = headerView.findViewById(R.id.share_btn);
        mShareBtn.setOnClickListener(this);

        // Added before the clip may be known; see addVideoFragment.
        addVideoFragment();

        mListView.addHeaderView(headerView);
        headerView.findViewById(R.id.owner_block).setOnClickListener(this);
        mSendCommentBtn.setOnClickListener(this);
        mSendCommentBtn.setEnabled(false);
        mCommentField.setOnEditorActionListener(this);
        mCommentField.addTextChangedListener(mCommentTextWatcher);
        // With prefix "Bob, ", a tap at offset 2 gives selStart 2 < 5, so the selection becomes
        // 0..5 and the next keystroke replaces the whole prefix, which the text watcher then
        // treats as dropping the reply. The resulting callback with 0..5 matches the exclusion, so
        // it does not loop.
        mCommentField.setOnSelectionChangedListener(new EditTextExt.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(View editText, int selStart, int selEnd) {
                // keep the reply prefix selected as a whole
                final String replyingToName = mReplyingToName;
                if (replyingToName != null && selStart < replyingToName.length()
                        && !(selStart == 0 && selEnd == replyingToName.length())) {
                    mCommentField.setSelection(0, replyingToName.length());
                }
            }
        });

        // The code supports a header with either a likes_block plus divider or avatars plus a
        // more_likes button; setLikesVisibility branches on mLikesBlock being null the same way.
        if (mMoreLikesBtn != null) {
            mMoreLikesBtn.setOnClickListener(this);
        }
    }

    private void initVideoInfoView() {
        mTitle.setText(mVideo.getTitle());
        // Description row is hidden when the text is null or empty; the owner row is filled only
        // when the clip has an owner.
        if (!TextUtils.isEmpty(mVideo.getDescription())) {
            mDescription.setText(mVideo.getDescription());
            mDescription.setVisibility(View.VISIBLE);
        } else {
            mDescription.setVisibility(View.GONE);
        }
        updateReviewCount();
        if (mVideo.getOwner() != null) {
            mOwnerName.setText(mVideo.getOwner().fullName);
            mAvatar.setAvatar(mVideo.getOwner(), User.AVATAR_FEED);
        }
        mDate.setText(DateUtil.formatFeedDate(mVideo.getDate()));
    }

    /**
     * Builds the view-count line: the number as grouped by NumberFormatter.doGrouped, a space,
     * then the plural word from R.plurals.video_view_count. The count is passed twice, once to
     * choose the plural form and once as its format argument. It is public, so it can also be
     * called from outside.
     */
    public void updateReviewCount() {
        String reviewCount = NumberFormatter.doGrouped(mVideo.getViewCount())
                + " "
                + PluralsHelper.getInstance().getPluralResources().getQuantityString(
                R.plurals.video_view_count,
                mVideo.getViewCount(),
                mVideo.getViewCount());
        mViewCount.setText(reviewCount);
    }

    private void initLikesAndCommentsViews() {
        // The like button is hidden only when the clip can't be liked and has no likes; an
        // unlikeable clip with likes keeps the button, and onClick sends it to the likers list.
        if (!mVideo.isLikeable() && mVideo.getLikesCount() == 0) {
            mLikeBtn.setVisibility(View.GONE);
        } else {
            updateLikeBtn();
        }
        mAvatarsPanel.setOnClickListener(this);
        mLikeBtn.setOnClickListener(this);
        if (mLikesBlock != null) {
            mLikesBlock.setOnClickListener(this);
        }
        updateCommentsViews();
        mCommentBtn.setOnClickListener(this);

        // Likes area starts hidden when there are no likes; loadLikes or onUpdateLikeView show it
        // later if that changes.
        if (mVideo.getLikesCount() <= 0) {
            setLikesVisibility(false);
        }
    }

    private void initGallery() {
        mGalleryAdapter = new VideoGalleryAdapter(this, mRelatedVideos);
        // The wrapper calls back onAppend on this activity when the gallery reaches its end.
        mGalleryAdapterWrapper = new EndlessAdapterWrapper(this, mGalleryAdapter, this);
        mRelatedGallery.setAdapter(mGalleryAdapterWrapper);
        mRelatedGallery.setOnItemClickListener(this);
    }

    private void initCommentsList() {

        // Reply callback: the old reply state is cleared before setText so the text watcher, fired
        // by setText, does not compare the new text with the old prefix. The state is then set and
        // the cursor placed after "Name, ", which the selection listener allows because selStart
        // equals the prefix length.
        mCommentsAdapter = new CommentsAdapter(mListView, mComments, new CommentsAdapter.OnAnswerCommentListener() {
            @Override
            public void answer(Comment comment) {
                mReplyingToComment = null;
                mReplyingToName = null;

                String fullName = comment.user.fullName + ", ";
                mCommentField.setText(fullName);
                mCommentField.setSelection(fullName.length());
                mReplyingToComment = comment;
                mReplyingToName = fullName;
                mCommentField.requestFocus();
                UIUtils.showKeyboard(mCommentField);
            }
        }, R.layout.item_comment, R.layout.item_more_video_comments);

        mCommentsAdapter.setMoreCommentsClickListener(this);
        mListView.setAdapter(mCommentsAdapter);
        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Converts a list position to an adapter index. With one header, list position 1
                // becomes comment 0.
                position -= mListView.getHeaderViewsCount();
                Comment comment = (Comment) mCommentsAdapter.getItem(position);
                // A null item from the adapter is ignored.
                if (comment != null) {
                    // The author of the comment or the owner of the clip gets the context menu. It
                    // is registered only for this one showContextMenuForChild call and
                    // unregistered right after, so long presses elsewhere do not open it. Anyone
                    // else is taken to the author's profile.
                    if (PrefUtils.isCurrentUser(comment.user.uid)
                            || (mVideo.getOwner() != null && PrefUtils.isCurrentUser(mVideo.getOwner().uid))) {
                        registerForContextMenu(parent);
                        parent.showContextMenuForChild(view);
                        unregisterForContextMenu(parent);
                    } else {
                        startActivity(new Intent(VideoPlayerActivity.this, ProfileActivity.class)
                                .putExtra("user_id", comment.user.uid)
                                .putExtra("is_community", comment.user instanceof Community));
                    }
                }
            }
        });
        // For a clip that can't take comments, the list is read-only and no scroll listener is
        // attached, so scrolling never reveals the write block.
        if (mVideo.isCommentable()) {
            mListView.setOnScrollListener(this);
        } else {
            mCommentsAdapter.setReadOnly(true);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.comments_context, menu);
    }

    /**
     * Uses the same header offset as the click handler. Delete keeps the comment in
     * mProcessingComment, shows the wait dialog, and leaves the list unchanged until
     * DELETE_STREAM_COMMENT reports success.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_comment) {
            android.widget.AdapterView.AdapterContextMenuInfo info = (android.widget.AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = info.position - mListView.getHeaderViewsCount();
            Comment comment = (Comment) mCommentsAdapter.getItem(position);
            if (comment != null) {
                mProcessingComment = comment;
                showProgressDialog();
                MyWorldServerManager.getInstance().streamDeleteComment(this, mVideo.getThreadId(), comment);
            }
        }
        // Delegates to the superclass for every item, including after a delete.
        return super.onContextItemSelected(item);
    }

    /**
     * Activated state shows whether the current user liked the clip; a count of zero shows an
     * empty label instead of "0".
     */
    private void updateLikeBtn() {
        mLikeBtn.setActivated(mVideo.isLikedByMe());
        if (mVideo.getLikesCount() > 0) {
            mLikeBtn.setText(String.valueOf(mVideo.getLikesCount()));
        } else {
            mLikeBtn.setText("");
        }
    }

    /**
     * Same rule as the like button for the count; the comment button is removed entirely when the
     * clip can't take comments.
     */
    private void updateCommentsViews() {
        String commentsText = String.valueOf(mVideo.getCommentsCount());
        if (mVideo.isCommentable()) {
            mCommentBtn.setEnabled(true);
            mCommentBtn.setVisibility(View.VISIBLE);
            if (mVideo.getCommentsCount() > 0) {
                mCommentBtn.setText(commentsText);
            } else {
                mCommentBtn.setText("");
            }
        } else {
            mCommentBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Arguments are set only on a new fragment; a restored one keeps its own, and
     * VIDEO_BY_THREAD_ID passes the clip later via setVideo.
     */
    private void addVideoFragment() {
        FragmentManager fm = getSupportFragmentManager();
        mVideoFragment = (VideoPlayerFragment) fm.findFragmentByTag(TAG_VIDEO_FRAGMENT);
        if (mVideoFragment == null) {
            mVideoFragment = new VideoPlayerFragment();
            Bundle args = new Bundle();
            args.putParcelable("video_clip", mVideo);
            mVideoFragment.setArguments(args);
            fm.beginTransaction().add(R.id.fragment_container, mVideoFragment, TAG_VIDEO_FRAGMENT).commit();
        }
    }

    /**
     * Sensor variants still allow the 180° flip within the chosen orientation.
     */
    private void disableAutoRotate(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Derives the display's natural orientation from the current orientation and rotation.
     * Portrait at ROTATION_0 or 180 and landscape at ROTATION_90 or 270 both mean natural
     * portrait, as on a phone; portrait at 90 means natural landscape, as on a tablet held
     * upright.
     */
    private int getDefaultOrientation(int currentOrientation) {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();

        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT
                && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE
                && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
            return Configuration.ORIENTATION_PORTRAIT;
        }
        return Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DebugLog.d(TAG, "configuration changed");
        super.onConfigurationChanged(newConfig);
        // Runs when the activity receives the change itself: the player and comment block are
        // relaid out for the new orientation.
        mCurrentOrientation = newConfig.orientation;
        configView(mCurrentOrientation);
        UIUtils.hideKeyboard(mCommentField);

        // Catches up on likes skipped by a landscape start, unless they were already fetched,
        // already failed, or are still in flight.
        if (mVideo != null && mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT && !mIsLikesDownloaded && mLikesTask == null) {
            loadLikes();
        }
        if (mLikesDialog != null && mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLikesDialog.dismiss();
            mLikesDialog = null;
        }
    }

    /**
     * Portrait gives the player a fixed height, leaves the window non-fullscreen and allows the
     * sliding menu. Landscape makes the player fill the window, goes fullscreen and disables the
     * menu. The write block is re-evaluated because it is shown only in portrait.
     */
    private void configView(int currentOrientation) {
        ViewGroup.MarginLayoutParams frameLP = (ViewGroup.MarginLayoutParams) mFragmentContainer.getLayoutParams();
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            frameLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
            frameLP.height = mPlayerHeight;
            mFragmentContainer.setLayoutParams(frameLP);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setSlidingMenuEnabled(true);
        } else {
            frameLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
            frameLP.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mFragmentContainer.setLayoutParams(frameLP);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setSlidingMenuEnabled(false);
        }
        configWriteCommentBlockVisibility();
    }

    @Override
    public void switchOrientation() {
        // Reads the live configuration rather than mCurrentOrientation, then sets the lock flag
        // for the direction being left so the sensor listener does not immediately undo the
        // switch.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == mDefaultOrientation) {
            mIsDefaultLocked = true;
            mIsNotDefaultLocked = false;
        } else {
            mIsDefaultLocked = false;
            mIsNotDefaultLocked = true;
        }
        // Requests the sensor variant of the opposite orientation; the relayout happens in
        // onConfigurationChanged.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.owner_block:
                // No owner, no profile to open.
                if (mVideo.getOwner() == null)
                    return;
                startActivity(new Intent(this, ProfileActivity.class)
                        .putExtra("user_id", mVideo.getOwner().uid)
                        .putExtra("is_community", mVideo.getOwner() instanceof Community));
                break;
            case R.id.more_comments_btn:
                loadComments();
                break;
            case R.id.menu_comments:
            case R.id.comment_btn:
                // Jumps to the end of the list, where the newest comments are; the keyboard opens
                // only if the clip takes comments.
                mListView.setSelection(mListView.getCount());
                if (mVideo.isCommentable()) {
                    mCommentField.requestFocus();
                    UIUtils.showKeyboard(mCommentField);
                }
                break;
            case R.id.menu_likes:
            case R.id.like_btn:
                // Unregistered users get a popup instead of a like. A clip that can't be liked but
                // has likes opens the likers list, and anything else toggles the like through
                // LikeHelper.
                if (PrefUtils.isUnregUser()) {
                    UnregPopupActivity.show(this, R.string.unreg_popup_video_like);
                } else {
                    if (!mVideo.isLikeable() && mVideo.getLikesCount() > 0) {
                        startLikesActivity();
                    } else {
                        mLikeHelper.onLike(mVideo);
                    }
                }
                break;
            case R.id.more_likes:
            case R.id.avatars:
            case R.id.likes_block:
                startLikesActivity();
                break;
            case R.id.send_comment_btn:
                sendComment();
                break;
            case R.id.like_avatar:
                // The avatar view carries the user id in its tag; an empty or null tag does
                // nothing.
                String userId = (String) view.getTag();
                if (!TextUtils.isEmpty(userId)) {
                    startActivity(new Intent(this, ProfileActivity.class)
                            .putExtra("user_id", userId));
                }
                break;
            case R.id.share_btn:
                ShareTool.shareVideo(this, mVideo.getClickUrl(), null, mVideo.getTitle(), mVideo.getThreadId());
                break;
            default:
                // Unhandled ids go to the base activity's click handling.
                super.onClick(view);
                break;
        }
    }

    /**
     * Tablets get the popup variant of the likers screen; both receive the clip's thread id.
     */
    private void startLikesActivity() {
        Intent likesIntent;
        if (UIUtils.isTablet()) {
            likesIntent = new Intent(this, LikesPopupActivity.class);
        } else {
            likesIntent = new Intent(this, LikesActivity.class);
        }
        likesIntent.putExtra("thread_id", mVideo.getThreadId());
        startActivity(likesIntent);
    }

    private void sendComment() {
        // Removes the reply prefix by length before trimming. Field "Bob, hello " with prefix
        // "Bob, " gives "hello ", then "hello". The text watcher drops the prefix as soon as the
        // field stops starting with it, so the field is never shorter than the prefix here.
        if (mCommentField.getText() == null) {
            return;
        }
        String commentReplyName = mReplyingToName;
        int replyNameLength = commentReplyName == null ? 0 : commentReplyName.length();

        String text = mCommentField.getText().toString().substring(replyNameLength).trim();
        if (TextUtils.isEmpty(text)) return;

        UIUtils.hideKeyboard(mCommentField);
        showProgressDialog();

        // The pending comment is built locally and kept in mProcessingComment until
        // POST_STREAM_COMMENT returns its id. rt holds the id of the comment being answered, or
        // null.
        mProcessingComment = new Comment();
        mProcessingComment.text = text.trim();
        mProcessingComment.rt = mReplyingToComment == null ? null : mReplyingToComment.id;
        mProcessingComment.time = System.currentTimeMillis();
        mProcessingComment.user = PrefUtils.getUserInfo();

        // Reply state is cleared before the field is emptied, so the text watcher sees no prefix
        // and only disables the send button.
        mReplyingToComment = null;
        mReplyingToName = null;
        mCommentField.setText(null);

        MyWorldServerManager.getInstance().streamComment(VideoPlayerActivity.this, mVideo.getThreadId(), mProcessingComment.text, mProcessingComment.rt);
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object result, TreeMap<String, String> requestParams) {
        switch (requestType) {
            // pair.first is the total number of comments and pair.second the older page. When the
            // total exceeds what is loaded, the adapter stays in COMMENTS so more can be
            // requested; otherwise it is ALL_COMMENTS. With 20 loaded and 20 prepended, the sizes
            // differ and scrollTo becomes 20. On a first page into an empty list they match and
            // the list is not scrolled.
            case GET_COMMENTS_PREVIOUS:
                mIsCommentsAppending = false;
                int scrollTo = -1;
                if (result != null) {
                    Pair<Integer, List<Comment>> pair = (Pair<Integer, List<Comment>>) result;
                    List<Comment> items = pair.second;
                    if (items != null && !items.isEmpty()) {
                        mComments.addAll(0, items);
                        if (pair.first > mComments.size()) {
                            mCommentsAdapter.setState(CommentsAdapter.AdapterState.COMMENTS);
                        } else {
                            mCommentsAdapter.setState(CommentsAdapter.AdapterState.ALL_COMMENTS);
                        }
                        if (mComments.size() != items.size()) {
                            scrollTo = items.size();
                        }
                    } else if (mComments.isEmpty()) {
                        mCommentsAdapter.setState(CommentsAdapter.AdapterState.EMPTY);
                    } else {
                        mCommentsAdapter.setState(CommentsAdapter.AdapterState.ALL_COMMENTS);
                    }
                } else {
                    if (mComments.isEmpty()) {
                        mCommentsAdapter.setState(CommentsAdapter.AdapterState.EMPTY);
                    } else {
                        mCommentsAdapter.setState(CommentsAdapter.AdapterState.ALL_COMMENTS);
                    }
                }
                mCommentsAdapter.notifyDataSetChanged();
                if (scrollTo > 0) {
                    mListView.setSelection(scrollTo);
                }
                break;
            // Marks likes as fetched so rotation does not request them again.
            case LIKES_SHOW:
                showLikes((Pair<Integer, List<User>>) result);
                mIsLikesDownloaded = true;
                mLikesTask = null;
                break;
            case POST_STREAM_LIKE:
            case POST_STREAM_UNLIKE:
                mLikeHelper.onRequestSuccess(requestType, result, requestParams);
                break;
            // The whole gallery list is replaced and appending is turned off after the first
            // response, so the gallery holds a single batch. An empty result hides the related
            // block.
            case VIDEO_RELATED:
                List<VideoClip> videos = (List<VideoClip>) result;
                if (videos == null || videos.isEmpty()) {
                    mRelatedBlock.setVisibility(View.GONE);
                } else {
                    mRelatedVideos = videos;
                    mGalleryAdapter.setVideos(mRelatedVideos);
                    if (mRelatedProgressBar.getVisibility() == View.VISIBLE) {
                        mRelatedProgressBar.setVisibility(View.GONE);
                    }
                    if (mRelatedGallery.getVisibility() != View.VISIBLE) {
                        mRelatedGallery.setVisibility(View.VISIBLE);
                    }
                }
                mIsVideoAppending = false;
                mGalleryAdapterWrapper.setAppendingEnabled(false);
                break;
            // result is the new comment's id; a null result only closes the dialog. On success the
            // local comment is appended, the count is raised by one, and the list scrolls to the
            // end. An EMPTY adapter becomes ALL_COMMENTS, and Sync and the player fragment get the
            // new count.
            case POST_STREAM_COMMENT:
                dismissProgressDialog();
                if (result != null) {
                    mVideo.setCommentsCount(mVideo.getCommentsCount() + 1);

                    mProcessingComment.id = (String) result;
                    mComments.add(mProcessingComment);
                    mProcessingComment = null;
                    if (mCommentsAdapter.getState() == CommentsAdapter.AdapterState.EMPTY) {
                        mCommentsAdapter.setState(CommentsAdapter.AdapterState.ALL_COMMENTS);
                    }
                    mCommentsAdapter.notifyDataSetChanged();
                    mListView.setSelection(mComments.size());
                    updateCommentsViews();
                    Sync.logComment(mVideo.getThreadId(), mVideo.getCommentsCount());
                    if (mVideoFragment != null) {
                        mVideoFragment.commentsChanged(mVideo.getCommentsCount());
                    }
                }
                break;
            // A null or false result leaves the list and counts untouched. On success the adapter
            // removes the comment, EMPTY is set if none remain, and the count drops by one.
            case DELETE_STREAM_COMMENT:
                dismissProgressDialog();
                boolean isSucceed = result == null ? false : (Boolean) result;
                if (isSucceed) {
                    mCommentsAdapter.removeComment(mProcessingComment);
                    mProcessingComment = null;
                    if (mComments.isEmpty()) {
                        mCommentsAdapter.setState(CommentsAdapter.AdapterState.EMPTY);
                    }
                    mVideo.setCommentsCount(mVideo.getCommentsCount() - 1);
                    updateCommentsViews();
                    Sync.logComment(mVideo.getThreadId(), mVideo.getCommentsCount());
                }
                break;
            // A null clip is handled like a failure: the error is reported and the screen closes.
            case VIDEO_BY_THREAD_ID:
                if (result != null) {
                    mVideo = (VideoClip) result;
                    mVideoFragment.setVideo(mVideo);
                    showData();
                    mProgressBlock.setVisibility(View.GONE);
                } else {
                    mErrorHandler.handleError(new Exception());
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cached results are ignored; only network callbacks change the screen.
     */
    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object result, TreeMap<String, String> requestParams) {

    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception exception, TreeMap<String, String> requestParams) {
        switch (requestType) {
            // Settles the adapter into EMPTY or ALL_COMMENTS so it does not keep waiting, then
            // reports the error.
            case GET_COMMENTS_PREVIOUS:
                mIsCommentsAppending = false;
                if (mComments.isEmpty()) {
                    mCommentsAdapter.setState(CommentsAdapter.AdapterState.EMPTY);
                } else {
                    mCommentsAdapter.setState(CommentsAdapter.AdapterState.ALL_COMMENTS);
                }
                mCommentsAdapter.notifyDataSetChanged();
                mErrorHandler.handleError(exception);
                break;
            // Failure also counts as fetched, so rotation does not retry, and the likes area is
            // hidden.
            case LIKES_SHOW:
                mLikesTask = null;
                mIsLikesDownloaded = true;
                setLikesVisibility(false);
                break;
            // Hides the related block if nothing was loaded; otherwise stops further appends and
            // keeps the gallery as it is.
            case VIDEO_RELATED:
                mIsVideoAppending = false;
                if (mRelatedVideos.isEmpty()) {
                    mRelatedBlock.setVisibility(View.GONE);
                } else {
                    mGalleryAdapterWrapper.setAppendingEnabled(false);
                    mGalleryAdapterWrapper.notifyDataSetChanged();
                }

                if (mRelatedVideos.isEmpty()) {
                    mProgressBlock.setVisibility(View.GONE);
                }

                if (mRelatedProgressBar.getVisibility() == View.VISIBLE) {
                    mRelatedProgressBar.setVisibility(View.GONE);
                }
                if (mRelatedGallery.getVisibility() != View.VISIBLE) {
                    mRelatedGallery.setVisibility(View.VISIBLE);
                }
                break;
            // The pending comment is discarded.
            case POST_STREAM_COMMENT:
                dismissProgressDialog();
                mProcessingComment = null;
                mErrorHandler.handleError(exception);
                break;
            case DELETE_STREAM_COMMENT:
                dismissProgressDialog();
                mErrorHandler.handleError(exception);
                break;
            // Without a clip the screen can't show anything, so it closes after reporting.
            case VIDEO_BY_THREAD_ID:
                mErrorHandler.handleError(exception);
                finish();
                break;
            case POST_STREAM_LIKE:
            case POST_STREAM_UNLIKE:
                mLikeHelper.onRequestFailure(requestType, exception, requestParams);
                break;
            default:
                break;
        }
    }

    /**
     * pair.first is the total like count, which updates the clip and the like button, and
     * pair.second is the avatars to show. A null pair or empty user list hides the likes area.
     */
    private void showLikes(Pair<Integer, List<User>> likes) {
        List<User> users = null;
        if (likes != null) {
            users = likes.second;
            mVideo.setLikesCount(likes.first);
            updateLikeBtn();
        }
        mAvatarsPanel.setLikes(users);
        if (users != null && !users.isEmpty()) {
            setLikesVisibility(true);
        } else {
            setLikesVisibility(false);
        }
    }

    /**
     * LikeHelper callback after a like toggles. The button and avatar panel change to match, the
     * player fragment gets the new count and state, and the likes area is shown only while the
     * panel still holds likes.
     */
    @Override
    public void onUpdateLikeView(VideoClip item) {
        updateLikeBtn();
        if (mVideo.isLikedByMe()) {
            mAvatarsPanel.addMyLike();
        } else {
            mAvatarsPanel.removeMyLike();
        }
        if (mVideoFragment != null) mVideoFragment.likesChanged(mVideo.getLikesCount(), mVideo.isLikedByMe());

        if (mAvatarsPanel.hasLikes()) {
            setLikesVisibility(true);
        } else {
            setLikesVisibility(false);
        }
    }

    /**
     * At most one wait dialog at a time; it can't be cancelled, so the user waits for the response
     * that dismisses it.
     */
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new AlertDialogFragment.Builder()
                    .setWaitMessage(R.string.please_wait)
                    .setCancelable(false)
                    .create();
            mProgressDialog.show(getSupportFragmentManager(), PROGRESS_TAG);
        }
    }

    @Override
    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Positions at or past the end of mRelatedVideos are ignored. A tapped clip opens in a new
     * instance of this activity through the same "video_clip" extra.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        int itemCount = mRelatedVideos.size();
        if (i >= itemCount) {
            return;
        }
        VideoClip video = mRelatedVideos.get(i);
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra("video_clip", video);
        startActivity(intent);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // A null event, as with an IME action that has no key event, sends at once. So do the
        // search, done and send actions, or an Enter key-down, and the event is consumed.
        if (event == null || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_SEND || (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            sendComment();
            return true;
        }
        return false;
    }

    private void loadLikes() {
        // Unregistered users and clips with no likes get no request, and the likes area is hidden.
        if (!PrefUtils.isUnregUser() && mVideo.getLikesCount() > 0) {
            setLikesVisibility(true);
            Resources resources = getResources();
            int likeAvatarSize = resources.getDimensionPixelOffset(R.dimen.small_avatar);
            int margin = resources.getDimensionPixelOffset(R.dimen.margin);
            // as many avatars as fit into the shorter screen side
            int maxSide = Math.min(DeviceMetrics.displayWidth, DeviceMetrics.displayHeight);
            // Counts how many avatars fit across the shorter screen side: n avatars with n-1 gaps
            // need n*size + (n-1)*margin, giving (side+margin)/(size+margin). With 720px, 80px
            // avatars and 16px margins, 736/96 gives 7.
            int likesLimit = (maxSide + margin) / (likeAvatarSize + margin);
            mLikesTask = MyWorldServerManager.getInstance().likesShow(this, mVideo.getThreadId(), likesLimit, 0);
        } else {
            setLikesVisibility(false);
        }
    }

    /**
     * Like pressed inside the player fragment; same toggle as the header button.
     */
    @Override
    public void onLike() {
        mLikeHelper.onLike(mVideo);
    }

    /**
     * Comment pressed inside the player. Scroll detection is dropped, the write block is shown,
     * the list jumps to the end, then the orientation is flipped through switchOrientation, which
     * also sets the lock flags.
     */
    @Override
    public void onComment() {
        mListView.setOnScrollListener(null);
        mIsWriteCommentBlockShown = true;
        configWriteCommentBlockVisibility();
        mListView.setSelection(mListView.getCount());
        switchOrientation();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In landscape the player fragment handles keys first, and anything it does not consume
        // goes to the default handling.
        if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE && mVideoFragment != null
                && mVideoFragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onScroll(AbsListView absListView, int first, int visible, int total) {
        // Runs once: as soon as more than one row is visible, or the comments are EMPTY, the write
        // block is revealed and the listener detaches itself.
        if (visible > 1 || mCommentsAdapter.getState() == CommentsAdapter.AdapterState.EMPTY) {
            mListView.setOnScrollListener(null);
            mIsWriteCommentBlockShown = true;
            configWriteCommentBlockVisibility();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    private void configWriteCommentBlockVisibility() {
        // mVideo can still be null here, because configView runs from onCreate before a fetched
        // clip arrives.
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT && mIsWriteCommentBlockShown
                && mVideo != null && mVideo.isCommentable()) {
            mSpace.setVisibility(View.VISIBLE);
            mWriteCommentBlock.setVisibility(View.VISIBLE);
        } else {
            mSpace.setVisibility(View.GONE);
            mWriteCommentBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the likes area for whichever header variant was inflated: the block and its divider,
     * or the avatar panel and its more button.
     */
    private void setLikesVisibility(boolean visibility) {
        int visibilityFlag = visibility ? View.VISIBLE : View.GONE;
        if (mLikesBlock != null) {
            mLikesBlock.setVisibility(visibilityFlag);
            mLikesDivider.setVisibility(visibilityFlag);
        } else {
            mAvatarsPanel.setVisibility(visibilityFlag);
            mMoreLikesBtn.setVisibility(visibilityFlag);
        }
    }

    @Override
    protected int getContentLayoutResId() {
        // Layout the base activity inflates as this screen's content.
        return R.layout.ac_video_player;
    }

    @Override
    protected boolean isMenuEnabled() {
        // Keeps the base activity's side menu available; configView still disables it in
        // landscape.
        return true;
    }

    /**
     * Follows the device sensor and switches the requested orientation,
     * unless the user has locked it via {@link #switchOrientation()}.
     */
    private class OrientationManager extends OrientationEventListener {

        public OrientationManager(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Ignored when the sensor gives no reading, such as when the device lies flat.
            if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;

            // Orientation is in degrees, 0 to 359. Not tilted means within 30° of 0 or 180, held
            // upright in the natural orientation. Sideways means strictly within 30° of 90 or 270.
            // Readings such as 45° or 130° fall in neither band and change nothing, which keeps
            // the screen from flickering near the boundaries.
            boolean isTilted = orientation <= 330 && orientation >= 30 && (orientation <= 150 || orientation >= 210);
            boolean isSideways = (orientation > 240 && orientation < 300) || (orientation > 60 && orientation < 120);
            // Upright: the lock on the non-default side expires, and unless the user locked away
            // from default, the default orientation is requested if it is not current.
            if (!isTilted) {
                mIsNotDefaultLocked = false;
                if (mIsDefaultLocked) return;
                if (mCurrentOrientation != mDefaultOrientation) {
                    if (mDefaultOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                }
            } else if (isSideways) {
                // Sideways: the lock on the default side expires, and unless the user locked away
                // from the non-default side, the non-default orientation is requested if the
                // default is current.
                mIsDefaultLocked = false;
                if (mIsNotDefaultLocked) return;
                if (mCurrentOrientation == mDefaultOrientation) {
                    if (mDefaultOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                }
            }
        }
    }

}
