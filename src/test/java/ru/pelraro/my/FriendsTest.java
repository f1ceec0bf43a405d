/*
 * Robolectric tests that drive the friends, people search, friend request, community and
 * invitation screens against a stub server, seeding users, friendships and notices straight into
 * its store and then checking both the rows the screens show and the store's state afterwards.
 * setUp starts a server and installs the phone book stub before each test, and tearDown stops the
 * server after it. Navigation helpers (friendsFromMenu, tab, findFriends, openSearch) reach a
 * screen. Row helpers find list rows by their visible text, polling until they appear. forResult
 * chains activities started for a result so a picked value reaches the caller before the test
 * asserts on it.
 */
package ru.pelraro.my;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import ru.pelraro.my.activity.ChatActivity;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.activity.music.MusicFixedListActivity;
import ru.pelraro.my.adapter.BaseEndlessAdapterWrapper;
import ru.pelraro.my.fragment.friends.FriendsMusicFragment;
import ru.pelraro.stubserver.Notices;
import ru.pelraro.stubserver.Store;
import ru.pelraro.stubserver.StubServer;
import ru.pelraro.stubserver.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends, friend requests, people search, invitations and communities, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	/**
	 * Set anew in setUp for each test; tests change these User objects in place (community flag,
	 * sex, place, friends) to arrange the data a screen will load.
	 */
	private StubServer mServer;
	private Store mStore;
	private User mMe;
	private User mAnna;

	@Before
	public void setUp() {
		// The server has to be running before its store can be read and the two seeded accounts
		// looked up.
		mServer = AppTest.startServer();
		mStore = mServer.store();
		mMe = mStore.userByLogin(StubServer.TEST_LOGIN);
		mAnna = mStore.userByLogin(StubServer.FRIEND_LOGIN);
		// Installed here so that each test's PhoneBook.add calls and the screens that read
		// contacts work on it.
		PhoneBook.install();
	}

	@After
	public void tearDown() {
		// aListThatFailsToLoadSaysSoWithATryAgainButton already stops the server itself, so in
		// that test this is a second stop.
		mServer.stop();
	}

	// ------------------------------------------------------------------ helpers

	private User person(String first, String last) {
		return mStore.addUser(first.toLowerCase() + "@example.com", "secret", first, last);
	}

	/** Whether the server holds a friend request from one user to the other. */
	private boolean asked(User from, User to) {
		// Only notices addressed to `to` are scanned, and a matching FRIENDSHIP notice counts only
		// while `to` does not yet list `from` as a friend. An accepted, now mutual friendship
		// therefore reads as not asked.
		for (Notices.Notice n : mStore.notices.of(to.uid)) {
			if (Notices.FRIENDSHIP.equals(n.type) && from.uid.equals(n.fromUid) && !to.friends.contains(from.uid)) {
				return true;
			}
		}
		return false;
	}

	/** A community in the category (1 Music, 2 Travel, 3 Sport). */
	private User community(String name, int category) {
		User c = mStore.addUser(name.toLowerCase().replace(' ', '.') + "@groups.example", "-", name, "");
		c.community = true;
		c.categoryId = category;
		return c;
	}

	/** Logs in and opens Friends from the side menu. */
	private static Activity friendsFromMenu() {
		// Logs in with the stub server's test account and taps the Friends row of the side menu;
		// follow then yields the activity that tap started.
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_friends);
		return AppTest.follow(main);
	}

	/** Shows the pager tab with the title and returns its page once it has loaded. */
	private static View tab(Activity screen, String title) {
		// viewWithText returns null for an unknown title, so a wrong title fails here with a
		// NullPointerException rather than with the AssertionError below.
		viewWithText(screen.findViewById(R.id.tabs), title).performClick();
		AppTest.idle();
		Fragment pager = AccountTest.content(screen);
		// The child fragment with a visible menu and a created view is taken as the shown page,
		// not a neighbouring page the pager keeps loaded.
		for (Fragment f : pager.getChildFragmentManager().getFragments()) {
			if (f.isMenuVisible() && f.getView() != null) {
				View page = f.getView();
				// Waiting until the page's progress bar is hidden means that the page's list has
				// finished loading or failed, up to 10 seconds.
				AppTest.waitFor(() -> !page.findViewById(R.id.progress_bar).isShown(), 10000);
				return page;
			}
		}
		throw new AssertionError("no tab " + title);
	}

	/** The texts of each row of a list, as it shows them. */
	static List<String> rows(AdapterView<?> list) {
		// Only the child views the list has laid out are read, not every adapter item; each row's
		// texts are joined with " | ", e.g. "Hiking Club | Travel | 1 people".
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(String.join(" | ", AppTest.texts(list.getChildAt(i))));
		}
		return rows;
	}

	/**
	 * Depth-first search for the first TextView whose whole text equals the given one, so "Add"
	 * does not match "Added"; returns null when nothing matches.
	 */
	static View viewWithText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The row of the list that shows the text, waiting for it. */
	static View row(AdapterView<?> list, String text) {
		// Polls up to 10 seconds for the text anywhere in the list, failing with the rows
		// currently shown, then returns the direct child row that holds it rather than the inner
		// TextView.
		assertTrue("no row " + text + " in " + rows(list),
				AppTest.waitFor(() -> viewWithText(list, text) != null, 10000));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (viewWithText(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError();
	}

	/** Taps the row of the list that shows the text. */
	static void clickRow(AdapterView<?> list, String text) {
		View row = row(list, text);
		// performItemClick with the row's adapter position and id reaches the list's item-click
		// listener, which a plain click on the row view would not.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/** Taps the view until it opens another activity, as a user waiting for a list to load would. */
	static void tapUntilOpens(View view) {
		// Each poll taps again and drains the main looper, stopping once an activity start is
		// pending; peek leaves that start queued so AppTest.follow can still take it.
		assertTrue(AppTest.waitFor(() -> {
			view.performClick();
			AppTest.idle();
			return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
		}, 10000));
	}

	/** Clicks a button of the dialog the screen shows (positive_button, negative_button). */
	static void dialogButton(Activity screen, int button) {
		// The ids are the app's own button ids looked up in the dialog's view, not DialogInterface
		// button constants.
		assertTrue(AppTest.waitFor(() -> AccountTest.dialog(screen) != null, 5000));
		AccountTest.dialog(screen).getView().findViewById(button).performClick();
		AppTest.idle();
	}

	/** Opens the next activity the app started for a result, lets the step act on it, hands the result back. */
	static Activity forResult(Activity caller, Consumer<Activity> step) {
		// The order matters: the started activity is taken first, the step acts on it, then its
		// result is returned to the caller and the looper drained so the caller has handled the
		// result before the test asserts. extendedSearchNarrowsByPlaceAndSexPickedInTheFilters
		// nests these calls three levels deep.
		Activity opened = AppTest.follow(caller);
		step.accept(opened);
		AccountTest.returnResult(opened, caller);
		AppTest.idle();
		return opened;
	}

	/** The next activity the app started (taken off the list of started ones). */
	static Intent started() {
		// Unlike peek in tapUntilOpens, this removes the start from the queue, so successive calls
		// see successive starts; null if nothing was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Opens the search of the action bar, as a tap on its icon does, and returns its field. */
	static SearchView openSearch(Activity screen) {
		// Expanding the action view and de-iconifying the field activates the query field a tap on
		// the icon would open; idle lets the screen show its search overlay.
		MenuItem item = shadowOf(screen).getOptionsMenu().findItem(R.id.search);
		item.expandActionView();
		SearchView search = (SearchView) item.getActionView();
		search.setIconified(false);
		AppTest.idle();
		return search;
	}

	// ------------------------------------------------------------------ friends

	@Test
	public void friendsFromTheMenuListAllOnlineAndPhoneContacts() {
		// lastOnline is in seconds, so dividing the current millis by 1000 marks Boris as online
		// right now; Vera has no friendship and stays out of every tab.
		User boris = person("Boris", "Online");
		boris.lastOnline = System.currentTimeMillis() / 1000;
		mStore.makeFriends(mMe.uid, boris.uid);
		person("Vera", "Stranger");
		PhoneBook.add("Carl Contact", "+7 900 000-00-01");

		Activity screen = friendsFromMenu();
		assertEquals(MainActivity.class, screen.getClass());

		ListView all = tab(screen, "All").findViewById(R.id.ptr_list);
		row(all, "Anna Friend");
		row(all, "Boris Online");
		// Two rows: the seeded friend Anna and Boris.
		assertEquals(2, all.getAdapter().getCount());

		ListView online = tab(screen, "Online").findViewById(R.id.ptr_list);
		row(online, "Boris Online");
		// Only Boris counts, so Anna is not online in the seeded data.
		assertEquals(1, online.getAdapter().getCount());

		// The Contacts page uses android.R.id.list, not ptr_list like the other two tabs.
		ListView contacts = tab(screen, "Contacts").findViewById(android.R.id.list);
		row(contacts, "Carl Contact");
	}

	@Test
	public void friendsMusicListsFriendsWithTheirTrackCountsAndOpensAFriendsTracks() {
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		// The fragment is opened directly instead of through the side menu; the track count and
		// the track title checked below come from the server's seeded data for Anna.
		MainActivity.showFragment(main, FriendsMusicFragment.class.getName(), new android.os.Bundle());
		Activity screen = AppTest.follow(main);
		ListView friends = screen.findViewById(R.id.ptr_list);
		assertTrue(AppTest.texts(row(friends, "Anna Friend")).contains("3 tracks"));

		clickRow(friends, "Anna Friend");
		Activity music = AppTest.follow(screen);
		assertEquals(MusicFixedListActivity.class, music.getClass());
		assertTrue(AppTest.waitFor(() -> AppTest.texts(music).contains("Night Train"), 15000));
	}

	@Test
	public void aLongFriendListLoadsPageByPageAsItIsScrolled() {
		// Twenty added friends plus the seeded Anna make 21; %02d gives names "Pal Number 01" to
		// "Pal Number 20".
		for (int i = 1; i <= 20; i++) {
			mStore.makeFriends(mMe.uid, mStore.addUser("pal" + i + "@example.com", "secret", "Pal", String.format("Number %02d", i)).uid);
		}
		Activity screen = friendsFromMenu();
		ListView all = tab(screen, "All").findViewById(R.id.ptr_list);
		assertTrue(AppTest.waitFor(() -> all.getAdapter() != null, 10000));
		ListAdapter friends = ((BaseEndlessAdapterWrapper) all.getAdapter()).getWrappedAdapter();
		// The wrapped adapter excludes any extra row the endless wrapper adds, so its count is the
		// 15 friends of the first page.
		assertEquals(15, friends.getCount());

		// Selecting the last position scrolls to the list's end, which makes the wrapper load the
		// next page, bringing the total to 21.
		all.setSelection(all.getCount() - 1);
		assertTrue(AppTest.waitFor(() -> friends.getCount() == 21, 10000));
		// Selecting again brings the newly loaded last row into view so row() can find it among
		// the laid-out children.
		all.setSelection(all.getCount() - 1);
		AppTest.idle();
		row(all, "Pal Number 20");
		assertEquals(21, all.getCount());
	}

	@Test
	public void aListThatFailsToLoadSaysSoWithATryAgainButton() {
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		// Stopped after login but before Friends opens, so the list requests on the new screen
		// fail.
		mServer.stop();
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_friends);
		View online = tab(AppTest.follow(main), "Online");
		assertTrue(AppTest.waitFor(() -> online.findViewById(R.id.fail_layout).isShown(), 15000));
		assertEquals(List.of("Could not load the list", "Try again"), AppTest.texts(online.findViewById(R.id.fail_layout)));
		assertFalse(online.findViewById(R.id.ptr_list).isShown());
	}

	@Test
	public void anotherUsersFriendsFromTheirProfileHaveACommonTab() {
		// Anna's friends become the test user (seeded friendship), Dina and Egor, three in all; of
		// these only Dina is also the test user's friend, so Common lists just her.
		User dina = person("Dina", "Mutual");
		User egor = person("Egor", "Other");
		mStore.makeFriends(mAnna.uid, dina.uid);
		mStore.makeFriends(mAnna.uid, egor.uid);
		mStore.makeFriends(mMe.uid, dina.uid);

		Activity mine = friendsFromMenu();
		clickRow(tab(mine, "All").findViewById(R.id.ptr_list), "Anna Friend");
		Activity profile = AppTest.follow(mine);
		assertTrue(AppTest.waitFor(() -> profile.findViewById(R.id.friends_btn).isShown(), 15000));
		profile.findViewById(R.id.friends_btn).performClick();
		Activity annas = AppTest.follow(profile);

		// A Common tab appears in this other user's list, unlike the All, Online and Contacts tabs
		// on the user's own friends screen.
		assertEquals(List.of("All", "Common", "Online"), AppTest.texts(annas.findViewById(R.id.tabs)));
		ListView all = tab(annas, "All").findViewById(R.id.ptr_list);
		row(all, "Egor Other");
		row(all, "Test User");
		assertEquals(3, all.getAdapter().getCount());
		ListView common = tab(annas, "Common").findViewById(R.id.ptr_list);
		row(common, "Dina Mutual");
		assertEquals(1, common.getAdapter().getCount());
	}

	@Test
	public void theFriendChooserOfANewChatReturnsThePickedFriend() {
		// The new-dialog menu item opens the friend chooser for a result; picking a friend
		// finishes it and the chat list then starts ChatActivity for that friend.
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		AccountTest.openMenu(main).findViewById(R.id.menu_messages).performClick();
		Activity chats = AppTest.follow(main);
		shadowOf(chats).clickMenuItem(R.id.menu_new_dialog);
		// The chooser must be finishing right after the row tap, since its result is what
		// forResult hands back.
		Activity chooser = forResult(chats, friends -> {
			clickRow(tab(friends, "All").findViewById(R.id.ptr_list), "Anna Friend");
			assertTrue(friends.isFinishing());
		});
		Intent picked = shadowOf(chooser).getResultIntent();
		// The extra is the app's remote User model, a different class from the stub server's User
		// used for seeding.
		assertEquals(mAnna.uid, ((ru.pelraro.my.remote.model.User) picked.getParcelableExtra("user")).uid);
		Intent chat = started();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(mAnna.uid, chat.getStringExtra("user_id"));
	}

	// ------------------------------------------------------------------ friend requests

	/** Opens Find friends from the friends screen, leaves its invitation offer and opens its search. */
	private static Activity findFriends(Activity friends) {
		// The negative button turns down the invitation offer; the invitations test presses the
		// positive one instead to reach the contact screens.
		shadowOf(friends).clickMenuItem(R.id.search_suggest);
		Activity find = AppTest.follow(friends);
		dialogButton(find, R.id.negative_button);
		openSearch(find);
		return find;
	}

	@Test
	public void aSearchResultSendsAFriendRequestOrAnswersOne() {
		User vera = person("Vera", "Stone");
		User fred = person("Fred", "Stone");
		// A pending request between the test user and Fred, which is why Add on Fred's row below
		// makes them friends at once instead of sending a request.
		mStore.notices.friendship(mMe.uid, fred.uid);

		Activity find = findFriends(friendsFromMenu());
		// suggested: people with no friendship or request either way
		ListView suggested = find.findViewById(R.id.fragment_container).findViewById(R.id.ptr_list);
		row(suggested, "Vera Stone");
		// One row only: Anna is already a friend and Fred has a request.
		assertEquals(1, suggested.getAdapter().getCount());

		ListView found = find.findViewById(R.id.search_fragment_container).findViewById(R.id.ptr_list);
		// "stone" matches both Vera's and Fred's last names.
		openSearch(find).setQuery("stone", false);

		viewWithText(row(found, "Vera Stone"), "Add").performClick();
		assertTrue(AppTest.waitFor(() -> viewWithText(row(found, "Vera Stone"), "Request sent") != null, 10000));
		// The request leaves Vera's friends unchanged; only a notice is stored, which asked()
		// detects.
		assertEquals("Friend request sent", ShadowToast.getTextOfLatestToast());
		assertTrue(asked(mMe, vera));
		assertFalse(mMe.friends.contains(vera.uid));

		viewWithText(row(found, "Fred Stone"), "Add").performClick();
		assertTrue(AppTest.waitFor(() -> mMe.friends.contains(fred.uid), 10000));
		assertTrue(fred.friends.contains(mMe.uid));
		assertTrue(AppTest.waitFor(() -> "You are friends now".equals(ShadowToast.getTextOfLatestToast()), 10000));

		// a new search shows what the server keeps: the request still waits, Fred is a friend now
		openSearch(find).setQuery("ston", false);
		assertTrue(AppTest.waitFor(() -> viewWithText(row(found, "Vera Stone"), "Request sent") != null, 10000));
		assertEquals(View.GONE, row(found, "Fred Stone").findViewById(R.id.friendship_button).getVisibility());
	}

	// ------------------------------------------------------------------ people search

	@Test
	public void peopleSearchFindsByNameAndShowsTheEmptyStateForNoMatch() {
		// "ann" matches Annette's first name, Annenkov's last name and the seeded Anna Friend,
		// while Vera matches nothing, giving three rows.
		person("Annette", "Brook");
		person("Boris", "Annenkov");
		person("Vera", "Stone");

		Activity screen = friendsFromMenu();
		SearchView search = openSearch(screen);
		View overlay = screen.findViewById(R.id.search_fragment_container);
		ListView found = overlay.findViewById(R.id.ptr_list);

		search.setQuery("ann", false);
		row(found, "Annette Brook");
		row(found, "Boris Annenkov");
		row(found, "Anna Friend");
		// Tapping a result starts ProfileActivity with the user's uid in "user_id".
		assertEquals(3, found.getAdapter().getCount());
		clickRow(found, "Annette Brook");
		Intent profile = started();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(mStore.userByLogin("annette@example.com").uid, profile.getStringExtra("user_id"));

		// A query no one matches leaves the adapter empty and shows the empty text.
		search.setQuery("nobody like this", false);
		assertTrue(AppTest.waitFor(() -> overlay.findViewById(R.id.empty_text).isShown(), 10000));
		assertTrue(AppTest.texts(overlay).contains("Nobody found"));
		assertEquals(0, found.getAdapter().getCount());
	}

	@Test
	public void extendedSearchNarrowsByPlaceAndSexPickedInTheFilters() {
		// Gina is female in place 101, Olaf is in 101 with the default sex and Hilde is female in
		// 102; the filters below keep Gina alone, dropping Olaf by sex and Hilde by place.
		User gina = person("Gina", "Hansen");
		gina.sex = 1;
		gina.placeId = 101; // Oslo
		User olaf = person("Olaf", "Hansen");
		olaf.placeId = 101;
		User hilde = person("Hilde", "Hansen");
		hilde.sex = 1;
		hilde.placeId = 102; // Bergen

		Activity find = findFriends(friendsFromMenu());
		View overlay = find.findViewById(R.id.search_fragment_container);
		ListView found = overlay.findViewById(R.id.ptr_list);
		row(found, "Hilde Hansen");

		TextView filters = overlay.findViewById(R.id.tv__filters);
		// The filter screen is opened for a result; each place level is picked through its own
		// picker, opened with tapUntilOpens and handed back through a nested forResult.
		filters.performClick();
		forResult(find, filter -> {
			tapUntilOpens(filter.findViewById(R.id.country_button));
			forResult(filter, pick -> clickRow(pick.findViewById(android.R.id.list), "Norway"));
			tapUntilOpens(filter.findViewById(R.id.region_button));
			forResult(filter, pick -> clickRow(pick.findViewById(android.R.id.list), "Eastern Norway"));
			tapUntilOpens(filter.findViewById(R.id.city_button));
			forResult(filter, pick -> clickRow(pick.findViewById(android.R.id.list), "Oslo"));
			((RadioButton) filter.findViewById(R.id.female_button)).setChecked(true);
			filter.findViewById(R.id.ready_button).performClick();
		});
		// The filters label joins the picked city and sex with " | ".
		assertEquals("Oslo | Female", filters.getText().toString());
		assertTrue(AppTest.waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1
				&& viewWithText(found, "Gina Hansen") != null, 10000));
	}

	@Test
	public void theFiltersAskForACountryFirstAndHideLevelsAPlaceLacks() {
		// Nothing is picked yet, so the filter screen shows "Any country".
		Activity find = findFriends(friendsFromMenu());
		find.findViewById(R.id.search_fragment_container).findViewById(R.id.tv__filters).performClick();
		Activity filter = AppTest.follow(find);
		assertTrue(AppTest.texts(filter).contains("Any country"));

		// Picking a city with no country set shows a dialog instead of opening a picker.
		filter.findViewById(R.id.city_button).performClick();
		assertTrue(AppTest.waitFor(() -> AccountTest.dialogShows(filter, "Choose a country first"), 10000));
		dialogButton(filter, R.id.positive_button);

		tapUntilOpens(filter.findViewById(R.id.country_button));
		forResult(filter, pick -> {
			assertTrue(AppTest.texts(pick).contains("[Find a country]"));
			clickRow(pick.findViewById(android.R.id.list), "Iceland");
		});
		// After Iceland is picked, the region and city rows are hidden.
		assertTrue(AppTest.waitFor(() -> !filter.findViewById(R.id.region_layout).isShown()
				&& !filter.findViewById(R.id.city_layout).isShown(), 10000));
		assertTrue(AppTest.texts(filter).contains("Iceland"));

		// Clearing resets the country to "Any country" and shows the region and city rows again.
		shadowOf(filter).clickMenuItem(R.id.menu_clear);
		assertTrue(filter.findViewById(R.id.region_layout).isShown());
		assertTrue(filter.findViewById(R.id.city_layout).isShown());
		assertTrue(AppTest.texts(filter).contains("Any country"));
	}

	// ------------------------------------------------------------------ communities

	@Test
	public void communitiesFromTheMenuListMineAndSearchFindsOnesToJoin() {
		// Membership is stored in the community's friends set, so adding the test user here makes
		// Hiking Club one of theirs; the count "1 people" reflects that one member.
		User hiking = community("Hiking Club", 2);
		hiking.friends.add(mMe.uid);
		User lovers = community("Chess Lovers", 3);
		community("Chess Masters", 3);

		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_community);
		Activity screen = AppTest.follow(main);
		ListView mine = screen.findViewById(R.id.fragment_container).findViewById(R.id.ptr_list);
		row(mine, "Hiking Club");
		// The row shows the category name for 2 ("Travel") and the member count.
		assertEquals(List.of("Hiking Club | Travel | 1 people"), rows(mine));

		openSearch(screen).setQuery("chess", false);
		View overlay = screen.findViewById(R.id.search_fragment_container);
		ListView found = overlay.findViewById(R.id.ptr_list);
		row(found, "Chess Masters");
		viewWithText(row(found, "Chess Lovers"), "Join").performClick();
		assertTrue(AppTest.waitFor(() -> viewWithText(row(found, "Chess Lovers"), "Joined") != null, 10000));
		assertTrue(lovers.friends.contains(mMe.uid));
		// Joining one community leaves the Join button of the other result unchanged.
		assertEquals("Join", ((TextView) row(found, "Chess Masters").findViewById(R.id.subscribe_button)).getText().toString());
	}

	@Test
	public void aGuestSeesTheCommunitiesOfTheChosenInterestsAndIsAskedToLogInToJoin() {
		community("Hiking Club", 2);
		community("Chess Lovers", 3);

		// A guest who picked the Travel interest; only the category 2 community is listed, not the
		// category 3 one.
		Activity main = AccountTest.enterAsGuest("Travel");
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_community);
		Activity screen = AppTest.follow(main);
		ListView listed = screen.findViewById(R.id.fragment_container).findViewById(R.id.ptr_list);
		row(listed, "Hiking Club");
		// Chess Lovers is missing from the list, yet the search below still finds it.
		assertEquals(1, listed.getAdapter().getCount());

		openSearch(screen).setQuery("chess", false);
		ListView found = screen.findViewById(R.id.search_fragment_container).findViewById(R.id.ptr_list);
		viewWithText(row(found, "Chess Lovers"), "Join").performClick();
		// For a guest, Join opens UnregPopupActivity instead of joining.
		Activity popup = AppTest.follow(screen);
		assertEquals(UnregPopupActivity.class, popup.getClass());
		assertTrue(AppTest.texts(popup).contains("Log in to join communities"));
	}
	// ------------------------------------------------------------------ invitations

	@Test
	public void invitationsAskContactsOnTheNetworkAndInviteTheOthers() {
		User ivan = person("Ivan", "Petrov");
		User kim = mStore.addUser("kim@mail.example", "secret", "Kim", "Lee");
		// Ivan's phone book entry is the same address as his login; Julia's number belongs to no
		// user.
		PhoneBook.add("Ivan P.", "ivan@example.com");
		PhoneBook.add("Julia", "+7 900 000-00-02");
		PhoneBook.add("Kim", "kim@mail.example");

		Activity friends = friendsFromMenu();
		shadowOf(friends).clickMenuItem(R.id.search_suggest);
		Activity find = AppTest.follow(friends);
		dialogButton(find, R.id.positive_button);
		Activity viral = AppTest.follow(find);

		// the phone book may be read once the user allows it
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The neutral button of the latest dialog goes on to the system permission request.
		ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppTest.idle();
		ShadowActivity.PermissionsRequest request =
				shadowOf(viral).getLastRequestedPermission();
		// The permission is granted on the shadow application and onRequestPermissionsResult is
		// called by hand with the recorded request code.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		viral.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		// Taking the permission request intent off the queue here lets AppTest.follow(viral) below
		// reach the next screen the app opens.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction());

		ListView members = viral.findViewById(R.id.ptr_list);
		row(members, "Ivan Petrov");
		// Ivan, the only contact found among users, is listed as a member and chosen.
		assertTrue(AppTest.texts(members).contains("1 chosen"));
		shadowOf(viral).clickMenuItem(R.id.menu_done);
		// The outcome of this wait is not asserted; the check that follows is whether a request to
		// Ivan was stored.
		AppTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
		assertTrue(asked(mMe, ivan));

		// The next screen lists the remaining contacts, Julia and Kim, to invite.
		Activity spam = AppTest.follow(viral);
		ListView others = spam.findViewById(R.id.ptr_list);
		row(others, "Julia");
		row(others, "Kim");
		assertTrue(AppTest.texts(others).contains("Invitations sent"));
		// a check stays with its contact while a search changes the rows
		clickRow(others, "Julia");
		((TextView) spam.findViewById(R.id.search_query_edit)).setText("Kim");
		// Filtering by "Kim" hides Julia's checked row.
		assertTrue(AppTest.waitFor(() -> viewWithText(others, "Julia") == null, 5000));
		// Kim, now possibly in Julia's old position, must not inherit her check.
		assertFalse(others.isItemChecked(others.getPositionForView(row(others, "Kim"))));
		((TextView) spam.findViewById(R.id.search_query_edit)).setText("");
		// Clearing the filter brings Julia back still checked.
		assertTrue(AppTest.waitFor(() -> others.isItemChecked(others.getPositionForView(row(others, "Julia"))), 5000));
		clickRow(others, "Julia");
		// With Julia unchecked the counter row reads "0 of 2 chosen"; tapping it chooses both
		// contacts.
		clickRow(others, "0 of 2 chosen");
		assertTrue(AppTest.texts(others).contains("2 chosen"));
		shadowOf(spam).clickMenuItem(R.id.menu_done);
		assertTrue(AppTest.waitFor(() -> "Invitations sent".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Done shows a toast, starts MainActivity and stores a request to Kim.
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
		assertTrue(asked(mMe, kim));
	}
}
