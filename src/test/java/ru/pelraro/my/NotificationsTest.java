/*
 * Exercises the notification list, push messages, links into the app and the in-app web view
 * against a server started fresh for each test, with the test user, the friend and a third user
 * added in setUp. Tests seed notices through the store, log in, then either read the list with
 * rows, which renders every adapter position and joins its visible texts with " | ", or hand
 * pushes to the messaging service with deliver or push and send the posted PendingIntents. Most
 * started screens are not launched: next and started read the application's queue of started
 * intents, and toMain hands an intent to the running MainActivity through onNewIntent. That queue
 * is shared between steps, so tap empties it before sending and started skips starts it does not
 * look for.
 */
package ru.pelraro.my;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.activity.ChatActivity;
import ru.pelraro.my.activity.CommentsActivity;
import ru.pelraro.my.activity.GalleryActivity;
import ru.pelraro.my.activity.LikesActivity;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.activity.StartupActivity;
import ru.pelraro.my.activity.UrlOpenSplashActivity;
import ru.pelraro.my.activity.WebViewActivity;
import ru.pelraro.my.activity.video.VideoPlayerActivity;
import ru.pelraro.my.fcm.FcmMessagingService;
import ru.pelraro.my.fcm.FcmRegistrationService;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.util.ShareTool;
import ru.pelraro.stubserver.Notices;
import ru.pelraro.stubserver.Photos;
import ru.pelraro.stubserver.Post;
import ru.pelraro.stubserver.ServerData;
import ru.pelraro.stubserver.Store;
import ru.pelraro.stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications, push messages, links into the app and the in-app browser, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	/**
	 * Address of the game that farm() registers; launched URLs and web view loads are compared
	 * against it.
	 */
	private static final String GAME_URL = "https://m.my.pelraro.ru/apps/77";
	/**
	 * As an int literal this value is Integer.MIN_VALUE, so the push type sent is its negative
	 * decimal string.
	 */
	private static final String WEB_PAGE_PUSH = String.valueOf(0x80000000);

	private StubServer mServer;
	private Store mStore;
	private String mMe;
	private String mAnna;
	private String mBob;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
		mStore = mServer.store();
		mMe = mStore.userByLogin(StubServer.TEST_LOGIN).uid;
		mAnna = mStore.userByLogin(StubServer.FRIEND_LOGIN).uid;
		// addUser returns the new user's uid, which the tests use to seed notices and check
		// friendships.
		mBob = mServer.addUser("bob@example.com", "secret", "Bob", "Stone");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static Activity logIn() {
		return AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
	}

	/** Opens what the app started (a tapped notification, a link from another app), as the system does; returns the top screen. */
	private static Activity show(Activity top, Intent intent) {
		// The intent is copied so the caller's stays unchanged, and NEW_TASK is added because the
		// application context, not an activity, starts it.
		RuntimeEnvironment.getApplication().startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return AppTest.follow(top);
	}

	/** Hands the intent to the main screen on top, as the system does for it (singleTop); the screens it starts stay unopened. */
	private static void toMain(Activity main, Intent intent) {
		// Pausing, delivering the new intent and resuming matches how the system hands an intent
		// to a singleTop activity already on top; screens it starts only go into the started
		// queue.
		AppTest.controller(main).pause().newIntent(intent).resume();
		AppTest.idle();
	}

	private static Activity showNotifications(Activity main) {
		// The custom action is sent explicitly to MainActivity, as the app's own notification
		// intents are.
		return show(main, new Intent("ru.pelraro.my.NOTIFICATIONS").setClass(main, MainActivity.class));
	}

	/** Waits for the app to start the activity; returns its intent (other starts on the way are passed over). */
	private static Intent started(Class<? extends Activity> cls) {
		// A one-element array lets the lambda store what it finds.
		Intent[] found = new Intent[1];
		AppTest.waitFor(() -> {
			Intent next;
			// Each poll empties the started queue until the wanted class appears; starts of other
			// classes are consumed and lost, and the loop stops at the first match.
			while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent().getClassName().equals(cls.getName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		}, 15000);
		if (found[0] == null) {
			throw new AssertionError(cls.getSimpleName() + " was not started");
		}
		return found[0];
	}

	/** The texts of each row of the notification list (times left out). */
	private static List<String> rows(Activity screen) {
		ListView list = screen.findViewById(R.id.ptr_list);
		List<String> rows = new ArrayList<>();
		// With no adapter the result is empty; getView with a null convertView builds a fresh view
		// for every position, so rows outside the screen are included too.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			List<String> texts = new ArrayList<>();
			collect(list.getAdapter().getView(i, null, list), texts);
			rows.add(String.join(" | ", texts));
		}
		return rows;
	}

	private static void collect(View v, List<String> out) {
		// Hidden views and their whole subtrees are skipped, as is the time view, so the joined
		// text does not change with the clock.
		if (v.getVisibility() != View.VISIBLE || v.getId() == R.id.notif_time) {
			return;
		}
		// Empty texts are left out so a row's joined string has no blank parts.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static int position(Activity screen, String text) {
		List<String> rows = rows(screen);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row with " + text + " in " + rows);
	}

	/** The first row showing the text, as the list lays it out. */
	private static View row(Activity screen, String text) {
		ListView list = screen.findViewById(R.id.ptr_list);
		// A fresh view for that position, so the buttons found in it are bound to that row even
		// when it is not on screen.
		return list.getAdapter().getView(position(screen, text), null, list);
	}

	/** Clicks the row; returns the screen the click starts. */
	private static Intent clickRow(Activity screen, String text) {
		ListView list = screen.findViewById(R.id.ptr_list);
		int position = position(screen, text);
		// The position doubles as the item id for the click.
		list.performItemClick(row(screen, text), position, position);
		return next();
	}

	private static Intent next() {
		AppTest.idle();
		// Returns the next queued started intent, or null when the click started nothing.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static String screen(Intent intent) {
		// Nulls print as "null", e.g. ".activity.MainActivity ru.pelraro.my.FRIENDS null" for an
		// intent with no "extra" string.
		return intent.getComponent().getShortClassName() + " " + intent.getAction() + " " + intent.getStringExtra("extra");
	}

	/** A small picture, as an upload brings. */
	private static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8 by 8 black RGB image encoded as PNG with the JVM's ImageIO, which the test JVM
		// provides.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static Notices.App farm(boolean fullscreen, boolean lockRotation) {
		// App 77 named Farm with GAME_URL as its address; the two flags are the only parts the
		// tests vary.
		return new Notices.App(77, "Farm", null, GAME_URL, fullscreen, lockRotation);
	}

	@Test
	public void notificationListShowsEachKindAndOpensItsTarget() throws Exception {
		mStore.makeFriends(mBob, mAnna);
		Post post = mStore.addPost(mMe, "At the sea");
		Photos.Photo photo = mStore.photos.add(mStore.photos.createAlbum(mMe, "Summer"), png(), "image/png");
		Post clip = mStore.addThread(mMe, "video", "Waves", System.currentTimeMillis() / 1000);
		mStore.notices.friendship(mMe, mBob);
		mStore.notices.like(Notices.Target.post(post), mAnna);
		mStore.notices.like(Notices.Target.post(post), mBob);
		mStore.notices.comment(Notices.Target.photo(photo), mAnna, "Nice photo", null);
		mStore.notices.like(Notices.Target.video(clip.threadId, mMe, "Waves", null), mAnna);
		mStore.notices.game(mMe, "app_invite_mobile", mAnna, farm(true, false), null);

		Activity main = logIn();
		// The home item opens the side menu, whose notices entry then opens the list.
		shadowOf(main).clickMenuItem(android.R.id.home);
		AppTest.idle();
		main.findViewById(R.id.menu_list).findViewById(R.id.menu_notices).performClick();
		Activity screen = AppTest.follow(main);
		// Six notices are seeded, but the two likes on the same post share one row, giving five
		// rows, and that row reads "and others: 1".
		assertTrue(AppTest.waitFor(() -> rows(screen).size() == 5, 15000));
		assertEquals(List.of(
				"Anna Friend | invites you to play Farm | Play | Hide",
				"Anna Friend | liked your video",
				"Anna Friend | commented on your photo | Nice photo",
				"Bob Stone and others: 1 | liked your post",
				"Bob Stone | wants to be your friend  | 1 common friend | Accept | Decline"), rows(screen));

		Intent profile = clickRow(screen, "wants to be your friend");
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(mBob, profile.getStringExtra("user_id"));
		Intent comments = clickRow(screen, "liked your post");
		assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(post.threadId, comments.getStringExtra("thread_id"));
		TextView likers = row(screen, "liked your post").findViewById(R.id.name);
		((Spanned) likers.getText()).getSpans(0, likers.length(), ClickableSpan.class)[0].onClick(likers);
		Intent likes = next();
		assertEquals(LikesActivity.class.getName(), likes.getComponent().getClassName());
		assertEquals(post.threadId, likes.getStringExtra("thread_id"));
		Intent gallery = clickRow(screen, "commented on your photo");
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(photo.pid, ((PhotoInfo) gallery.getParcelableArrayListExtra("photos_list").get(0)).pid);
		Intent video = clickRow(screen, "liked your video");
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(clip.threadId, video.getStringExtra("thread_id"));
		row(screen, "invites you to play").findViewById(R.id.play_btn).performClick();
		Intent game = next();
		assertEquals(WebViewActivity.class.getName(), game.getComponent().getClassName());
		assertEquals(GAME_URL, game.getStringExtra("initial_url"));
		assertTrue(game.getBooleanExtra("web_fullscreen", false));
	}

	@Test
	public void answeringFriendRequestsAndHidingGameNoticesChangesTheServer() throws Exception {
		String carl = mServer.addUser("carl@example.com", "secret", "Carl", "Reed");
		mStore.notices.friendship(mMe, mBob);
		mStore.notices.friendship(mMe, carl);
		mStore.notices.game(mMe, "app_ios_android_notify", null, farm(false, false), "Your crops are ready");
		Activity screen = showNotifications(logIn());
		assertTrue(AppTest.waitFor(() -> rows(screen).size() == 3, 15000));

		row(screen, "Bob Stone").findViewById(R.id.accept_friend_btn).performClick();
		assertTrue(AppTest.waitFor(() -> mStore.user(mMe).friends.contains(mBob), 15000));
		// Accepting replaces the request row in place with a confirmation row.
		assertTrue(rows(screen).contains("Bob Stone | is now your friend"));
		// Accepting also gives the other user a notice from the test user, and it is the first in
		// their list.
		assertEquals(mMe, mStore.notices.of(mBob).get(0).fromUid);

		row(screen, "Carl Reed").findViewById(R.id.reject_friend_btn).performClick();
		row(screen, "Your crops are ready").findViewById(R.id.hide_btn).performClick();
		assertEquals(List.of("Bob Stone | is now your friend"), rows(screen));
		// Rejecting and hiding remove the rows at once, but the server calls finish later, so the
		// test waits until only the accepted notice is left there.
		assertTrue(AppTest.waitFor(() -> mStore.notices.of(mMe).size() == 1, 15000));
		assertFalse(mStore.user(mMe).friends.contains(carl));
	}

	@Test
	public void answeringARequestWithdrawnMeanwhileShowsTheErrorAndMakesNoFriends() throws Exception {
		Notices.Notice ask = mStore.notices.friendship(mMe, mBob);
		Activity screen = showNotifications(logIn());
		assertTrue(AppTest.waitFor(() -> rows(screen).size() == 1, 15000));
		// The notice is removed on the server after the list showed it, so the accept is sent for
		// a notice that no longer exists.
		mStore.notices.remove(ask);
		row(screen, "Bob Stone").findViewById(R.id.accept_friend_btn).performClick();
		assertTrue(AppTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 15000));
		assertEquals(screen.getString(R.string.unknown_server_error), ShadowToast.getTextOfLatestToast());
		assertFalse(mStore.user(mMe).friends.contains(mBob));
	}

	@Test
	public void newNoticesShowAButtonAndSavedRowsComeBackAfterRecreation() throws Exception {
		Post post = mStore.addPost(mMe, "At the sea");
		Photos.Photo photo = mStore.photos.add(mStore.photos.createAlbum(mMe, "Summer"), png(), "image/png");
		String image = "https://content.photos.example/photo?pid=" + photo.pid;
		mStore.notices.friendship(mMe, mBob);
		mStore.notices.comment(Notices.Target.photo(photo), mAnna, "Nice photo", null);
		mStore.notices.like(Notices.Target.multipost("thread90", mMe, image), mAnna);
		mStore.notices.comment(Notices.Target.share("thread91", mMe, image), mAnna, "Good find", null);
		mStore.notices.comment(Notices.Target.video("thread92", mMe, "Waves", null), mAnna, "Great", null);
		mStore.notices.game(mMe, "app_request_mobile", mAnna, farm(false, false), "Send me seeds");
		Activity screen = showNotifications(logIn());
		assertTrue(AppTest.waitFor(() -> rows(screen).size() == 6, 15000));
		List<String> before = rows(screen);

		// a like while the list is open; the counters come again a minute later
		mStore.notices.like(Notices.Target.post(post), mAnna);
		// Advancing the main looper's clock by 61 seconds passes the one-minute poll of the
		// counters, which then report the new like.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		Button fresh = screen.findViewById(R.id.notif_new);
		assertTrue(AppTest.waitFor(() -> fresh.getVisibility() == View.VISIBLE, 15000));
		assertEquals("New notification", fresh.getText().toString());
		fresh.performClick();
		// The button reloads the list, which then has seven rows with the new like first.
		assertTrue(AppTest.waitFor(() -> rows(screen).size() == 7, 15000));
		assertEquals("Anna Friend | liked your post", rows(screen).get(0));

		// Stopping the server before recreating means the rows after recreation must come from
		// saved state, not from a new load.
		mServer.stop();
		ActivityController<?> controller = AppTest.controller(screen);
		controller.recreate();
		List<String> after = rows(controller.get());
		assertEquals(7, after.size());
		assertTrue(after.containsAll(before));
	}

	/**
	 * Start ids keep rising across deliveries, so each wait matches the stopSelf of its own push
	 * and not an earlier one.
	 */
	private static int sPushes;

	/** Hands a push to the app's messaging service as the push service does; returns once the service has handled it. */
	private static void deliver(String... data) {
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
				.setClass(RuntimeEnvironment.getApplication(), FcmMessagingService.class);
		// Arguments come in key, value pairs; an odd count would throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < data.length; i += 2) {
			intent.putExtra(data[i], data[i + 1]);
		}
		// Clearing posted notifications first means posted() afterwards holds only what this push
		// produced.
		RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
		Service service = AppTest.hostService(FcmMessagingService.class);
		int startId = ++sPushes;
		// onStartCommand is called directly, and the wait ends only once the service has stopped
		// itself with this start id, which means it has finished the push.
		service.onStartCommand(intent, 0, startId);
		assertTrue(AppTest.waitFor(() -> shadowOf(service).getStopSelfId() == startId, 15000));
		AppTest.idle();
	}

	private static List<Notification> posted() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/** Delivers a push; returns the notification the app posted for it. */
	private static Notification push(String... data) {
		deliver(data);
		// the image loader hands out its answers in batches after a short delay (the looper's clock)
		assertTrue(AppTest.waitFor(() -> !posted().isEmpty(), 15000, Duration.ofMillis(100)));
		return posted().get(0);
	}

	private static String text(Notification n) {
		// Title and text joined by " / "; a missing part prints as "null".
		return n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/** Taps the notification (or its button); returns the screen that starts. */
	private static Intent tap(PendingIntent intent) throws Exception {
		// Starts queued before this tap are dropped so next() returns the one this PendingIntent
		// makes.
		while (next() != null) {
			// screens started before, left unopened
		}
		intent.send();
		return next();
	}

	@Test
	public void pushMessagesPostNotificationsThatOpenTheirScreens() throws Exception {
		ServerData.giveAvatar(mServer, mAnna, png());
		Post post = mStore.addPost(mMe, "At the sea");
		mStore.notices.comment(Notices.Target.post(post), mAnna, "Lovely", null);
		mStore.notices.friendship(mMe, mBob);
		Activity main = logIn();

		Notification message = push("type", "1", "uid", mMe, "uid2", mAnna, "nick", "Anna", "text", "Hi there");
		assertEquals("New message / Anna: Hi there", text(message));
		assertEquals(MyWorldApp.NOTIFICATION_CHANNEL_GENERAL, message.getChannelId());
		// The channel must have been created on the device, not only named on the notification.
		assertTrue(main.getSystemService(NotificationManager.class).getNotificationChannel(message.getChannelId()) != null);
		Intent dialog = tap(message.contentIntent);
		assertEquals(".activity.MainActivity ru.pelraro.my.DIALOG " + mAnna, screen(dialog));
		// The dialog intent goes to MainActivity, which must then start the chat with the sender.
		toMain(main, dialog);
		assertEquals(mAnna, started(ChatActivity.class).getStringExtra("user_id"));
		// one without its text, from a sender the server no longer has
		Notification bare = push("type", "1", "uid", mMe, "uid2", "9999", "nick", "Zoe");
		assertEquals("New message / Sent you a message: Zoe", text(bare));

		Notification ask = push("type", "2", "uid", mMe, "uid2", mBob, "nick", "Bob");
		assertEquals("Friend request / Bob wants to be your friend", text(ask));
		assertEquals(".activity.MainActivity ru.pelraro.my.PROFILE " + mBob, screen(tap(ask.contentIntent)));
		// The first action of a friend request notification accepts it, through MainActivity with
		// the ACCEPT action.
		Intent accept = tap(ask.actions[0].actionIntent);
		assertEquals(".activity.MainActivity ru.pelraro.my.ACCEPT " + mBob, screen(accept));
		toMain(main, accept);
		assertTrue(AppTest.waitFor(() -> mStore.user(mMe).friends.contains(mBob), 15000));
		assertEquals(mBob, started(ProfileActivity.class).getStringExtra("user_id"));

		Notification comment = push("type", "8", "uid", mMe, "uid2", mAnna, "nick", "Anna");
		assertEquals("New comment / Last comment from Anna", text(comment));
		// The comment notification opens the notification list, which then shows the comment
		// seeded on the server.
		Activity notices = show(main, tap(comment.contentIntent));
		assertTrue(AppTest.waitFor(() -> rows(notices).contains("Anna Friend | commented on your post | Lovely"), 15000));

		Notification like = push("type", "32", "uid", mMe, "uid2", mAnna, "nick", "Anna", "t", "ph", "i", "5");
		assertEquals("Anna / liked your photo", text(like));
		assertEquals(".activity.MainActivity ru.pelraro.my.NOTIFICATIONS " + mAnna, screen(tap(like.contentIntent)));

		Notification game = push("type", "256", "uid", mMe, "app_name", "Farm", "t", "Your crops are ready", "a", "77", "d", "field");
		assertEquals("Farm / Your crops are ready", text(game));
		Intent splash = tap(game.contentIntent);
		assertEquals(UrlOpenSplashActivity.class.getName(), splash.getComponent().getClassName());
		// The splash gets the game address with the platform and the push's data parameter
		// appended.
		assertEquals(GAME_URL + "?mobile_spec=android&data=field", splash.getDataString());

		Notification page = push("type", WEB_PAGE_PUSH, "uid", mMe, "url", "https://m.my.pelraro.ru/promo",
				"title", "Summer", "text", "New games");
		assertEquals("Summer / New games", text(page));
		// The page push's PendingIntent first starts StartupActivity; tapping it then leads on to
		// WebViewActivity.
		assertEquals(StartupActivity.class.getName(), shadowOf(page.contentIntent).getSavedIntents()[0].getComponent().getClassName());
		Intent web = tap(page.contentIntent);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://m.my.pelraro.ru/promo", web.getStringExtra("initial_url"));
	}

	@Test
	public void pushRulesDropOtherUsersSumUpManyAndRegisterTheToken() throws Exception {
		logIn();
		// Logging in sends the device's push token to the server for this user.
		assertEquals(FirebaseInstanceId.getInstance().getToken(), mStore.user(mMe).pushToken);

		// The first push is addressed to another user and the second has an unknown target type,
		// so neither posts anything.
		deliver("type", "1", "uid", mAnna, "uid2", mMe, "nick", "Test", "text", "Hi");
		deliver("type", "32", "uid", mMe, "uid2", mAnna, "nick", "Anna", "t", "zz", "i", "5");
		assertTrue(posted().isEmpty());
		// With two unread dialogues on the server, the next message push is summed up into one
		// notification that opens the dialogue list.
		mStore.dialogues.send(mAnna, mMe, "Hi");
		mStore.dialogues.send(mBob, mMe, "Hello");
		Notification messages = push("type", "1", "uid", mMe, "uid2", mBob, "nick", "Bob", "text", "Hello");
		assertEquals("2 new messages / Last message from Bob", text(messages));
		assertEquals(".activity.MainActivity ru.pelraro.my.DIALOG_LIST null", screen(tap(messages.contentIntent)));
		String carl = mServer.addUser("carl@example.com", "secret", "Carl", "Reed");
		for (String friend : List.of(mBob, carl)) {
			mStore.makeFriends(mMe, friend);
			mStore.notices.friendship(mMe, friend);
		}
		// Two friendships on the server turn the accepted-request push into a count that opens the
		// friends list.
		Notification friends = push("type", "4", "uid", mMe, "uid2", carl, "nick", "Carl");
		assertEquals("Friend request accepted / You have 2 new friends", text(friends));
		assertEquals(".activity.MainActivity ru.pelraro.my.FRIENDS null", screen(tap(friends.contentIntent)));

		// With the token cleared on the server, a token refresh event must make the registration
		// service send it again.
		mStore.user(mMe).pushToken = null;
		RuntimeEnvironment.getApplication().startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT")
				.setClass(RuntimeEnvironment.getApplication(), FcmRegistrationService.class));
		assertTrue(AppTest.waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(mStore.user(mMe).pushToken), 15000));
	}

	private static Intent view(String url) {
		// ACTION_VIEW sent explicitly to MainActivity, as the system delivers a link another app
		// opened.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
	}

	/** Opens the splash for a web link, as the feed, a chat or a push does; the screen it resolves to stays unopened. */
	private static Activity splash(String url, Intent extras) {
		// Built with the URL as data and the given extras; setup runs the lifecycle, so the splash
		// resolves the link by itself.
		return Robolectric.buildActivity(UrlOpenSplashActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				UrlOpenSplashActivity.class).setData(Uri.parse(url)).putExtras(extras)).setup().get();
	}

	@Test
	public void linksIntoTheAppOpenTheirScreens() throws Exception {
		Photos.Photo photo = mStore.photos.add(mStore.photos.createAlbum(mAnna, "Summer"), png(), "image/png");
		String photoPage = "https://my.example/" + mAnna + "/photo/" + photo.album.aid + "/" + photo.pid + ".html";
		Post post = mStore.addPost(mAnna, "Off to the hills");
		mStore.notices.addApp(farm(true, false));
		Activity main = logIn();

		// links shared from the app (ShareTool), opened from another app
		toMain(main, view(ShareTool.getPhotoShareUrl(photoPage, photo.threadId())));
		assertEquals(photo.pid, ((PhotoInfo) started(GalleryActivity.class).getParcelableArrayListExtra("photos_list").get(0)).pid);
		toMain(main, view(ShareTool.createUrlBuilder("https://my.example/" + mAnna + "/post/" + post.threadId,
				ShareTool.ContentType.EVENT).append("&threadId=").append(post.threadId).toString()));
		assertEquals(post.text, ((FeedEvent) started(CommentsActivity.class).getParcelableExtra("event")).userText);
		// An android-app link names the screen and the user directly, without asking the site.
		toMain(main, view("android-app://ru.pelraro.my/http/PERSON/" + mAnna));
		assertEquals(mAnna, started(ProfileActivity.class).getStringExtra("user_id"));

		// web links, resolved by the site (HEAD, redirects, X-ApiArgs)
		splash("https://m.my.pelraro.ru/u/" + StubServer.FRIEND_LOGIN, new Intent());
		assertEquals(mAnna, started(ProfileActivity.class).getStringExtra("user_id"));
		splash(photoPage, new Intent());
		assertEquals(photo.pid, ((PhotoInfo) started(GalleryActivity.class).getParcelableArrayListExtra("photos_list").get(0)).pid);
		splash(GAME_URL, new Intent());
		Intent game = started(WebViewActivity.class);
		// The address the site resolved to, with the platform parameter appended.
		assertEquals("http://m.my.pelraro.ru/apps/77?mobile_spec=android", game.getStringExtra("initial_url"));
		assertTrue(game.getBooleanExtra("web_fullscreen", false));
		Activity unknown = splash("https://my.example/nobody/here", new Intent());
		// A page the site does not know makes the splash finish and show the unavailable-page
		// toast.
		assertTrue(AppTest.waitFor(unknown::isFinishing, 15000));
		assertEquals(main.getString(R.string.error_page_unavailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linksThatLeadNowhereSayWhy() throws Exception {
		Activity main = logIn();
		toMain(main, view(ShareTool.createUrlBuilder("https://my.example/x", ShareTool.ContentType.EVENT)
				.append("&threadId=thread404").toString()));
		assertTrue(AppTest.waitFor(() -> main.getString(R.string.shared_link_not_found).equals(ShadowToast.getTextOfLatestToast()), 15000));

		// a game link of a chat message or a feed event: a page that is no game, and a page that is not there
		for (String url : List.of("https://my.example/", "https://my.example/nobody")) {
			// These extras set how the splash reports failure; the expected toast depends on
			// whether the page exists but is no game, or does not exist.
			Activity splash = splash(url, new Intent().putExtra("error_strategy", 3)
					.putExtra("error_toast_res_id", R.string.chat_game_open_fail).putExtra("preserve_url", true));
			assertTrue(AppTest.waitFor(splash::isFinishing, 15000));
			assertEquals(main.getString(url.endsWith("/") ? R.string.chat_game_open_fail : R.string.error_page_unavailable),
					ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void webViewLoadsTheGameOrPageItIsGiven() throws Exception {
		mStore.notices.game(mMe, "app_invite_mobile", mAnna, farm(true, true), null);
		Activity main = logIn();
		Activity screen = showNotifications(main);
		assertTrue(AppTest.waitFor(() -> rows(screen).size() == 1, 15000));
		row(screen, "invites you to play").findViewById(R.id.play_btn).performClick();
		Activity game = AppTest.follow(screen);
		assertEquals(WebViewActivity.class, game.getClass());
		// The game was registered as fullscreen with locked rotation, so the web view hides the
		// action bar and holds portrait.
		assertEquals(GAME_URL, shadowOf((WebView) game.findViewById(R.id.webview)).getLastLoadedUrl());
		assertFalse(game.getActionBar().isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());

		Notification promo = push("type", WEB_PAGE_PUSH, "uid", mMe, "url", "https://m.my.pelraro.ru/promo",
				"title", "Summer", "text", "New games");
		// The intent the tap produced is used to build the web view screen directly.
		Activity page = Robolectric.buildActivity(WebViewActivity.class, tap(promo.contentIntent)).setup().get();
		assertEquals("https://m.my.pelraro.ru/promo", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		// The page push's title becomes the screen title, and the action bar stays shown because
		// the page is not fullscreen.
		assertEquals("Summer", page.getTitle().toString());
		assertTrue(page.getActionBar().isShowing());
	}
}
