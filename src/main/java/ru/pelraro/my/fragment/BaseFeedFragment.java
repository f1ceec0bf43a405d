/*
 * Base list fragment for an event feed that turns user actions on feed items into navigation,
 * media playback, likes, moderation requests and ad display; subclasses supply the like helper and
 * the list content. The host activity must be a SessionTrackingActivity, because attach, detach
 * and view setup cast it and read its ApplicationConfig. Item clicks arrive through the
 * FeedListener callbacks and are routed by event type to the comments, gallery, video, browser,
 * profile or music screens. The settings dialog is a two-step exchange: onSettingsClick fills an
 * index-to-action map and remembers the event, then onDialogButtonClick reads both and clears
 * them. Server replies for abuse and like requests return through the request listener callbacks,
 * which are ignored once the fragment is no longer added.
 */
package ru.pelraro.my.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.activity.CommentsActivity;
import ru.pelraro.my.activity.GalleryActivity;
import ru.pelraro.my.activity.LikesActivity;
import ru.pelraro.my.activity.LikesPopupActivity;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.PlayerActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.activity.SessionTrackingActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.activity.UrlOpenSplashActivity;
import ru.pelraro.my.activity.video.VideoPlayerActivity;
import ru.pelraro.my.adapter.feed.EventDeletingListener;
import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.audio.Playlist;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.fragment.gallery.BaseGalleryStrategy;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.AdBanner;
import ru.pelraro.my.remote.model.ApplicationConfig;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.model.Link;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.PhotoStat;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.VideoAttachment;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.BannerLoader;
import ru.pelraro.my.remote.volley.NetworkImageView;
import ru.pelraro.my.service.MusicService;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.EventDeletingTool;
import ru.pelraro.my.util.LikeHelper;
import ru.pelraro.my.util.LocalBannerUtil;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.ShareTool;
import ru.pelraro.my.util.SubscribesTool;
import ru.pelraro.my.util.UIUtils;
import ru.pelraro.my.util.ads.RbBannerLoader;
import ru.pelraro.my.util.data.Sync;

public abstract class BaseFeedFragment extends HeaderFooterRefreshableListFragment implements
        SessionTrackingActivity.SessionListener, FeedListener, EventDeletingListener, AsyncRequestListener,
        AlertDialogFragment.AlertDialogFragmentClickListener, SubscribesTool.SubscribesListener, BannerLoader.BannersLoadCompleteListener {

    private static final String TAG = "BaseFeedFragment";

    /**
     * Bundle key under which the loaded bottom banner is parcelled, so the same banner can be
     * shown again after the view is recreated; the value may be null when nothing was loaded.
     */
    private static final String STATE_BANNER_LOADED = "banner_loaded";
    /**
     * Action codes stored as values in mSettingsChoices; onDialogButtonClick switches on them, and
     * CANCEL falls into its default branch, which does nothing.
     */
    protected static final int SETTINGS_CANCEL = 0;
    protected static final int SETTINGS_SUBSCRIBE = 1;
    protected static final int SETTINGS_ABUSE = 2;
    protected static final int SETTINGS_DELETE_EVENT = 3;
    protected static final int SETTINGS_BLOCK_PROFILE = 4;

    protected TextView mEmptyFooter;
    protected EventDeletingTool mEventDeletingTool;
    protected BannerLoader mBannerLoader;
    /**
     * Set to true by the gallery result receiver whenever a gallery reports a photo position back;
     * nothing in this class resets it.
     */
    protected boolean mIsDataSetChanged;

    protected LikeHelper<FeedEvent> mLikeHelper;
    /**
     * Event the settings dialog was opened for; it is null outside an open dialog and is cleared
     * after a choice is handled.
     */
    private FeedEvent mEventForDialog;
    protected ErrorHandler mErrorHandler;
    private View mRbBottomBannerView;
    private View mRbClose;
    private NetworkImageView mRbBannerImage;
    private AdBanner mRbBottomBanner;
    /**
     * Maps a dialog item index to a SETTINGS_ code, because the item list varies per event. For a
     * subscribed community author whose event can be abused: 0 unsubscribe to SUBSCRIBE, 1 abuse
     * to ABUSE, 2 block to BLOCK_PROFILE, 3 cancel to CANCEL.
     */
    private Map<Integer, Integer> mSettingsChoices = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventDeletingTool = new EventDeletingTool(this);
        mBannerLoader = new BannerLoader(getContext(), this);
        setHasOptionsMenu(true);
        // With the instance retained, these tools, the like helper and the settings map survive
        // configuration changes, and onCreate is not run again for the retained instance.
        setRetainInstance(true);
    }

    /**
     * Subclasses assign mLikeHelper here; the like handlers and the like request callbacks skip
     * their work while it is null.
     */
    protected abstract void initLikeHelper();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_feed_base, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The footer is inflated without a parent and starts with the own-feed empty text;
        // subclasses decide when to attach it and may change the text.
        mEmptyFooter = (TextView) View.inflate(getActivity(), R.layout.item_empty, null);
        mEmptyFooter.setText(R.string.feed_empty_text_self);
        SessionTrackingActivity activity = (SessionTrackingActivity)getActivity();
        ApplicationConfig config = activity.getApplicationConfig();
        // The banner loader is initialised only when a config is already known; otherwise
        // onSessionInfoChanged does it when the session delivers one.
        if (config != null && isBannersNeeded(config)) {
            mBannerLoader.init(config);
        }
        mRbBottomBannerView = view.findViewById(R.id.rb_banner);
        // Layouts without rb_banner leave every bottom-banner field null, and addBannersIfNeeded
        // checks mRbBottomBannerView before loading a banner.
        if (mRbBottomBannerView != null) {
            mRbBannerImage = (NetworkImageView) view.findViewById(R.id.rb_bottom_banner);
            mRbClose = view.findViewById(R.id.button_close);
            mRbClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing records the current time, and shouldShowBottomBanner keeps the
                    // banner hidden until the configured reopen interval has passed.
                    mRbBottomBannerView.setVisibility(View.GONE);
                    PrefUtils.setLastRbBannerCloseTimeMs(System.currentTimeMillis());
                }
            });
            // The restored banner is assigned even when it is not shown now, so a later
            // onSessionInfoChanged with a permitting config can still display it.
            if (savedInstanceState != null && (mRbBottomBanner = savedInstanceState.getParcelable(STATE_BANNER_LOADED)) != null
                    && shouldShowBottomBanner(config)) {
                showBottomBanner(mRbBottomBanner);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_BANNER_LOADED, mRbBottomBanner);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mErrorHandler is created here and used only when a like or unlike request fails.
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
    }

    @Override
    public void onAttach(Activity activity) {
        // Registering makes the host activity call onSessionInfoChanged with config updates; the
        // listener is removed again in onDetach.
        super.onAttach(activity);
        ((SessionTrackingActivity) activity).addSessionListener(this);
    }

    /**
     * The listener is removed before super.onDetach, while getActivity still returns the host.
     */
    @Override
    public void onDetach() {
        ((SessionTrackingActivity) getActivity()).removeSessionListener(this);
        super.onDetach();
    }

    @Override
    public void onClickFeedEvent(FeedEvent event) {
        switch(event.type) {
            case FeedEvent.TYPE_INFO_BLOCK:
                // events of this type are not opened on click
                break;
            case FeedEvent.TYPE_POST_PHOTO:
            case FeedEvent.TYPE_COMMENT_PHOTO:
            case FeedEvent.TYPE_COMMUNITY_PHOTO:
                // Photo events with two or more photos are not opened from a body click; with zero
                // or one photo the comments screen or player opens as for other types.
                if (event.attachedPhotos.size() < 2) {
                    openEvent(event, false);
                }
                break;
            case FeedEvent.TYPE_GAME_EVENT:
            case FeedEvent.TYPE_GAME_EVENT_LEGACY:
                // Game URLs go through the splash activity with an error toast on failure and
                // preserve_url set; onGameActionClick uses the same extras and request code 260.
                startActivityForResult(new Intent(getActivity(), UrlOpenSplashActivity.class)
                        .setData(Uri.parse(event.generator.getUrl()))
                        .putExtra("error_strategy", UrlOpenSplashActivity.ERROR_STRATEGY_SHOW_ERROR_TOAST)
                        .putExtra("error_toast_res_id", R.string.chat_game_open_fail)
                        .putExtra("preserve_url", true), 260);
                break;
            case FeedEvent.TYPE_VIDEO_SHARE:
                // Shared-video events open their click URL in a browser instead of the in-app
                // player.
                openWebLink(event.clickUrl);
                break;
            default:
                openEvent(event, false);
                break;
        }
    }

    @Override
    public void onSessionInfoChanged(ApplicationConfig config) {
        DebugLog.v(TAG, "onSessionInfoChanged: config: " +config);
        // Every config change re-initialises the inline banner loader when banners are needed, and
        // redisplays an already loaded bottom banner if it is allowed again.
        if (config != null && isBannersNeeded(config)) {
            mBannerLoader.init(config);
        }
        if (mRbBottomBanner != null && shouldShowBottomBanner(config)) {
            showBottomBanner(mRbBottomBanner);
        }
    }

    /**
     * Does nothing when detached, when the list is null or empty, or before a config is known;
     * unregistered users never get a bottom banner loaded.
     */
    public void addBannersIfNeeded(List<FeedEvent> events) {
        SessionTrackingActivity activity = (SessionTrackingActivity) getActivity();
        if (activity == null) {
            return;
        }
        ApplicationConfig config = activity.getApplicationConfig();
        if (events != null && !events.isEmpty() && config != null) {
            if (!PrefUtils.isUnregUser() && mRbBottomBannerView != null) {
                loadBottomBanner(config);
            }
            if (isBannersNeeded(config)) {
                mBannerLoader.addBanners(events);
            }
        }
    }

    /**
     * Protected hook so subclasses can narrow when inline banners are inserted; here it follows
     * the config flag alone.
     */
    protected boolean isBannersNeeded(ApplicationConfig config) {
        return config.isAdmanEnabled();
    }

    @Override
    public void onSharedLinkClick(Link link) {
        if (link != null && link.url != null) {
            openWebLink(link.url);
        }
    }

    public void openWebLink(String url) {
        // URLs that URLUtil rejects show a toast and launch nothing.
        if (!URLUtil.isValidUrl(url)) {
            Toast.makeText(getActivity(), R.string.error_wrong_link, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The browsable category restricts the view intent to activities that accept links from a
        // browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onSinglePhotoClick(FeedEvent event) {
        // Only these four event types react to a single-photo click; other types ignore it.
        if (event.type == FeedEvent.TYPE_POST_PHOTO
                || event.type == FeedEvent.TYPE_COMMUNITY
                || event.type == FeedEvent.TYPE_MULTIPOST
                || event.type == FeedEvent.TYPE_COMMUNITY_PHOTO) {
            // An external URL takes priority over opening the photo in the gallery.
            if (!TextUtils.isEmpty(event.externalUrl)) {
                openWebLink(event.externalUrl);
            } else if (event.attachedPhotos.size() > 0) {
                PhotoInfo photo = event.attachedPhotos.get(0);
                // The first author becomes the photo owner before the gallery opens, so the event
                // must have at least one author.
                photo.owner = event.authors.get(0);
                ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
                photos.add(photo);
                Bundle args = new Bundle();
                // The gallery shows a fixed album of this one photo, and its receiver stores the
                // position the gallery reports back on the event.
                args.putInt("gallery_type", BaseGalleryStrategy.TYPE_FIXED_ALBUM);
                args.putParcelableArrayList("photos_list", photos);
                args.putParcelable("position_result_receiver", getResultReceiver(event));
                getActivity().startActivity(new Intent(getActivity(), GalleryActivity.class).putExtras(args));
            }
        }
    }

    @Override
    public void onSingleVideoClick(FeedEvent event) {
        if (event.type == FeedEvent.TYPE_VIDEO_SHARE) {
            openWebLink(event.clickUrl);
        } else if (event.attachedVideos != null && !event.attachedVideos.isEmpty()) {
            startVideoPlayer(event.attachedVideos.get(0));
        }
    }

    @Override
    public void onGameActionClick(Game game, String clickUrl) {
        startActivityForResult(new Intent(getActivity(), UrlOpenSplashActivity.class)
                .setData(Uri.parse(clickUrl))
                .putExtra("error_strategy", UrlOpenSplashActivity.ERROR_STRATEGY_SHOW_ERROR_TOAST)
                .putExtra("error_toast_res_id", R.string.chat_game_open_fail)
                .putExtra("preserve_url", true),
                260);
    }

    @Override
    public void onAlbumVideoClick(FeedEvent event, VideoAttachment video) {
        if (video != null) {
            startVideoPlayer(video);
        }
    }

    /**
     * Only the thread id of the attachment is passed to the player.
     */
    private void startVideoPlayer(VideoAttachment videoAttachment) {
        Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
        i.putExtra("thread_id", videoAttachment.getThreadId());
        getActivity().startActivity(i);
    }

    private boolean shouldShowBottomBanner(ApplicationConfig config) {
        // Milliseconds since the user last closed the banner. With a reopen interval of 3600000
        // and a close 1000000 ms ago, the check is false and the banner stays hidden.
        long diff = System.currentTimeMillis() - PrefUtils.getLastRbBannerCloseTimeMs();
        return config != null && config.isRbBannersEnabled() && diff > config.getRbReopenTimeMs();
    }

    protected void loadBottomBanner(ApplicationConfig config) {
        if (shouldShowBottomBanner(config)) {
            // The listener fires asynchronously; a non-null banner is kept in mRbBottomBanner so
            // onSaveInstanceState can persist it.
            RbBannerLoader.getInstance().loadBottomBanner(new RbBannerLoader.RbBannerLoadListener() {
                @Override
                public void onLoadCompleted(AdBanner banner) {
                    if (banner != null) {
                        mRbBottomBanner = banner;
                        showBottomBanner(banner);
                    }
                }

            });
        }
    }

    private void showBottomBanner(final AdBanner banner) {
        // Uses the view fields found in onViewCreated, so it relies on the layout containing the
        // rb_banner block.
        mRbBottomBannerView.setVisibility(View.VISIBLE);
        mRbBannerImage.setImageUrl(banner.getIconUrl());
        mRbBannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.v("RbBannerLoader", "rb banner clicked: " + banner.getLink());
                openWebLink(banner.getLink());
                // Following the link also runs the close handler, which hides the banner and
                // records the close time, so it stays hidden for the reopen interval.
                mRbClose.callOnClick();
            }
        });
    }

    @Override
    public void onLikeFeedEvent(FeedEvent event) {
        // Unregistered users get a sign-up popup; on their own posts, users open the likes list
        // instead of liking, and on others' posts the helper toggles the like.
        if (PrefUtils.isUnregUser()) {
            UnregPopupActivity.show(getActivity(), R.string.unreg_popup_post_like);
        } else {
            if (PrefUtils.isCurrentUser(event.authors.get(0).uid)) {
                if (!TextUtils.isEmpty(event.threadId)) {
                    startLikesActivity(event.threadId);
                }
            } else {
                if (mLikeHelper != null) {
                    mLikeHelper.onLike(event);
                }
            }
        }
    }

    private void startLikesActivity(String threadId) {
        Intent i;
        // Tablets get the popup variant of the likes screen.
        if (UIUtils.isTablet()) {
            i = new Intent(getActivity(), LikesPopupActivity.class);
        } else {
            i = new Intent(getActivity(), LikesActivity.class);
        }

        i.putExtra("thread_id", threadId);
        getActivity().startActivity(i);
    }

    @Override
    public void onShareFeedEvent(FeedEvent event) {
        // The third argument is passed as null; the returned intent is started directly.
        Intent shareIntent = ShareTool.getEventShareIntent(getActivity(), event, null);
        startActivity(shareIntent);
    }

    @Override
    public void onLikePhoto(PhotoInfo photoInfo) {
        // Liking a photo opens the list of its likes rather than toggling a like, and does nothing
        // without a thread id.
        if (photoInfo != null && !TextUtils.isEmpty(photoInfo.threadId)) {
            startLikesActivity(photoInfo.threadId);
        }
    }

    @Override
    public void onCommentFeedEvent(FeedEvent event) {
        // The comment button opens the same target as a body click, but with the first scroll
        // requested.
        openEvent(event, true);
    }

    @Override
    public void onClickAlbumPhoto(FeedEvent event, List<PhotoInfo> select, int position) {
        // An external URL takes priority over opening the album in the gallery.
        if (!TextUtils.isEmpty(event.externalUrl)){
            openWebLink(event.externalUrl);
        } else if (!event.attachedPhotos.isEmpty()) {// album view
            User owner = event.authors.get(0);
            // A non-negative position opens the gallery at that photo, after every attached photo
            // is given the first author as owner.
            if (position >= 0) {
                for (PhotoInfo p : event.attachedPhotos) {
                    p.owner = owner; // event author could be owner of all attached photos
                }
                GalleryActivity.startForEvent(getActivity(), event, select, position, getResultReceiver(event));
            } else if (event.attachedPhotos.get(0).aid != null) {
                Bundle a = new Bundle();
                a.putParcelable("owner", owner);
                a.putString("album_id", event.attachedPhotos.get(0).aid);
            }
        }
    }

    public ResultReceiver getResultReceiver(final FeedEvent event) {
        // With a null handler, onReceiveResult runs on whichever thread delivers the result, not
        // the main thread.
        return new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                int position = resultData.getInt("photo_position");
                // The reported photo index is shifted by the number of attached videos before it
                // is stored; photo 2 with one video gives 3.
                if (event.attachedVideos != null) {
                    position += event.attachedVideos.size();
                }
                event.savedGalleryPosition = position;
                // Marks the list data as changed so the stored gallery position can be picked up
                // later.
                mIsDataSetChanged = true;
            }
        };
    }

    @Override
    public void onMusicTrackClick(FeedEvent event, List<MusicTrack> tracks, int position, int action) {
        // The position must be a valid index into tracks; the service always receives the chosen
        // track's mid.
        MusicTrack track = tracks.get(position);
        Intent musicService = new Intent(getActivity(), MusicService.class);
        musicService.putExtra("mid", track.mid);
        switch (action) {
            // Both play actions replace the global playlist with this event's tracks, tagged with
            // the event id; pause sends only the pause action, and any other action value starts
            // the service with no action set.
            case FeedListener.MUSIC_PLAY_AND_SHOW:
            case FeedListener.MUSIC_PLAY:
                Playlist.getInstance(MyWorldApp.getInstance()).setPlaylist(tracks, Playlist.SOURCE_OTHER, event.id);
                musicService.setAction("ru.pelraro.my.action.MUSIC_PLAY");
                break;
            case FeedListener.MUSIC_PAUSE:
                musicService.setAction("ru.pelraro.my.action.MUSIC_PAUSE");
                break;
        }
        getActivity().startService(musicService);
        // PLAY_AND_SHOW also opens the player screen after the service has been started.
        if (action == FeedListener.MUSIC_PLAY_AND_SHOW) {
            Intent playerIntent = new Intent(getActivity(), PlayerActivity.class);
            getActivity().startActivity(playerIntent);
        }
    }

    @Override
    public void onCommentPhoto(PhotoInfo info) {
        if (info == null) {
            return;
        }
        // Builds a synthetic photo-post event from the photo's PhotoStat so the comments screen
        // can show it; nothing happens when photoStat is null.
        FeedEvent event = new FeedEvent();
        PhotoStat photoStat = info.photoStat;
        if (photoStat != null) {
            // The fallback author carries only the owner uid and is used when the photo has no
            // owner object.
            User author = new Person();
            author.uid = info.ownerId;
            event.time = info.created;
            if (info.owner == null) {
                event.authors.add(author);
            } else {
                event.authors.add(info.owner);
            }
            event.type = FeedEvent.TYPE_POST_PHOTO;
            event.attachedPhotos.add(info);
            event.threadId = photoStat.threadId;
            event.likesCount = photoStat.likesCount;
            event.commentsCount = photoStat.commentsCount;
            event.isLikedByMe = photoStat.isLikedByMe;
            event.isLikeable = true;
            event.isCommentable = photoStat.isCommentable;
            event.canReadComments = photoStat.canReadComments;
            Intent i = new Intent(getActivity(), CommentsActivity.class);
            i.putExtra("event", event);
            // The comments screen is told to hide the event itself and to do its first scroll.
            i.putExtra("hide_event", true);
            i.putExtra("do_first_scroll", true);
            startActivity(i);
        }
    }

    @Override
    public void onLocalBannerClick() {
        Bundle extras = new Bundle();
        // The preference list opens scrolled down, and the local banner is marked as clicked
        // afterwards.
        extras.putBoolean("scroll_down", true);
        MainActivity.showFragment(getActivity(), PreferenceListFragment.class.getName(), extras);
        LocalBannerUtil.setBannerClicked();
    }

    @Override
    public void onFeedBannerClick(String url) {
        openWebLink(url);
    }

    @Override
    public void onSettingsClick(FeedEvent event) {
        // Dialog state from any earlier settings click is discarded before the option list is
        // rebuilt.
        mSettingsChoices.clear();
        mEventForDialog = null;
        User author = event.authors.get(0);
        if (author != null) {
            List<String> options = new ArrayList<>();
            // Community authors get a subscribe or unsubscribe item chosen from subscriptionState,
            // read after the community is passed to Sync.updateCommunity.
            if (author instanceof Community) {
                Community community = (Community) author;
                Sync.updateCommunity(community);
                if (community.subscriptionState == Community.SubscriptionState.Subscribed) {
                    options.add(getString(R.string.unsubscribe_community));
                } else if (community.subscriptionState == Community.SubscriptionState.None) {
                    options.add(getString(R.string.subscribe_community));
                }
                mSettingsChoices.put(options.size() - 1, SETTINGS_SUBSCRIBE);
            }
            // Abuse and delete are mutually exclusive here: when the event can be abused, the
            // delete item is not offered.
            if (event.canAbuse()) {
                options.add(getString(R.string.abuse));
                mSettingsChoices.put(options.size() - 1, SETTINGS_ABUSE);
            } else if (event.canDelete(PrefUtils.getUid())) {
                options.add(getString(R.string.delete_micropost));
                mSettingsChoices.put(options.size() - 1, SETTINGS_DELETE_EVENT);
            }
            // Blocking the profile is always offered, and cancel is appended as the last item.
            options.add(getString(R.string.block_profile));
            mSettingsChoices.put(options.size() - 1, SETTINGS_BLOCK_PROFILE);
            if (!options.isEmpty()) {
                options.add(getString(R.string.cancel));
                mSettingsChoices.put(options.size() - 1, SETTINGS_CANCEL);
                String[] items = new String[options.size()];
                for (int i=0; i<options.size(); i++) {
                    items[i] = options.get(i);
                }
                // The event is remembered only when the dialog is actually shown, for
                // onDialogButtonClick to act on.
                mEventForDialog = event;
                new AlertDialogFragment.Builder().setItems(items).show(this);
            }
        }
    }

    @Override
    public void onDialogButtonClick(int requestCode, final int which) {
        // The item index is translated through the map; an index with no entry returns early and
        // leaves the dialog state untouched.
        Integer code = mSettingsChoices.get(which);
        if (code == null) {
            return;
        }
        switch (code) {
            case SETTINGS_BLOCK_PROFILE:
                blockProfile(mEventForDialog);
                break;
            case SETTINGS_SUBSCRIBE:
                if (PrefUtils.isUnregUser()) {
                    UnregPopupActivity.show(getActivity(), R.string.unreg_popup_subscribe);
                } else {
                    showProgressDialog();
                    // The author is cast to Community; the progress dialog is dismissed when
                    // onSubscribeChanged reports the result.
                    SubscribesTool tool = new SubscribesTool((Community)mEventForDialog.authors.get(0), this);
                    tool.changeSubscribe();
                }
                break;
            case SETTINGS_DELETE_EVENT:
                onDeleteEventClick(mEventForDialog);
                break;
            case SETTINGS_ABUSE:
                abuse(mEventForDialog);
                break;
            default:
                break;
        }
        // State is cleared after every handled choice, so a second callback for the same dialog
        // finds no entry and does nothing.
        mEventForDialog = null;
        mSettingsChoices.clear();
    }

    @Override
    public void onUserNameClick(User user) {
        Intent i = new Intent(getActivity(), ProfileActivity.class);
        i.putExtra("user_id", user.uid);
        i.putExtra("is_community", user instanceof Community);
        startActivity(i);
    }

    /**
     * The progress dialog stays up until onDeletionBatchFinished reports the end of the deletion.
     */
    public void onDeleteEventClick(FeedEvent event) {
        showProgressDialog();
        mEventDeletingTool.deleteEvent(event);
    }

    @Override
    public void onDeletionBatchFinished() {
        dismissProgressDialog();
    }

    @Override
    public void onEventDeleted(FeedEvent event) {
        // do nothing
    }

    @Override
    public void onSubscribeChanged(User user, boolean isSubscribed) {
        dismissProgressDialog();
    }

    private void openEvent(FeedEvent event, boolean doFirstScroll) {
        // The subevent, when present, decides the type and truncation checks, but the videos and
        // the intent extra both come from the outer event.
        FeedEvent toOpen = event.subevent == null ? event : event.subevent;
        // Text counts as truncated when the measured text is shorter than the full text; with 120
        // of 300 characters, a video event opens in the comments screen instead of the player.
        boolean isTruncated = !TextUtils.isEmpty(toOpen.measuredUserText) &&
                toOpen.measuredUserText.length() < toOpen.userText.length();
        if ((toOpen.type == FeedEvent.TYPE_VIDEO || toOpen.type == FeedEvent.TYPE_COMMUNITY_VIDEO)
                && event.attachedVideos != null && !event.attachedVideos.isEmpty()
                && !isTruncated) {
            startVideoPlayer(event.attachedVideos.get(0));
        } else {
            startActivity(new Intent(getActivity(), CommentsActivity.class)
                    .putExtra("do_first_scroll", doFirstScroll)
                    .putExtra("event", event));
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object result, TreeMap<String, String> params) {
        // override this if cache should be used
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object result, TreeMap<String, String> params) {
        // Replies that arrive after the fragment is removed are dropped, so no UI or refresh work
        // runs without a host.
        if (!isAdded()) {
            return;
        }
        switch (requestType) {
            case STREAM_ABUSE:
                dismissProgressDialog();
                // Abuse success and failure are handled alike: the progress dialog closes, the app
                // flag forcing a page refresh is set, and the list reloads.
                MyWorldApp.getInstance().forceRefreshPage = true;
                refresh();
                break;
            case POST_STREAM_UNLIKE:
            case POST_STREAM_LIKE:
                if (mLikeHelper != null) {
                    mLikeHelper.onRequestSuccess(requestType, result, params);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception exception, TreeMap<String, String> params) {
        if (!isAdded()) {
            return;
        }
        switch (requestType) {
            case STREAM_ABUSE:
                dismissProgressDialog();
                MyWorldApp.getInstance().forceRefreshPage = true;
                refresh();
                break;
            case POST_STREAM_UNLIKE:
            case POST_STREAM_LIKE:
                if (mLikeHelper != null) {
                    mLikeHelper.onRequestFailure(requestType, exception, params);
                }
                // Like failures are passed to the helper first, then reported to the user through
                // mErrorHandler.
                mErrorHandler.handleError(exception);
                break;
            default:
                break;
        }
    }

    private void abuse(FeedEvent event) {
        if (event.canAbuse()) {
            showProgressDialog();
            // The abuse request sends the event's own abuse params with false as the last
            // argument; blockProfile sends true.
            MyWorldServerManager.getInstance().streamAbuse(this, event.abuseParams, false);
        }
    }

    private void blockProfile(FeedEvent event) {
        String uid = null;
        // The disturber uid comes from the abuse params when present, otherwise from a sole
        // author; with several authors or none, no request is sent.
        if (event.abuseParams != null) {
            uid = event.abuseParams.get("disturber");
        } else if (event.authors != null && event.authors.size() == 1){
            uid = event.authors.get(0).uid;
        }
        if (uid != null) {
            Map<String, String> params = new HashMap<>();
            params.put("disturber", uid);
            MyWorldServerManager.getInstance().streamAbuse(this, params, true);
        }
    }
}
