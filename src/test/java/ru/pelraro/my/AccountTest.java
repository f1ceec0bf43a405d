/*
 * Robolectric tests that drive the app end to end against a StubServer started for each test and
 * stopped after it. Each test seeds the server's store (posts, users, counters, expired or dropped
 * sessions), steers screens with AppTest.launch and AppTest.follow, and polls with AppTest.waitFor
 * because server replies arrive asynchronously. Static helpers log in, enter guest mode, open the
 * side menu and click its rows by id, find the content fragment, a feed's posts and a shown
 * AlertDialogFragment. Assertions check both what is on screen and what PrefUtils and the server
 * store hold afterwards.
 */
package ru.pelraro.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.my.activity.AuthorizationActivity;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.RegistrationActivity;
import ru.pelraro.my.activity.SessionTrackingActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.activity.WelcomeActivity;
import ru.pelraro.my.fragment.ChatListFragment;
import ru.pelraro.my.fragment.CommunityListFragment;
import ru.pelraro.my.fragment.GameCatalogFragment;
import ru.pelraro.my.fragment.GuestsFragment;
import ru.pelraro.my.fragment.NotificationFragment;
import ru.pelraro.my.fragment.PreferenceListFragment;
import ru.pelraro.my.fragment.UnregFeedFragment;
import ru.pelraro.my.fragment.UserFeedFragment;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.fragment.friends.FriendsPagerFragment;
import ru.pelraro.my.fragment.photos.AlbumListFragment;
import ru.pelraro.my.fragment.photosafe.PhotoSafeContainerFragment;
import ru.pelraro.my.fragment.unreg.WelcomeFragment;
import ru.pelraro.my.fragment.video.MainVideoFragment;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.stubserver.Category;
import ru.pelraro.stubserver.StubServer;
import ru.pelraro.stubserver.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Log in, log out, session renewal, guest mode, the menu and settings: from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * A new server for each test, so store changes made by one test do not carry into the next.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
	}

	@After
	public void tearDown() {
		// Runs after every test, passed or failed, so the next test can start its own server.
		mServer.stop();
	}

	// ------------------------------------------------------------------ helpers

	static Activity logIn(String login, String password) {
		Activity screen = AppTest.launch();
		screen.findViewById(R.id.btn_mail_ru_login).performClick();
		((EditText) screen.findViewById(R.id.login_value)).setText(login);
		((EditText) screen.findViewById(R.id.password_value)).setText(password);
		screen.findViewById(R.id.btn_login).performClick();
		// The login call is asynchronous, so this waits up to 15 s for it to start the next
		// activity; follow then returns that activity, MainActivity on success.
		AppTest.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null, 15000);
		return AppTest.follow(screen);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Opens the side menu with the action bar's home button and waits for its rows. */
	static ListView openMenu(Activity main) {
		ListView menu = main.findViewById(R.id.menu_list);
		assertNotNull("no menu on " + main, menu);
		// Home is clicked only when the menu is hidden; an already open menu is used as it is.
		if (!menu.isShown()) {
			shadowOf(main).clickMenuItem(android.R.id.home);
		}
		// Rows are built after the menu is shown, so the wait needs both visibility and at least
		// one row; it fails the test after 5 s.
		assertTrue(AppTest.waitFor(() -> menu.isShown() && menu.getChildCount() > 0, 5000));
		return menu;
	}

	/** Clicks the row of the open menu with the given id (R.id.menu_*). */
	static void clickMenuRow(ListView menu, int rowId) {
		ListAdapter rows = menu.getAdapter();
		// Rows are matched by adapter item id, not position, since a row's position depends on
		// which rows are present, as with the photos group's two rows.
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItemId(i) == rowId) {
				// No row view is passed; the click carries only the position and the row id.
				menu.performItemClick(null, i, rowId);
				return;
			}
		}
		// Reached only when no row has the id; the message names the id's resource entry, such as
		// menu_feed.
		fail("no menu row " + menu.getResources().getResourceEntryName(rowId));
	}

	/** The fragment MainActivity shows in its content area. */
	static Fragment content(Activity main) {
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Whether the feed MainActivity shows holds a post with this text (on screen or further down). */
	static boolean feedHas(Activity main, String text) {
		Fragment feed = content(main);
		// Any missing step (no fragment, no view yet, no list, no adapter) gives false rather than
		// an exception, so waitFor can poll this while the feed loads.
		ListView list = feed == null || feed.getView() == null ? null : findList(feed.getView());
		ListAdapter items = list == null ? null : list.getAdapter();
		// Every adapter item is scanned, not just the visible rows; items that are not FeedEvent
		// posts are skipped.
		for (int i = 0; items != null && i < items.getCount(); i++) {
			Object item = items.getItem(i);
			if (item instanceof ru.pelraro.my.remote.model.FeedEvent
					&& text.equals(((ru.pelraro.my.remote.model.FeedEvent) item).userText)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Depth-first search that returns the first ListView, the root itself included, or null when
	 * there is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView list = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	/** The shown AlertDialogFragment of the activity (or of one of its fragments), or null. */
	static AlertDialogFragment dialog(Activity activity) {
		return findDialog(((FragmentActivity) activity).getSupportFragmentManager().getFragments());
	}

	/**
	 * Recurses into the child managers of added fragments, so a dialog shown by a nested fragment
	 * is found; a dialog fragment whose dialog is not showing is passed over.
	 */
	private static AlertDialogFragment findDialog(java.util.List<Fragment> fragments) {
		for (Fragment f : fragments) {
			if (f instanceof AlertDialogFragment && ((AlertDialogFragment) f).getDialog() != null
					&& ((AlertDialogFragment) f).getDialog().isShowing()) {
				return (AlertDialogFragment) f;
			}
			if (f.isAdded()) {
				AlertDialogFragment child = findDialog(f.getChildFragmentManager().getFragments());
				if (child != null) {
					return child;
				}
			}
		}
		return null;
	}

	static boolean dialogShows(Activity activity, String text) {
		AlertDialogFragment d = dialog(activity);
		// False while no dialog shows or its view is not built yet, so it can be polled.
		return d != null && d.getView() != null && AppTest.texts(d.getView()).contains(text);
	}

	/**
	 * Hands the result a finished activity set to the activity that started it for a result
	 * (without pausing the caller first; AppTest.returnResult does, as the system would).
	 */
	static void returnResult(Activity finished, Activity caller) {
		// Asserts that the activity finished before its result code and data are handed to the
		// caller's shadow, with the finished activity's intent as the request.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	static String text(int resId) {
		return app().getString(resId);
	}

	// ------------------------------------------------------------------ log in

	@Test
	public void logInShowsTheFeedAndTheUserInTheMenu() {
		// The post is added before login, so it has to come with the first feed load.
		mServer.store().addPost(mServer.store().userByLogin(StubServer.FRIEND_LOGIN).uid, "Hello from Anna");
		Activity main = logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		assertEquals(MainActivity.class, main.getClass());
		assertTrue(PrefUtils.isAuthorized());
		assertTrue(content(main) instanceof UserFeedFragment);
		assertTrue(AppTest.waitFor(() -> feedHas(main, "Hello from Anna"), 15000));
		openMenu(main);
		assertTrue(AppTest.waitFor(() -> AppTest.texts(main).contains("Test User"), 5000));
		// a new start goes straight to the feed
		Activity again = AppTest.launch();
		assertEquals(MainActivity.class, again.getClass());
		assertTrue(content(again) instanceof UserFeedFragment);
	}

	@Test
	public void wrongPasswordShowsTheErrorAndStaysOnTheLoginScreen() {
		Activity screen = AppTest.launch();
		screen.findViewById(R.id.btn_mail_ru_login).performClick();
		((EditText) screen.findViewById(R.id.login_value)).setText(StubServer.TEST_LOGIN);
		((EditText) screen.findViewById(R.id.password_value)).setText("wrong");
		screen.findViewById(R.id.btn_login).performClick();
		// The error appears as an AlertDialogFragment only after the server replies, hence the
		// wait; the text compared is the app's own string resource.
		assertTrue(AppTest.waitFor(() -> dialogShows(screen, text(R.string.invalid_credentials_message)), 15000));
		assertFalse(PrefUtils.isAuthorized());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void anEmptyFieldIsRefusedWithoutACall() {
		Activity screen = AppTest.launch();
		screen.findViewById(R.id.btn_mail_ru_login).performClick();
		((EditText) screen.findViewById(R.id.login_value)).setText(StubServer.TEST_LOGIN);
		((EditText) screen.findViewById(R.id.password_value)).setText("   ");
		// A password of spaces only is refused like an empty one.
		screen.findViewById(R.id.btn_login).performClick();
		// Only pending main-thread work runs; the toast has to appear without any server reply.
		AppTest.idle();
		assertEquals(text(R.string.check_filds_completion), ShadowToast.getTextOfLatestToast());
		assertNull(dialog(screen));
		// No login stored and no activity started show the form stopped before sending anything.
		assertTrue(android.text.TextUtils.isEmpty(PrefUtils.getLogin()));
		assertNull(shadowOf(app()).peekNextStartedActivity());
	}

	// ------------------------------------------------------------------ session

	@Test
	public void anExpiredSessionIsRenewedAndTheCallRepeated() {
		Activity main = logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		// Kept to prove later that a new token replaced it.
		String firstToken = PrefUtils.getAccessToken();
		// Invalidates tokens on the server only; the app still holds the old token, so its next
		// feed call is rejected and must set off renewal.
		mServer.store().expireAccessTokens();
		mServer.store().addPost(mServer.store().userByLogin(StubServer.FRIEND_LOGIN).uid, "Back from the sea");
		// Reopening the feed forces a fresh request made with the expired token.
		clickMenuRow(openMenu(main), R.id.menu_feed);
		Activity feed = AppTest.follow(main);
		assertTrue(AppTest.waitFor(() -> feedHas(feed, "Back from the sea"), 15000));
		assertTrue(PrefUtils.isAuthorized());
		// A changed token shows renewal happened; the new post being shown shows the rejected call
		// was repeated.
		assertNotEquals(firstToken, PrefUtils.getAccessToken());
	}

	@Test
	public void aFailedRenewalLogsOut() {
		Activity main = logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		// With the sessions gone, both the feed call and the renewal are rejected.
		mServer.store().dropSessions();
		clickMenuRow(openMenu(main), R.id.menu_feed);
		// A one-element array so the lambda can replace the current activity while polling.
		Activity[] screen = {AppTest.follow(main)};
		// the login screen opens once the stored session is cleared
		assertTrue(AppTest.waitFor(() -> (screen[0] = AppTest.follow(screen[0])) instanceof AuthorizationActivity, 15000));
		assertFalse(PrefUtils.isAuthorized());
		// Clearing leaves the token as an empty string.
		assertEquals("", PrefUtils.getAccessToken());
	}

	@Test
	public void theSessionServiceLoadsTheConfigFiltersAndMarksTheUserOnline() {
		// a game played last (the catalog's game 101) shows in the menu
		mServer.store().userByLogin(StubServer.TEST_LOGIN).apps.add(101);
		Activity main = logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		SessionTrackingActivity session = (SessionTrackingActivity) main;
		// Config and stream filters are loaded in the background once the session starts, so both
		// are polled.
		assertTrue(AppTest.waitFor(() -> session.getApplicationConfig() != null
				&& session.getStreamFilters() != null, 15000));
		assertEquals(3, session.getStreamFilters().size());
		User me = mServer.store().userByLogin(StubServer.TEST_LOGIN);
		// The server's own record shows the app reported the user online and registered a push
		// token.
		assertTrue(AppTest.waitFor(me::isOnline, 15000));
		assertNotNull(me.pushToken);
		assertTrue(AppTest.isHosted(ru.pelraro.my.service.comet.CometService.class));
		ListAdapter menu = openMenu(main).getAdapter();
		// The game row appears only after the game data arrives, so the menu's game items are
		// polled for its title.
		assertTrue(AppTest.waitFor(() -> {
			for (int i = 0; i < menu.getCount(); i++) {
				if (menu.getItem(i) instanceof ru.pelraro.my.adapter.MenuAdapter.GameMenuItem
						&& "Puzzle Island".equals(((ru.pelraro.my.adapter.MenuAdapter.GameMenuItem) menu.getItem(i)).getGame().getTitle())) {
					return true;
				}
			}
			return false;
		}, 5000));
	}

	// ------------------------------------------------------------------ menu

	@Test
	public void everyMenuRowOpensItsScreen() {
		Activity main = logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		// rows and screens are parallel arrays: the row at each index must open the fragment at
		// the same index.
		int[] rows = {R.id.menu_feed, R.id.menu_friends, R.id.menu_video, R.id.menu_community, R.id.menu_games,
				R.id.menu_settings, R.id.menu_my_photos, R.id.menu_photosafe, R.id.menu_messages,
				R.id.menu_notices, R.id.menu_guests};
		Class<?>[] screens = {UserFeedFragment.class, FriendsPagerFragment.class, MainVideoFragment.class,
				CommunityListFragment.class, GameCatalogFragment.class, PreferenceListFragment.class,
				AlbumListFragment.class, PhotoSafeContainerFragment.class, ChatListFragment.class,
				NotificationFragment.class, GuestsFragment.class};
		for (int i = 0; i < rows.length; i++) {
			// The menu is opened again each round, since each opened screen shows it closed, as
			// the loop's last assert checks.
			ListView menu = openMenu(main);
			if (rows[i] == R.id.menu_my_photos) {
				// the photos group opens its two rows
				clickMenuRow(menu, R.id.menu_group_photos);
				AppTest.idle();
			}
			if (rows[i] == R.id.menu_messages || rows[i] == R.id.menu_notices || rows[i] == R.id.menu_guests) {
				// the counters of the menu's top row
				menu.getChildAt(0).findViewById(rows[i]).performClick();
			} else {
				clickMenuRow(menu, rows[i]);
			}
			// Each click must start an activity; follow then moves the test onto it.
			Intent next = shadowOf(app()).peekNextStartedActivity();
			assertNotNull(next);
			Activity screen = AppTest.follow(main);
			assertEquals(screens[i], content(screen).getClass());
			assertFalse(screen.findViewById(R.id.menu_list).isShown());
		}
		clickMenuRow(openMenu(main), R.id.menu_top);
		// getNextStartedActivity consumes the intent; the profile must be started for the
		// logged-in user's uid.
		Intent profile = shadowOf(app()).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(PrefUtils.getUid(), profile.getStringExtra("user_id"));
	}

	@Test
	public void theMenuCountersShowTheServersNumbers() {
		User me = mServer.store().userByLogin(StubServer.TEST_LOGIN);
		User friend = mServer.store().userByLogin(StubServer.FRIEND_LOGIN);
		// Counters are set on the server before login so the first menu load carries them.
		me.newNotices = 3;
		me.newGuests = 12;
		// One unread message from the friend makes the messages counter read 1.
		mServer.store().dialogues.send(friend.uid, me.uid, "Hi!");
		Activity main = logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		ListView menu = openMenu(main);
		View top = menu.getChildAt(0);
		// Only the notices counter is waited for; the other two are then checked at once.
		assertTrue(AppTest.waitFor(() -> AppTest.texts(top.findViewById(R.id.menu_notices)).contains("3"), 15000));
		assertTrue(AppTest.texts(top.findViewById(R.id.menu_guests)).contains("12"));
		assertTrue(AppTest.texts(top.findViewById(R.id.menu_messages)).contains("1"));
	}

	// ------------------------------------------------------------------ settings

	@Test
	public void logOutFromTheSettingsClearsTheSession() {
		Activity main = logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		clickMenuRow(openMenu(main), R.id.menu_settings);
		Activity settings = AppTest.follow(main);
		// the log-out button is at the end of the settings list
		ListView prefs = ((PreferenceListFragment) content(settings)).getListView();
		assertTrue(AppTest.waitFor(() -> prefs.getAdapter() != null, 5000));
		// Selecting the last item scrolls the list so the row holding the exit button is built.
		prefs.setSelection(prefs.getCount() - 1);
		View exit = settings.findViewById(R.id.exit_button);
		assertTrue(AppTest.waitFor(exit::isShown, 5000));
		exit.performClick();
		assertTrue(AppTest.waitFor(() -> dialogShows(settings, text(R.string.logout_confirmation)), 5000));
		// The confirmation is given through the dialog fragment's own positive button view.
		dialog(settings).getView().findViewById(R.id.positive_button).performClick();
		Activity screen = AppTest.follow(settings);
		assertEquals(AuthorizationActivity.class, screen.getClass());
		assertFalse(PrefUtils.isAuthorized());
		// Logout leaves both tokens as empty strings.
		assertEquals("", PrefUtils.getAccessToken());
		assertEquals("", PrefUtils.getRefreshToken());
	}

	@Test
	public void pushTogglesAreSentAndTheLanguageIsKept() {
		Activity main = logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		User me = mServer.store().userByLogin(StubServer.TEST_LOGIN);
		// every push on: bits 0-11
		assertTrue(AppTest.waitFor(() -> "4095".equals(me.pushFlags), 15000));
		clickMenuRow(openMenu(main), R.id.menu_settings);
		Activity settings = AppTest.follow(main);
		ListView prefs = ((PreferenceListFragment) content(settings)).getListView();
		assertTrue(AppTest.waitFor(() -> prefs.getAdapter() != null && prefs.getChildCount() > 0, 5000));
		// "Likes" off: bit 5 of the flags
		clickPreference(prefs, "push_likes");
		assertFalse(((CheckBoxPreference) preference(prefs, "push_likes")).isChecked());
		// leaving the screen sends them
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
		// 4095 & ~(1 << 5) is 4095 - 32 = 4063, the value the server must hold once the pause has
		// sent the flags.
		assertTrue(AppTest.waitFor(() -> String.valueOf(4095 & ~(1 << 5)).equals(me.pushFlags), 15000));
		// Resumed so the same screen can go on to the language choice.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);

		clickPreference(prefs, app().getString(R.string.prefs_language_key));
		AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the language at index 1; the locale check below expects it to be ru.
		shadowOf(languages).clickOnItem(1);
		AppTest.idle();
		// The change applies to the application's configuration at once, without a restart.
		assertEquals("ru", app().getResources().getConfiguration().locale.getLanguage());

		// a new start keeps the choice
		Activity again = AppTest.launch();
		clickMenuRow(openMenu(again), R.id.menu_settings);
		Activity settingsAgain = AppTest.follow(again);
		ListView prefsAgain = ((PreferenceListFragment) content(settingsAgain)).getListView();
		assertTrue(AppTest.waitFor(() -> prefsAgain.getChildCount() > 0, 5000));
		// The title reflects the language kept from the earlier run.
		assertEquals("Русский", preference(prefsAgain, app().getString(R.string.prefs_language_key)).getTitle());
	}

	/**
	 * Looks a preference up by key among adapter items, skipping items that are not Preference; a
	 * missing key throws AssertionError and fails the test.
	 */
	private static Preference preference(ListView prefs, String key) {
		ListAdapter items = prefs.getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			Object item = items.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				return (Preference) item;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	private static void clickPreference(ListView prefs, String key) {
		ListAdapter items = prefs.getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			Object item = items.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// A row view is built from the adapter and passed with the preference's position
				// and id, then pending main-thread work runs so any dialog opens.
				prefs.performItemClick(items.getView(i, null, prefs), i, items.getItemId(i));
				AppTest.idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	// ------------------------------------------------------------------ guest mode

	/** Enters as a guest from the login screen, picking the categories with the given names. */
	static Activity enterAsGuest(String... categories) {
		Activity login = AppTest.launch();
		// The guest button leads to the welcome screen with its category list.
		login.findViewById(R.id.btn_login_unreg).performClick();
		Activity welcome = AppTest.follow(login);
		assertEquals(WelcomeActivity.class, welcome.getClass());
		ListView list = welcome.findViewById(android.R.id.list);
		// Waits up to 15 s for the category list to fill past three items.
		assertTrue(AppTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3, 15000));
		for (String name : categories) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof ru.pelraro.my.remote.model.Category
						&& name.equals(((ru.pelraro.my.remote.model.Category) item).getName())) {
					// Each item with a matching name is clicked; a name not found is ignored, and
					// with no names no category is picked.
					list.performItemClick(null, i, i);
				}
			}
		}
		welcome.findViewById(R.id.begin_button).performClick();
		// AppTest.returnResult pauses the login screen first, as the system would, before handing
		// it welcome's result; login then starts the main screen that follow returns.
		AppTest.returnResult(welcome, login);
		return AppTest.follow(login);
	}

	@Test
	public void aGuestPicksCategoriesSeesTheFeedAndIsOfferedToSignUp() {
		mServer.store().addPost(mServer.store().userByLogin(StubServer.FRIEND_LOGIN).uid, "Open to everyone");
		Activity main = enterAsGuest("Travel");
		assertEquals(MainActivity.class, main.getClass());
		assertTrue(PrefUtils.isUnregUser());
		// Only the picked category's id, 2 for Travel in the stub data, is stored.
		assertEquals(java.util.List.of(2), PrefUtils.getCategories());
		assertTrue(content(main) instanceof UnregFeedFragment);
		assertTrue(AppTest.waitFor(() -> feedHas(main, "Open to everyone"), 15000));
		// A fresh start keeps guest mode and the guest feed.
		assertTrue(content(AppTest.launch()) instanceof UnregFeedFragment);

		// a guest may not post: the popup offers to sign up
		shadowOf(main).clickMenuItem(R.id.menu_publisher);
		Activity popup = AppTest.follow(main);
		assertEquals(UnregPopupActivity.class, popup.getClass());
		assertTrue(AppTest.texts(popup).contains(text(R.string.unreg_popup_post_add)));
		popup.findViewById(R.id.register_button).performClick();
		Intent signUp = shadowOf(app()).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), signUp.getComponent().getClassName());
		assertTrue(signUp.getBooleanExtra("from_unreg", false));

		// or to log in: the login form opens at once
		shadowOf(main).clickMenuItem(R.id.menu_publisher);
		// The popup's login button opens the login form at once and ends guest mode.
		AppTest.follow(main).findViewById(R.id.btn_login).performClick();
		Activity login = AppTest.follow(main);
		assertEquals(AuthorizationActivity.class, login.getClass());
		assertTrue(login.findViewById(R.id.btn_login).isShown());
		assertFalse(PrefUtils.isUnregUser());
	}

	@Test
	public void theGuestMenuOffersSignUpInterestsAndExit() {
		Activity main = enterAsGuest();
		clickMenuRow(openMenu(main), R.id.menu_register);
		// getNextStartedActivity consumes the intent, so the next follow(main) reaches the
		// activity started after it.
		Intent signUp = shadowOf(app()).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), signUp.getComponent().getClassName());
		assertTrue(signUp.getBooleanExtra("from_unreg", false));

		clickMenuRow(openMenu(main), R.id.menu_interests);
		Activity interests = AppTest.follow(main);
		assertTrue(content(interests) instanceof WelcomeFragment);

		// Exit from the interests screen ends guest mode and returns to the login screen.
		clickMenuRow(openMenu(interests), R.id.menu_exit);
		assertEquals(AuthorizationActivity.class, AppTest.follow(interests).getClass());
		assertFalse(PrefUtils.isUnregUser());
	}
}
