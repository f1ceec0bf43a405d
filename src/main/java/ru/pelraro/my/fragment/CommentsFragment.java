/*
 * Shows one feed event with its likes and a paged comment thread, and lets the user post comments,
 * reply to them and delete them. readParams, called from onCreate, takes the event from the
 * arguments or requests it by thread id. showData then adds the event and likes header views,
 * creates or reuses the adapter, and loads likes first when none are cached, starting the comment
 * load only after the likes response. Every server call reports back to this fragment, and
 * onRequestSuccess and onRequestFailure dispatch on RequestType. Posts and deletes each run
 * through a FIFO queue in which only the head request is in flight, and the progress dialog closes
 * only once both queues are empty.
 */
package ru.pelraro.my.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.android.volley.MyWorldResponseError;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.client.HttpResponseException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.GalleryActivity;
import ru.pelraro.my.activity.LikesActivity;
import ru.pelraro.my.activity.LikesPopupActivity;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.adapter.CommentsAdapter;
import ru.pelraro.my.adapter.CommentsAdapter.AdapterState;
import ru.pelraro.my.adapter.feed.EventDeletingListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.adapter.feed.creator.BaseFeedViewCreator;
import ru.pelraro.my.adapter.feed.creator.TitledViewCreator;
import ru.pelraro.my.adapter.feed.holder.BaseFeedViewHolder;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.fragment.gallery.BaseGalleryStrategy;
import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.ApplicationConfig;
import ru.pelraro.my.remote.model.Comment;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.Link;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.ui.LikesPanel;
import ru.pelraro.my.ui.widget.EditTextExt;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.DeviceMetrics;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.LikeHelper;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.ShareTool;
import ru.pelraro.my.util.UIUtils;
import ru.pelraro.my.util.UpdateableContent;
import ru.pelraro.my.util.data.Sync;

/**
 * One instance receives server callbacks, click, item-click, like, avatar and event-deletion
 * callbacks, so every handler reads and updates the same fields declared below.
 */
public class CommentsFragment extends BaseFeedFragment implements AsyncRequestListener, EventDeletingListener,
        View.OnClickListener, AdapterView.OnItemClickListener, LikeHelper.LikeListener<FeedEvent>,
        ErrorHandler.ResponseErrorHandler, AlertDialogFragment.AlertDialogFragmentClickListener,
        LikesPanel.OnAvatarClickListener {
    
    private static final String TAG = CommentsFragment.class.getSimpleName();

    /**
     * Only records a share statistic for event content and returns true. Being static, the
     * listener holds no reference to any fragment instance.
     */
    private static ShareActionProvider.OnShareTargetSelectedListener shareListener = new ShareActionProvider.OnShareTargetSelectedListener() {
        @Override
        public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
            ShareTool.sendCreateStats(ShareTool.ContentType.EVENT);
            return true;
        }
    };
    
    /**
     * Loaded comments with the oldest at index 0 and the newest at the end. Older pages are
     * inserted at the front, and new posts are appended at the end. The same list object is handed
     * to CommentsAdapter, so changes here show after notifyDataSetChanged.
     */
    private List<Comment> mComments = new ArrayList<Comment>();
    private FeedEvent mEvent;

    /**
     * Created in initAdapter, or taken from the list when the list already holds a
     * CommentsAdapter.
     */
    private CommentsAdapter mAdapter;
    /**
     * Handle of the in-flight GET_COMMENTS_LAST request. It is cancelled whenever a post or delete
     * starts.
     */
    private AsyncRequestTask mRefreshTask;
    private AsyncRequestTask mAppendTask;
    
    private EditTextExt mCommentView;
    private ImageButton mSendCommentBtn;
    private View mCommentsPanel;

    /**
     * Comments waiting to be posted. The head is the one currently sent, and each completion,
     * whether it succeeds or fails, removes the head and sends the next.
     */
    private List<Comment> mCommentsQueue = new LinkedList<Comment>();
    /**
     * Comments waiting for deletion, handled head-first like the posting queue. The progress
     * dialog is dismissed only when this queue and the posting queue are both empty.
     */
    private LinkedList<Comment> mCommentsToDeleteQueue = new LinkedList<Comment>();
    
    /**
     * State saved by onDestroyView itself. onViewCreated uses it when the framework passes no
     * bundle on a view rebuild of this retained fragment.
     */
    private Bundle mInstanceState;
    /**
     * Taken from the "do_first_scroll" argument and cleared when state is restored. While true,
     * the first loaded page scrolls the list to the newest comment.
     */
    private boolean mDoFirstScroll = true;
    /**
     * Stays true until the first comments page has been handled. Together with mDoFirstScroll it
     * decides whether a load scrolls the list.
     */
    private boolean mIsFirstPage = true;

    private User mCurrentUser;

    private LikesPanel mAvatarsView;
    private ViewGroup mLikesContainer;
    private View mLikesHeader;
    private View mEventHeader;
    private MenuItem mShareMenuItem;
    private AsyncRequestTask mLikesTask;
    private View mFullScreenProgressView;

    private BaseFeedViewHolder mEventViewHolder;
    private TitledViewCreator mFeedViewCreator;
    
    private static final String STATE_IS_LANDSCAPE = null;
    private static final String STATE_COMMENTS = "state_comments";
    private static final String STATE_LIKES = "state_likes";
    private static final String STATE_ADAPTER_STATE = "state_adapter_state";
    private static final String STATE_APPENDING = "state_appending";
    private static final String STATE_SCROLL_Y = "state_scroll_y";
    private static final String STATE_REPLYING_TO_COMMENT = "replied_comment";
    private static final String STATE_REPLYING_TO_NAME = "replied_name";

    private boolean mIsLandscape;
    /**
     * Distance the list was scrolled past its top. It is updated only while the first list item is
     * visible, and saved under STATE_SCROLL_Y.
     */
    private int mListScrollY;
    /**
     * From the "hide_event" argument. When true, no event header or footer is added, and
     * bindCommentsAndLikes does nothing.
     */
    private boolean mHideEvent;

    /**
     * Page size for both the newest-comments and the older-comments requests.
     */
    private static final int COMMENTS_LIMIT = 20;

    /**
     * Comment being replied to, along with the "Full Name, " prefix placed at the start of the
     * input. The selection listener, the text watcher and sendComment all assume the input text
     * begins with mReplyingToName while it is non-null.
     */
    private Comment mReplyingToComment;
    private String mReplyingToName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its fields survive activity recreation. That is why onDestroyView keeps
        // its own state bundle and onViewCreated rebuilds views from existing data.
        setRetainInstance(true);
        
        readParams();
        
        // Restoring from a saved bundle replaces the comment list with the saved one. Likes are
        // saved only when non-empty, so a missing key leaves likes null, and showData then reloads
        // them.
        if (savedInstanceState != null) {
            mComments = savedInstanceState.getParcelableArrayList(STATE_COMMENTS);
            if (mEvent != null) {
                mEvent.likes = savedInstanceState.getParcelableArrayList(STATE_LIKES);
            }

            // A restored screen keeps its position instead of jumping to the newest comment.
            mDoFirstScroll = false;
            mReplyingToComment = savedInstanceState.getParcelable(STATE_REPLYING_TO_COMMENT);
            mReplyingToName = savedInstanceState.getString(STATE_REPLYING_TO_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fr_comments, container, false);
        mSendCommentBtn = (ImageButton)v.findViewById(R.id.send_comment_btn);
        mSendCommentBtn.setOnClickListener(this);
        // Stays disabled until the text watcher sees non-empty input.
        mSendCommentBtn.setEnabled(false);
        mCommentView = (EditTextExt)v.findViewById(R.id.enter_comment);
        mCommentView.addTextChangedListener(mCommentTextWatcher);
        // Keeps the caret out of the reply prefix. With the prefix "Ann Lee, " (length 9), tapping
        // at offset 3 gives selStart 3 < 9, so the whole prefix 0..9 becomes selected.
        mCommentView.setOnSelectionChangedListener(new EditTextExt.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(View v, int selStart, int selEnd) {
                String replyingToName = mReplyingToName;
                if (replyingToName == null) {
                    return;
                }
                
                int nameLength = replyingToName.length();
                
                // Exempting the exact selection (0, nameLength) stops the setSelection call below
                // from re-triggering this listener in a loop.
                if (selStart < nameLength
                        && (selStart != 0 || selEnd != replyingToName.length())) {
                    mCommentView.setSelection(0, nameLength);
                }
            }
        });
        mCommentView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // send on any action without a key event, on search/done/send, or on enter key down
                if (event != null && actionId != EditorInfo.IME_ACTION_SEARCH
                        && actionId != EditorInfo.IME_ACTION_DONE
                        && actionId != EditorInfo.IME_ACTION_SEND
                        && (event.getAction() != KeyEvent.ACTION_DOWN
                                || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                    // Any other key event is left unhandled, so the edit box processes it
                    // normally.
                    return false;
                }

                // Unregistered users see a popup instead of posting. This path and the send button
                // in onClick behave the same way.
                if (PrefUtils.isUnregUser()) {
                    UnregPopupActivity.show(getActivity(), R.string.unreg_popup_post_comment);
                } else {
                    sendComment();
                }
                return true;
            }
        });

        // Full-screen progress shown by loadLikes and hidden in processLikesResponse.
        mFullScreenProgressView = v.findViewById(R.id.progress);
        mCommentsPanel = v.findViewById(R.id.comment_panel);
        
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DebugLog.v(TAG, "onViewCreated");
        // Because the fragment is retained, a rebuilt view may arrive with no bundle. The bundle
        // written in onDestroyView is used instead.
        if (savedInstanceState == null) {
            savedInstanceState = mInstanceState;
        }
        
        // Rebuilds headers and the adapter for the new list. Without an event yet, this waits for
        // the GET_THREAD_BY_ID or MICROPOST_GET response, which calls showData itself.
        if (mEvent != null) {
            showData();
            initLikeHelper();
        }
        
        // Restored comments: the tasks were cancelled in onDestroyView, so both in-progress flags
        // are reset before the saved adapter state is applied.
        if (mComments != null && mComments.size() > 0) {
            // comments were restored
            isRefreshing = false;
            isAppending = false;
            if (savedInstanceState != null) {
                // The adapter state was saved as an enum ordinal. A missing key reads as 0 and
                // therefore maps to the first constant.
                CommentsAdapter.AdapterState adapterState = CommentsAdapter.AdapterState.values()[savedInstanceState.getInt(STATE_ADAPTER_STATE)];
                mAdapter.setState(adapterState);
                
                // Defaults to true, so appending stays available when the flag was never saved.
                boolean isAppendingEnabled = savedInstanceState.getBoolean(STATE_APPENDING, true);
                getAdapterWrapper().setAppendingEnabled(isAppendingEnabled);
                appendComplete(isAppendingEnabled);
            }
            
            mAdapter.notifyDataSetChanged();
        }

        if (savedInstanceState != null) {
            // repair list scroll
            boolean wasLandscape = savedInstanceState.getBoolean(STATE_IS_LANDSCAPE);
            // Scroll is restored only when the orientation changed, scaled by width/height. For
            // example, with width 1080, height 1920 and a saved 800 px, 800 * 0.5625 = 450. With
            // the same orientation newScrollY stays 0 and nothing is scheduled.
            boolean isLandscape = UIUtils.isLandscape();
            float scrollY = savedInstanceState.getInt(STATE_SCROLL_Y);

            float ratio = (float)DeviceMetrics.displayWidth / DeviceMetrics.displayHeight;
            float newScrollY = 0;
            if ((wasLandscape && !isLandscape) || (!wasLandscape && isLandscape)) {
                newScrollY = scrollY * ratio;
            }
            
            final ListView lv = getListView();
            final int scroll = (int)newScrollY;
            if (scroll > 0) {
                // Runs 200 ms later on the list's queue and places list position 1 at the computed
                // offset from the top.
                lv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lv.setSelectionFromTop(1, scroll);
                    }
                }, 200);
            }
        }
        
        // Called last so the superclass receives the possibly substituted bundle.
        super.onViewCreated(view, savedInstanceState);
    }
    
    @Override
    public void onDestroyView() {
        // Snapshots state while the ListView still exists, because onSaveInstanceState reads its
        // scroll position.
        mInstanceState = new Bundle();
        onSaveInstanceState(mInstanceState);

        isRefreshing = false;
        isAppending = false;

        // Pending tasks are cancelled without interruption and their handles dropped. The flags
        // above are cleared so a rebuilt view can start new requests.
        if (mRefreshTask != null) {
            mRefreshTask.cancel(false);
            mRefreshTask = null;
        }

        if (mAppendTask != null) {
            mAppendTask.cancel(false);
            mAppendTask = null;
        }

        if (mLikesTask != null) {
            mLikesTask.cancel(false);
            mLikesTask = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Routes response error codes to getErrorMessage for a comment-specific message.
        mErrorHandler.setResponseErrorHandler(this);
        getListView().setOnItemClickListener(this);
        mEventDeletingTool.setErrorHandler(mErrorHandler);
    }

    /**
     * Writes the same keys that onCreate and onViewCreated read back. It is also called directly
     * from onDestroyView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getAdapterWrapper() != null) {
            outState.putBoolean(STATE_APPENDING, getAdapterWrapper().isAppendingEnabled());
        }
        // The cast holds because mComments is always created as an ArrayList or restored from a
        // parcelable ArrayList.
        outState.putParcelableArrayList(STATE_COMMENTS, (ArrayList<Comment>) mComments);
        // Likes are saved only when non-empty. An absent key restores as null, which makes
        // showData request likes again.
        if (mEvent != null && mEvent.likes != null && !mEvent.likes.isEmpty()) {
            outState.putParcelableArrayList(STATE_LIKES, new ArrayList<>(mEvent.likes));
        }
        
        // save scroll Y
        ListView lv = getListView();
        // The offset is measured only when the first list item is visible. For example, a first
        // child with top -120 gives 120. Otherwise the previously stored value is kept.
        if (lv.getFirstVisiblePosition() == 0) {
            View v = lv.getChildAt(0);
            if (v != null) {
                mListScrollY = -v.getTop();
            }
        }
        
        if (mAdapter != null) {
            outState.putInt(STATE_ADAPTER_STATE, mAdapter.getState().ordinal());
        } else {
            // Without an adapter, LOADING is saved, so restoration later takes the first-load
            // path.
            outState.putInt(STATE_ADAPTER_STATE, CommentsAdapter.AdapterState.LOADING.ordinal());
        }

        outState.putInt(STATE_SCROLL_Y, mListScrollY);
        outState.putBoolean(STATE_IS_LANDSCAPE, mIsLandscape);
        outState.putParcelable(STATE_REPLYING_TO_COMMENT, mReplyingToComment);
        outState.putString(STATE_REPLYING_TO_NAME, mReplyingToName);
    }

    @Override
    protected void initLikeHelper() {
        // Created once and reused across view rebuilds of the retained fragment.
        if (mLikeHelper == null) {
            mLikeHelper = new LikeHelper<FeedEvent>(mEvent, this, getActivity(), this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The current orientation is saved under STATE_IS_LANDSCAPE, so onViewCreated can detect a
        // rotation.
        boolean isLandscape = UIUtils.isLandscape();
        mIsLandscape = isLandscape;
        
        // Rebuilds the options menu so the share item reflects the current event.
        getActivity().invalidateOptionsMenu();
    }

    private void showData() {
        // event with an attached link
        if (mEvent.type == FeedEvent.TYPE_POST_LINK) {
            // For link posts the link URL becomes clickUrl, which makes onCreateOptionsMenu show
            // the share item.
            Link link = mEvent.attachedLink;
            if (link != null && !TextUtils.isEmpty(link.url)) {
                mEvent.clickUrl = link.url;
            }
        }
        getActivity().invalidateOptionsMenu();
        
        if (!mHideEvent) {
            mEventHeader = buildEventView();
            if (mEventHeader != null) {
                // Headers and the footer are added as non-selectable. The footer exists only
                // together with the event header.
                getListView().addHeaderView(mEventHeader, null, false);
            }
            getListView().addFooterView(buildFooter(), null, false);
        }
        
        // The likes container is always added, after the event header, so it sits directly below
        // it. It stays empty when no likes header is built.
        addLikesContainer();

        // A likes header exists when there are likes or the event can be liked, so the user has
        // somewhere to add the first like.
        if (mEvent.likesCount > 0 || mEvent.isLikeable) {
            // create likes header with avatars or "add to liked" text
            mLikesHeader = buildLikesHeader();
            mLikesContainer.addView(mLikesHeader);
        }
        
        // Headers are added first, and then the adapter is created or reused for the list.
        initAdapter();
        mAdapter.getMoreCommentsBtn().setEnabled(true);
        // When likes were never loaded, loadLikes runs and processLikesResponse starts the comment
        // load afterwards. Otherwise cached likes are shown and comments load at once.
        if (mLikesHeader != null && mEvent.likesCount > 0) {
            mLikesHeader.setVisibility(View.VISIBLE);

            // will load comments after load likes (only if it is first time)
            if (mEvent.likes == null) {
                loadLikes();
            } else {
                addLikes();
                loadComments();
            }
        } else {
            loadComments();
        }

        // Non-commentable events make the adapter read-only and hide the input panel.
        if (!mEvent.isCommentable) {
            mAdapter.setReadOnly(true);
            mCommentsPanel.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void initAdapter() {
        // try find existing adapter
        ListAdapter adapter = getListAdapter();
        // ListView wraps adapters in a HeaderViewListAdapter once headers or footers exist, so the
        // wrapped adapter is checked for an existing CommentsAdapter.
        if (adapter != null) {
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
            }
            if (adapter instanceof CommentsAdapter) {
                mAdapter = (CommentsAdapter) adapter;
                return;
            }
        }
        
        // The adapter shares mComments. The answer callback starts a reply by prefilling the input
        // with the author's name.
        mAdapter = new CommentsAdapter(getListView(), mComments, new CommentsAdapter.OnAnswerCommentListener() {
            @Override
            public void answer(Comment comment) {
                // Reply fields are cleared before setText, so the text watcher fired by setText
                // does not compare the new text with an old prefix. They are set again afterwards.
                mReplyingToComment = null;
                mReplyingToName = null;
                String replyingToName = comment.user.fullName + ", ";
                mCommentView.setText(replyingToName);
                mCommentView.setSelection(replyingToName.length());
                mReplyingToComment = comment;
                mReplyingToName = replyingToName;
                mCommentView.requestFocus();
                showKeyboard();
            }
        }, R.layout.item_comment_card, R.layout.item_more_comments);
        mAdapter.setMoreCommentsClickListener(this);
        setListAdapter(mAdapter);
    }

    private void loadComments() {
        // Runs only on a first load, with an empty list and the adapter still LOADING. isAppending
        // is reset so startAppendRequest is not blocked.
        if (mComments.isEmpty() && mAdapter.getState() == AdapterState.LOADING) {
            isAppending = false;
            if (mEvent.canReadComments) {
                startAppendRequest();
            } else {
                // Unreadable comments show a DISABLED state for audio events and EMPTY for every
                // other type.
                if (mEvent.type == FeedEvent.TYPE_AUDIO) {
                    mAdapter.setState(AdapterState.DISABLED);
                } else {
                    mAdapter.setState(AdapterState.EMPTY);
                }
            }
        }
    }

    private void addLikesContainer() {
        // add likes container
        mLikesContainer = new FrameLayout(getActivity());
        // List headers need AbsListView layout params.
        mLikesContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        getListView().addHeaderView(mLikesContainer, null, false);
    }

    private void loadLikes() {
        // The progress view stays visible until processLikesResponse hides it.
        mFullScreenProgressView.setVisibility(View.VISIBLE);

        if (mAvatarsView != null) {
            // Requests enough likes to fill the avatar row, starting at offset 0.
            int maxAvatars = calculateMaxVisibleLikes();
            ServerManager sm = MyWorldServerManager.getInstance();
            sm.likesShow(this, mEvent.threadId, maxAvatars, 0);
        }
    }

    private int calculateMaxVisibleLikes() {
        // Uses the longer screen side so the count suffices in either orientation. For example,
        // 1920 px with a 96 px avatar and 8 px margin gives 1920 / 104 = 18, plus 3 = 21. Tablets
        // first subtract the side menu width.
        int likesWidth = Math.max(DeviceMetrics.displayWidth, DeviceMetrics.displayHeight);
        if (UIUtils.isTablet()) {
            likesWidth -= getResources().getDimensionPixelOffset(R.dimen.menu_width);
        }
        
        Resources res = getResources();
        int smallAva = res.getDimensionPixelOffset(R.dimen.small_avatar);
        int margin = res.getDimensionPixelOffset(R.dimen.margin);
        int visibleLikes = likesWidth / (smallAva + margin);
        visibleLikes += 3;
        return visibleLikes;
    }

    private void addLikes() {
        if (mLikesHeader != null) {
            // The header is hidden when likes are null, which also signals a load error, or empty.
            if (mEvent.likes == null || mEvent.likes.isEmpty()) {
                mLikesHeader.setVisibility(View.GONE);
            } else {
                mLikesHeader.setVisibility(View.VISIBLE);
            }
            mAvatarsView.setLikes(mEvent.likes);
        }
    }

    private View buildEventView() {
        // The view creator is built once in detailed mode and reused for later rebinds.
        if (mFeedViewCreator == null) {
            FeedOptions options = new FeedOptions();
            options.isDetailed = true;
            mFeedViewCreator = (TitledViewCreator) BaseFeedViewCreator.newCreator(getActivity(), mEvent, options, this);
        }
    
        View eventView = mFeedViewCreator.buildView(mEvent);
        mFeedViewCreator.bindData(eventView, mEvent);
        // The holder stored as the view tag is kept for bindCommentsAndLikes.
        mEventViewHolder = (BaseFeedViewHolder) eventView.getTag();
        if (!mEvent.isCommentable) {
            if (mEventViewHolder.commentBtn != null) {
                mEventViewHolder.commentBtn.setVisibility(View.GONE);
            }
        }
        return eventView;
    }

    private View buildLikesHeader() {
        View v = View.inflate(getActivity(), R.layout.header_likes, null);
        mAvatarsView = (LikesPanel)v.findViewById(R.id.avatars);
        // Avatar taps go to onAvatarClick, and taps elsewhere on the header go to onClick.
        mAvatarsView.setOnAvatarClickListener(this);
        
        v.setOnClickListener(this);
        return v;
    }

    private View buildFooter() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.footer_comments, null);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.comments_context, menu);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fr_comments, menu);
        mShareMenuItem = menu.findItem(R.id.menu_share);
        if (mEvent != null && !TextUtils.isEmpty(mEvent.clickUrl)) {
            mShareMenuItem.setVisible(true);

            ShareActionProvider provider = (ShareActionProvider) mShareMenuItem.getActionProvider();
            provider.setOnShareTargetSelectedListener(shareListener);
            Intent intent = ShareTool.getEventShareIntent(getActivity(), mEvent, null);
            provider.setShareIntent(intent);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_comment) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Context menu positions count header views, so they are subtracted to get an adapter
            // index.
            int position = info.position - getListView().getHeaderViewsCount();

            Comment comment = (Comment) mAdapter.getItem(position);
            if (comment != null) {
                showProgressDialog();
                mCommentsToDeleteQueue.add(comment);
                // The request starts only when this comment is the sole queue entry. Otherwise the
                // completion handlers reach it in order.
                if (mCommentsToDeleteQueue.size() == 1) {
                    deleteComment(comment);
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    private void readParams() {
        Bundle args = getArguments();
        
        // Arguments must be present. "hide_event" and "do_first_scroll" default to showing the
        // event and scrolling.
        mHideEvent = args.getBoolean("hide_event", false);
        mDoFirstScroll = args.getBoolean("do_first_scroll", true);

        mEvent = args.getParcelable("event");
        // Without an event object, the event is fetched by "thread_id" and displayed when the
        // response arrives. Without a thread id, nothing is requested.
        if (mEvent == null) {
            String id = args.getString("thread_id");
            if (!TextUtils.isEmpty(id)) {
                showProgressDialog();
                MyWorldServerManager.getInstance().streamByThreadId(this, id);
            }
        } else {
            // Pending attachments are fetched. GET_ATTACHMENTS then merges them and rebinds the
            // event header.
            if (mEvent.hasPendingAttachments()) {
                showProgressDialog();
                MyWorldServerManager.getInstance().getAttachments(this, mEvent.huid, null);
            }
        }
    }

    @Override
    public void onRefresh(boolean invalidateCache) {
        // Ignored while a refresh is running. The flag is cleared by the response handlers or by
        // the queue handlers before they restart a refresh.
        if (isRefreshing) {
            return;
        }
        
        isRefreshing = true;
        
        // A refresh replaces the list with the newest COMMENTS_LIMIT comments, so a pending
        // older-page request is cancelled.
        if (mAppendTask != null) {
            mAppendTask.cancel(false);
            mAppendTask = null;
        }

        if (mEvent != null) {
            ServerManager sm = MyWorldServerManager.getInstance();
            if (mEvent.hasPendingAttachments()) {
                sm.getAttachments(this, mEvent.huid, null);
            }
            mRefreshTask = sm.streamGetCommentsLast(this, mEvent.threadId, COMMENTS_LIMIT);
        }
        // The "more comments" button stays disabled until GET_COMMENTS_LAST succeeds.
        if (mAdapter != null) {
            mAdapter.getMoreCommentsBtn().setEnabled(false);
        }
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        if (!isAppending) {
            startAppendRequest();
        }

    }

    private void startAppendRequest() {
        if (!isAppending) {
            isAppending = true;
            
            String lastId = null;
            // The oldest loaded comment's id anchors the older-page request. An empty list sends
            // null.
            if (mComments != null && !mComments.isEmpty()) {
                Comment comment = mComments.get(0);
                lastId = comment.id;
            }
            // The success handler treats a response without an "after_id" parameter as a first
            // page that replaces the list.
            mAppendTask = MyWorldServerManager.getInstance().streamGetCommentsPrevious(this,
                    mEvent.threadId, COMMENTS_LIMIT, lastId, 0);
        }
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception exception, TreeMap<String, String> parameters) {
        DebugLog.printStackTrace(exception);
        if (!isAdded()) {
            return;
        }
        // Stays 0 unless the failure is an HTTP response error with a status code.
        int statusCode = 0;
        if (exception instanceof HttpResponseException) {
            statusCode = ((HttpResponseException)exception).getStatusCode();
        }

        super.onRequestFailure(requestType, exception, parameters);
        
        switch (requestType) {
            case GET_COMMENTS_LAST:
                mRefreshTask = null;

                // Ends the pull-to-refresh indicator, and both in-progress flags are then cleared.
                refreshComplete();
                
                isRefreshing = false;
                isAppending = false;
                mErrorHandler.handleError(exception);
                break;
                
            case GET_COMMENTS_PREVIOUS:
                isAppending = false;
                // Access denied shows the FORBIDDEN state. Any other failure shows EMPTY or
                // ALL_COMMENTS, so the "more" control is no longer offered.
                if (statusCode == MyWorldResponseError.ACCESS_DENIED) { // forbidden
                    mAdapter.setState(AdapterState.FORBIDDEN);
                } else {
                    if (mComments.isEmpty()) {
                        mAdapter.setState(AdapterState.EMPTY);
                    } else {
                        mAdapter.setState(AdapterState.ALL_COMMENTS);
                    }
                }
                mAdapter.notifyDataSetChanged();
                mErrorHandler.handleError(exception);
                break;
                
            case POST_STREAM_COMMENT:
                // A failed post still leaves the queue, so later comments are sent.
                mCommentsQueue.remove(0);
                if (!mCommentsQueue.isEmpty()) {
                    Comment c = mCommentsQueue.get(0);
                    sendNewComment(c.text, c.rt);
                } else if (mCommentsToDeleteQueue.isEmpty()) {
                    dismissProgressDialog();
                    // Posting and deleting cancel the refresh task, so a refresh is rerun once
                    // both queues are empty and the pull indicator is still showing. isRefreshing
                    // is cleared first so the onRefresh guard passes.
                    if (getPullToRefreshLayout().isRefreshing()) {
                        isRefreshing = false;
                        onRefresh(false);
                    }
                }
                mErrorHandler.handleError(exception);
                break;
                
            case DELETE_STREAM_COMMENT:
                // Mirrors the posting branch: the failed delete is dropped and the next one
                // starts.
                mCommentsToDeleteQueue.remove();
                if (!mCommentsToDeleteQueue.isEmpty()) {
                    deleteComment(mCommentsToDeleteQueue.element());
                } else if (mCommentsQueue.isEmpty()) {
                    dismissProgressDialog();
                    if (getPullToRefreshLayout().isRefreshing()) {
                        isRefreshing = false;
                        onRefresh(false);
                    }
                }
                mErrorHandler.handleError(exception);
                break;

            case LIKES_SHOW:
                // Failure clears likes but still lets processLikesResponse start the comment load.
                processLikesResponse(false, null, exception, parameters);
                break;

            case MICROPOST_GET:
            case GET_THREAD_BY_ID:
                dismissProgressDialog();
                DebugLog.e(TAG, "Micropost get request failed", exception);
                mErrorHandler.handleError(exception);
                break;
            case GET_ATTACHMENTS:
                // Only the dialog opened for attachments is closed. The event keeps its pending
                // attachments.
                dismissProgressDialog(); // and c'est tout
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object result, TreeMap<String, String> parameters) {
        super.onRequestSuccess(requestType, result, parameters);
        
        switch (requestType) {
            case GET_COMMENTS_LAST:
                if (!isAdded()) {
                    return;
                }
                
                mRefreshTask = null;
            
                // The result pairs the server's total comment count with the page of comments.
                @SuppressWarnings("unchecked")
                Pair<Integer, List<Comment>> response = (Pair<Integer, List<Comment>>) result;
                int totalComments = response.first;
                List<Comment> comments = response.second;
                // The newest page replaces the list. For example, total 35 with 20 returned gives
                // COMMENTS, which keeps the "more" control. 20 of 20 gives ALL_COMMENTS.
                mComments.clear();
                if (comments != null && !comments.isEmpty()) {
                    mComments.addAll(comments);
                    if (mComments.size() < totalComments) {
                        mAdapter.setState(AdapterState.COMMENTS);
                    } else {
                        mAdapter.setState(AdapterState.ALL_COMMENTS);
                    }
                } else {
                    mAdapter.setState(AdapterState.EMPTY);
                }
                mAdapter.getMoreCommentsBtn().setEnabled(true);

                isRefreshing = false;
                isAppending = false;
                mAdapter.notifyDataSetChanged();
                refreshComplete();
                // Scrolls to the last list position unless this is a first page with first-scroll
                // disabled. mIsFirstPage is cleared only when the scroll happens.
                if (!mIsFirstPage || mDoFirstScroll) {
                    getListView().setSelection(mAdapter.getCount() - 1);
                    mIsFirstPage = false;
                }
                break;

            case GET_COMMENTS_PREVIOUS:
                if (!isAdded()) {
                    return;
                }
                int selection = -1;
                // Same pair layout as for the newest page: the total count, then the older
                // comments.
                @SuppressWarnings("unchecked")
                Pair<Integer, List<Comment>> previousResponse = (Pair<Integer, List<Comment>>) result;
                int totalComms = previousResponse.first;
                if (previousResponse.second != null
                        && !previousResponse.second.isEmpty()) {
                    List<Comment> previousComments = previousResponse.second;
                    // Without "after_id", the response is a first page and replaces the list.
                    // Otherwise the older comments go in front, keeping oldest-first order.
                    final String requestedIdParameter = parameters.get("after_id");
                    // without after_id the response replaces the current list
                    if (requestedIdParameter == null) {
                        mComments.clear();
                    }
                    mComments.addAll(0, previousComments);
                    // For example, 15 loaded plus 20 older with a total of 50 gives 35 < 50, so
                    // COMMENTS.
                    if (mComments.size() < totalComms) {
                        mAdapter.setState(AdapterState.COMMENTS);
                    } else {
                        mAdapter.setState(AdapterState.ALL_COMMENTS);
                    }

                    // Selecting the position equal to the number of added comments moves the view
                    // near the comment that was previously at the top.
                    selection = previousComments.size();
                } else {
                    if (mComments != null && !mComments.isEmpty()) {
                        mAdapter.setState(AdapterState.ALL_COMMENTS);
                    } else {
                        mAdapter.setState(AdapterState.EMPTY);
                    }
                }
                isAppending = false;
                mAdapter.notifyDataSetChanged();
                if (selection > 0 && (!mIsFirstPage || mDoFirstScroll)) {
                    getListView().setSelection(selection);
                }
                
                // Cleared after any older-page response, including an empty one.
                mIsFirstPage = false;
                break;
                
            case POST_STREAM_COMMENT:
                if (!isAdded()) {
                    return;
                }
                String commentId = (String) result;
                // The result is the new comment id. The head comment is taken off the queue before
                // the next is sent.
                Comment comment = mCommentsQueue.remove(0);
                
                // send the next queued comment, if any
                if (!mCommentsQueue.isEmpty()) {
                    Comment c = mCommentsQueue.get(0);
                    sendNewComment(c.text, c.rt);
                } else if (mCommentsToDeleteQueue.isEmpty()) {
                    dismissProgressDialog();
                    if (getPullToRefreshLayout().isRefreshing()) {
                        isRefreshing = false;
                        onRefresh(false);
                    }
                }

                // Only a returned id adds the local comment, now carrying the server id, to the
                // end of the list. The event's count and the header counters are then updated.
                if (commentId != null && comment != null) {
                    comment.id = commentId;

                    mComments.add(comment);
                    ++mEvent.commentsCount;
                    Sync.logComment(mEvent.threadId, mEvent.commentsCount);
                    bindCommentsAndLikes(mEvent);
                    // The first comment on an empty thread switches the adapter out of EMPTY so
                    // the list shows it.
                    if (mAdapter.getState() == AdapterState.EMPTY) {
                        mAdapter.setState(AdapterState.ALL_COMMENTS);
                    }
                    // Scrolls to the last list position.
                    mAdapter.notifyDataSetChanged();
                    // scroll to last item (before footer)
                    setSelection(getListView().getCount() - 1);
                }
                break;

            case DELETE_STREAM_COMMENT:
                if (!isAdded()) {
                    return;
                }
                Boolean success = (Boolean) result;

                // A null result counts as a failed deletion.
                if (success == null) {
                    success = false;
                }

                // The head is removed whatever the outcome, and the next queued deletion starts.
                Comment deletedComment = mCommentsToDeleteQueue.remove();
                
                if (!mCommentsToDeleteQueue.isEmpty()) {
                    Comment c = mCommentsToDeleteQueue.element();
                    deleteComment(c);
                } else if (mCommentsQueue.isEmpty()) {
                    dismissProgressDialog();
                    if (getPullToRefreshLayout().isRefreshing()) {
                        isRefreshing = false;
                        onRefresh(false);
                    }
                }
                // The count is decremented and the adapter is asked to remove the comment only on
                // success. An emptied list shows EMPTY.
                if (success && deletedComment != null) {
                    --mEvent.commentsCount;
                    mAdapter.removeComment(deletedComment);
                    Sync.logComment(mEvent.threadId, mEvent.commentsCount);
                    bindCommentsAndLikes(mEvent);
                    
                    if (mComments.isEmpty()) {
                        mAdapter.setState(AdapterState.EMPTY);
                    }
                }
                break;

            case LIKES_SHOW:
                if (!isAdded()) {
                    return;
                }
                processLikesResponse(true, result, null, parameters);
                break;

            case MICROPOST_GET:
            case GET_THREAD_BY_ID:
                if (!isAdded()) {
                    return;
                }
                // The first returned event is displayed. An empty list leaves the screen without
                // an event.
                dismissProgressDialog();
                List<FeedEvent> list = (List<FeedEvent>) result;
                if (!list.isEmpty()) {
                    mEvent = list.get(0);
                    showData();
                    initLikeHelper();
                } else {
                    DebugLog.e(TAG, "such event doesn't exist, or server error");
                }
                break;
            case GET_ATTACHMENTS:
                // Merges the loaded attachments into the event and redraws the event header.
                FeedEvent event = (FeedEvent) result;
                mEvent.onPendingAttachesLoaded(event);
                if (mFeedViewCreator != null) {
                    mFeedViewCreator.bindData(mEventHeader, mEvent);
                }
                dismissProgressDialog();
                break;
        }
    }

    private void processLikesResponse(boolean success, Object resp, Exception err, TreeMap<String, String> parameters) {
        // The likes pair holds the total count first and the likes list second. The event header
        // counters are rebound only when the header was built.
        if (success && resp != null) {
            Pair<?, ?> response = (Pair<?, ?>) resp;
            mEvent.likes = (List) response.second;
            mEvent.likesCount = (Integer) response.first;

            if (mFeedViewCreator != null) {
                bindCommentsAndLikes(mEvent);
            }
        } else {
            // likes = null === error
            mEvent.likes = null;
        }
        // addLikes shows or hides the likes header depending on the outcome.
        addLikes();
        
        mFullScreenProgressView.setVisibility(View.GONE);
        
        // start loading comments only if there are some weren't loaded
        if (mComments.isEmpty() && mAdapter.getState() == AdapterState.LOADING) {
            // Continues the comment load deferred by showData when likes had to be fetched first.
            isAppending = false;
            startAppendRequest();
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object result,
            TreeMap<String, String> parameters) {
        // Cached data fills the list only when nothing is loaded yet and comments are readable.
        // Unlike network results, the cached result is a plain list, and it is shown as
        // ALL_COMMENTS.
        if (result != null) {
            if (mComments == null || mComments.isEmpty()) {
                if (mEvent.canReadComments) {
                    if (requestType == RequestType.GET_COMMENTS_LAST
                            || requestType == RequestType.GET_COMMENTS_PREVIOUS) {
                        @SuppressWarnings("unchecked")
                        List<Comment> comments = (List<Comment>) result;
                        if (!comments.isEmpty()) {
                            if (mComments == null) {
                                mComments = new ArrayList<Comment>();
                            }
        
                            mComments.addAll(comments);
        
                            mAdapter.setState(AdapterState.ALL_COMMENTS);
                            getAdapterWrapper().notifyDataSetChanged();
        
                            if (mDoFirstScroll) {
                                // Selecting the position equal to the comment count moves the view
                                // to the newest cached comment.
                                getListView().setSelection(mComments.size());
                            }
                        }
                    }
                }
            }
        }
    }

    private void sendNewComment(String text, String referTo) {
        if (mEvent != null) {
            // The refresh task is cancelled before posting. The completion handlers restart a
            // refresh if the pull indicator is still showing.
            if (mRefreshTask != null) {
                mRefreshTask.cancel(false);
                mRefreshTask = null;
            }
            MyWorldServerManager.getInstance().streamComment(this, mEvent.threadId, text, referTo);
        }
    }

    private void deleteComment(Comment comment) {
        // Same cancellation rule as for posting.
        if (mRefreshTask != null) {
            mRefreshTask.cancel(false);
            mRefreshTask = null;
        }
        MyWorldServerManager.getInstance().streamDeleteComment(this, mEvent.threadId, comment);
    }

    public void sendComment() {
        String replyToName = mReplyingToName;
        // The reply prefix is cut off by length. For example, "Ann Lee, thanks" with the prefix
        // "Ann Lee, " (9 chars) leaves "thanks". The text watcher guarantees the text starts with
        // the prefix while it is set.
        int replyingToNameLength = replyToName == null ? 0 : replyToName.length();
        String text = mCommentView.getText().toString().substring(replyingToNameLength).trim();

        // Empty input, or input holding only the prefix, sends nothing.
        if (!TextUtils.isEmpty(text)) {
            if (mEvent != null) {
                hideKeyboard();
                showProgressDialog();

                // A local comment with the current user and time is queued. After a successful
                // post it receives the server id and is added to the list.
                Comment comment = new Comment();
                comment.text = text.trim();
                comment.time = System.currentTimeMillis();
                comment.user = getCurrentUser();
                String referTo = mReplyingToComment == null ? null : mReplyingToComment.id;
                comment.rt = referTo;
                mCommentsQueue.add(comment);

                // Only the first queued comment starts a request, and later ones wait for the
                // completion handlers.
                if (mCommentsQueue.size() == 1) {
                    // start comment sending queue
                    sendNewComment(comment.text, referTo);
                }
                
                // Reply state is cleared before the input is emptied, so the text watcher does not
                // act on the old prefix.
                mReplyingToComment = null;
                mReplyingToName = null;
                mCommentView.setText("");
            }
        }
    }
    
    private TextWatcher mCommentTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        
        @Override
        public void afterTextChanged(Editable s) {
            String replyToName = mReplyingToName;
            String enteredText = s.toString();
            // Editing inside the prefix drops the reply. When what remains is a leading part of
            // the prefix, for example "Ann Lee" left from "Ann Lee, ", the box is cleared
            // entirely.
            if (replyToName != null && !enteredText.startsWith(replyToName)) {
                mReplyingToComment = null;
                mReplyingToName = null;
                
                if (enteredText.length() < replyToName.length()) {
                    String firstPart = replyToName.substring(0, enteredText.length());
                    if (firstPart.equals(enteredText)) {
                        mCommentView.setText("");
                    }
                }
            }

            // Any non-empty text enables sending, even the prefix alone. sendComment then ignores
            // the input.
            if (enteredText.length() > 0) {
                mSendCommentBtn.setEnabled(true);
            } else {
                mSendCommentBtn.setEnabled(false);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_comments_btn:
                if (!isAppending) {
                    // The adapter shows LOADING while the older page is fetched.
                    mAdapter.setState(AdapterState.LOADING);
                    startAppendRequest();
                }
                break;
            case R.id.send_comment_btn:
                if (PrefUtils.isUnregUser()) {
                    UnregPopupActivity.show(getActivity(), R.string.unreg_popup_post_comment);
                } else {
                    sendComment();
                }
                break;
            case R.id.likes_header:
                // The likes screen opens only when likes are loaded, as a popup activity on
                // tablets and a full activity otherwise.
                if (!TextUtils.isEmpty(mEvent.threadId) && mEvent.likes != null && !mEvent.likes.isEmpty()) {
                    // start likes page
                    Intent intent;
                    if (UIUtils.isTablet()) {
                        intent = new Intent(getActivity(), LikesPopupActivity.class);
                    } else {
                        intent = new Intent(getActivity(), LikesActivity.class);
                    }
                    intent.putExtra("thread_id", mEvent.threadId);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onClickFeedEvent(FeedEvent event) {
        // Photo events open the gallery with the first attached photo, whose owner is set to the
        // event's first author.
        if (event.type == FeedEvent.TYPE_POST_PHOTO || event.type == FeedEvent.TYPE_COMMUNITY_PHOTO) {
            if (event.attachedPhotos.size() > 0) {
                PhotoInfo someInfo = event.attachedPhotos.get(0);
                someInfo.owner = event.authors.get(0);
                ArrayList<PhotoInfo> list = new ArrayList<PhotoInfo>();
                list.add(someInfo);
                Intent intent = new Intent(getActivity(), GalleryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("event", event);
                bundle.putInt("gallery_type", BaseGalleryStrategy.TYPE_FIXED_ALBUM);
                bundle.putParcelableArrayList("photos_list", list);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * The comment button on the event header only focuses the input and shows the keyboard.
     */
    @Override
    public void onCommentFeedEvent(FeedEvent event) {
        // just focus on edit comment
        mCommentView.requestFocus();
        showKeyboard();
    }

    @Override
    public void onEventDeleted(FeedEvent event) {
        dismissProgressDialog();
        UpdateableContent.Micropost.logUpdate();
        // After logging that microposts changed, the hosting activity, which must be a
        // MainMenuActivity, is closed.
        if (isAdded()) {
            ((MainMenuActivity) getActivity()).finish();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentView.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mCommentView, 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Item positions include header views, so they are shifted to adapter indexes.
        position -= getListView().getHeaderViewsCount();
        Comment comment = (Comment) mAdapter.getItem(position);
        // Tapping another user's comment on another user's event opens that user's profile.
        // Tapping your own comment, or any comment on your own event, opens the delete menu. The
        // menu is registered only for this call, so it appears only through a tap.
        if (comment != null) {
            // check is current user or comment's / micropost's author
            if (!PrefUtils.isCurrentUser(comment.user.uid)
                    && (mEvent == null || !PrefUtils.isCurrentUser(mEvent.authors.get(0).uid))) {
                startActivity(new Intent(getActivity(), ProfileActivity.class).putExtra(
                        "user_id", comment.user.uid));
            } else {
                registerForContextMenu(parent);
                parent.showContextMenuForChild(view);
                unregisterForContextMenu(parent);
            }
        }
    }

    @Override
    public void onUpdateLikeView(FeedEvent event) {
        this.bindCommentsAndLikes(event);
        // Liking shows the header and adds the user's avatar, creating an empty likes list when
        // the panel has none. Unliking removes the avatar and hides the header when no likes
        // remain.
        if (event.isLikedByMe) {
            mLikesHeader.setVisibility(View.VISIBLE);

            if (!mAvatarsView.hasLikes()) {
                mEvent.likes = new ArrayList<>();
                mAvatarsView.setLikes(mEvent.likes);
            }
            mAvatarsView.addMyLike();
        } else {
            mAvatarsView.removeMyLike();
            if (!mAvatarsView.hasLikes()) {
                // hide likes header
                mLikesHeader.setVisibility(View.GONE);
            }
        }
    }

    private void bindCommentsAndLikes(FeedEvent event) {
        // Only runs when the event header was built, since that is when the view creator and
        // holder exist.
        if (!mHideEvent) {
            mFeedViewCreator.bindCommentsAndLikes(mEventViewHolder, event);

            if (!mEvent.isCommentable) {
                mEventViewHolder.commentBtn.setVisibility(View.GONE);
            }
        }
    }

    private User getCurrentUser() {
        // Built once from preferences, with the uid filled in separately, and then reused for
        // every posted comment.
        if (mCurrentUser == null) {
            mCurrentUser = PrefUtils.getUserInfo();
            mCurrentUser.uid = PrefUtils.getUid();
        }
        return mCurrentUser;
    }

    @Override
    public void onKeyboardShown() {
        // Scrolls to the second-to-last list position 100 ms later, if the fragment is still
        // attached.
        getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    getListView().setSelection(getListView().getCount() - 2);
                }
            }
        }, 100);
    }

    @Override
    public void onAvatarClick(User user) {
        // Opens a profile only for avatars that carry a uid.
        if (user != null && !TextUtils.isEmpty(user.uid)) {
            startActivity(new Intent(getActivity(), ProfileActivity.class).putExtra(
                    "user_id", user.uid));
        }
    }

    @Override
    public int getErrorMessage(int code) {
        // Returns a comment-specific message for a permission failure, and 0 for every other code.
        if (code == MyWorldResponseError.PERMISSION_FAILED) { // access denied
            return R.string.comment_permission_error;
        }
        return 0;
    }

    @Override
    public CharSequence getTitle() {
        return null;
    }

    @Override
    protected boolean isBannersNeeded(ApplicationConfig config) {
        // This screen requests no banners, so the banner callback below has nothing to do.
        return false;
    }

    @Override
    public void onBannersLoadComplete() {
    }
}
