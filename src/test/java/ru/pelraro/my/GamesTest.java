/*
 * Robolectric tests that drive the games catalog, the profile games screens, the side menu and the
 * feed through real views against a stub server that each test starts and stops. A test first
 * seeds the server's store (played apps, posts) and only then logs in or enters as a guest, so the
 * screens load that data. Assertions read three things: the texts of rendered rows (rows), the
 * model objects behind them (items and positionOf, which unwrap the paging adapter and feed
 * events), and the intent the last tap started (nextStarted). The helpers also find games by
 * adapter position, so the expected row layout is part of each test.
 */
package ru.pelraro.my;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.activity.GameSubCatalogActivity;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.activity.WebViewActivity;
import ru.pelraro.my.adapter.BaseEndlessAdapterWrapper;
import ru.pelraro.my.adapter.MenuAdapter;
import ru.pelraro.my.fragment.GameCatalogFragment;
import ru.pelraro.my.fragment.video.PopularVideoFragment;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.block.BannerBlock;
import ru.pelraro.my.remote.model.block.MyTargetBlock;
import ru.pelraro.my.remote.model.block.PromoBlock;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.stubserver.StubServer;
import ru.pelraro.stubserver.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Games catalog, a user's games, last games in the menu, house banners, ads and analytics. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
	/**
	 * The running stub server; tests change its store directly through mServer.store() to set up
	 * what the app will load.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		// A new server per test; tearDown stops it, so every test starts from what startServer
		// returns.
		mServer = AppTest.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** The test user has played Space Race (102), then Puzzle Island (101). */
	private User player() {
		// Adds to the user record the server serves, so it must run before the login or catalog
		// load that should see the games.
		User me = mServer.store().userByLogin(StubServer.TEST_LOGIN);
		me.apps.add(101);
		me.apps.add(102);
		// Returned so a test can change the same list later, as
		// aRefreshWithoutMyGamesDropsTheirGallery does when it clears it.
		return me;
	}

	/** Opens the games catalog from the menu; its list once its rows are shown. */
	private static ListView openCatalog(Activity main) {
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_games);
		// The catalog screen is the activity the menu tap started, read from the main activity.
		Activity games = AppTest.follow(main);
		assertTrue(AccountTest.content(games) instanceof GameCatalogFragment);
		ListView list = AccountTest.content(games).getView().findViewById(R.id.ptr_list);
		// The rows arrive asynchronously; waiting up to 15 s for an attached adapter with more
		// than two rows keeps callers from reading the list before the load.
		assertTrue(AppTest.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2, 15000));
		return list;
	}

	/** The texts of every row of the list. */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row even when the row is not on
			// screen, so every position is read, not just the visible ones.
			View row = adapter.getView(i, null, list);
			// Zero is an UNSPECIFIED measure spec, so the row takes its natural size; a fixed 480
			// px layout then places its children so their texts can be collected.
			row.measure(0, 0);
			row.layout(0, 0, 480, row.getMeasuredHeight());
			// One adapter row can hold several texts (a gallery row holds several titles), so the
			// result is the flattened text list, not one entry per row.
			out.addAll(AppTest.texts(row));
		}
		return out;
	}

	private static Intent nextStarted() {
		// Each call takes the next recorded start off the application's queue, so it returns what
		// the last tap launched, or null if nothing was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void theCatalogShowsMyBestAndAllGamesForMyGenderAndAGameOpens() {
		player();
		ListView list = openCatalog(AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD));
		// Rendered rows as flattened texts, compared in full so both content and order of the
		// galleries and catalog are checked.
		List<String> rows = rows(list);
		// galleries: my games, best (most played three); then the catalog for a man of no given age
		assertEquals(List.of("My games", "Puzzle Island", "Space Race", "Best games", "Poker Night",
				"Puzzle Island", "Space Race", "All games", "Puzzle Island", "52K players",
				"Match tiles on a sunny island.", "Space Race", "31K players", "Fly through the asteroid belt."),
				rows);
		// Position 4 is an adapter position, not an index into the text list above; the test
		// expects it to open Space Race, app 102.
		list.getAdapter().getView(4, null, list).performClick();
		Intent game = nextStarted();
		assertEquals(WebViewActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("https://my.example/apps/102", game.getStringExtra("initial_url"));
		// Both extras default to false here, so true proves the catalog set them for the game
		// screen.
		assertTrue(game.getBooleanExtra("web_fullscreen", false));
		assertTrue(game.getBooleanExtra("web_lock_portrait", false));
	}

	@Test
	public void aRefreshWithoutMyGamesDropsTheirGallery() {
		// The user is kept so its played apps can be emptied after the catalog has been shown
		// once.
		User me = player();
		ListView list = openCatalog(AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD));
		me.apps.clear();
		// The list's context is the activity hosting the catalog fragment, so the fragment can be
		// reached from the list alone.
		GameCatalogFragment catalog = (GameCatalogFragment) AccountTest.content((Activity) list.getContext());
		catalog.refresh();
		// After the refresh the "My games" gallery must disappear, which also makes "Best games"
		// the first text.
		assertTrue(AppTest.waitFor(() -> !rows(list).contains("My games"), 15000));
		assertEquals("Best games", rows(list).get(0));
		// With the gallery gone the positions shift, and position 2 now opens Puzzle Island, app
		// 101.
		list.getAdapter().getView(2, null, list).performClick();
		assertEquals("https://my.example/apps/101", nextStarted().getStringExtra("initial_url"));
	}

	@Test
	public void aGuestIsAskedToSignUpInsteadOfPlaying() {
		ListView list = openCatalog(AccountTest.enterAsGuest("Travel"));
		assertFalse(rows(list).contains("My games"));
		// For a guest a game tap starts the sign-up popup instead of the web view.
		list.getAdapter().getView(2, null, list).performClick();
		assertEquals(UnregPopupActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void myPageAndAFriendsPageOpenTheGamesPlayed() {
		player();
		User friend = mServer.store().userByLogin(StubServer.FRIEND_LOGIN);
		// The friend gets a game the test user has not played, so the two games screens can be
		// told apart.
		friend.apps.add(103);
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_top);
		// The menu's top row leads to the user's own page; gamesOf checks it is a ProfileActivity
		// before tapping its games button.
		Activity games = gamesOf(AppTest.follow(main), "Test User", "Space Race");
		assertTrue(AppTest.texts(games).contains("Puzzle Island"));

		// another user's games: asked for by that user's e-mail
		((MainMenuActivity) main).openProfile(friend.uid, false);
		Activity theirGames = gamesOf(AppTest.follow(games), "Anna Friend", "Pony Stable");
		// The friend's games screen shows only the friend's games, so the test user's Space Race
		// must be absent.
		assertFalse(AppTest.texts(theirGames).contains("Space Race"));
	}

	/** Taps the games button of the page once it shows the name; the games screen once it shows the game. */
	private static Activity gamesOf(Activity profile, String name, String game) {
		assertEquals(ProfileActivity.class, profile.getClass());
		// The games button is tapped only after the page shows the person's name, so the profile
		// has loaded first.
		assertTrue(AppTest.waitFor(() -> AppTest.texts(profile).contains(name), 15000));
		profile.findViewById(R.id.games_btn).performClick();
		Activity games = AppTest.follow(profile);
		assertEquals(GameSubCatalogActivity.class, games.getClass());
		assertTrue(AppTest.waitFor(() -> AppTest.texts(games).contains(game), 15000));
		return games;
	}

	/** The items behind the rows of a list (a feed's paging row left out). */
	private static List<Object> items(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// Unwrapping drops the paging row the endless wrapper adds, so only real items are
		// scanned.
		if (adapter instanceof BaseEndlessAdapterWrapper) {
			adapter = ((BaseEndlessAdapterWrapper) adapter).getWrappedAdapter();
		}
		List<Object> out = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Feed events are replaced by their block, so positionOf can match block classes such
			// as BannerBlock or PromoBlock.
			out.add(item instanceof FeedEvent ? ((FeedEvent) item).block : item);
		}
		return out;
	}

	/** The position of the first item (or feed event's block) of the class, or -1. */
	private static int positionOf(ListView list, Class<?> itemClass) {
		// Linear scan over items; -1 when no item or block is of the class, so tests can assert an
		// absence with -1.
		List<Object> items = items(list);
		for (int i = 0; i < items.size(); i++) {
			if (itemClass.isInstance(items.get(i))) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void theMenuShowsMyLastGamesAndTheHouseBannerAndNoEmptyAppwall() {
		player();
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		ListView menu = AccountTest.openMenu(main);
		// Waits for the promo row's text, which shows the menu has finished loading its banner and
		// games.
		assertTrue(AppTest.waitFor(() -> rows(menu).contains("New: Space Race"), 15000));
		List<String> rows = rows(menu);
		int games = rows.indexOf("Games");
		// The two texts right after the "Games" header are the last played games, Puzzle Island
		// then Space Race.
		assertEquals(List.of("Puzzle Island", "Space Race"), rows.subList(games + 1, games + 3));
		// No "Recommend" row: the menu shows no app wall when it has nothing to show.
		assertFalse(rows.contains("Recommend"));

		// positionOf gives the first game row (Puzzle Island); the click at that position plus one
		// opens Space Race, app 102.
		int game = positionOf(menu, MenuAdapter.GameMenuItem.class);
		menu.performItemClick(null, game + 1, game + 1);
		assertEquals("https://my.example/apps/102", nextStarted().getStringExtra("initial_url"));
		// The menu is opened again before the second tap on it.
		AccountTest.openMenu(main);
		int banner = positionOf(menu, MenuAdapter.PromoMenuItem.class);
		menu.performItemClick(null, banner, banner);
		Intent link = nextStarted();
		// The house banner opens its link with an ACTION_VIEW intent carrying the URL as data, not
		// in the web view screen.
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://my.example/apps/102", link.getDataString());
	}

	@Test
	public void theFeedShowsTheBannersButNoAdCardAndTheClosedBottomBannerReopensLater() {
		User friend = mServer.store().userByLogin(StubServer.FRIEND_LOGIN);
		for (int i = 1; i <= 5; i++) {
			// Timestamps are Unix seconds; post i is i minutes old, so Post 1 is the newest and
			// Post 5 is 300 s old.
			mServer.store().addPost(friend.uid, "Post " + i, System.currentTimeMillis() / 1000 - i * 60);
		}
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		ListView feed = main.findViewById(R.id.ptr_list);
		// Waits until the first banner sits at item position 1, right after the first feed item.
		assertTrue(AppTest.waitFor(() -> positionOf(feed, BannerBlock.class) == 1, 15000));
		// -1 asserts that no ad card block is in the feed.
		assertEquals(-1, positionOf(feed, MyTargetBlock.class));
		// the config's feed banner (position 5, then shifted by the house banner); no country one
		List<String> links = new ArrayList<>();
		for (Object item : items(feed)) {
			if (item instanceof BannerBlock) {
				links.add(((BannerBlock) item).getClickUrl());
			}
		}
		assertEquals(List.of("https://my.example/apps/101", "https://my.example/apps/103"), links);
		// the feed banner (config's position 1) and the bottom one open their links
		View row = feed.getAdapter().getView(1, null, feed);
		row.performClick();
		assertEquals("https://my.example/apps/101", nextStarted().getDataString());
		View bottom = main.findViewById(R.id.rb_banner);
		// The bottom banner appears on its own, so it is awaited for up to 5 s before being
		// tapped.
		assertTrue(AppTest.waitFor(bottom::isShown, 5000));
		main.findViewById(R.id.rb_bottom_banner).performClick();
		assertEquals("https://my.example/apps/104", nextStarted().getDataString());
		// After a tap the bottom banner hides itself and no dialog opens.
		assertFalse(bottom.isShown());
		assertNull(AccountTest.dialog(main));

		// closed: the feed opened again shows no bottom banner until the config's 30 minutes pass
		Activity again = openFeed(main);
		// The result is not asserted; this only waits for the reopened feed to load before
		// checking the bottom banner stays hidden.
		AppTest.waitFor(() -> positionOf(again.findViewById(R.id.ptr_list), BannerBlock.class) == 1, 15000);
		assertFalse(again.findViewById(R.id.rb_banner).isShown());
		// Moving the stored close time back 31 minutes (1,860,000 ms) puts it past the config's 30
		// minutes, so the next feed shows the banner again.
		PrefUtils.setLastRbBannerCloseTimeMs(PrefUtils.getLastRbBannerCloseTimeMs() - 31 * 60 * 1000);
		Activity later = openFeed(again);
		assertTrue(AppTest.waitFor(() -> later.findViewById(R.id.rb_banner).isShown(), 15000));
	}

	private static Activity openFeed(Activity main) {
		// The feed is reopened through the menu; the returned activity is the one the tap started.
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_feed);
		return AppTest.follow(main);
	}

	@Test
	public void theGuestFeedShowsThePromoBlocksOfTheConfig() {
		Activity main = AccountTest.enterAsGuest("Travel");
		ListView feed = main.findViewById(R.id.ptr_list);
		assertTrue(AppTest.waitFor(() -> positionOf(feed, PromoBlock.class) >= 0, 15000));
		List<String> rows = rows(feed);
		// The rows are the failure message, so a mismatch shows what the guest feed did contain.
		assertTrue(rows.toString(), rows.containsAll(List.of("Welcome", "Music", "Video")));
		assertEquals(-1, positionOf(feed, MyTargetBlock.class));
		View video = FeedTest.row(feed, "Video");
		video.findViewById(R.id.promo_show).performClick();
		// The promo's button starts a screen whose fragment is named in an extra, here the popular
		// videos fragment.
		assertEquals(PopularVideoFragment.class.getName(),
				nextStarted().getStringExtra("ru.pelraro.my.fragment_name"));
	}

	@Test
	public void theLaunchIsTracked() {
		AppTest.launch();
		// Only checks that something was logged under the tracker's tag during the launch.
		assertFalse(ShadowLog.getLogsForTag("MyTracker").isEmpty());
	}
}
