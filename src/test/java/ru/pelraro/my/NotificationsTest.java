package ru.pelraro.my;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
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

import android.text.Spanned;
import android.text.style.ClickableSpan;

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
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.util.ShareTool;
import ru.pelraro.my.fcm.FcmMessagingService;
import ru.pelraro.my.fcm.FcmRegistrationService;
import ru.pelraro.my.fragment.NotificationFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.service.SessionTrackingService;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.stubserver.Notices;
import ru.pelraro.stubserver.ServerData;
import ru.pelraro.stubserver.Photos;
import ru.pelraro.stubserver.Post;
import ru.pelraro.stubserver.Store;
import ru.pelraro.stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications, push messages, links into the app and the in-app browser, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private StubServer mServer;
	private Store mStore;
	private String mMe;
	private String mAnna;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
		mStore = mServer.store();
		mMe = mStore.userByLogin(StubServer.TEST_LOGIN).uid;
		mAnna = mStore.userByLogin(StubServer.FRIEND_LOGIN).uid;
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static void logIn() throws Exception {
		PrefUtils.setLogin(StubServer.TEST_LOGIN);
		PrefUtils.setPassword(StubServer.TEST_PASSWORD);
		MyWorldServerManager.getInstance().authorize(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		AppTest.hostService(SessionTrackingService.class);
	}

	/** Logs in and opens MainActivity with the given action, as a push or the menu does. */
	private static Activity open(String action) throws Exception {
		logIn();
		Intent intent = new Intent(action).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		Activity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		AppTest.idle();
		return AppTest.follow(a);
	}

	/** The texts of each row of the notification list, as the list shows them. */
	private static List<String> rows(Activity screen) {
		ListView list = screen.findViewById(R.id.ptr_list);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			List<String> texts = new ArrayList<>();
			collect(adapter.getView(i, null, list), texts);
			rows.add(String.join(" | ", texts));
		}
		return rows;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE || v.getId() == R.id.notif_time) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static int rowWith(Activity screen, String text) {
		List<String> rows = rows(screen);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row with " + text + " in " + rows);
	}

	/** Clicks a row of the list; returns the activity intent that click started. */
	private static Intent clickRow(Activity screen, String text) {
		ListView list = screen.findViewById(R.id.ptr_list);
		int position = rowWith(screen, text);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppTest.idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The view of the first row showing the text, laid out as the list shows it. */
	private static View row(Activity screen, String text) {
		ListView list = screen.findViewById(R.id.ptr_list);
		return list.getAdapter().getView(rowWith(screen, text), null, list);
	}

	/** A small picture, as an upload would bring. */
	private static byte[] png() throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	private static Intent started() {
		AppTest.idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void notificationListShowsEachKindAndOpensItsTarget() throws Exception {
		String bob = mServer.addUser("bob@example.com", "secret", "Bob", "Stone");
		mStore.makeFriends(bob, mAnna);
		Post post = mStore.addPost(mMe, "At the sea");
		Photos.Photo photo = mStore.photos.add(mStore.photos.createAlbum(mMe, "Summer"),
				png(), "image/png");
		Post clip = mStore.addThread(mMe, "video", "Waves", System.currentTimeMillis() / 1000);
		mStore.notices.friendship(mMe, bob);
		mStore.notices.like(Notices.Target.post(post), mAnna);
		mStore.notices.like(Notices.Target.post(post), bob);
		mStore.notices.comment(Notices.Target.photo(photo), mAnna, "Nice photo", null);
		mStore.notices.like(Notices.Target.video(clip.threadId, mMe, "Waves", null), mAnna);
		mStore.notices.game(mMe, "app_invite_mobile", mAnna,
				new Notices.App(77, "Farm", null, "https://m.my.pelraro.ru/apps/77", true, false), null);

		Activity screen = open("ru.pelraro.my.NOTIFICATIONS");
		assertTrue(AppTest.waitFor(() -> rows(screen).size() == 5, 15000));
		assertEquals(List.of(
				"Anna Friend | invites you to play Farm | Play | Hide",
				"Anna Friend | liked your video",
				"Anna Friend | commented on your photo | Nice photo",
				"Bob Stone and others: 1 | liked your post",
				"Bob Stone | wants to be your friend  | 1 common friend | Accept | Decline"), rows(screen));

		Intent profile = clickRow(screen, "wants to be your friend");
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(bob, profile.getStringExtra("user_id"));
		Intent comments = clickRow(screen, "liked your post");
		assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(post.threadId, comments.getStringExtra("thread_id"));
		TextView likers = row(screen, "liked your post").findViewById(R.id.name);
		((Spanned) likers.getText()).getSpans(0, likers.length(), ClickableSpan.class)[0].onClick(likers);
		Intent likes = started();
		assertEquals(LikesActivity.class.getName(), likes.getComponent().getClassName());
		assertEquals(post.threadId, likes.getStringExtra("thread_id"));
		Intent gallery = clickRow(screen, "commented on your photo");
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(photo.pid, ((PhotoInfo) gallery.getParcelableArrayListExtra("photos_list").get(0)).pid);
		Intent video = clickRow(screen, "liked your video");
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(clip.threadId, video.getStringExtra("thread_id"));
		row(screen, "invites you to play").findViewById(R.id.play_btn).performClick();
		Intent game = started();
		assertEquals(WebViewActivity.class.getName(), game.getComponent().getClassName());
		assertEquals("https://m.my.pelraro.ru/apps/77", game.getStringExtra("initial_url"));
		assertTrue(game.getBooleanExtra("web_fullscreen", false));
	}

	@Test
	public void answeringFriendRequestsAndHidingGameNoticesChangesTheServer() throws Exception {
		String bob = mServer.addUser("bob@example.com", "secret", "Bob", "Stone");
		String carl = mServer.addUser("carl@example.com", "secret", "Carl", "Reed");
		mStore.notices.friendship(mMe, bob);
		mStore.notices.friendship(mMe, carl);
		mStore.notices.game(mMe, "app_ios_android_notify", null,
				new Notices.App(77, "Farm", null, "https://m.my.pelraro.ru/apps/77", false, false), "Your crops are ready");
		Activity screen = open("ru.pelraro.my.NOTIFICATIONS");
		assertTrue(AppTest.waitFor(() -> rows(screen).size() == 3, 15000));

		row(screen, "Bob Stone").findViewById(R.id.accept_friend_btn).performClick();
		assertTrue(AppTest.waitFor(() -> mStore.user(mMe).friends.contains(bob), 15000));
		assertTrue(rows(screen).contains("Bob Stone | is now your friend"));
		assertEquals("friendship", mStore.notices.of(bob).get(0).type);
		assertEquals(mMe, mStore.notices.of(bob).get(0).fromUid);

		row(screen, "Carl Reed").findViewById(R.id.reject_friend_btn).performClick();
		row(screen, "Your crops are ready").findViewById(R.id.hide_btn).performClick();
		assertEquals(List.of("Bob Stone | is now your friend"), rows(screen));
		assertTrue(AppTest.waitFor(() -> mStore.notices.of(mMe).size() == 1, 15000));
		assertTrue(!mStore.user(mMe).friends.contains(carl));
	}

	private static int sPushes;

	/** Hands a push to the app's messaging service as the push service does; returns once the service has handled it. */
	private static void deliver(String... data) {
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
				.setClass(RuntimeEnvironment.getApplication(), FcmMessagingService.class);
		for (int i = 0; i < data.length; i += 2) {
			intent.putExtra(data[i], data[i + 1]);
		}
		RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
		Service service = AppTest.hostService(FcmMessagingService.class);
		int startId = ++sPushes;
		service.onStartCommand(intent, 0, startId);
		assertTrue(AppTest.waitFor(() -> shadowOf(service).getStopSelfId() == startId, 15000));
		AppTest.idle();
	}

	private static List<android.app.Notification> posted() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/** Delivers a push; returns the notification the app posted for it. */
	private static android.app.Notification push(String... data) {
		deliver(data);
		// the image loader hands out its answers in batches after a short delay (the looper's clock)
		assertTrue(AppTest.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return !posted().isEmpty();
		}, 15000));
		return posted().get(0);
	}

	private static String text(android.app.Notification n) {
		return n.extras.getString(android.app.Notification.EXTRA_TITLE) + " / "
				+ n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
	}

	/** Taps what the notification leads to; returns the activities that started. */
	private static List<Intent> tap(PendingIntent intent) throws Exception {
		intent.send();
		AppTest.idle();
		List<Intent> started = new ArrayList<>();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			started.add(next);
		}
		return started;
	}

	private static String screen(Intent intent) {
		return intent.getComponent().getShortClassName() + " " + intent.getAction() + " " + intent.getStringExtra("extra");
	}

	@Test
	public void pushMessagesPostNotificationsThatOpenTheirScreens() throws Exception {
		String bob = mServer.addUser("bob@example.com", "secret", "Bob", "Stone");
		ServerData.giveAvatar(mServer, mAnna, png());
		ServerData.giveAvatar(mServer, bob, png());
		Post post = mStore.addPost(mMe, "At the sea");
		mStore.notices.comment(Notices.Target.post(post), mAnna, "Lovely", null);
		mStore.notices.friendship(mMe, bob);
		mStore.notices.addApp(new Notices.App(77, "Farm", null, "https://m.my.pelraro.ru/apps/77", false, false));
		logIn();

		android.app.Notification message = push("type", "1", "uid", mMe, "uid2", mAnna, "nick", "Anna", "text", "Hi there");
		assertEquals("New message / Anna: Hi there", text(message));
		assertEquals(MyWorldApp.NOTIFICATION_CHANNEL_GENERAL, message.getChannelId());
		assertTrue(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
				.getNotificationChannel(message.getChannelId()) != null);
		Intent dialog = tap(message.contentIntent).get(0);
		assertEquals(".activity.MainActivity ru.pelraro.my.DIALOG " + mAnna, screen(dialog));
		Robolectric.buildActivity(MainActivity.class, dialog).setup();
		assertTrue(AppTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000));
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(mAnna, chat.getStringExtra("user_id"));

		android.app.Notification ask = push("type", "2", "uid", mMe, "uid2", bob, "nick", "Bob");
		assertEquals("Friend request / Bob wants to be your friend", text(ask));
		assertEquals(".activity.MainActivity ru.pelraro.my.PROFILE " + bob, screen(tap(ask.contentIntent).get(0)));
		Intent accept = tap(ask.actions[0].actionIntent).get(0);
		assertEquals(".activity.MainActivity ru.pelraro.my.ACCEPT " + bob, screen(accept));
		Robolectric.buildActivity(MainActivity.class, accept).setup();
		assertTrue(AppTest.waitFor(() -> mStore.user(mMe).friends.contains(bob), 15000));

		android.app.Notification comment = push("type", "8", "uid", mMe, "uid2", mAnna, "nick", "Anna");
		assertEquals("New comment / Last comment from Anna", text(comment));
		Activity notices = AppTest.follow(Robolectric.buildActivity(MainActivity.class,
				tap(comment.contentIntent).get(0)).setup().get());
		assertTrue(AppTest.waitFor(() -> rows(notices).contains("Anna Friend | commented on your post | Lovely"), 15000));

		android.app.Notification like = push("type", "32", "uid", mMe, "uid2", mAnna, "nick", "Anna", "t", "ph", "i", "5");
		assertEquals("Anna / liked your photo", text(like));
		assertEquals(".activity.MainActivity ru.pelraro.my.NOTIFICATIONS " + mAnna, screen(tap(like.contentIntent).get(0)));

		android.app.Notification game = push("type", "256", "uid", mMe, "app_name", "Farm", "t", "Your crops are ready",
				"a", "77", "d", "field");
		assertEquals("Farm / Your crops are ready", text(game));
		Intent splash = tap(game.contentIntent).get(0);
		assertEquals(UrlOpenSplashActivity.class.getName(), splash.getComponent().getClassName());
		assertEquals("https://m.my.pelraro.ru/apps/77?mobile_spec=android&data=field", splash.getDataString());

		android.app.Notification page = push("type", String.valueOf(0x80000000), "uid", mMe,
				"url", "https://m.my.pelraro.ru/promo", "title", "Summer", "text", "New games");
		assertEquals("Summer / New games", text(page));
		assertEquals(StartupActivity.class.getName(),
				shadowOf(page.contentIntent).getSavedIntents()[0].getComponent().getClassName());
		Intent web = tap(page.contentIntent).get(0);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://m.my.pelraro.ru/promo", web.getStringExtra("initial_url"));
		assertEquals("Summer", web.getStringExtra("extra_title"));
	}

	/** Waits for the app to start the activity; returns its intent (other starts on the way are passed over). */
	private static Intent waitForStart(Class<? extends Activity> cls) {
		Intent[] found = new Intent[1];
		AppTest.waitFor(() -> {
			Intent next;
			while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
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

	private static Intent view(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
	}

	@Test
	public void linksIntoTheAppOpenTheirScreens() throws Exception {
		Photos.Photo photo = mStore.photos.add(mStore.photos.createAlbum(mAnna, "Summer"), png(), "image/png");
		Post post = mStore.addPost(mAnna, "Off to the hills");
		logIn();

		// links shared from the app (ShareTool), opened from another app
		Robolectric.buildActivity(MainActivity.class, view(ShareTool.getPhotoShareUrl(
				"https://my.example/" + mAnna + "/photo/" + photo.album.aid + "/" + photo.pid + ".html", photo.threadId()))).setup();
		Intent gallery = waitForStart(GalleryActivity.class);
		assertEquals(photo.pid, ((PhotoInfo) gallery.getParcelableArrayListExtra("photos_list").get(0)).pid);
		Robolectric.buildActivity(MainActivity.class, view("http://r.pelraro.ru/clb4866576/my.example/" + mAnna
				+ "/post/" + post.threadId + "?type=EVENT&threadId=" + post.threadId)).setup();
		assertEquals(post.text, ((FeedEvent) waitForStart(CommentsActivity.class).getParcelableExtra("event")).userText);
		Robolectric.buildActivity(MainActivity.class, view("android-app://ru.pelraro.my/http/PERSON/" + mAnna)).setup();
		assertEquals(mAnna, waitForStart(ProfileActivity.class).getStringExtra("user_id"));

		// web links, resolved by the site (HEAD, redirects, X-ApiArgs)
		Robolectric.buildActivity(UrlOpenSplashActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				UrlOpenSplashActivity.class).setData(Uri.parse("https://m.my.pelraro.ru/u/" + StubServer.FRIEND_LOGIN))).setup();
		Intent profile = waitForStart(ProfileActivity.class);
		assertEquals(mAnna, profile.getStringExtra("user_id"));
		Robolectric.buildActivity(UrlOpenSplashActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				UrlOpenSplashActivity.class).setData(Uri.parse("https://my.example/" + mAnna + "/photo/" + photo.album.aid
				+ "/" + photo.pid + ".html"))).setup();
		assertEquals(photo.pid, ((PhotoInfo) waitForStart(GalleryActivity.class).getParcelableArrayListExtra("photos_list").get(0)).pid);
		Activity unknown = Robolectric.buildActivity(UrlOpenSplashActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				UrlOpenSplashActivity.class).setData(Uri.parse("https://my.example/nobody/here"))).setup().get();
		assertTrue(AppTest.waitFor(unknown::isFinishing, 15000));
		assertEquals("The page is unavailable", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webViewLoadsTheGameOrPageItIsGiven() throws Exception {
		mStore.notices.game(mMe, "app_invite_mobile", mAnna,
				new Notices.App(77, "Farm", null, "https://m.my.pelraro.ru/apps/77", true, true), null);
		Activity screen = open("ru.pelraro.my.NOTIFICATIONS");
		assertTrue(AppTest.waitFor(() -> rows(screen).size() == 1, 15000));
		row(screen, "invites you to play").findViewById(R.id.play_btn).performClick();
		Activity game = AppTest.follow(screen);
		assertEquals(WebViewActivity.class, game.getClass());
		assertEquals("https://m.my.pelraro.ru/apps/77", shadowOf((WebView) game.findViewById(R.id.webview)).getLastLoadedUrl());
		assertTrue(!game.getActionBar().isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());

		android.app.Notification promo = push("type", String.valueOf(0x80000000), "uid", mMe,
				"url", "https://m.my.pelraro.ru/promo", "title", "Summer", "text", "New games");
		Activity page = Robolectric.buildActivity(WebViewActivity.class, tap(promo.contentIntent).get(0)).setup().get();
		AppTest.idle();
		assertEquals("https://m.my.pelraro.ru/promo", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("Summer", page.getTitle().toString());
		assertTrue(page.getActionBar().isShowing());
	}

	@Test
	public void newNoticesShowAButtonAndSavedRowsComeBackAfterRecreation() throws Exception {
		Post post = mStore.addPost(mMe, "At the sea");
		Photos.Photo photo = mStore.photos.add(mStore.photos.createAlbum(mMe, "Summer"), png(), "image/png");
		mStore.notices.friendship(mMe, mServer.addUser("bob@example.com", "secret", "Bob", "Stone"));
		mStore.notices.comment(Notices.Target.photo(photo), mAnna, "Nice photo", null);
		mStore.notices.like(Notices.Target.multipost("thread90", mMe, "https://content.photos.example/photo?pid=9"), mAnna);
		mStore.notices.comment(Notices.Target.share("thread91", mMe, "https://content.photos.example/photo?pid=9"), mAnna, "Good find", null);
		mStore.notices.comment(Notices.Target.video("thread92", mMe, "Waves", null), mAnna, "Great", null);
		mStore.notices.game(mMe, "app_request_mobile", mAnna, new Notices.App(77, "Farm", null, "https://m.my.pelraro.ru/apps/77", false, false), "Send me seeds");
		logIn();
		Intent intent = new Intent("ru.pelraro.my.SHOW_FRAGMENT").setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("ru.pelraro.my.fragment_name", NotificationFragment.class.getName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		assertTrue(AppTest.waitFor(() -> rows(controller.get()).size() == 6, 15000));
		List<String> before = rows(controller.get());

		mStore.notices.like(Notices.Target.post(post), mAnna);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		Button fresh = controller.get().findViewById(R.id.notif_new);
		assertTrue(AppTest.waitFor(() -> fresh.getVisibility() == View.VISIBLE, 15000));
		assertEquals("New notification", fresh.getText().toString());
		fresh.performClick();
		assertTrue(AppTest.waitFor(() -> rows(controller.get()).size() == 7, 15000));
		assertEquals("Anna Friend | liked your post", rows(controller.get()).get(0));

		mServer.stop();
		controller.recreate();
		List<String> after = rows(controller.get());
		assertEquals(7, after.size());
		assertTrue(after.containsAll(before));
	}

	@Test
	public void answeringARequestWithdrawnMeanwhileShowsTheErrorAndMakesNoFriends() throws Exception {
		String bob = mServer.addUser("bob@example.com", "secret", "Bob", "Stone");
		Notices.Notice ask = mStore.notices.friendship(mMe, bob);
		Activity screen = open("ru.pelraro.my.NOTIFICATIONS");
		assertTrue(AppTest.waitFor(() -> rows(screen).size() == 1, 15000));
		mStore.notices.remove(ask);
		row(screen, "Bob Stone").findViewById(R.id.accept_friend_btn).performClick();
		assertTrue(AppTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 15000));
		assertEquals(screen.getString(R.string.unknown_server_error), ShadowToast.getTextOfLatestToast());
		assertTrue(!mStore.user(mMe).friends.contains(bob));
	}

	@Test
	public void pushRulesDropOtherUsersSumUpMessagesAndRegisterTheToken() throws Exception {
		String bob = mServer.addUser("bob@example.com", "secret", "Bob", "Stone");
		logIn();
		assertEquals(FirebaseInstanceId.getInstance().getToken(), mStore.user(mMe).pushToken);

		deliver("type", "1", "uid", mAnna, "uid2", mMe, "nick", "Test", "text", "Hi");
		deliver("type", "32", "uid", mMe, "uid2", mAnna, "nick", "Anna", "t", "zz", "i", "5");
		assertTrue(posted().isEmpty());
		mStore.dialogues.send(mAnna, mMe, "Hi");
		mStore.dialogues.send(bob, mMe, "Hello");
		android.app.Notification messages = push("type", "1", "uid", mMe, "uid2", bob, "nick", "Bob", "text", "Hello");
		assertEquals("2 new messages / Last message from Bob", text(messages));
		assertEquals(".activity.MainActivity ru.pelraro.my.DIALOG_LIST null", screen(tap(messages.contentIntent).get(0)));

		mStore.user(mMe).pushToken = null;
		RuntimeEnvironment.getApplication().startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT")
				.setClass(RuntimeEnvironment.getApplication(), FcmRegistrationService.class));
		assertTrue(AppTest.waitFor(() -> FirebaseInstanceId.getInstance().getToken().equals(mStore.user(mMe).pushToken), 15000));
	}

	@Test
	public void linksThatLeadNowhereSayWhy() throws Exception {
		logIn();
		Activity main = Robolectric.buildActivity(MainActivity.class, view(
				"http://r.pelraro.ru/clb4866576/x?type=EVENT&threadId=thread404")).setup().get();
		assertTrue(AppTest.waitFor(() -> main.getString(R.string.shared_link_not_found).equals(ShadowToast.getTextOfLatestToast()), 15000));

		// a game link from a chat message or the feed: a page that is no game, and a page that is not there
		for (String url : List.of("https://my.example/", "https://my.example/nobody")) {
			Activity splash = Robolectric.buildActivity(UrlOpenSplashActivity.class, new Intent(RuntimeEnvironment.getApplication(),
					UrlOpenSplashActivity.class).setData(Uri.parse(url)).putExtra("error_strategy", 3)
					.putExtra("error_toast_res_id", R.string.chat_game_open_fail).putExtra("preserve_url", true)).setup().get();
			assertTrue(AppTest.waitFor(splash::isFinishing, 15000));
			assertEquals(url.endsWith("/") ? splash.getString(R.string.chat_game_open_fail)
					: splash.getString(R.string.error_page_unavailable), ShadowToast.getTextOfLatestToast());
		}
	}
}
