/*
 * Drives the feed screen under Robolectric against a StubServer whose Store is seeded in setUp
 * with sample events from four other users. Tests call openFeed, which logs in through AccountTest
 * and waits for the first sample row, then act on views and check both the screen and the Store
 * the test shares with the server. The row helpers scroll the ListView one position at a time,
 * idling the main looper so rows are bound and further pages load, and waitFor polls until the
 * app's asynchronous replies arrive. Two tests near the end call app classes directly and never
 * open the feed.
 */
package ru.pelraro.my;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.activity.CommentsActivity;
import ru.pelraro.my.activity.GalleryActivity;
import ru.pelraro.my.activity.LikesActivity;
import ru.pelraro.my.activity.NewPostActivity;
import ru.pelraro.my.activity.UrlOpenSplashActivity;
import ru.pelraro.my.activity.video.VideoPlayerActivity;
import ru.pelraro.my.cache.DatabaseHelper;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.service.MusicService;
import ru.pelraro.my.util.ShareTool;
import ru.pelraro.stubserver.Post;
import ru.pelraro.stubserver.Reply;
import ru.pelraro.stubserver.Store;
import ru.pelraro.stubserver.StubServer;
import ru.pelraro.stubserver.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The feed after logging in, as a user whose friends have posted one event of every kind: reading
 * and paging it, posting, likes, comments and the actions on events, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
	/**
	 * Started fresh in every setUp through AppTest.startServer, which also ends the previous
	 * test's services and interrupts its threads; stopped in tearDown.
	 */
	private StubServer mServer;
	/**
	 * The server's data: tests change it directly to set up cases and read it to check that the
	 * app's requests took effect.
	 */
	private Store mStore;
	/**
	 * The account the app logs in with, looked up by StubServer.TEST_LOGIN.
	 */
	private User mMe;
	/**
	 * These four take seedSamples' result by position 0 to 3, so the tests depend on that order;
	 * the friends sets of mGarden and mCity are where subscriptions to those communities show up.
	 */
	private User mBob;
	private User mGarden;
	private User mCity;
	private User mCarol;
	/**
	 * The activity that logIn ends on, which holds the feed list; null until openFeed runs.
	 */
	private Activity mMain;
	private ListView mFeed;

	/**
	 * Seeding happens before any login, so the first feed request already sees the sample events.
	 */
	@Before
	public void setUp() {
		// Must come before any store access, because it creates the server that owns the store.
		mServer = AppTest.startServer();
		mStore = mServer.store();
		mMe = mStore.userByLogin(StubServer.TEST_LOGIN);
		User[] others = mStore.feed.seedSamples(mMe.uid);
		mBob = others[0];
		mGarden = others[1];
		mCity = others[2];
		mCarol = others[3];
	}

	@After
	public void tearDown() {
		// Leftover app threads are not stopped here; the next startServer interrupts them.
		mServer.stop();
	}

	// ------------------------------------------------------------------ helpers

	private void openFeed() {
		mMain = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		mFeed = mMain.findViewById(R.id.ptr_list);
		// Makes every test start on a loaded first page; row fails the test if the status never
		// shows.
		row("Bob's first status");
	}

	/** Scrolls the feed (paging on) until a row shows the text; that row. */
	private View row(String text) {
		// Row views are recycled as the list scrolls, so callers look a row up again after each
		// change instead of keeping the view.
		return row(mFeed, text);
	}

	private View findRow(String text) {
		return findRow(mFeed, text);
	}

	/**
	 * Fails with the searched text in the message instead of returning null.
	 */
	static View row(ListView list, String text) {
		View row = findRow(list, text);
		assertNotNull("no row " + text, row);
		return row;
	}

	/**
	 * Scrolls the list row by row (a page more is loaded at its end) until a row shows the text;
	 * that row, or null.
	 */
	static View findRow(ListView list, String text) {
		// Waits up to 10 s for more than one item. If that never happens the scan still runs over
		// whatever is there.
		AppTest.waitFor(() -> list.getCount() > 1, 10000);
		// getCount is read again on every pass, so rows appended by a page that loads during the
		// scan are visited too.
		for (int pos = 0; pos < list.getCount(); pos++) {
			// Puts pos at the top of the list; the idle then lays out the list, and the loop below
			// only sees the children currently attached.
			list.setSelection(pos);
			AppTest.idle();
			for (int i = 0; i < list.getChildCount(); i++) {
				// A match returns the attached row view itself, not the adapter item.
				if (FriendsTest.viewWithText(list.getChildAt(i), text) != null) {
					return list.getChildAt(i);
				}
			}
			// At the last position it waits up to 1 s for more items. For example, with 21 items
			// at pos 20 it waits until the count passes 21; if it does not, the loop ends.
			if (pos == list.getCount() - 1) {
				// the last row may be the paging footer: give the next page its time
				final int count = list.getCount();
				AppTest.waitFor(() -> list.getCount() > count, 1000);
			}
		}
		// Reached when the whole list, including every page loaded on the way, was scanned without
		// a match.
		return null;
	}

	/** Waits until a row of the list shows the text. */
	static View waitForRow(ListView list, String text) {
		// One-slot array so the lambda can hand out the row it found; captured locals must be
		// effectively final.
		View[] found = new View[1];
		// Each poll runs a full findRow scan, so a single poll can take several seconds on a long
		// list.
		assertTrue("no row " + text, AppTest.waitFor(() -> (found[0] = findRow(list, text)) != null, 10000));
		return found[0];
	}

	/** Pulls the feed down from its top, as a finger does. */
	private void pullToRefresh() {
		// The gesture must start with the list at its first row.
		mFeed.setSelection(0);
		AppTest.idle();
		View layout = mMain.findViewById(R.id.ptr_layout);
		// All four events share down time t and are 20 ms apart; the drag runs from y 5 to 60 and
		// then one full layout height further, longer than the layout itself.
		long t = SystemClock.uptimeMillis();
		float x = layout.getWidth() / 2f;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, 60, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, 60 + layout.getHeight(), 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, 60 + layout.getHeight(), 0));
	}

	/** Opens the event's settings and picks the entry. */
	private void eventMenu(String rowText, int entry) {
		eventMenu(rowText);
		pick(entry);
	}

	/** Picks the entry of the settings shown. */
	private void pick(int entry) {
		// Uses the settings dialog shown on mMain; matching is by label, so the strings must equal
		// the adapter items exactly.
		AlertDialogFragment dialog = AccountTest.dialog(mMain);
		List<String> entries = entries(dialog);
		assertTrue("no entry " + AccountTest.text(entry) + " in " + entries, entries.contains(AccountTest.text(entry)));
		ListView items = dialog.getView().findViewById(R.id.list);
		int i = entries.indexOf(AccountTest.text(entry));
		// No view is passed; the entry's index serves as both position and id.
		items.performItemClick(null, i, i);
		// Waits until the dialog is gone so the next eventMenu call cannot find this stale one.
		assertTrue(AppTest.waitFor(() -> !dialog.isAdded(), 5000));
	}

	/** Opens the event's settings; the entries they offer. */
	private List<String> eventMenu(String rowText) {
		// row scrolls to the event first, so the settings button is on an attached row when it is
		// clicked.
		row(rowText).findViewById(R.id.event_settings).performClick();
		// The dialog is shown asynchronously after the click, hence the wait.
		assertTrue(AppTest.waitFor(() -> AccountTest.dialog(mMain) != null, 5000));
		return entries(AccountTest.dialog(mMain));
	}

	private static List<String> entries(AlertDialogFragment dialog) {
		// Reads the adapter items, not the views, so entries not laid out are included, in adapter
		// order.
		ListAdapter adapter = ((ListView) dialog.getView().findViewById(R.id.list)).getAdapter();
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			entries.add(String.valueOf(adapter.getItem(i)));
		}
		return entries;
	}

	private Intent nextStarted() {
		// Takes the intent off the application's queue, so the next call sees the following start;
		// it fails if nothing was started.
		Intent next = shadowOf(AccountTest.app()).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	private Post post(String text) {
		// Returns the first post the store streams whose text matches; null once the post is
		// deleted.
		for (Post p : mStore.stream(x -> text.equals(x.text), 0, 1)) {
			return p;
		}
		return null;
	}

	// ------------------------------------------------------------------ reading the feed

	@Test
	public void everyKindOfEventShowsAndTheFeedPages() {
		// The events are searched in feed order, so each scan continues from the loaded pages.
		openFeed();
		for (String text : new String[] {"Bob's first status", "A photo from the lake", "added 3 photos",
				"Lake video", "First Song", "An article", "plays Farm Game", "A multipost with photos",
				"Garden Club news", "Nice one, Bob", "People you may know", "Carol Stranger",
				"Popular communities", "City News"}) {
			row(text);
		}
		// the second page follows the twenty events of the first
		row("Old status 1");
		// Found by the same paging scan, which keeps loading pages until the text shows or no more
		// items come.
		row(StubServer.FRIEND_STATUS_1);
	}

	@Test
	public void theFilterChangesWhatIsAskedAndPullingRefreshes() {
		openFeed();
		ActionBar bar = mMain.getActionBar();
		// The filter lives in the action bar's list navigation.
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		// Index 2 is the filter the assertion expects titled "My posts", under which Bob's old
		// posts must disappear.
		bar.setSelectedNavigationItem(2);
		// Both conditions sit in one waitFor because the list reloads asynchronously; findRow
		// returning null means the whole list was scanned.
		assertTrue(AppTest.waitFor(() -> AppTest.texts(mMain).contains("My posts") && findRow("Old status 20") == null, 10000));

		bar.setSelectedNavigationItem(0);
		row("Bob's first status");
		// The timestamp is in seconds. The post is added after the feed loaded, so only the
		// refresh below can show it.
		mStore.addPost(mBob.uid, "Fresh news", System.currentTimeMillis() / 1000);
		pullToRefresh();
		row("Fresh news");
	}

	@Test
	public void infoBlocksAddAFriendAndJoinACommunity() {
		openFeed();
		// The add-friend button is found by its label inside the info block row.
		Button add = (Button) FriendsTest.viewWithText(row("Carol Stranger"), AccountTest.text(R.string.friendship_btn_not_friend));
		add.performClick();
		// The label switches only after the server replies.
		assertTrue(AppTest.waitFor(() -> AccountTest.text(R.string.friendship_btn_invitation_sent).contentEquals(add.getText()), 10000));
		// Checks that the server recorded a notice for Carol.
		assertFalse(mStore.notices.of(mCarol.uid).isEmpty());

		Button join = (Button) FriendsTest.viewWithText(row("City News"), AccountTest.text(R.string.subscribe_community));
		join.performClick();
		assertTrue(AppTest.waitFor(() -> AccountTest.text(R.string.community_subscribed).contentEquals(join.getText()), 10000));
		// Joining puts the test user into the community's friends set.
		assertTrue(mCity.friends.contains(mMe.uid));
	}

	// ------------------------------------------------------------------ posting

	@Test
	public void aPostFromTheMenuShowsAtTheTopAndAnEmptyOneIsRefused() {
		openFeed();
		shadowOf(mMain).clickMenuItem(R.id.menu_publisher);
		// follow opens the NewPostActivity that the menu item started and returns it.
		Activity editor = AppTest.follow(mMain);
		assertEquals(NewPostActivity.class, editor.getClass());
		// Paused while the editor is on top, as the system would; resumed below so the feed shows
		// the new post.
		ActivityController<?> main = AppTest.controller(mMain).pause();

		shadowOf(editor).clickMenuItem(R.id.menu_send);
		// An empty post is refused with a toast and the editor stays open.
		assertEquals(AccountTest.text(R.string.invalid_new_post_data), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());

		((EditText) editor.findViewById(R.id.new_post_value)).setText("Hello from the app");
		shadowOf(editor).clickMenuItem(R.id.menu_send);
		// The post reaches the store first; the editor finishes and the success toast follows.
		assertTrue(AppTest.waitFor(() -> post("Hello from the app") != null, 10000));
		assertTrue(AppTest.waitFor(editor::isFinishing, 10000));
		assertTrue(AppTest.waitFor(() -> AccountTest.text(R.string.succesful_message_post).equals(ShadowToast.getTextOfLatestToast()), 10000));

		main.resume();
		assertTrue(AppTest.waitFor(() -> mFeed.getChildCount() > 0
				&& FriendsTest.viewWithText(mFeed.getChildAt(0), "Hello from the app") != null, 10000));
	}

	@Test
	public void aTextPostThatCannotBeSentStaysInTheEditor() {
		openFeed();
		shadowOf(mMain).clickMenuItem(R.id.menu_publisher);
		Activity editor = AppTest.follow(mMain);
		((EditText) editor.findViewById(R.id.new_post_value)).setText("Not sent yet");
		// From here every API call of any method gets 500, so sending fails.
		mServer.route("*", "/platform/api", call -> Reply.text(500, "text/plain", "Out of order"));
		shadowOf(editor).clickMenuItem(R.id.menu_send);
		assertTrue(AppTest.waitFor(() -> AccountTest.text(R.string.unknown_server_error).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(editor.isFinishing());
		// The typed text survives the failed send.
		assertEquals("Not sent yet", ((EditText) editor.findViewById(R.id.new_post_value)).getText().toString());
	}

	@Test
	public void aSharedImageIsUploadedAndPostedWithItsText() throws IOException {
		// A real 8×8 PNG file in the cache dir serves as the shared stream.
		File image = new File(AccountTest.app().getCacheDir(), "shared.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
					.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		openFeed();
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))
				.putExtra(Intent.EXTRA_TEXT, "A shared picture");
		// Built directly with a SEND intent, as when sharing from another app, so AppTest does not
		// track it.
		Activity editor = org.robolectric.Robolectric.buildActivity(NewPostActivity.class, share).setup().get();
		AppTest.idle();
		// EXTRA_TEXT prefills the editor.
		assertEquals("A shared picture", ((EditText) editor.findViewById(R.id.new_post_value)).getText().toString());
		// One thumbnail appears once the image is read.
		assertTrue(AppTest.waitFor(() -> ((android.view.ViewGroup) editor.findViewById(R.id.photos_layout)).getChildCount() == 1, 5000));

		shadowOf(editor).clickMenuItem(R.id.menu_send);
		// 20 s allows for the photo upload followed by the post.
		assertTrue(AppTest.waitFor(() -> post("A shared picture") != null, 20000));
		Post post = post("A shared picture");
		// The post's extra data holds exactly one photo id.
		assertEquals(1, mStore.feed.extra(post).pids.size());
		// That photo is stored in the album with id "_publisher".
		assertEquals("_publisher", mStore.photos.photo(mStore.feed.extra(post).pids.get(0)).album.aid);

		// Only the refresh makes the new post show in the feed.
		pullToRefresh();
		View row = row("A shared picture");
		assertEquals(View.VISIBLE, row.findViewById(R.id.photo).getVisibility());
	}

	// ------------------------------------------------------------------ likes

	@Test
	public void likeAndUnlikeCountAndTheLikersOfOwnPostOpen() {
		// Two likes are stored before login, so the first feed load shows the count 2.
		Post mine = mStore.addPost(mMe.uid, "My own status", System.currentTimeMillis() / 1000);
		mine.likedBy.add(mBob.uid);
		mine.likedBy.add(mCarol.uid);
		openFeed();

		Post bobs = post("Old status 20");
		row("Old status 20").findViewById(R.id.like_btn).performClick();
		// The row is looked up again on every poll because views are recycled; the count shows
		// before the store is checked.
		assertTrue(AppTest.waitFor(() -> "1".contentEquals(((Button) row("Old status 20").findViewById(R.id.like_btn)).getText()), 5000));
		assertTrue(row("Old status 20").findViewById(R.id.like_btn).isActivated());
		assertTrue(AppTest.waitFor(() -> bobs.likedBy.contains(mMe.uid), 10000));
		row("Old status 20").findViewById(R.id.like_btn).performClick();
		// With no likes the button shows an empty text, not "0".
		assertTrue(AppTest.waitFor(() -> "".contentEquals(((Button) row("Old status 20").findViewById(R.id.like_btn)).getText()), 5000));
		assertTrue(AppTest.waitFor(() -> !bobs.likedBy.contains(mMe.uid), 10000));

		Button ownLikes = row("My own status").findViewById(R.id.like_btn);
		assertEquals("2", ownLikes.getText().toString());
		// On the user's own post this click opens the likers instead of liking.
		ownLikes.performClick();
		Activity likers = AppTest.follow(mMain);
		assertEquals(LikesActivity.class, likers.getClass());
		assertTrue(AppTest.waitFor(() -> AppTest.texts(likers).contains("Carol Stranger")
				&& AppTest.texts(likers).contains("Bob Second"), 10000));
		// Opening the likers leaves the stored likes unchanged.
		assertEquals(2, mine.likedBy.size());
	}

	// ------------------------------------------------------------------ comments

	@Test
	public void commentsAreReadWrittenAnsweredAndDeleted() {
		openFeed();
		row("Bob's first status").findViewById(R.id.comment_btn).performClick();
		Activity comments = AppTest.follow(mMain);
		assertEquals(CommentsActivity.class, comments.getClass());
		ListView list = comments.findViewById(R.id.ptr_list);
		// Waits for the seeded comment, so the list is loaded before any comment is sent.
		waitForRow(list, "Nice one, Bob");
		Post bobs = post("Bob's first status");

		EditText field = comments.findViewById(R.id.enter_comment);
		field.setText("Thanks");
		comments.findViewById(R.id.send_comment_btn).performClick();
		waitForRow(list, "Thanks");
		// The seeded comment plus "Thanks" makes 2.
		assertEquals(2, bobs.comments.size());

		FriendsTest.viewWithText(row(list, "Nice one, Bob"), AccountTest.text(R.string.comments_reply)).performClick();
		// Replying prefills the author's name followed by ", ".
		assertEquals("Anna Friend, ", field.getText().toString());
		field.append("see you");
		comments.findViewById(R.id.send_comment_btn).performClick();
		waitForRow(list, "see you");
		// Index 2 is the third comment, after the seeded one and "Thanks".
		Post.Comment answer = bobs.comments.get(2);
		assertEquals("see you", answer.text);
		assertEquals("Nice one, Bob", answer.replyTo.text);

		View thanks = row(list, "Thanks");
		// Clicking a comment opens a menu dialog.
		list.performItemClick(thanks, list.getPositionForView(thanks), 0);
		Dialog menu = ShadowDialog.getLatestDialog();
		assertNotNull(menu);
		ListView entries = ((android.app.AlertDialog) menu).getListView();
		// Entry 0 deletes, as the count dropping back to 2 shows.
		entries.performItemClick(entries.getChildAt(0), 0, 0);
		assertTrue(AppTest.waitFor(() -> bobs.comments.size() == 2, 10000));
		assertTrue(AppTest.waitFor(() -> findRow(list, "Thanks") == null, 10000));

		// the post itself is liked from its comments, where the likers show
		row(list, "Bob's first status").findViewById(R.id.like_btn).performClick();
		assertTrue(AppTest.waitFor(() -> bobs.likedBy.contains(mMe.uid), 10000));
		// Once the post has a like, the likers header becomes visible.
		assertEquals(View.VISIBLE, comments.findViewById(R.id.likes_header).getVisibility());

		// a link or a notice opens the comments by thread id
		Activity byThread = org.robolectric.Robolectric.buildActivity(CommentsActivity.class,
				new Intent(AccountTest.app(), CommentsActivity.class).putExtra("thread_id", bobs.threadId)).setup().get();
		// A new activity opened by thread id alone loads the same comments.
		waitForRow(byThread.findViewById(R.id.ptr_list), "Nice one, Bob");
	}

	// ------------------------------------------------------------------ event actions

	@Test
	public void ownEventIsDeletedAnAuthorReportedAndBlockedACommunityLeftAndJoined() {
		mStore.addPost(mMe.uid, "Delete me", System.currentTimeMillis() / 1000);
		openFeed();
		// Only the user's own events offer delete.
		eventMenu("Delete me", R.string.delete_micropost);
		// Checks the store first and then the screen, since both change.
		assertTrue(AppTest.waitFor(() -> post("Delete me") == null, 10000));
		assertTrue(AppTest.waitFor(() -> findRow("Delete me") == null, 10000));

		// Unsubscribing and then subscribing back goes through the same menu, whose entry flips.
		eventMenu("Garden Club news", R.string.unsubscribe_community);
		assertTrue(AppTest.waitFor(() -> !mGarden.friends.contains(mMe.uid), 10000));
		assertEquals(AccountTest.text(R.string.unsubscribe_success), ShadowToast.getTextOfLatestToast());
		eventMenu("Garden Club news", R.string.subscribe_community);
		assertTrue(AppTest.waitFor(() -> mGarden.friends.contains(mMe.uid), 10000));
		assertEquals(AccountTest.text(R.string.subscribe_success), ShadowToast.getTextOfLatestToast());

		eventMenu("Old status 20", R.string.abuse);
		assertTrue(AppTest.waitFor(() -> !mStore.feed.reports.isEmpty(), 10000));
		// The report sent to the server names the event by its thread id.
		assertEquals(post("Old status 20").threadId, mStore.feed.reports.get(0).get("thread_id"));
		// Scrolls back to the row after the report, so the block entry is picked from a fresh
		// lookup.
		row("Old status 20");
		eventMenu("Old status 20", R.string.block_profile);
		assertTrue(AppTest.waitFor(() -> findRow("Old status 20") == null, 10000));
		// Lake video disappears too, so blocking hides every event of that author.
		assertNull(findRow("Lake video"));
		// The block is also recorded in the server's profile of the test user.
		assertTrue(mServer.profiles().profile(mMe.uid).blocked.contains(mBob.uid));
		// the app keeps whom it blocked in its database, which may outlive the test
		DatabaseHelper.getInstance(AccountTest.app()).clearTable(DatabaseHelper.TABLE_BLOCKED_USER_IDS);
	}

	@Test
	public void theLocalBannerShowsForACallerOutsideTheHomeCountry() {
		// Set before login so the feed request sees this country answer.
		mStore.geo.callersCountry = 276;
		openFeed();
		waitForRow(mFeed, AccountTest.text(R.string.feed_local_banner));
	}

	@Test
	public void eventsShareAndOpenTheirPhotoVideoLinkGameAndMusic() {
		openFeed();
		row("Bob's first status").findViewById(R.id.share_btn).performClick();
		// Sharing may start either SEND or a chooser around it.
		Intent share = nextStarted();
		assertTrue(share.getAction(), Intent.ACTION_SEND.equals(share.getAction()) || Intent.ACTION_CHOOSER.equals(share.getAction()));

		row("A photo from the lake").findViewById(R.id.photo).performClick();
		assertEquals(GalleryActivity.class.getName(), nextStarted().getComponent().getClassName());

		MediaDevice.install();
		row("Lake video").findViewById(R.id.video).performClick();
		Intent video = nextStarted();
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		// Built directly from the captured intent so the player can load and play.
		Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
		assertTrue(AppTest.waitFor(() -> AppTest.texts(player).contains("Lake video"), 10000));
		player.findViewById(R.id.vp_play).performClick();
		// The player only has to reach PREPARED, not actually play.
		assertTrue(AppTest.waitFor(() -> MediaDevice.state() == ShadowMediaPlayer.State.PREPARED, 10000));

		row("An article").performClick();
		Intent link = nextStarted();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The article opens as a plain VIEW intent on its URL.
		assertEquals("https://news.example/article", link.getDataString());

		row("plays Farm Game").findViewById(R.id.single_action).performClick();
		Intent game = nextStarted();
		assertEquals(UrlOpenSplashActivity.class.getName(), game.getComponent().getClassName());
		// Games open through UrlOpenSplashActivity with an apps path.
		assertTrue(game.getDataString().endsWith("/apps/7"));

		row("First Song").findViewById(R.id.play).performClick();
		// Peeks, not takes, so the started service stays queued.
		Intent music = shadowOf(AccountTest.app()).peekNextStartedService();
		assertEquals(MusicService.class.getName(), music.getComponent().getClassName());
		assertEquals("ru.pelraro.my.action.MUSIC_PLAY", music.getAction());
	}


	// ------------------------------------------------------------------ rules

	@Test
	public void anEventWithoutLinksIsSharedByItsThread() {
		// An event that carries only a thread id.
		ru.pelraro.my.remote.model.FeedEvent event = new ru.pelraro.my.remote.model.FeedEvent();
		event.threadId = "5-7";
		String text = ShareTool.getEventShareIntent(null, event, null).getStringExtra(Intent.EXTRA_TEXT);
		// With no links to share, the text falls back to a query built from the thread id.
		assertTrue(text, text.endsWith("?type=EVENT&threadId=5-7"));
	}

	@Test
	public void aReusedAvatarDropsThePreviousPictureForTheDefault() {
		AvatarImageView avatar = new AvatarImageView(AccountTest.app());
		ru.pelraro.my.remote.model.User withPicture = new Person();
		withPicture.setAvatar("https://img.example/bob.jpg", ru.pelraro.my.remote.model.User.AVATAR_FEED);
		avatar.setAvatar(withPicture, ru.pelraro.my.remote.model.User.AVATAR_FEED);
		// A feed avatar with a picture has an image URL.
		assertNotNull(avatar.getImageUrl());
		avatar.setAvatar(new Person(), ru.pelraro.my.remote.model.User.AVATAR_FEED);
		// Reusing the view for a user without a picture clears the URL, so the default shows
		// instead of the previous image.
		assertNull(avatar.getImageUrl());
	}

	@Test
	public void theMenuOffersWhatAppliesAndALikeTheServerRefusesIsTakenBack() {
		// An own post with no likes, for the checks below.
		mStore.addPost(mMe.uid, "Nobody likes this", System.currentTimeMillis() / 1000);
		openFeed();
		// own events without likes show no like button; their menu deletes and does not report
		assertEquals(View.GONE, row("Nobody likes this").findViewById(R.id.like_btn).getVisibility());
		// Own events offer delete and block, but not report.
		assertEquals(List.of(AccountTest.text(R.string.delete_micropost), AccountTest.text(R.string.block_profile),
				AccountTest.text(R.string.cancel)), eventMenu("Nobody likes this"));
		pick(R.string.cancel);
		assertNotNull(post("Nobody likes this"));
		// Other users' events offer report instead of delete.
		assertEquals(List.of(AccountTest.text(R.string.abuse), AccountTest.text(R.string.block_profile),
				AccountTest.text(R.string.cancel)), eventMenu("Old status 20"));
		pick(R.string.cancel);
		// Community events also offer unsubscribe, first in the list.
		assertEquals(List.of(AccountTest.text(R.string.unsubscribe_community), AccountTest.text(R.string.abuse),
				AccountTest.text(R.string.block_profile), AccountTest.text(R.string.cancel)), eventMenu("Garden Club news"));
		pick(R.string.cancel);
		// Cancelling every menu sent no report.
		assertTrue(mStore.feed.reports.isEmpty());

		// the post is gone from the server meanwhile: the like is taken back
		mStore.removePost(post("Old status 19"));
		// Counts the toasts so far, so the wait below notices the new error toast.
		int toasts = ShadowToast.shownToastCount();
		row("Old status 19").findViewById(R.id.like_btn).performClick();
		assertTrue(AppTest.waitFor(() -> ShadowToast.shownToastCount() > toasts, 10000));
		// After the refusal the button returns to no count and is not activated.
		assertEquals("", ((Button) row("Old status 19").findViewById(R.id.like_btn)).getText().toString());
		assertFalse(row("Old status 19").findViewById(R.id.like_btn).isActivated());
	}
}
