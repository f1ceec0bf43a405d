/*
 * Builds the common shell of the menu screens: onCreate inflates ac_main_menu, puts the subclass
 * layout into R.id.content_frame and fills R.id.menu_list from a MenuAdapter. Whether the menu is
 * open is just the list's visibility; canShowMenu and isMenuPinned decide when it may open or must
 * stay open. Between onResume and onPause a connectivity receiver drives the no-internet alert,
 * and a Handler polls the counters server. Each response writes into the SparseIntArray the
 * adapter reads, notifies the registered observers and schedules the next poll. Menu rows and
 * header counters lead through openMenuScreen to MainActivity fragments or other activities, and
 * the static quit tears the whole session down.
 */
package ru.pelraro.my.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.my.target.nativeads.NativeAppwallAd;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.adapter.MenuAdapter;
import ru.pelraro.my.cache.DataCache;
import ru.pelraro.my.fragment.BaseSearchFragment;
import ru.pelraro.my.fragment.ChatListFragment;
import ru.pelraro.my.fragment.CommunityListFragment;
import ru.pelraro.my.fragment.CommunitySearchFragment;
import ru.pelraro.my.fragment.GameCatalogFragment;
import ru.pelraro.my.fragment.GuestsFragment;
import ru.pelraro.my.fragment.NotificationFragment;
import ru.pelraro.my.fragment.PeopleSearchFragment;
import ru.pelraro.my.fragment.PreferenceListFragment;
import ru.pelraro.my.fragment.UnregFeedFragment;
import ru.pelraro.my.fragment.UserFeedFragment;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.fragment.friends.FriendsPagerFragment;
import ru.pelraro.my.fragment.interfaces.OnBackPressedListener;
import ru.pelraro.my.fragment.photos.AlbumListFragment;
import ru.pelraro.my.fragment.photosafe.PhotoSafeContainerFragment;
import ru.pelraro.my.fragment.unreg.UnregFriendsFragment;
import ru.pelraro.my.fragment.unreg.WelcomeFragment;
import ru.pelraro.my.fragment.video.MainVideoFragment;
import ru.pelraro.my.fragment.video.VideoSearchFragment;
import ru.pelraro.my.remote.counters.CountersRequest;
import ru.pelraro.my.remote.counters.ICountersManager;
import ru.pelraro.my.remote.counters.ICountersObserver;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.AdBanner;
import ru.pelraro.my.remote.model.ApplicationConfig;
import ru.pelraro.my.remote.model.CountersInfo;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UIUtils;
import ru.pelraro.my.util.ads.AppwallBannersParser;
import ru.pelraro.my.util.ads.AppwallHelper;
import ru.pelraro.my.util.ads.RbBannerLoader;
import ru.pelraro.my.util.data.Sync;

/**
 * Base of the screens of a signed-in (or unregistered) user: a side menu (MenuAdapter in
 * R.id.menu_list) beside the content layout of the subclass, the menu counters polled from the
 * counters server, and the shared request error handling.
 */
public abstract class MainMenuActivity extends SessionTrackingActivity
        implements AsyncRequestListener, ICountersManager, View.OnClickListener {

    private static final String TAG = MainMenuActivity.class.getSimpleName();

    /**
     * The progress dialog is found again by this tag in dismissProgressDialog, so show and dismiss
     * must use the same one.
     */
    private static final String TAG_PROGRESS_DIALOG = "ru.pelraro.my.activity.progress_dialog";

    /**
     * Used while the counters server gives no renewal interval.
     */
    private static final int DEFAULT_COUNTERS_INTERVAL_SEC = 60;

    /**
     * Logs out: drops the session and the cached data of the user and opens the authorization
     * screen over a cleared task, which also closes every open screen. Safe to call from worker
     * threads.
     */
    public static void quit() {
        quit(false);
    }

    /**
     * @param showLoginForm open the authorization screen with the login form already shown
     */
    public static void quit(boolean showLoginForm) {
        // The application context is used, so quit needs no activity instance and works after the
        // calling screen is gone.
        Context context = MyWorldApp.getInstance();
        DebugLog.d(TAG, "quit");
        // User, authorization, unregistered flag, cover and session prefs are cleared first, then
        // the server cookies, the data cache and Sync, all before the authorization screen is
        // started.
        PrefUtils.clearUserInfo();
        PrefUtils.clearAuthorizationInfo();
        PrefUtils.setUnreg(false);
        PrefUtils.setCoverUrl(null);
        PrefUtils.clearSessionRelatedPrefs();
        MyWorldServerManager.getInstance().resetClientCookies();
        DataCache.getInstance(context).clearCache();
        Sync.clear();

        // NEW_TASK is required because the context is not an activity; CLEAR_TASK removes every
        // screen of the old task.
        context.startActivity(new Intent(context, AuthorizationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("show_login_form", showLoginForm));
    }

    /**
     * Opens the profile of the signed-in user, taking the id from the preferences.
     */
    public static void openSelfProfile(Context context) {
        context.startActivity(new Intent(context, ProfileActivity.class)
                .putExtra("user_id", PrefUtils.getUid()));
    }

    /**
     * Stands in for the platform drawer toggle: with the indicator enabled the home button opens
     * and closes the menu, otherwise home works as "up".
     */
    public class DrawerToggle {
        /**
         * Only while this is true does the home button toggle the menu instead of acting as up.
         */
        private boolean mIndicatorEnabled;

        public void setDrawerIndicatorEnabled(boolean enabled) {
            mIndicatorEnabled = enabled;
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                // Home-as-up stays on in both modes; only the icon changes, and 0 puts back the
                // theme's default up arrow.
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(enabled ? android.R.drawable.ic_menu_sort_by_size : 0);
            }
        }

        public boolean isDrawerIndicatorEnabled() {
            return mIndicatorEnabled;
        }

        public boolean onOptionsItemSelected(MenuItem item) {
            // All three must hold; on false the activity's onOptionsItemSelected goes on and
            // treats home as back.
            if (mIndicatorEnabled && item.getItemId() == android.R.id.home && canShowMenu()) {
                setMenuVisible(!isMenuVisible());
                return true;
            }
            return false;
        }
    }

    protected DrawerToggle mDrawerToggle;
    /**
     * Created in onCreate for this activity; onRequestFailure hands every request error to it.
     */
    protected ErrorHandler mErrorHandler;

    private ListView mMenuList;
    private MenuAdapter mMenuAdapter;
    /**
     * Records banner clicks and whether the menu holding the banners has been opened.
     */
    private final AppwallHelper mAppwallHelper = new AppwallHelper();
    /**
     * Together with isMenuEnabled this forms canShowMenu; setSlidingMenuEnabled changes it at run
     * time.
     */
    private boolean mSlidingMenuEnabled = true;

    /**
     * Counter per menu row id, shared with MenuAdapter by reference.
     */
    private final SparseIntArray mCounters = new SparseIntArray();
    /**
     * The previous response, passed to observers as the old info so they can compare counts.
     */
    private CountersInfo mLastCountersInfo;
    /**
     * Observers of counter updates; registerObserver keeps each one at most once.
     */
    private final List<ICountersObserver> mCountersObservers = new ArrayList<ICountersObserver>();
    /**
     * The request in flight, if any; it is cancelled when a new poll starts or the activity is
     * destroyed.
     */
    private CountersRequest mCountersRequest;

    /**
     * Created with the activity on the main thread, so the polls it posts run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * Posted with a delay by updateCounters and onCountersReceived, which makes polling repeat.
     */
    private final Runnable mCountersUpdater = new Runnable() {
        @Override
        public void run() {
            updateCounters();
        }
    };

    /**
     * Set in onResume and cleared in onPause; only while true is the next poll scheduled.
     */
    private boolean mIsRunning;
    /**
     * Kept so a second alert is not stacked and the shown one can be dismissed on reconnect or
     * destroy.
     */
    private AlertDialog mNoInternetAlert;

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only while resumed: going online dismisses the alert, going offline shows
            // it unless one is already up.
            if (isConnected()) {
                if (mNoInternetAlert != null) {
                    mNoInternetAlert.dismiss();
                    mNoInternetAlert = null;
                }
            } else if (!isShowingNoInternetAlert()) {
                mNoInternetAlert = new AlertDialog.Builder(MainMenuActivity.this)
                        .setMessage(R.string.network_unavailable_message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first, before any request of the screen can fail and reach onRequestFailure.
        mErrorHandler = ErrorHandler.newInstanceForActivity(this);

        setContentView(R.layout.ac_main_menu);
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        // The subclass layout is attached inside content_frame here, so subclasses must call
        // super.onCreate before looking up their views.
        getLayoutInflater().inflate(getContentLayoutResId(), contentFrame, true);

        mMenuList = (ListView) findViewById(R.id.menu_list);
        // mCounters is shared by reference, so later puts reach the rows after
        // notifyDataSetChanged.
        mMenuAdapter = new MenuAdapter(this, mCounters);
        mMenuAdapter.setUser(PrefUtils.getUserInfo());
        mMenuAdapter.setCover(PrefUtils.getCoverUrl());
        mMenuList.setAdapter(mMenuAdapter);
        mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuItemClick(position);
            }
        });

        // Must exist before any menu item is selected, since onOptionsItemSelected calls it
        // unconditionally.
        mDrawerToggle = new DrawerToggle();
        initActionBar();
        // Runs last because it reads and sets the visibility of mMenuList and may load banners
        // into mMenuAdapter.
        applyMenuMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsRunning = true;
        // Registered on every resume and unregistered on every pause, so the two calls stay
        // paired; not exported, so other apps can't send to it.
        ContextCompat.registerReceiver(this, mConnectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Each resume starts a fresh poll at once rather than waiting for the old schedule.
        updateCounters();
    }

    @Override
    protected void onPause() {
        mIsRunning = false;
        // Drops the pending poll; a response that arrives later won't reschedule, as mIsRunning is
        // now false.
        mHandler.removeCallbacks(mCountersUpdater);
        unregisterReceiver(mConnectivityReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps deliverResponse from running into a destroyed activity.
        if (mCountersRequest != null) {
            mCountersRequest.cancel();
            mCountersRequest = null;
        }
        if (mNoInternetAlert != null) {
            mNoInternetAlert.dismiss();
            mNoInternetAlert = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSessionInfoChanged() {
        // Appwall banners are added before the rebuild so they appear in it; the menu banner
        // arrives later and triggers a second rebuild.
        ApplicationConfig config = getApplicationConfig();
        if (config != null && config.isAdmanEnabled()) {
            loadAppwallBanners();
        }
        rebuildMenu();

        if (config != null && config.isRbBannersEnabled()) {
            RbBannerLoader.getInstance().loadMenuBanner(new RbBannerLoader.RbBannerLoadListener() {
                @Override
                public void onLoadCompleted(AdBanner banner) {
                    // The banner may arrive after the screen was closed; the adapter is then left
                    // alone.
                    if (isFinishing()) {
                        return;
                    }
                    mMenuAdapter.setRbBanner(banner);
                    rebuildMenu();
                }
            });
        }
    }

    /**
     * Rebuilds the rows; the last played games are put back, as the rebuild drops them.
     */
    private void rebuildMenu() {
        // updateItems recreates the rows from the config, dropping the game rows, so they are
        // added again before the redraw.
        mMenuAdapter.updateItems(getApplicationConfig());
        List<Game> lastGames = getMyLastGames();
        if (lastGames != null) {
            mMenuAdapter.setMyLastGames(lastGames);
        }
        mMenuAdapter.notifyDataSetChanged();
    }

    private void loadAppwallBanners() {
        NativeAppwallAd appwall = MyWorldApp.getInstance().getAppwall();
        // Banners are added only once per adapter and only when the appwall already has some, so
        // repeated calls do nothing.
        if (appwall != null && !mMenuAdapter.isBannersAdded() && !appwall.getBanners().isEmpty()) {
            mMenuAdapter.setBanners(AppwallBannersParser.parse(appwall.getBanners()), mAppwallHelper);
        }
    }

    /**
     * Layout placed beside the menu. It must hold R.id.fragment_container for the fragment hosts.
     */
    protected int getContentLayoutResId() {
        // The default content layout; subclasses replace it to show their own views beside the
        // menu.
        return R.layout.ac_main;
    }

    /**
     * Whether this screen offers the side menu at all.
     */
    protected boolean isMenuEnabled() {
        // Subclasses return false to hide the menu for good; canShowMenu then stays false whatever
        // setSlidingMenuEnabled says.
        return true;
    }

    /**
     * Puts the action bar back to plain state: title, home button, no list navigation or custom
     * view left over from the previous fragment.
     */
    public void initActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        // Each call undoes changes a fragment may have made: hidden bar, list navigation, custom
        // view, hidden title.
        actionBar.show();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isRunning() {
        return mIsRunning;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets first say; if it declines, home falls through and behaves like
        // back.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in steps: an open unpinned menu closes, then an open search closes, then
        // the content fragment may consume it, and only then the activity goes back.
        if (isMenuVisible() && !isMenuPinned()) {
            setMenuVisible(false);
            return;
        }
        // A search fragment that reports true from closeSearch consumes back, as does a content
        // fragment whose doBack returns true.
        Fragment search = FragmentHost.current(this, R.id.search_fragment_container);
        if (search instanceof BaseSearchFragment && ((BaseSearchFragment) search).closeSearch()) {
            return;
        }
        Fragment content = FragmentHost.current(this, R.id.fragment_container);
        if (content instanceof OnBackPressedListener && ((OnBackPressedListener) content).doBack()) {
            return;
        }
        super.onBackPressed();
    }

    // ***********************************************************
    //                     Menu
    // ***********************************************************

    private boolean canShowMenu() {
        // The menu may show only if the screen offers it and it isn't disabled at run time.
        return isMenuEnabled() && mSlidingMenuEnabled;
    }

    /**
     * On a tablet in landscape the menu stays open beside the content.
     */
    private boolean isMenuPinned() {
        // Example: tablet, landscape, menu enabled gives pinned; turning the tablet to portrait
        // gives unpinned, so back and toggles can close it.
        return canShowMenu() && UIUtils.isTablet() && UIUtils.isLandscape();
    }

    private void applyMenuMode() {
        // Pinned opens the menu, a disallowed menu is hidden, and otherwise the current visibility
        // is left as it is.
        if (isMenuPinned()) {
            setMenuVisible(true);
        } else if (!canShowMenu()) {
            mMenuList.setVisibility(View.GONE);
        }
    }

    private boolean isMenuVisible() {
        // The list's visibility is the only record of whether the menu is open.
        return mMenuList.getVisibility() == View.VISIBLE;
    }

    public void setMenuVisible(boolean visible) {
        if (visible) {
            // Returns early when the menu is disallowed or already open, so banner loading and
            // setViewOpened happen once per opening.
            if (!canShowMenu() || isMenuVisible()) {
                return;
            }
            ApplicationConfig config = getApplicationConfig();
            // Banners that were not ready at session time are tried again on each opening; the
            // menu is rebuilt only if this attempt added them.
            if (config != null && config.isAdmanEnabled() && !mMenuAdapter.isBannersAdded()) {
                loadAppwallBanners();
                if (mMenuAdapter.isBannersAdded()) {
                    rebuildMenu();
                }
            }
            mMenuList.setVisibility(View.VISIBLE);
            // Tells the appwall helper that the menu holding the banners is now on screen.
            mAppwallHelper.setViewOpened(true);
        } else if (!isMenuPinned()) {
            mMenuList.setVisibility(View.GONE);
        }
    }

    /**
     * A disabled menu is closed and can't be opened until enabled again.
     */
    public void setSlidingMenuEnabled(boolean enabled) {
        // Disabling hides the menu right away, while enabling reapplies the pinned mode rather
        // than forcing the menu open.
        mSlidingMenuEnabled = enabled;
        if (!enabled) {
            mMenuList.setVisibility(View.GONE);
        } else {
            applyMenuMode();
        }
    }

    /**
     * Re-reads the user of the menu header from the preferences, e.g. after an avatar change.
     */
    public void refreshMenu() {
        // Rereads the stored user and redraws, whereas setUserToMenu only hands a user to the
        // adapter.
        mMenuAdapter.setUser(PrefUtils.getUserInfo());
        mMenuAdapter.notifyDataSetChanged();
    }

    public void setUserToMenu(User user) {
        mMenuAdapter.setUser(user);
    }

    public void updateMenuCoverUrl(String url) {
        // Saved to the preferences as well, so onCreate of the next menu screen starts with the
        // same cover.
        PrefUtils.setCoverUrl(url);
        mMenuAdapter.setCover(url);
    }

    private void onMenuItemClick(int position) {
        Object item = mMenuAdapter.getItem(position);
        // The adapter's long id is the R.id of the row, which the checks below and openMenuScreen
        // compare against.
        int id = (int) mMenuAdapter.getItemId(position);

        if (item instanceof MenuAdapter.PromoMenuItem) {
            AdBanner banner = ((MenuAdapter.PromoMenuItem) item).getBanner();
            // The click is recorded even when the banner has no link to open.
            mAppwallHelper.bannerClicked(banner);
            if (!TextUtils.isEmpty(banner.getLink())) {
                // BROWSABLE limits the target to activities that accept links from a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getLink()))
                        .addCategory(Intent.CATEGORY_BROWSABLE));
            }
        } else if (item instanceof MenuAdapter.GameMenuItem) {
            Game game = ((MenuAdapter.GameMenuItem) item).getGame();
            // Games run in WebViewActivity, which takes their url, fullscreen flag and rotation
            // lock as extras.
            startActivity(new Intent(this, WebViewActivity.class)
                    .putExtra("initial_url", game.getUrl())
                    .putExtra("web_fullscreen", game.isFullscreen())
                    .putExtra("web_lock_portrait", game.shouldLockRotation()));
        } else if (id == R.id.menu_group_photos) {
            // a group row only opens or closes its sub-items
            mMenuAdapter.toggleGroup(id);
            rebuildMenu();
            return;
        } else if (!openMenuScreen(id)) {
            return;
        }
        // Reached after a promo, a game or a handled screen row, which closes an unpinned menu.
        setMenuVisible(false);
    }

    /**
     * Opens the screen of a menu row. The screens of the menu are shown in MainActivity.
     */
    private boolean openMenuScreen(int id) {
        switch (id) {
            case R.id.menu_top:
                openSelfProfile(this);
                return true;
            case R.id.menu_messages:
                MainActivity.showFragment(this, ChatListFragment.class.getName(), null);
                return true;
            case R.id.menu_notices:
                MainActivity.showFragment(this, NotificationFragment.class.getName(), null);
                return true;
            case R.id.menu_guests:
                MainActivity.showFragment(this, GuestsFragment.class.getName(), null);
                return true;
            case R.id.menu_feed:
                // Unregistered users get their own feed fragment for the same row.
                MainActivity.showFragment(this, PrefUtils.isUnregUser() ? UnregFeedFragment.class.getName()
                        : UserFeedFragment.class.getName(), null);
                return true;
            case R.id.menu_friends:
                openSelfFriends();
                return true;
            case R.id.menu_video:
                MainActivity.showFragment(this, MainVideoFragment.class.getName(),
                        VideoSearchFragment.class.getName(), null);
                return true;
            case R.id.menu_community:
                MainActivity.showFragment(this, CommunityListFragment.class.getName(),
                        CommunitySearchFragment.class.getName(), null);
                return true;
            case R.id.menu_games:
            // Both ids reach the same catalog fragment.
            case R.id.menu_apps:
                // the overflow row of the recommended apps leads to the full catalog
                MainActivity.showFragment(this, GameCatalogFragment.class.getName(), null);
                return true;
            case R.id.menu_my_photos:
                MainActivity.showFragment(this, AlbumListFragment.class.getName(), null);
                return true;
            case R.id.menu_photosafe:
                MainActivity.showFragment(this, PhotoSafeContainerFragment.class.getName(), null);
                return true;
            case R.id.menu_settings:
                MainActivity.showFragment(this, PreferenceListFragment.class.getName(), null);
                return true;
            case R.id.menu_register:
                // from_unreg marks that registration was started from the unregistered menu.
                startActivity(new Intent(this, RegistrationActivity.class).putExtra("from_unreg", true));
                return true;
            case R.id.menu_interests:
                Bundle args = new Bundle();
                // PARAM_SETTINGS opens the welcome screen for editing interests rather than as
                // first-run setup.
                args.putBoolean(WelcomeFragment.PARAM_SETTINGS, true);
                MainActivity.showFragment(this, WelcomeFragment.class.getName(), args);
                return true;
            case R.id.menu_exit:
                // Logging out also closes this screen, as quit clears the whole task.
                quit();
                return true;
            default:
                // False tells the callers to leave the menu as it is.
                return false;
        }
    }

    /**
     * Clicks of the counters in the menu header.
     */
    @Override
    public void onClick(View v) {
        // The header counters use the same ids as the menu rows, so they open the same screens and
        // close the menu only when one was opened.
        if (openMenuScreen(v.getId())) {
            setMenuVisible(false);
        }
    }

    public void openSelfFriends() {
        // Unregistered users get the unregistered friends screen; others get the friends pager for
        // their own id, with phone contacts included.
        if (PrefUtils.isUnregUser()) {
            MainActivity.showFragment(this, UnregFriendsFragment.class.getName(),
                    PeopleSearchFragment.class.getName(), null);
        } else {
            Bundle args = new Bundle();
            args.putString("user_id", PrefUtils.getUid());
            args.putBoolean("phone_contacts", true);
            MainActivity.showFragment(this, FriendsPagerFragment.class.getName(),
                    PeopleSearchFragment.class.getName(), args);
        }
    }

    public void openProfile(String uid, boolean isCommunity) {
        startActivity(new Intent(this, ProfileActivity.class)
                .putExtra("user_id", uid)
                .putExtra("is_community", isCommunity));
    }

    // ***********************************************************
    //                     Progress dialog
    // ***********************************************************

    public void showPleaseWaitDialog() {
        // Not cancelable, so only dismissProgressDialog removes it.
        new AlertDialogFragment.Builder()
                .setWaitMessage(R.string.please_wait)
                .setCancelable(false)
                .create()
                .show(getSupportFragmentManager(), TAG_PROGRESS_DIALOG);
    }

    public void dismissProgressDialog() {
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_PROGRESS_DIALOG);
        if (dialog != null) {
            // Allowing state loss lets the dialog be dismissed even after the activity saved its
            // state.
            dialog.dismissAllowingStateLoss();
        }
    }

    // ***********************************************************
    //                     No internet alert
    // ***********************************************************

    public boolean isShowingNoInternetAlert() {
        // False both when no alert was created and when the user closed it with OK.
        return mNoInternetAlert != null && mNoInternetAlert.isShowing();
    }

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    // ***********************************************************
    //                     Counters
    // ***********************************************************

    @Override
    public void updateCounters() {
        // Removing the pending poll first keeps at most one scheduled, however often this is
        // called.
        mHandler.removeCallbacks(mCountersUpdater);
        // Signed-out and unregistered users have no counters; returning here after the removal
        // stops polling for them.
        if (!PrefUtils.isAuthorized() || PrefUtils.isUnregUser()) {
            return;
        }
        // A newer poll replaces an older one still in flight, so the older response is never
        // delivered.
        if (mCountersRequest != null) {
            mCountersRequest.cancel();
        }
        mCountersRequest = new CountersRequest() {
            @Override
            protected void deliverResponse(CountersInfo response, boolean fromCache) {
                // The field is cleared only if it still points to this request, since a newer one
                // may already have replaced it.
                if (mCountersRequest == this) {
                    mCountersRequest = null;
                }
                onCountersReceived(response);
            }
        };
        VolleySingleton.getRequestQueue().add(mCountersRequest);
        // A fallback poll after the default 60 s, in case no response arrives to schedule the next
        // one.
        if (mIsRunning) {
            // polled again at the default interval if no response reschedules it
            mHandler.postDelayed(mCountersUpdater, DEFAULT_COUNTERS_INTERVAL_SEC * 1000L);
        }
    }

    private void onCountersReceived(CountersInfo info) {
        CountersInfo oldInfo = mLastCountersInfo;
        mLastCountersInfo = info;

        // Each count goes to the row whose R.id it belongs to; the adapter reads them by that id.
        mCounters.put(R.id.menu_messages, info.dialoguesUnread);
        mCounters.put(R.id.menu_notices, info.mobile);
        mCounters.put(R.id.menu_guests, info.guests);
        mCounters.put(R.id.menu_friends, info.friendshipProposals);
        mMenuAdapter.notifyDataSetChanged();

        // Observers are called on a copy, so one may unregister itself during the callback.
        for (ICountersObserver observer : new ArrayList<ICountersObserver>(mCountersObservers)) {
            observer.onCountersRefreshed(oldInfo, info);
        }

        if (mIsRunning) {
            mHandler.removeCallbacks(mCountersUpdater);
            // The server's interval wins when positive: renewalInterval 30 gives the next poll
            // after 30 s, while 0 or less gives 60 s.
            int interval = info.renewalInterval > 0 ? info.renewalInterval : DEFAULT_COUNTERS_INTERVAL_SEC;
            mHandler.postDelayed(mCountersUpdater, interval * 1000L);
        }
    }

    @Override
    public CountersInfo getLastCountersInfo() {
        return mLastCountersInfo;
    }

    @Override
    public void registerObserver(ICountersObserver observer) {
        // Registering twice leaves a single entry, so each observer is notified once per response.
        if (!mCountersObservers.contains(observer)) {
            mCountersObservers.add(observer);
        }
    }

    @Override
    public void unregisterObserver(ICountersObserver observer) {
        mCountersObservers.remove(observer);
    }

    // ***********************************************************
    //                     Requests
    // ***********************************************************

    @Override
    public void onRequestSuccess(RequestType requestType, Object result, TreeMap<String, String> initialParams) {
        // Subclasses that send requests override this; here the result is only logged.
        DebugLog.d(TAG, "Unhandled response: " + requestType);
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception error, TreeMap<String, String> initialParams) {
        DebugLog.e(TAG, "Request failed: " + requestType, error);
        // Every failure reaches the shared error handler unless a subclass overrides this method.
        mErrorHandler.handleError(error);
    }

    /**
     * Results served from the cache are ignored here; subclasses may use them.
     */
    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object result, TreeMap<String, String> initialParams) {
    }
}
