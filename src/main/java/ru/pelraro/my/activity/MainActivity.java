/*
 * Hosts the app's main screen: a main fragment container plus an optional search fragment
 * container, and it routes every incoming intent into them or into other activities. Users who are
 * neither authorized nor unregistered are sent to AuthorizationActivity with the launch intent
 * wrapped inside. SHOW_FRAGMENT intents go to showFragmentInternal, and all other intents go to
 * handleIntent, which dispatches by URI scheme. Shared-link handlers start server requests whose
 * results come back through onRequestSuccess or onRequestFailure, which then open a gallery,
 * video, comments or chat, or fall back to the feed. mIntentConsumed stops an intent from being
 * handled twice, and mPendingShowFragmentIntent holds a fragment swap until onResume.
 */
package ru.pelraro.my.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.video.VideoPlayerActivity;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.fragment.BaseSearchFragment;
import ru.pelraro.my.fragment.ChatListFragment;
import ru.pelraro.my.fragment.NotificationFragment;
import ru.pelraro.my.fragment.UnregFeedFragment;
import ru.pelraro.my.fragment.UserFeedFragment;
import ru.pelraro.my.fragment.gallery.BaseGalleryStrategy;
import ru.pelraro.my.fragment.interfaces.Refreshable;
import ru.pelraro.my.fragment.photosafe.PhotoSafeContainerFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.request.api.StatConsumerRequest;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.service.safe.PhotoSafeAutoUploader;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.FriendsHelper;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.ShareTool;
import ru.pelraro.my.util.UIUtils;

/**
 * Relies on members it does not declare here (mDrawerToggle, mErrorHandler, the progress dialogs,
 * isRunning, initActionBar, openSelfProfile and the default request callbacks), so they come from
 * MainMenuActivity or above.
 */
public class MainActivity extends MainMenuActivity {

    private static final String TAG = "MainActivity";

    /**
     * These three extra keys are written by the static showFragment methods and read back by
     * showFragmentInternal(Intent).
     */
    private static final String EXTRA_FRAGMENT_NAME = "ru.pelraro.my.fragment_name";
    private static final String EXTRA_SEARCH_FRAGMENT_NAME = "ru.pelraro.my.search_fragment_name";
    private static final String EXTRA_BUNDLE = "ru.pelraro.my.bundle";

    /**
     * Wraps the fragment class name and its arguments in a SHOW_FRAGMENT intent aimed at this
     * activity; onCreate or onNewIntent later turns it into a fragment transaction. A null args
     * gives a null bundle on the reading side.
     */
    public static void showFragment(Context context, String fragmentName, Bundle args) {
        Intent i = new Intent(context, MainActivity.class);
        i.setAction("ru.pelraro.my.SHOW_FRAGMENT");
        i.putExtra(EXTRA_FRAGMENT_NAME, fragmentName);
        i.putExtra(EXTRA_BUNDLE, args);
        context.startActivity(i);
    }

    /**
     * Like the three-argument form, but the named search fragment is also added to the search
     * container in the same transaction.
     */
    public static void showFragment(
            Context context, String fragmentName, String searchFragmentName, Bundle args) {
        Intent i = new Intent(context, MainActivity.class);
        i.setAction("ru.pelraro.my.SHOW_FRAGMENT");
        i.putExtra(EXTRA_FRAGMENT_NAME, fragmentName);
        i.putExtra(EXTRA_SEARCH_FRAGMENT_NAME, searchFragmentName);
        i.putExtra(EXTRA_BUNDLE, args);
        context.startActivity(i);
    }

    /**
     * Set by onNewIntent when the activity is not running, then applied and cleared in onResume.
     */
    private Intent mPendingShowFragmentIntent;

    /**
     * Only restored in onCreate and saved in onSaveInstanceState; nothing else in this class reads
     * it.
     */
    private Uri mCapturedImageUri;
    /**
     * Set to true only by the FEED action, so that onResume does not add a second feed while that
     * SHOW_FRAGMENT intent is still on its way; cleared on every pause.
     */
    private boolean mIsFeedLaunched;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, here the
     * main thread, and it is used to defer the menu invalidation.
     */
    private Handler mHandler = new Handler();
    /**
     * Used to guarantee that the intent is processed only once.
     */
    private boolean mIntentConsumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The captured image URI is restored before the authorization check, but that check may
        // finish the activity right away.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCapturedImageUri = savedInstanceState.getParcelable("captured_image_uri");
        }

        // The original intent travels inside the "tunneled_intent" extra, so a deep link or push
        // tap can still be handled after login. finish and return stop any fragment from being
        // created.
        if (!PrefUtils.isAuthorized() && !PrefUtils.isUnregUser()) {
            // user is not logged in, hop to authorization
            startActivity(new Intent(this, AuthorizationActivity.class)
                    .putExtra("tunneled_intent", getIntent()));
            finish();
            return;

        } else if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            // Reached only when the container is empty, meaning a fresh start; after a restore,
            // the FragmentManager has already recreated the fragment, and adding another would
            // stack them.
            if ("ru.pelraro.my.SHOW_FRAGMENT".equals(getIntent().getAction())) {
                showFragmentInternal(getIntent());
            } else {

                Intent i = getIntent();
                // Prefers the wrapped intent when one exists. handleIntent returns false for
                // intents with no action, for intents already consumed, for http links and for
                // unknown actions, and in each of those cases the feed is shown.
                if (!handleIntent(i.hasExtra("tunneled_intent") ?
                        (Intent) i.getParcelableExtra("tunneled_intent") : i)) {
                    showFeedFragment();
                }
            }
        }

        // Auto-upload is scheduled only when the photo safe is on, an enable date above zero is
        // stored and the platform is API 24 or newer; on older platforms nothing is scheduled
        // here.
        if (PrefUtils.isPhotoSafeEnabled() && PrefUtils.getPsAutouploadEnabledDate() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                DebugLog.w(TAG, "Schedule work");
                PhotoSafeAutoUploader.scheduleWork(getApplicationContext());
            }
        }
    }

    /**
     * Chooses the feed class from the unregistered flag. The null search name means any search
     * fragment in place is removed.
     */
    public void showFeedFragment() {
        if (!PrefUtils.isUnregUser()) {
            showFragmentInternal(UserFeedFragment.class.getName(), null, null);
        } else {
            showFragmentInternal(UnregFeedFragment.class.getName(), null, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A deferred SHOW_FRAGMENT intent takes priority. Otherwise an empty container gets the
        // feed, unless the FEED action has just requested one.
        if (mPendingShowFragmentIntent != null) {
            showFragmentInternal(mPendingShowFragmentIntent);
            mPendingShowFragmentIntent = null;

        } else if (f == null) {

            if (!mIsFeedLaunched) {
                showFeedFragment();
            }
        }
        // On landscape tablets the home-as-up arrow is turned off; in every other case the drawer
        // toggle shows its indicator.
        if(UIUtils.isTablet() &&
                UIUtils.isLandscape()) {
            getActionBar().setDisplayHomeAsUpEnabled(false);
        } else {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        // Reset on every pause, so that after the next resume an empty container can get the
        // default feed again.
        mIsFeedLaunched = false;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The key is written only for a non-null URI; when it is absent, onCreate's getParcelable
        // returns null.
        if (mCapturedImageUri != null) {
            outState.putParcelable("captured_image_uri", mCapturedImageUri);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onNewIntent(Intent intent) {

        // For SHOW_FRAGMENT, setIntent makes getIntent return the newest request. The swap runs
        // now only while isRunning is true; otherwise the intent waits, because committing a
        // transaction after the state has been saved throws.
        if ("ru.pelraro.my.SHOW_FRAGMENT".equals(intent.getAction())) {
            initActionBar();
            setIntent(intent);
            if (isRunning()) {
                showFragmentInternal(intent);
            } else {
                mPendingShowFragmentIntent = intent;
            }
        } else {

            // Other intents clear mIntentConsumed before handling, since each new delivery must
            // get a chance. The return value is ignored here, so no feed fallback happens on this
            // path.
            super.onNewIntent(intent);
            mIntentConsumed = false;
            handleIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // An open search gets the back press first; the default back behaviour runs only when
        // closeSearch returns false.
        if (!closeSearch()) {
            super.onBackPressed();
        }
    }

    /**
     * Even from inside the activity, the request goes out through startActivity, so it arrives as
     * a new SHOW_FRAGMENT intent rather than as a direct transaction.
     */
    public void showFragment(String fragmentName, Bundle args) {
        showFragment(this, fragmentName, args);
    }

    public void showFragment(String fragmentName, String searchFragmentName, Bundle args) {
        showFragment(this, fragmentName, searchFragmentName, args);
    }

    /**
     * A missing extra reads as null: a null search name means no search fragment and a null bundle
     * means no arguments.
     */
    private void showFragmentInternal(Intent i) {
        showFragmentInternal(
                i.getStringExtra(EXTRA_FRAGMENT_NAME),
                i.getStringExtra(EXTRA_SEARCH_FRAGMENT_NAME),
                i.getBundleExtra(EXTRA_BUNDLE) );
    }

    /**
     * One transaction replaces the main fragment and, in every case, removes any current search
     * fragment before adding a new one when a name is given. Fragment.instantiate creates the
     * class by name through its public no-argument constructor.
     */
    protected void showFragmentInternal(String fragmentName, String searchFragmentName, Bundle args) {
        Fragment f = Fragment.instantiate(this, fragmentName, args);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, f);

        Fragment searchFragment = getSupportFragmentManager().
                findFragmentById(R.id.search_fragment_container);
        // The old search fragment is removed even when the same class is requested again, so a
        // fresh instance always replaces it.
        if (searchFragment != null) {
            ft.remove(searchFragment);
        }
        if (searchFragmentName != null) {
            searchFragment = Fragment.instantiate(this, searchFragmentName);
            ft.add(R.id.search_fragment_container, searchFragment);
        }

        ft.commit();

        // commit runs asynchronously on the main thread. Posting the invalidation queues it after
        // the transaction, so the new fragments can add their menu items.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                supportInvalidateOptionsMenu();
            }
        });
    }


    @Override
    public void onRequestFailure(RequestType type, Exception error, TreeMap<String, String> params) {

        // Types not listed here go to the superclass. GET_USERS_INFO and FRIENDS_ADD report the
        // exception itself, while the avatar and cover cases show a generic send-error string.
        switch (type) {

            case GET_USERS_INFO:
                dismissProgressDialog();
                DebugLog.e(TAG, "Exception when trying to get user info", error);
                mErrorHandler.handleError(error);
                break;

            case PHOTOS_SET_AVATAR:
            case PHOTOS_UPLOAD_AVATAR:
                dismissProgressDialog();
                DebugLog.e(TAG, "Failed to upload or set an avatar", error);
                mErrorHandler.handleError(getString(R.string.error_server_send));
                break;

            case USERS_SET_COVER:
                dismissProgressDialog();
                DebugLog.d(TAG, "Set cover error");
                mErrorHandler.handleError(getString(R.string.error_server_send));
                break;

            case FRIENDS_ADD:
                DebugLog.e(TAG, "Friendship push action failed", error);
                mErrorHandler.handleError(error);
                break;

            // Both types come from shared links, so a failure shows "link not found" and puts the
            // feed in place of whatever screen was expected.
            case GET_PHOTOS:
            case GET_THREAD_BY_ID:
                DebugLog.e(TAG, "stream.getByThreadId failed", error);
                mErrorHandler.handleError(getString(R.string.shared_link_not_found));
                showFeedFragment();
                break;

            default:
                // delegate to super
                super.onRequestFailure(type, error, params);
                break;
        }
    }

    @Override
    public void onRequestSuccess(RequestType type, Object data, TreeMap<String, String> params) {

        // The data cast in each case depends on the request type: a user list, a photo list, or a
        // clip or event list for thread requests.
        switch (type) {

            case GET_USERS_INFO:
                dismissProgressDialog();
                List<User> users = (List<User>) data;
                // This request is started by tryOpenChat. The first user is stored locally before
                // the chat opens, so the next tryOpenChat finds the user without a request. An
                // empty list only logs, and no chat opens.
                if (!users.isEmpty()) {
                    saveUser(users.get(0));
                    openChat(users.get(0).uid);

                } else {
                    DebugLog.e(TAG, "no such user from push ");
                }
                break;

            case PHOTOS_SET_AVATAR:
                DebugLog.d(TAG, "Set avatar success");
                dismissProgressDialog();
                // update avatar in navigation drawer
                // set something new to invoke loader
                PrefUtils.setUserAvatarRandomKey(String.valueOf(System.currentTimeMillis()));
                refreshFragment();
                refreshMenu();
                break;

            case PHOTOS_UPLOAD_AVATAR:
                DebugLog.d(TAG, "Upload avatar success");
                dismissProgressDialog();
                // set something new to invoke loader
                PrefUtils.setUserAvatarRandomKey(String.valueOf(System.currentTimeMillis()));
                refreshFragment();
                refreshMenu();
                break;

            // A cover change refreshes the main fragment only; unlike the avatar cases, the menu
            // stays as it is.
            case USERS_SET_COVER:
                DebugLog.d(TAG, "Set cover success");
                dismissProgressDialog();
                refreshFragment();
                break;

            case FRIENDS_ADD:
                DebugLog.d(TAG, "Frienship push action ok");
                break;

            case GET_PHOTOS:
                processPhotosGet((ArrayList<PhotoInfo>) data);
                break;

            case GET_THREAD_BY_ID:
                processThreadByIdResponse(data, params);
                break;

            default:
                super.onRequestSuccess(type, data, params);
        }
    }

    /**
     * The "type" param is the type that handleHttpIntent or handleBrowserIntent passed to
     * streamByThreadId, compared case-insensitively; for example "event" matches EVENT. A null
     * clip, a null or empty event list, or any other type ends with the "link not found" error and
     * the feed.
     */
    private void processThreadByIdResponse(Object data, TreeMap<String, String> params) {

        boolean notFound = true;
        String type = params.get("type");

        if (type.equalsIgnoreCase(ShareTool.ContentType.VIDEO.name())) {

            VideoClip video = (VideoClip) data;
            if (video == null) {
                DebugLog.e(TAG, "stream.byThreadId: video is empty");
            } else {
                // start video activity
                startActivity(new Intent(MainActivity.this, VideoPlayerActivity.class)
                        .putExtra("video_clip", video));
                notFound = false;
            }
        } else if (type.equalsIgnoreCase(ShareTool.ContentType.EVENT.name())) {

            List<FeedEvent> events = (List<FeedEvent>) data;
            if (events == null || events.size() <= 0) {
                DebugLog.e(TAG, "stream.getByThreadId events list is empty");
            } else {
                // start comments activity
                FeedEvent event = events.get(0);
                // Only the first event of the list is opened, with do_first_scroll set to false.
                startActivity(new Intent(MainActivity.this, CommentsActivity.class)
                        .putExtra("event", event)
                        .putExtra("do_first_scroll", false));
                notFound = false;
            }
        } else {
            DebugLog.e(TAG, "stream.getByThreadId unknown type");
        }

        if (notFound) {
            mErrorHandler.handleError(getString(R.string.shared_link_not_found));
            showFeedFragment();
        }
    }

    /**
     * A non-empty list opens GalleryActivity as a fixed album. A null or empty list is only
     * logged; unlike the thread case, no error is shown and the feed is not restored.
     */
    private void processPhotosGet(ArrayList<PhotoInfo> photos) {

        if (photos != null && photos.size() > 0) {

            // start gallery activity
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("photos_list", photos);
            bundle.putInt("gallery_type", BaseGalleryStrategy.TYPE_FIXED_ALBUM);
            startActivity(new Intent(MainActivity.this, GalleryActivity.class)
                    .putExtras(bundle));

        } else {
            DebugLog.e(TAG, "photos.get photo is null");
        }
    }

    /**
     * Fragments in the main container that do not implement Refreshable are left untouched.
     */
    private void refreshFragment() {

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null && fragment instanceof Refreshable) {
            ((Refreshable) fragment).refresh();
        }
    }

    /**
     * Once an intent has been consumed, every later call returns false at once. A null scheme, or
     * any scheme other than the three listed (https included), goes to action handling. An
     * exception from any handler is passed to DebugLog.safeThrow and treated as unhandled.
     */
    private boolean handleIntent(Intent intent) {

        String scheme = intent.getScheme();
        if (mIntentConsumed) {
            return false;
        }
        try {
            if (scheme != null && scheme.equals("mailrumyworld")) {
                return handleMyWorldIntent(intent);
            } else if (scheme != null && scheme.equals("http")) {
                return handleHttpIntent(intent);
            } else if (scheme != null && scheme.equals("android-app")) {
                return handleBrowserIntent(intent);
            } else {
                return handleActionIntent(intent);
            }
        } catch (Exception e) {
            DebugLog.safeThrow(e);
        }
        return false;
    }

    /**
     * A null action returns false without marking the intent consumed. Any other action, even one
     * that is not recognised, marks it consumed before the checks run.
     */
    private boolean handleActionIntent(Intent intent) {

        String action = intent.getAction();

        if (action == null)
            return false;

        mIntentConsumed = true;

        // Send push_click stats for all pushes
        int type = intent.getIntExtra("type", 0);
        // A type extra of 0, which is also the default when the extra is absent, sends no
        // push_click stat.
        if (type != 0) {
            StatConsumerRequest request = new StatConsumerRequest(
                    ApiRequest.buildParams("action", "push_click", "flags", Integer.toString(type)));
            VolleySingleton.getRequestQueue().add(request);
        }

        if (action.equals("ru.pelraro.my.DIALOG")) {
            // The "extra" string is used as the uid of the chat partner.
            tryOpenChat(intent.getStringExtra("extra"));
            return true;

        } else if (action.equals("ru.pelraro.my.DIALOG_LIST")) {
            // showFragment works through a new intent, so the swap happens later in onNewIntent.
            // Returning true keeps onCreate from adding the feed in the meantime.
            showFragment(ChatListFragment.class.getName(), null);
            return true;

        } else if (action.equals("ru.pelraro.my.PROFILE")) {
            startActivity(new Intent(this, ProfileActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("user_id", intent.getStringExtra("extra")));
            return true;

        } else if (action.equals("ru.pelraro.my.NOTIFICATIONS")) {
            showFragment(NotificationFragment.class.getName(), null);
            return true;

        } else if (action.equals("ru.pelraro.my.FRIENDS")) {
            openSelfFriends();
            return true;

        } else if (action.equals("ru.pelraro.my.EVENT")) {
            // Consumed but reported as unhandled, so a launch through onCreate ends on the feed.
            return false;

        } else if (action.equals("ru.pelraro.my.FEED")) {
            mIsFeedLaunched = true;
            if (!PrefUtils.isUnregUser()) {
                showFragment(UserFeedFragment.class.getName(), null);
            } else {
                showFragment(UnregFeedFragment.class.getName(), null);
            }
            return true;

        } else if (action.equals("ru.pelraro.my.show_photosafe")) {
            showFragment(PhotoSafeContainerFragment.class.getName(), null);
            return true;

        } else if (action.equals("ru.pelraro.my.ACCEPT")) {

            // A bare Person carries only the uid from "extra". The same uid feeds both the friend
            // request, whose FRIENDS_ADD result reaches the callbacks here, and the profile
            // screen.
            User user = new Person();
            user.uid = intent.getStringExtra("extra");

            // add as friend
            new FriendsHelper(this, this)
                    .addFriend(user, true);
            // open Profile
            startActivity(new Intent(this, ProfileActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("user_id", intent.getStringExtra("extra")));
            return true;
        }
        return false;
    }

    private boolean handleHttpIntent(Intent intent) {

        Uri data = intent.getData();
        DebugLog.d(TAG, "Parsing incoming http intent " + data);

        // Marked consumed before parsing, so a broken link is not tried again.
        mIntentConsumed = true;
        try {
            String type;
            String uid;
            String threadId;
            type = data.getQueryParameter("type");

            // A missing or empty type jumps to the catch block, which shows the "link not found"
            // error.
            if (TextUtils.isEmpty(type)) {
                throw new Exception("type is missing");
            }

            // For example, type=person&uid=42 opens ProfileActivity for "42" directly. PHOTO,
            // VIDEO and EVENT links only start server requests, which finish in onRequestSuccess
            // or onRequestFailure.
            if (type.equalsIgnoreCase(ShareTool.ContentType.COMMUNITY.name())) {
                // community card link
                uid = data.getQueryParameter("uid");
                Intent profileIntent = new Intent(this, ProfileActivity.class);
                profileIntent.putExtra("user_id", uid);
                profileIntent.putExtra("is_community", true);
                ShareTool.sendOpenStats(ShareTool.ContentType.COMMUNITY);
                startActivity(profileIntent);

            } else if (type.equalsIgnoreCase(ShareTool.ContentType.PERSON.name())) {
                // person card link
                uid = data.getQueryParameter("uid");
                Intent profileIntent = new Intent(this, ProfileActivity.class);
                profileIntent.putExtra("user_id", uid);
                ShareTool.sendOpenStats(ShareTool.ContentType.PERSON);
                startActivity(profileIntent);

            } else if (type.equalsIgnoreCase(ShareTool.ContentType.PHOTO.name())) {
                // photo card link
                threadId = data.getQueryParameter("threadId");
                ShareTool.sendOpenStats(ShareTool.ContentType.PHOTO);
                MyWorldServerManager.getInstance().photosGet(this, threadId);

            } else if (type.equalsIgnoreCase(ShareTool.ContentType.VIDEO.name())) {
                // video link
                threadId = data.getQueryParameter("threadId");
                ShareTool.sendOpenStats(ShareTool.ContentType.VIDEO);
                // The type is passed on exactly as written in the link and comes back in params,
                // which is why processThreadByIdResponse compares it ignoring case.
                MyWorldServerManager.getInstance().streamByThreadId(this, threadId, type);

            } else if (type.equalsIgnoreCase(ShareTool.ContentType.EVENT.name())) {
                // event link
                threadId = data.getQueryParameter("threadId");
                ShareTool.sendOpenStats(ShareTool.ContentType.EVENT);
                MyWorldServerManager.getInstance().streamByThreadId(this, threadId, type);
            } else {
                DebugLog.e(TAG, "Unknown link type");
                mErrorHandler.handleError(getString(R.string.shared_link_not_found));
            }

        } catch (Exception e) {
            DebugLog.e(TAG, "Failed to parse http intent: " + data, e);
            mErrorHandler.handleError(getString(R.string.shared_link_not_found));
        }

        // Always false, so on a cold start onCreate also shows the feed beneath whatever the link
        // opens.
        return false;
    }

    private boolean handleMyWorldIntent(Intent i) {

        // The host acts as the command and the first path segment as its argument. A URI is
        // rejected only when it has no segments and its host is not "uid".
        List<String> pathSegments = i.getData().getPathSegments();
        if ((pathSegments == null || pathSegments.isEmpty())
                && !"uid".equals(i.getData().getHost())) {
            DebugLog.e(TAG, "Incorrect Intent URI: " + i.getData());
            return false;

        } else {

            String cmd = i.getData().getHost();
            // For example, a chat host with path segment "123" calls tryOpenChat("123"). A host
            // with segments that matches none of the three commands is still consumed and returns
            // true without doing anything.
            if (cmd.equals("uid")) {
                // mailrumyworld://uid/
                mIntentConsumed = true;
                openSelfProfile(this);

            } else if (cmd.equals("thread_id")) {
                // mailrumyworld://thread_id/params
                startActivity(new Intent(this, CommentsActivity.class)
                        .putExtra("thread_id", pathSegments.get(0)));

            } else if (cmd.equals("chat")) {
                // mailrumyworld://chat/params
                tryOpenChat(pathSegments.get(0));
            }
            mIntentConsumed = true;
            return true;
        }
    }

    /**
     * The first segment is never read and the second names the content kind. PHOTO needs exactly
     * four segments and PERSON or EVENT exactly three, with the id in the third; any other shape
     * is consumed and returns true with no action.
     */
    private boolean handleBrowserIntent(Intent intent) {

        String method;
        String id;
        String threadId;

        List<String> pathSegments = intent.getData().getPathSegments();
        if (pathSegments == null || pathSegments.size() < 2) {
            DebugLog.e(TAG, "Incorrect Intent URI: " + intent.getData());
            return false;

        } else {

             method = pathSegments.get(1);
            if (method.equalsIgnoreCase("PHOTO") && pathSegments.size() == 4) {
                id = pathSegments.get(2);
                String params = pathSegments.get(3);
                ShareTool.sendOpenStats(ShareTool.ContentType.PHOTO);
                MyWorldServerManager.getInstance().photosGet(this, id);

            } else if (method.equalsIgnoreCase("PERSON") && pathSegments.size() == 3) {
                id = pathSegments.get(2);
                Intent profileIntent = new Intent(this, ProfileActivity.class);
                profileIntent.putExtra("user_id", id);
                ShareTool.sendOpenStats(ShareTool.ContentType.PERSON);
                startActivity(profileIntent);

            } else if (method.equalsIgnoreCase("EVENT") && pathSegments.size() == 3) {
                threadId = pathSegments.get(2);
                ShareTool.sendOpenStats(ShareTool.ContentType.EVENT);
                MyWorldServerManager.getInstance().streamByThreadId(this, threadId, ShareTool.ContentType.EVENT.name());
            }

            mIntentConsumed = true;
            return true;
        }
    }

    /**
     * Queries the local person table by uid. When a row exists, the chat opens at once; otherwise
     * a wait dialog is shown and usersGetInfo is sent, and the chat opens from the GET_USERS_INFO
     * callback. The cursor is closed before branching.
     */
    private void tryOpenChat(final String uid) {
        // do we have data in db
        ContentResolver cr = getContentResolver();
        Cursor c = cr.query(
                MyContract.Person.CONTENT_URI, new String[] { "_id" },
                "uid=?", new String[] { uid }, null);

        boolean found = c.moveToFirst();
        c.close();
        if (found) {
            openChat(uid);

        } else {
            // request info
            showPleaseWaitDialog();
            // open chat only when we received response
            MyWorldServerManager.getInstance().usersGetInfo(this, MyWorldServerManager.FLAG_PRIVILEGES, uid);
        }
    }

    private void openChat(String uid) {
        Intent chat = new Intent(this, ChatActivity.class);
        chat.putExtra("user_id", uid);
        startActivity(chat);
    }

    /**
     * Stores the fetched user in the content provider so later chat lookups find it without a
     * request.
     */
    private void saveUser(User user) {
        ContentResolver cr = getContentResolver();
        cr.insert(MyContract.Person.CONTENT_URI, user.writeToContentValues());
    }

    /**
     * Does nothing unless the search container holds a BaseSearchFragment.
     */
    public void startSearch() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.search_fragment_container);
        if (f != null) {
            if (f instanceof BaseSearchFragment) {
                ((BaseSearchFragment) f).startSearch();
            }
        }
    }

    /**
     * Returns the search fragment's own answer, or false when no BaseSearchFragment is present,
     * and that false lets onBackPressed go ahead.
     */
    public boolean closeSearch() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.search_fragment_container);
        if (f != null) {
            if (f instanceof BaseSearchFragment) {
                return ((BaseSearchFragment) f).closeSearch();
            }
        }
        return false;
    }

}
