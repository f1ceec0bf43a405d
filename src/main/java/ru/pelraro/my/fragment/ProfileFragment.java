/*
 * Shows one user's profile: a header with avatar, name, counters and a horizontal photo strip sits
 * as a list header above that user's feed events, with a parallax cover image behind it.
 * Subclasses supply how user info is loaded, the access messages and the friendship block. This
 * base class requests events, photos, cover and guest registration through the server manager.
 * Every reply comes back through onRequestSuccess or onRequestFailure and is routed by
 * RequestType. The access level that detectAccess derives from the loaded user decides which views
 * show and whether events load. readParams runs before onCreate restores saved state, and
 * onViewCreated builds the views and then starts only the loads that are still missing.
 */
package ru.pelraro.my.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.MyWorldResponseError;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.client.HttpResponseException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.AlbumListActivity;
import ru.pelraro.my.activity.ChatActivity;
import ru.pelraro.my.activity.CommunityListActivity;
import ru.pelraro.my.activity.FriendsActivity;
import ru.pelraro.my.activity.GalleryActivity;
import ru.pelraro.my.activity.GameSubCatalogActivity;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.activity.NewPostActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.activity.music.MusicFixedListActivity;
import ru.pelraro.my.activity.video.VideoAlbumsActivity;
import ru.pelraro.my.adapter.FeedAdapter;
import ru.pelraro.my.adapter.PhotoAdapter;
import ru.pelraro.my.adapter.feed.EventDeletingListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.fragment.dialog.PhotoChooserFragment;
import ru.pelraro.my.fragment.gallery.BaseGalleryStrategy;
import ru.pelraro.my.fragment.interfaces.Refreshable;
import ru.pelraro.my.fragment.music.MusicFixedListFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.ApplicationConfig;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.ui.CoverOverscrollListener;
import ru.pelraro.my.ui.OverscrollListView;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.ImageUtils;
import ru.pelraro.my.util.LikeHelper;
import ru.pelraro.my.util.PluralsHelper;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.ShareTool;
import ru.pelraro.my.util.StringUtils;
import ru.pelraro.my.util.UpdateableContent;
import ru.pelraro.my.util.UrlUtils;
import ru.pelraro.my.util.UserInfoHelper;
import ru.pelraro.my.util.data.Sync;

/**
 * T is the concrete user type returned by the GET_USERS_INFO request; its success branch casts the
 * result list to List<T> and keeps the first element as mUser.
 */
public abstract class ProfileFragment<T extends User> extends BaseFeedFragment implements View.OnClickListener,
        AsyncRequestListener, EventDeletingListener, AlertDialogFragment.AlertDialogFragmentClickListener, Refreshable {
    /**
     * Chosen in readParams by comparing the target uid with the logged-in uid. A fragment whose
     * arguments carry no uid keeps the default 0, which is friend mode.
     */
    public static final int MODE_FRIEND_PROFILE = 0;
    public static final int MODE_MY_PROFILE = 1;

    /**
     * Access levels are set by detectAccess and read by updateProfileView. UNKNOWN is the value
     * before any user is known, and updateProfileView draws nothing for it.
     */
    public static final int ACCESS_UNKNOWN = 0;
    public static final int ACCESS_PARTIAL = 1;
    public static final int ACCESS_FULL = 2;
    public static final int ACCESS_CLOSED = 3;
    public static final int ACCESS_INVISIBLE = 4;
    /**
     * Page sizes for the feed and photo requests. PHOTOS_LIMIT is also the step by which
     * mPhotosOffset advances after each non-empty photo page.
     */
    public static final int EVENTS_LIMIT = 10;
    public static final int PHOTOS_LIMIT = 12;

    private static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate and onViewCreated.
     */
    private static final String STATE_PHOTOS = "state_photos";
    private static final String STATE_PHOTOS_TOTAL = "state_photos_total";
    private static final String STATE_PHOTOS_OFFSET = "state_photos_offset";
    private static final String STATE_USER = "state_user";
    private static final String STATE_EVENTS = "state_events";
    private static final String STATE_COVER = "state_cover";
    private static final String STATE_APPENDING = "state_appending";

    protected View mProfileView;

    protected AvatarImageView mAvatarView;
    protected TextView mNameView;
    protected TextView mInfoView;
    protected Button mWriteBtn;
    protected Button mFriendshipBtn;
    protected TextView mPhotosCountView;
    protected View mPhotosBtn;
    protected HListView mPhotosList;
    protected TextView mFriendsCountView;
    protected TextView mFriendsTitle;
    protected View mFriendsBtn;
    protected TextView mMusicCountView;
    protected View mMusicBtn;

    private View mAllPhotosLayout;
    private TextView mAllPhotosText;
    private View mAllPhotosBtn;
    private View mActionButtonsRow;

    protected T mUser;
    protected PhotoInfo mCover;
    private PhotoAdapter mPhotoAdapter;
    /**
     * The same list instance is handed to FeedAdapter and LikeHelper, so it is changed in place
     * with clear, addAll and remove and is never reassigned.
     */
    protected List<FeedEvent> mEvents = new ArrayList<FeedEvent>();
    protected FiledImageView mCoverView;
    private View mCoverContainer;
    protected TextView mAccessMsgView;
    protected View mAccessDeniedView;
    /**
     * Stays ACCESS_UNKNOWN until detectAccess runs, either in onCreate on restore or after user
     * info arrives.
     */
    protected int mAccess = ACCESS_UNKNOWN;
    /**
     * Scroll position of the feed list, held until initAdapter applies it once and clears it.
     */
    private Parcelable mListState = null;
    private MenuItem mShareMenuItem;
    private MenuItem mAnketaMenuItem;

    /**
     * first is the server's total photo count and second is the list of photos loaded so far.
     * Follow-up pages are appended to second in place, so the photo adapter sees them.
     */
    protected Pair<Integer, List<PhotoInfo>> mPhotos;
    /**
     * Offset for the next photo page. It is PHOTOS_LIMIT after a refresh and grows by PHOTOS_LIMIT
     * for each non-empty follow-up page: 12, then 24, then 36.
     */
    private int mPhotosOffset;

    protected String mUserId;
    private FeedAdapter mAdapter;

    private ErrorHandler mErrorHandler;
    private MenuItem mMoreMenuItem;

    /**
     * Each request task is kept so the stop methods can cancel it. Nothing here sets mGuestAddTask
     * back to null, so guestsAdd sends its request at most once per fragment instance.
     */
    protected AsyncRequestTask mUserInfoTask;
    private AsyncRequestTask mRefreshEventsTask;
    private AsyncRequestTask mAppendEventsTask;
    private AsyncRequestTask mPhotosTask;
    private AsyncRequestTask mCoverTask;
    private AsyncRequestTask mGuestAddTask;

    /**
     * True only when onCreate rebuilt the fragment from a bundle. onViewCreated uses it to skip
     * the guest request on restore.
     */
    private boolean mStateRestored;

    /**
     * Dialog ids are matched again in onDialogButtonClick. actionMoreChoice maps an item position
     * to a string resource, and its keys are used directly as array indexes, so they must run from
     * 0 to size minus 1.
     */
    private static final int DIALOG_AVATAR_OPTIONS = 1;
    private static final int DIALOG_COVER_OPTIONS = 2;
    private static final int MORE_CHOICE_ITEM_BLOCK = 0;
    private static final Map<Integer, Integer> actionMoreChoice = new HashMap<Integer, Integer>();

    /**
     * The photo strip calls this when the user scrolls near its end, and the next page is
     * requested at the current offset.
     */
    private PhotoAdapter.OnAppendListener mPhotoAppendListener = new PhotoAdapter.OnAppendListener() {
        @Override
        public void onAppend() {
            loadPhotos(mPhotosOffset);
        }
    };

    private static final String LIST_STATE = "listState";
    private MainMenuActivity mActivity;
    /**
     * Timestamps of the last successful profile and feed loads, checked in onResume to decide
     * whether the self profile must be refreshed.
     */
    private long mLastUserInfoUpdate;
    private long mLastFeedUpdate;
    /**
     * Set once a first feed page has arrived. onBannersLoadComplete only inserts banners while it
     * is true, and onRefresh resets it.
     */
    private boolean mFeedFirstPageLoaded;

    protected int mMode;
    protected View mGamesBtn;
    protected View mVideoBtn;
    protected View mGroupsBtn;
    private View mAnketaHeader;
    private ViewGroup mProfileContainer;
    private TextView mVideoCountView;
    private TextView mGroupsCountView;
    private TextView mGamesCounterView;

    /**
     * Called by onRefresh after isRefreshing is raised. The GET_USERS_INFO branches of the success
     * and failure handlers lower that flag again. The task can be stored in mUserInfoTask so
     * stopUserInfoTask can cancel it.
     */
    abstract protected void loadUserInfo();

    abstract protected void showForm();

    abstract protected CharSequence buildPartialAccessMsg();

    /**
     * The returned text must contain mUser.fullName, because buildAccessClosedMsg searches for it
     * to highlight the name.
     */
    abstract protected String getAccessErrorMsg();

    /**
     * Called from onRequestFailure whenever any request fails with the ACCESS_DENIED status code.
     */
    abstract protected void onAccessDenied();

    abstract protected void setupFriendshipBlock();

    abstract protected ShareTool.ContentType getContentType();

    static {
        actionMoreChoice.put(0, R.string.block_profile);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getContext(), R.string.error_all_permissions, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }

    @Override
    protected void onRequestedPermissionsGranted(int permissionKey, String[] permissions, int[] grantResults) {
        super.onRequestedPermissionsGranted(permissionKey, permissions, grantResults);
        switch (permissionKey) {
            case 103:
                showAvatarOptions();
                break;
            case 104:
                showCoverPhotoOptions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_profile, container, false);
        OverscrollListView list = (OverscrollListView) v.findViewById(R.id.ptr_list);
        mCoverView = (FiledImageView) v.findViewById(R.id.cover);
        mCoverContainer = v.findViewById(R.id.cover_container);

        list.parallaxViewBy(mCoverContainer, 0.5f);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (mEvents != null && !mEvents.isEmpty()) {
            isRefreshing = true;
        }

        super.onViewCreated(view, savedInstanceState);

        // The header and footer views are rebuilt on every view creation, and the data fields
        // survive because the instance is retained.
        mActivity = (MainMenuActivity) getActivity();
        mAccessDeniedView = createAccessErrorView();
        mAccessDeniedView.setVisibility(View.GONE);
        mProfileView = createProfileView();
        mProfileView.setVisibility(View.GONE);

        // try to get photos if empty list here
        if (mUser != null && (mAccess == ACCESS_FULL || mAccess == ACCESS_PARTIAL)) {
            // Restored photos are reused as they are. Otherwise the first page is requested. The
            // cover is fetched only when none is held.
            if (mPhotos != null && mPhotos.second != null) {
                createPhotoAdapter();
            } else {
                loadPhotos(0);
            }

            if (mCover == null) {
                loadCover();
            }
        }

        // Events are requested only for full access. With partial access the feed stays empty and
        // updateProfileView shows the access footer instead.
        if (mUser != null && mAccess == ACCESS_FULL) {
            // If we have not events for this user, then load its owns
            if (mEvents == null || mEvents.isEmpty()) {
                getPullToRefreshLayout().setRefreshing(true);
                isRefreshing = true;
                loadEvents();
            }
        }

        // Do not call it here if it is a restoration of a fragment
        if (!mStateRestored && !PrefUtils.isUnregUser()) {
            guestsAdd();
        }

        // Overscroll effects are turned off on the list itself. CoverOverscrollListener moves the
        // cover and the form header in response to pulling instead.
        final OverscrollListView list = (OverscrollListView) getListView();
        list.setDividerHeight(0);
        list.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        list.setFadingEdgeLength(0);
        list.setOverscrollListener(new CoverOverscrollListener(mCoverContainer, mAnketaHeader));

        // the profile view is placed into a container which is added as the list header
        mProfileContainer = new RelativeLayout(getActivity());
        mProfileContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        mProfileContainer.addView(mProfileView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The header is added as non-selectable and before initAdapter below sets the list
        // adapter.
        list.addHeaderView(mProfileContainer, null, false);

        if (savedInstanceState != null) {
            // Kept until initAdapter applies it, which may happen only later when the first events
            // arrive.
            mListState = savedInstanceState.getParcelable(LIST_STATE);
        }

        if (mAccess == ACCESS_FULL) {
            if ((mEvents != null && !mEvents.isEmpty())) {
                initAdapter();

                // Appending is re-enabled by default. It stays off only when a saved bundle
                // recorded it as off, for example after the last page was reached.
                getAdapterWrapper().setAppendingEnabled(savedInstanceState == null || savedInstanceState.getBoolean(STATE_APPENDING, true));
            }
        }

        // if we already have user loaded
        if (mUser != null) {
            // This has to run after createProfileView and createAccessErrorView above, because it
            // writes into those views and may attach the access footer.
            updateProfileView();
        }
        isRefreshing = false;
    }

    private void guestsAdd() {
        // Runs only for someone else's profile with a known uid and only when no guest request
        // exists yet.
        if (mMode == MODE_FRIEND_PROFILE && mUserId != null && mGuestAddTask == null) {
            mGuestAddTask = MyWorldServerManager.getInstance().guestAdd(this, mUserId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        mListState = getListView().onSaveInstanceState();
        state.putParcelable(LIST_STATE, mListState);

        if (mPhotos != null && mPhotos.second != null) {
            state.putParcelableArrayList(STATE_PHOTOS, (ArrayList<? extends Parcelable>) mPhotos.second);
            state.putInt(STATE_PHOTOS_TOTAL, mPhotos.first);
            state.putInt(STATE_PHOTOS_OFFSET, mPhotosOffset);
        }

        if (mUser != null) {
            state.putParcelable(STATE_USER, mUser);
        }

        if (getAdapterWrapper() != null) {
            state.putBoolean(STATE_APPENDING, getAdapterWrapper().isAppendingEnabled());
        }
        state.putParcelable(STATE_COVER, mCover);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        readParams();
        super.onCreate(savedInstanceState);
        setShowEmptyView(false);
        setHasOptionsMenu(true);
        setRetainInstance(true);

        if ((savedInstanceState != null) && savedInstanceState.containsKey(STATE_USER)) {
            ArrayList<PhotoInfo> photos = savedInstanceState.getParcelableArrayList(STATE_PHOTOS);
            int totalPhotosCount = savedInstanceState.getInt(STATE_PHOTOS_TOTAL);
            if (photos != null) {
                mPhotos = new Pair<Integer, List<PhotoInfo>>(totalPhotosCount, photos);
                mPhotosOffset = savedInstanceState.getInt(STATE_PHOTOS_OFFSET);
            }
            mCover = savedInstanceState.getParcelable(STATE_COVER);

            mUser = savedInstanceState.getParcelable(STATE_USER);
            mUserId = mUser.uid;
            detectAccess();

            mStateRestored = true;
            // The restored data counts as just loaded, so the needUpdate checks in onResume
            // compare against this moment rather than against zero.
            mLastFeedUpdate = mLastUserInfoUpdate = System.currentTimeMillis();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fr_profile, menu);
        mShareMenuItem = menu.findItem(R.id.menu_share);
        mAnketaMenuItem = menu.findItem(R.id.menu_anketa);
        mMoreMenuItem = menu.findItem(R.id.menu_more);
        if (mUser != null) {
            enableAnketaMenuItem();
        }
        if (isSelfProfile()) {
            mMoreMenuItem.setVisible(false);
            menu.findItem(R.id.menu_publisher).setVisible(true);
        } else {
            mMoreMenuItem.setVisible(true);
            if (mUser != null) {
                enableShareMenuItem();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_share:
                break;
            case R.id.menu_anketa:
                showForm();
                return true;
            case R.id.menu_more:
                String[] items = new String[actionMoreChoice.size()];
                for (Map.Entry<Integer, Integer> entry : actionMoreChoice.entrySet()) {
                    items[entry.getKey()] = getString(entry.getValue());
                }
                new AlertDialogFragment.Builder()
                        .setId(14)
                        .setItems(items)
                        .show(this);
                return true;
            case R.id.menu_publisher: {
                Intent i = new Intent(getActivity(), NewPostActivity.class);
                startActivityForResult(i, 235);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void enableAnketaMenuItem() {
        // The field is null until the options menu is created. A closed profile never shows the
        // form item.
        if (mAnketaMenuItem != null && mAccess != ACCESS_CLOSED) {
            mAnketaMenuItem.setVisible(true);
        }
    }

    private void enableShareMenuItem() {
        // Needs both the menu item and mUser. The share URL is built from the user's link and uid,
        // and picking a target only records share statistics for the content type.
        mShareMenuItem.setVisible(true);
        ShareActionProvider shareActionProvider = (ShareActionProvider) mShareMenuItem.getActionProvider();
        shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                ShareTool.sendCreateStats(getContentType());
                return true;
            }
        });
        shareActionProvider.setShareIntent(ShareTool.getShareIntent(ShareTool.getProfileShareUrl(getContentType(), getActivity(), mUser.link, mUser.uid)));
    }


    @Override
    protected void initLikeHelper() {
        mLikeHelper = new LikeHelper<FeedEvent>(mEvents, getAdapterWrapper(), getActivity(), this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The error handler is created here, after the view exists, and is shared with the
        // event-deleting tool. The failure branches of onRequestFailure use it.
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
        mEventDeletingTool.setErrorHandler(mErrorHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        showCover();
        if (isSelfProfile() && (UpdateableContent.Micropost.needUpdate(mLastFeedUpdate)
                || UpdateableContent.needUpdate(mLastUserInfoUpdate, UpdateableContent.Friend, UpdateableContent.Photo))) {
            prepareAndRefresh();
        } else {
            if (mEvents != null) {
                mIsDataSetChanged = Sync.updateFeedEvents(mEvents) | mIsDataSetChanged;
            }
        }
        if (mIsDataSetChanged) {
            mIsDataSetChanged = false;
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void prepareAndRefresh() {
        // In-flight profile, event and photo requests are cancelled first, so no stale reply lands
        // after the reload starts. isRefreshing is then cleared so the guard in onRefresh lets
        // loadUserInfo run. The cover request is left running.
        stopUserInfoTask();
        stopRefreshEventsTask();
        stopAppendEventsTask();
        stopPhotosTask();
        isRefreshing = false;
        getPullToRefreshLayout().setRefreshing(true);
        onRefresh(false);
    }

    public boolean isSelfProfile() {
        // Requires mUserId to be non-null. It compares against the uid stored for the logged-in
        // user.
        return mUserId.equals(PrefUtils.getUid());
    }

    @Override
    public void onDestroyView() {
        // All tracked requests except the guest request are cancelled when the views go away,
        // because their callbacks write into views that no longer exist.
        super.onDestroyView();
        stopUserInfoTask();
        stopRefreshEventsTask();
        stopAppendEventsTask();
        stopPhotosTask();
        stopCoverTask();
        mActivity = null;
    }

    protected View createProfileView() {
        // The header is inflated without a parent, and every button is routed to the shared
        // onClick. Tapping a strip photo opens the gallery at that position with the loaded
        // photos, the total count and whether more pages can still be fetched.
        View header = View.inflate(getActivity(), R.layout.item_profile, null);

        mAnketaHeader = header.findViewById(R.id.anketa_header);
        mAvatarView = (AvatarImageView) header.findViewById(R.id.avatar);
        mNameView = (TextView) header.findViewById(R.id.name);
        mInfoView = (TextView) header.findViewById(R.id.info);
        mWriteBtn = (Button) header.findViewById(R.id.write_btn);
        mFriendshipBtn = (Button) header.findViewById(R.id.friendship_button);

        mPhotosCountView = (TextView) header.findViewById(R.id.photos_counter);
        mPhotosBtn = header.findViewById(R.id.photos_btn);
        mPhotosList = (HListView) header.findViewById(R.id.photos_list);

        mFriendsCountView = (TextView) header.findViewById(R.id.friends_counter);
        mFriendsTitle = (TextView) header.findViewById(R.id.friends_title);
        mFriendsBtn = header.findViewById(R.id.friends_btn);

        mMusicCountView = (TextView) header.findViewById(R.id.music_counter);
        mMusicBtn = header.findViewById(R.id.music_btn);

        mAllPhotosLayout = header.findViewById(R.id.all_photos_layout);
        mAllPhotosText = (TextView) header.findViewById(R.id.all_photos_caption);
        mAllPhotosBtn = header.findViewById(R.id.all_photos_btn);
        mActionButtonsRow = header.findViewById(R.id.buttons_row);

        mVideoBtn = header.findViewById(R.id.video_btn);
        mVideoCountView = (TextView) header.findViewById(R.id.video_counter);

        mGroupsBtn = header.findViewById(R.id.groups_btn);
        mGroupsCountView = (TextView) header.findViewById(R.id.groups_counter);

        mGamesBtn = header.findViewById(R.id.games_btn);
        mGamesCounterView = (TextView) header.findViewById(R.id.games_counter);

        mVideoBtn.setOnClickListener(this);
        mGroupsBtn.setOnClickListener(this);
        mGamesBtn.setOnClickListener(this);
        mAvatarView.setOnClickListener(this);
        mWriteBtn.setOnClickListener(this);
        mFriendshipBtn.setOnClickListener(this);
        mPhotosBtn.setOnClickListener(this);
        mFriendsBtn.setOnClickListener(this);
        mMusicBtn.setOnClickListener(this);
        mAllPhotosBtn.setOnClickListener(this);
        header.findViewById(R.id.cover_overlay).setOnClickListener(this);

        mPhotosList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mPhotosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GalleryActivity.startForUser(getActivity(), mUser, mPhotos.second, mPhotos.first, position, mPhotoAdapter.isAppendingEnabled());
            }
        });

        // One's own profile hides the write and friendship row and shows a spacer in its place.
        if (mMode == MODE_MY_PROFILE) {
            mActionButtonsRow.setVisibility(View.GONE);
            header.findViewById(R.id.self_profile_space).setVisibility(View.VISIBLE);
        }

        // The empty-feed footer text differs for one's own profile. The footer itself is attached
        // only when the first events page comes back empty.
        if (PrefUtils.isCurrentUser(mUserId)) {
            mEmptyFooter.setText(R.string.feed_empty_text_self);
        } else {
            mEmptyFooter.setText(R.string.feed_empty_text);
        }

        return header;
    }

    @Override
    protected boolean isBannersNeeded(ApplicationConfig config) {
        return super.isBannersNeeded(config) && config.isBannerShowInUserFeed();
    }

    protected void updateProfileView() {
        // Does nothing until a user is loaded. The access denied footer's visibility doubles as
        // the record of whether it is attached to the list, so it is added or removed at most once
        // per change.
        if (mUser == null) return;

        ListView list = getListView();

        switch (mAccess) {
            case ACCESS_PARTIAL:
            case ACCESS_FULL: {
                mProfileView.setVisibility(View.VISIBLE);
                showUserInfo();

                mAvatarView.setAvatar(mUser, User.AVATAR_BIG);

                mFriendsCountView.setText(StringUtils.roundNumeralMethod1(mUser.friendsCount, true));
                mPhotosCountView.setText(StringUtils.roundNumeralMethod1(mUser.publicPhotoCount, true));
                // The raw count is concatenated directly with the plural form that Android selects
                // for that same count, so the wording agrees with the number.
                mAllPhotosText.setText(mUser.publicPhotoCount + PluralsHelper.getInstance().getPluralResources().getQuantityString(R.plurals.photos_generic, mUser.publicPhotoCount));
                mMusicCountView.setText(StringUtils.roundNumeralMethod1(mUser.audioCount, true));
                mVideoCountView.setText(StringUtils.roundNumeralMethod1(mUser.videoCount, true));
                mGamesCounterView.setText(StringUtils.roundNumeralMethod1(mUser.appsCount, true));
                mGroupsCountView.setText(StringUtils.roundNumeralMethod1(mUser.groupsCount, true));

                if (mMode == MODE_FRIEND_PROFILE) {
                    setupFriendshipBlock();
                }

                if (mPhotos != null) {
                    createPhotoAdapter();
                }

                // Partial access hides music and photos and shows the subclass's partial message
                // in the footer. Full access removes the footer if an earlier partial state had
                // attached it.
                if (mAccess == ACCESS_PARTIAL) {
                    mMusicBtn.setVisibility(View.GONE);
                    mPhotosList.setVisibility(View.GONE);
                    mAllPhotosLayout.setVisibility(View.GONE);
                    if (mAccessDeniedView.getVisibility() != View.VISIBLE) {
                        mAccessDeniedView.setVisibility(View.VISIBLE);
                        list.addFooterView(mAccessDeniedView, null, false);
                    }

                    mAccessMsgView.setText(buildPartialAccessMsg());
                } else {
                    mMusicBtn.setVisibility(mUser.audioCount == 0 ? View.GONE : View.VISIBLE);
                    if (mAccessDeniedView.getVisibility() == View.VISIBLE) {
                        mAccessDeniedView.setVisibility(View.GONE);
                        list.removeFooterView(mAccessDeniedView);
                    }
                }

                // Checked after the access branches, so a disabled music config hides the button
                // whatever the audio count is.
                if (!ApplicationConfig.isMusicEnabled()) {
                    mMusicBtn.setVisibility(View.GONE);
                }

                if (this instanceof UserProfileFragment) {
                    final boolean unreg = PrefUtils.isUnregUser();
                    mVideoBtn.setVisibility(unreg ? View.GONE : View.VISIBLE);
                    mGroupsBtn.setVisibility(unreg ? View.GONE : View.VISIBLE);
                }

                setCoverVisible(true);
                break;
            }
            // An invisible user hides both the cover and the whole header and leaves only the
            // message. A closed profile keeps the header and cover visible above the message.
            case ACCESS_INVISIBLE: // if user is invisible just hide all bg
            case ACCESS_CLOSED: {
                if (mAccessDeniedView.getVisibility() != View.VISIBLE) {
                    mAccessDeniedView.setVisibility(View.VISIBLE);
                    list.addFooterView(mAccessDeniedView, null, false);
                }

                mAccessMsgView.setText(buildAccessClosedMsg());

                setCoverVisible(mAccess == ACCESS_CLOSED);
                mProfileView.setVisibility(mAccess == ACCESS_CLOSED ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void setCoverVisible(boolean visible) {
        mCoverView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private SpannableStringBuilder buildAccessClosedMsg() {
        // The user's name is highlighted at its first occurrence in the message. On one's own
        // profile a password-change hint and URL are appended, and the link span covers exactly
        // the appended URL: with a total length of 50 and a 20-character URL, it spans 30 to 50.
        String text = getAccessErrorMsg();
        SpannableStringBuilder ssb;
        ssb = new SpannableStringBuilder(text);
        UserInfoHelper.markUserName(ssb, text.indexOf(mUser.fullName), mUser.fullName.length());
        if (isSelfProfile()) {
            ssb.append(getString(R.string.mrim_please_change_pass));
            String url = getString(R.string.mrim_pass_change_url);
            ssb.append(url);
            ssb.setSpan(new URLSpan(getString(R.string.mrim_pass_change_url)), ssb.length() - url.length(), ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    protected void showUserInfo() {
        // Also sets the activity's action bar title, so it needs an attached activity that has an
        // action bar.
        getActivity().getActionBar().setTitle(mUser.fullName);
        mNameView.setText(mUser.fullName);
    }

    private View createAccessErrorView() {
        // LinkMovementMethod is what makes the URLSpan from buildAccessClosedMsg respond to taps.
        // Auto-linking also turns plain addresses in the message into links.
        View footer = View.inflate(getActivity(), R.layout.footer_access_denied, null);
        mAccessMsgView = (TextView) footer.findViewById(R.id.message);
        mAccessMsgView.setLinksClickable(true);
        mAccessMsgView.setAutoLinkMask(Linkify.ALL);
        mAccessMsgView.setMovementMethod(LinkMovementMethod.getInstance());
        return footer;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.friends_btn:
                if (mUser != null) {
                    startActivity(new Intent(getActivity(), FriendsActivity.class)
                            .putExtra("user_id", mUserId)
                            .putExtra("is_community", mUser instanceof Community)
                            .putExtra("friends_count", mUser.friendsCount));
                }
                break;
            case R.id.write_btn: {
                if (PrefUtils.isUnregUser()) {
                    UnregPopupActivity.show(getActivity(), R.string.unreg_popup_chat);
                    break;
                }
                // Before the chat opens, the user's row is written to the local Person table
                // asynchronously, and the anonymous handler ignores the completion callback.
                new AsyncQueryHandler(getActivity().getContentResolver()) {
                }.startInsert(0, null, MyContract.Person.CONTENT_URI, mUser.writeToContentValues());
                final Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("user_id", mUserId);
                getActivity().startActivity(intent);
                break;
            }
            case R.id.music_btn: {
                Bundle args = new Bundle();
                args.putParcelable("music_mode", MusicFixedListFragment.Mode.MODE_UID);
                args.putString("user_id", mUserId);
                args.putString("username", mUser.fullName);

                startActivity(new Intent(getActivity(), MusicFixedListActivity.class).putExtras(args));
                break;
            }
            case R.id.video_btn:
                if (mUser.videoCount > 0) {
                    startActivity(new Intent(getActivity(), VideoAlbumsActivity.class)
                            .putExtra("user_id", mUser.uid));
                }
                break;

            case R.id.groups_btn: {
                if (mUser.groupsCount > 0) {
                    startActivity(new Intent(getActivity(), CommunityListActivity.class)
                            .putExtra("user_id", mUser.uid));
                }
            }
            break;

            case R.id.all_photos_btn:
            case R.id.photos_btn: {
                Intent intent = new Intent(getActivity(), AlbumListActivity.class);
                intent.putExtra("owner", mUser);
                startActivity(intent);
                break;
            }
            case R.id.avatar:
                // On one's own profile, requestPermissions returning true opens the options at
                // once; otherwise onRequestedPermissionsGranted opens them for key 103. Other
                // profiles open the avatar full screen only for communities or users that have a
                // picture.
                if (mMode == MODE_MY_PROFILE
                        && requestPermissions(103, R.string.error_all_permissions,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showAvatarOptions();
                } else if (mMode != MODE_MY_PROFILE && (mUser != null && (mUser instanceof Community || mUser.hasPic))) {
                    displayAvatarFullscreen();
                }
                break;

            case R.id.cover_overlay:
                // Other profiles open the cover full screen. One's own profile asks for
                // permissions under key 104 before showing the cover options.
                if (mMode != MODE_MY_PROFILE) {
                    displayCoverFullscreen();
                } else if (requestPermissions(104, R.string.error_all_permissions,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showCoverPhotoOptions();
                }
                break;

            case R.id.games_btn:
                if (mUser.appsCount > 0) {
                    // The games catalog is keyed by the user's email passed as the login.
                    startActivity(new Intent(getActivity(), GameSubCatalogActivity.class)
                            .putExtra("login", mUser.email));
                }
                break;

            default:
                break;
        }
    }

    private void displayAvatarFullscreen() {
        // A single-photo fixed album is built from avatar fields. When a hi-res filed URL exists,
        // it serves as both the hi-res and the normal filed URL. Without a picture id, the gallery
        // hides owner info.
        PhotoInfo photoInfo = new PhotoInfo();
        photoInfo.owner = mUser;
        photoInfo.ownerId = mUserId;
        photoInfo.threadId = mUser.avatarThreadId;
        if (!TextUtils.isEmpty(mUser.avatarHiresFiled)) {
            photoInfo.urlHiResFiled = mUser.avatarHiresFiled;
            photoInfo.urlFiled = mUser.avatarHiresFiled;
        }
        photoInfo.url = UserInfoHelper.buildAvatarUrl(mUser.getAvatar(User.AVATAR_FULL), mUser);
        Bundle args = new Bundle();
        args.putInt("gallery_type", BaseGalleryStrategy.TYPE_FIXED_ALBUM);
        args.putString("custom title", mUser.fullName);
        if (!TextUtils.isEmpty(mUser.picId)) {
            photoInfo.pid = mUser.picId;
        } else {
            args.putBoolean("hide_owner_info", true);
        }
        ArrayList<PhotoInfo> list = new ArrayList<>();
        list.add(photoInfo);
        args.putParcelableArrayList("photos_list", list);
        getActivity().startActivity(new Intent(getActivity(), GalleryActivity.class).putExtras(args));
    }

    private void showAvatarOptions() {
        // "Open" is offered only when an avatar exists, and picking from the service's photos only
        // when the user has public photos. The choice comes back to onDialogButtonClick under
        // DIALOG_AVATAR_OPTIONS.
        PhotoChooserFragment.Builder builder = new PhotoChooserFragment.Builder();
        builder.setId(DIALOG_AVATAR_OPTIONS);
        if (mUser.hasPic) {
            builder.addOpenOption();
        }
        builder.addCameraOption();
        builder.addPhonePhotoOption();
        if (isPhotosAvailable()) {
            builder.addMyWorldPhotoOption();
        }
        builder.setTitle(getString(R.string.set_avatar)).show(this);
    }

    private void showCoverPhotoOptions() {
        // Same option rules as the avatar chooser, except that "open" depends on a loaded cover.
        // The choice returns under DIALOG_COVER_OPTIONS.
        PhotoChooserFragment.Builder builder = new PhotoChooserFragment.Builder();
        builder.setId(DIALOG_COVER_OPTIONS);
        if (mCover != null) {
            builder.addOpenOption();
        }
        builder.addCameraOption();
        builder.addPhonePhotoOption();
        if (isPhotosAvailable()) {
            builder.addMyWorldPhotoOption();
        }
        builder.setTitle(getString(R.string.set_cover)).show(this);
    }

    private void displayCoverFullscreen() {
        // Does nothing while no cover is loaded, for example after a failed cover request has
        // cleared mCover.
        if (mCover != null) {
            ArrayList<PhotoInfo> list = new ArrayList<PhotoInfo>();
            list.add(mCover);
            Bundle extras = new Bundle();
            extras.putInt("gallery_type", BaseGalleryStrategy.TYPE_FIXED_ALBUM);
            extras.putString("custom title", mUser.fullName);
            extras.putParcelableArrayList("photos_list", list);
            Intent intent = new Intent(getActivity(), GalleryActivity.class).putExtras(extras);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 235:
                    UpdateableContent.Micropost.logUpdate();
                    break;
                // avatar picked from gallery/phone or taken by camera
                case 236:
                case 237:
                    showProgressDialog();
                    MyWorldServerManager.getInstance().photosUploadAvatar(ProfileFragment.this,
                            ImageUtils.getImagePath(getActivity(), data.getData()), data.getExtras());
                    break;
                // cover picked from gallery/phone or taken by camera
                case 238:
                case 239:
                    showProgressDialog();
                    MyWorldServerManager.getInstance().usersSetCoverFile(ProfileFragment.this,
                            ImageUtils.getImagePath(getActivity(), data.getData()));
                    break;
                default:
            }
        } else {
            DebugLog.e(TAG, "onActivityResult error: " + data);
        }
    }

    private boolean isPhotosAvailable() {
        return mUser != null && mUser.publicPhotoCount > 0;
    }

    @Override
    public void refresh() {
        prepareAndRefresh();
    }

    @Override
    public void onRefresh(final boolean isCacheReady) {
        if (!isRefreshing && mUserId != null) {
            isRefreshing = true;
            loadUserInfo();
        }
        mFeedFirstPageLoaded = false;
        mBannerLoader.clear();
        mBannerLoader.loadBanners();
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        if (!isAppending) {
            startAppendRequest();
            mBannerLoader.loadBanners();
        }
    }

    private void loadEvents() {
        // A pending older-page request is cancelled, so its result cannot be appended after this
        // first-page request clears and refills mEvents.
        stopAppendEventsTask();
        mRefreshEventsTask = MyWorldServerManager.getInstance().streamGetByAuthorLast(this, mUserId, EVENTS_LIMIT);
    }

    protected void loadCover() {
        // Not cancelled by prepareAndRefresh, only by onDestroyView.
        mCoverTask = MyWorldServerManager.getInstance().usersGetCover(this, mUserId);
    }

    private void loadPhotos(int offset) {
        // Only one photo request is in flight at a time. The success handler tells a first page
        // from a follow-up by checking UrlUtils.isRefreshRequest on the request params.
        stopPhotosTask();
        mPhotosTask = MyWorldServerManager.getInstance().photosGetStream(this, mUserId, PHOTOS_LIMIT, offset, false);
    }

    protected void stopUserInfoTask() {
        // Each stop method cancels with false and clears its field, so later null checks treat the
        // slot as idle and a new request can be stored.
        if (mUserInfoTask != null) {
            mUserInfoTask.cancel(false);
            mUserInfoTask = null;
        }
    }

    protected void stopPhotosTask() {
        if (mPhotosTask != null) {
            mPhotosTask.cancel(false);
            mPhotosTask = null;
        }
    }

    protected void stopRefreshEventsTask() {
        if (mRefreshEventsTask != null) {
            mRefreshEventsTask.cancel(false);
            mRefreshEventsTask = null;
        }
    }

    protected void stopAppendEventsTask() {
        if (mAppendEventsTask != null) {
            mAppendEventsTask.cancel(false);
            mAppendEventsTask = null;
        }
    }

    private void stopCoverTask() {
        if (mCoverTask != null) {
            mCoverTask.cancel(false);
            mCoverTask = null;
        }
    }

    private void startAppendRequest() {
        // The id of the oldest loaded event serves as the paging cursor. With no events, there is
        // nothing to page from, so appending is closed with false.
        if (!mEvents.isEmpty()) {
            isAppending = true;
            mAppendEventsTask = MyWorldServerManager.getInstance().streamGetByAuthorPrevious(this, mUserId,
                    mEvents.get(mEvents.size() - 1).id, EVENTS_LIMIT);
        } else {
            appendComplete(false);
        }
    }

    private void readParams() {
        // A user parcel in the arguments takes priority over the plain user_id string. The mode is
        // decided only when some uid is known.
        Bundle args = getArguments();
        if (args != null) {
            mUser = args.getParcelable("user");
            mUserId = args.getString("user_id");
            if (mUser != null) {
                mUserId = mUser.uid;
            }
            if (mUserId != null) {
                if (isSelfProfile()) {
                    mMode = MODE_MY_PROFILE;
                } else {
                    mMode = MODE_FRIEND_PROFILE;
                }
            }
        }
    }

    @Override
    public void onDialogButtonClick(int requestId, int buttonId) {
        PhotoChooserFragment.CHOOSER_CHOICES choice = PhotoChooserFragment.CHOOSER_CHOICES.values()[buttonId];
        if (requestId == DIALOG_AVATAR_OPTIONS) {
            switch (choice) {
                case CAMERA: {
                    PhotoChooserFragment.ChooserAction.makePicture(this, 237, true);
                    break;
                }
                case SELECT_FROM_PHONE: {
                    PhotoChooserFragment.ChooserAction.pickFromCard(this, 236);
                    break;
                }
                case OPEN_PHOTO: {
                    PhotoChooserFragment.ChooserAction.showAvatar(this, mUser);
                    break;
                }
                case SELECT_FROM_MY_WORLD: {
                    PhotoChooserFragment.ChooserAction.pickFromGallery(this, mUser, "ru.pelraro.my.pick_photo", 236);
                    break;
                }
            }
        } else if (requestId == DIALOG_COVER_OPTIONS) {
            switch (choice) {
                case CAMERA: {
                    PhotoChooserFragment.ChooserAction.makePicture(this, 239, false);
                    break;
                }
                case SELECT_FROM_PHONE: {
                    PhotoChooserFragment.ChooserAction.pickFromCard(this, 238);
                    break;
                }
                case OPEN_PHOTO: {
                    PhotoChooserFragment.ChooserAction.showCover(this, mCover, mUser);
                    break;
                }
                case SELECT_FROM_MY_WORLD: {
                    PhotoChooserFragment.ChooserAction.pickFromGallery(this, mUser, "ru.pelraro.my.pick_photo", 238);
                    break;
                }
            }
        } else if (requestId == 14) {
            if (buttonId == MORE_CHOICE_ITEM_BLOCK) {
                blockProfile();
            }
        } else {
            super.onDialogButtonClick(requestId, buttonId);
        }
    }

    private void blockProfile() {
        // Files an abuse report with the viewed uid as "disturber". Both success and failure of
        // STREAM_ABUSE then leave the screen through onBackPressed.
        System.out.println();
        Map<String, String> params = new HashMap<>();
        params.put("disturber", mUserId);
        MyWorldServerManager.getInstance().streamAbuse(this, params, true);
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception exception, TreeMap<String, String> params) {
        if (!isAdded()) return;
        super.onRequestFailure(requestType, exception, params);
        boolean accessDenied = false;

        // An ACCESS_DENIED error code from any request is treated as access denied. The subclass
        // handles it, and the generic error states below are skipped.
        if (exception instanceof HttpResponseException && ((HttpResponseException) exception).getStatusCode() == MyWorldResponseError.ACCESS_DENIED) {
            onAccessDenied();
            accessDenied = true;
        }

        switch (requestType) {
            case GET_USERS_INFO:
                isRefreshing = false;
                refreshComplete();

                if (!accessDenied) {
                    setState(STATE_FAIL, true);
                }
                break;
            case GET_STREAM_BY_AUTHOR_LAST:
                isRefreshing = false;
                refreshComplete();

                if (!accessDenied) {
                    setState(STATE_FAIL, true);
                }
                break;
            case GET_STREAM_BY_AUTHOR_PREVIOUS:
                appendComplete(false);
                isAppending = false;
                if (!accessDenied) {
                    mErrorHandler.handleError(exception);
                }
                break;
            // A failed cover fetch counts as "no cover": the image and, for one's own profile, the
            // menu cover are cleared.
            case USERS_GET_COVER:
                mCover = null;
                mCoverView.setImageUrl(null);
                if (isSelfProfile()) {
                    ((MainMenuActivity) getActivity()).updateMenuCoverUrl(null);
                }
                showCover();
                break;
            case PHOTOS_SET_AVATAR:
            case PHOTOS_UPLOAD_AVATAR:
                dismissProgressDialog();
                DebugLog.e(TAG, "Failed to upload or set an avatar", exception);
                mErrorHandler.handleError(getString(R.string.error_server_send));
                break;
            case USERS_SET_COVER:
                dismissProgressDialog();
                DebugLog.d(TAG, "Set cover error");
                mErrorHandler.handleError(getString(R.string.error_server_send));
                break;
            case FRIENDS_ADD:
            case FRIENDS_REMOVE:
                if (!accessDenied) {
                    mErrorHandler.handleError(exception);
                }
                break;

            case STREAM_ABUSE:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object result, TreeMap<String, String> params) {
        if (!isAdded()) return;

        super.onRequestSuccess(requestType, result, params);
        if (getListAdapter() == null) {
            initAdapter();
        }
        switch (requestType) {
            // Only the first returned user is used. Without full access the feed is emptied and
            // refresh and append are closed at once; with full access the events load. Photos and
            // cover reload on every profile load. The timestamp updates even when the list is
            // empty.
            case GET_USERS_INFO: {
                List<T> users = (List<T>) result;
                if (users != null && !users.isEmpty()) {
                    if (!isSelfProfile()) {
                        if (mShareMenuItem != null) {
                            mShareMenuItem.setVisible(true);
                        }
                    }

                    mUser = users.get(0);
                    detectAccess();
                    updateProfileView();

                    if (mAccess != ACCESS_FULL) {
                        mEvents.clear();
                        appendComplete(false);
                        isAppending = false;
                        isRefreshing = false;
                        refreshComplete();

                        mAdapter.notifyDataSetChanged();
                    } else {
                        // we need to load events in this case
                        loadEvents();
                    }
                    loadPhotos(0);
                    loadCover();

                    if (!isSelfProfile() && mShareMenuItem != null) {
                        enableShareMenuItem();
                    }
                    enableAnketaMenuItem();
                    onUserInfoDownloaded();
                }
                mLastUserInfoUpdate = System.currentTimeMillis();
                break;
            }
            case GET_STREAM_BY_AUTHOR_LAST:
                List<FeedEvent> newEvents = (List<FeedEvent>) result;
                if (mEvents != null) {
                    mEvents.clear();
                }
                mFeedFirstPageLoaded = true;
                // if there are any events
                if (newEvents == null || newEvents.isEmpty()) {
                    // no events: add the empty footers to the list once
                    if (getListView().getFooterViewsCount() == 0) {
                        View emptyFooter = View.inflate(getActivity(), R.layout.footer_empty, null);
                        getListView().addFooterView(mEmptyFooter);
                        getListView().addFooterView(emptyFooter);
                    }
                } else {
                    // Banners are inserted into mEvents itself after the real events.
                    mEvents.addAll(newEvents);
                    addBannersIfNeeded(mEvents);
                }

                isRefreshing = false;
                isAppending = false;

                refreshComplete();
                // appendComplete(true) re-opens paging after a fresh first page, even if an
                // earlier page had reached the end.
                appendComplete(true);
                mAdapter.notifyDataSetChanged();
                mLastFeedUpdate = System.currentTimeMillis();
                break;

            case GET_STREAM_BY_AUTHOR_PREVIOUS:

                List<FeedEvent> morEvents = (List<FeedEvent>) result;
                // An empty older page marks the end of the feed, and appending stays closed until
                // a new first page loads.
                if (morEvents == null || morEvents.isEmpty()) {
                    appendComplete(false);
                } else {
                    mEvents.addAll(morEvents);
                    appendComplete(true);
                    addBannersIfNeeded(mEvents);
                    getAdapterWrapper().notifyDataSetChanged();
                }
                isAppending = false;
                break;

            case PHOTOS_GET_STREAM: {
                // Every photo gets the current user as its owner. A first page replaces the list
                // and rebuilds the adapter; follow-up pages are appended. An empty page turns
                // strip paging off: pages of 12, 12 and 0 leave the offset at 24 with appending
                // disabled.
                Pair<Integer, List<PhotoInfo>> photos = (Pair<Integer, List<PhotoInfo>>) result;
                for (PhotoInfo info : photos.second) {
                    info.owner = mUser;
                    info.ownerId = mUserId;
                }
                if (UrlUtils.isRefreshRequest(params)) {
                    mPhotos = photos;
                    createPhotoAdapter();
                    mPhotosOffset = PHOTOS_LIMIT;
                } else {
                    if (photos.second.size() > 0) {
                        mPhotos.second.addAll(photos.second);
                        mPhotosOffset += PHOTOS_LIMIT;
                        mPhotoAdapter.notifyDataSetChanged();
                    }
                }
                mPhotoAdapter.setAppendingEnabled(!photos.second.isEmpty());
                break;
            }
            case USERS_GET_COVER: {
                // The filed URL is preferred over the plain URL, the same rule showCover uses. For
                // one's own profile the side menu's cover is updated too.
                mCover = ((PhotoInfo) result);
                mCover.owner = mUser;
                if (isSelfProfile()) {
                    String url = !TextUtils.isEmpty(mCover.urlFiled) ? mCover.urlFiled : mCover.url;
                    ((MainMenuActivity) getActivity()).updateMenuCoverUrl(url);
                }
                showCover();
                break;
            }
            // A new avatar key is stored from the current time, then the profile reloads and
            // result code 2 is set on the hosting activity.
            case PHOTOS_SET_AVATAR:
                DebugLog.d(TAG, "Set avatar success");
                dismissProgressDialog();
                PrefUtils.setUserAvatarRandomKey(String.valueOf(System.currentTimeMillis()));
                refresh();
                getActivity().setResult(2);
                break;
            case PHOTOS_UPLOAD_AVATAR:
                DebugLog.d(TAG, "Upload avatar success");
                dismissProgressDialog();
                PrefUtils.setUserAvatarRandomKey(String.valueOf(System.currentTimeMillis()));
                refresh();
                getActivity().setResult(2);
                break;
            case USERS_SET_COVER:
                DebugLog.d(TAG, "Set cover success");
                dismissProgressDialog();
                refresh();
                getActivity().setResult(2);
                break;
            // The friendship block is rebuilt, and a friend update is logged, which the
            // self-profile staleness check in onResume reads.
            case FRIENDS_ADD:
            case FRIENDS_REMOVE:
                setupFriendshipBlock();
                UpdateableContent.Friend.logUpdate();
                break;

            case STREAM_ABUSE:
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object result, TreeMap<String, String> params) {
    }

    private void initAdapter() {
        // The adapter wraps mEvents directly. Saved scroll state is applied once and then dropped,
        // so later adapter rebuilds do not jump back. The like helper is rebuilt over the new
        // wrapper.
        setListAdapter(mAdapter = new FeedAdapter(getActivity(), mEvents, PrefUtils.isCurrentUser(mUserId),
                this, new FeedOptions()));
        if (mListState != null) {
            getListView().onRestoreInstanceState(mListState);
        }
        mListState = null;
        initLikeHelper();
    }

    private void detectAccess() {
        // Own profile or no user means full access. A deleted user or one who blacklisted the
        // viewer is invisible. A suspended user is partial, and so is a friends-only profile
        // viewed by someone whose state is neither Friend nor Accepted. Anything else is full.
        // This method never produces ACCESS_CLOSED.
        if (mUser == null || mMode != MODE_FRIEND_PROFILE) {
            mAccess = ACCESS_FULL;
        } else if (mUser.isDeleted || mUser.isBlacklistedMe) {
            mAccess = ACCESS_INVISIBLE;
        } else if (mUser.isSuspended || (mUser.isOnlyForFriends
                && mUser.friendshipState != User.FriendshipState.Friend && mUser.friendshipState != User.FriendshipState.Accepted)) {
            mAccess = ACCESS_PARTIAL;
        } else {
            mAccess = ACCESS_FULL;
        }
    }

    /**
     * Hook that runs after each successful profile load, and the base version refreshes stored
     * data for one's own profile.
     */
    protected void onUserInfoDownloaded() {
        updatePrefs();
    }

    private void updatePrefs() {
        // Only one's own profile is saved to preferences and pushed into the main menu's user
        // display.
        if (mMode == MODE_MY_PROFILE) {
            PrefUtils.saveUserInfo(mUser);
            ((MainMenuActivity) getActivity()).setUserToMenu(mUser);
        }
    }

    private void createPhotoAdapter() {
        // The adapter wraps mPhotos.second itself, so photos appended there show up after
        // notifyDataSetChanged.
        mPhotoAdapter = new PhotoAdapter(getActivity(), mPhotos.second, mPhotoAppendListener);
        mPhotosList.setAdapter(mPhotoAdapter);
    }

    private void showCover() {
        // Can be called from onResume and from request callbacks, so it checks attachment first.
        // With no cover loaded, the image URL is set to null.
        if (!isAdded()) return;

        String coverUrl = null;
        if (mCover != null) {
            coverUrl = !TextUtils.isEmpty(mCover.urlFiled) ? mCover.urlFiled : mCover.url;
        }
        mCoverView.setImageUrl(coverUrl);
    }

    @Override
    public void onUserNameClick(User whom) {
        if (whom.uid.equals(mUserId)) {
            return;
        } else {
            super.onUserNameClick(whom);
        }
    }

    @Override
    public void onEventDeleted(FeedEvent event) {
        mEvents.remove(event);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public CharSequence getTitle() {
        return mUser != null ? mUser.fullName : "";
    }

    @Override
    public void onBannersLoadComplete() {
        if (mFeedFirstPageLoaded) {
            addBannersIfNeeded(mEvents);
            mAdapter.notifyDataSetChanged();
        }
    }
}
