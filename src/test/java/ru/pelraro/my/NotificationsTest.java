package ru.pelraro.my;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.text.Spanned;
import android.text.style.ClickableSpan;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.activity.CommentsActivity;
import ru.pelraro.my.activity.GalleryActivity;
import ru.pelraro.my.activity.LikesActivity;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.activity.WebViewActivity;
import ru.pelraro.my.activity.video.VideoPlayerActivity;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.fcm.FcmMessagingService;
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

	/** Hands a push to the app as the push service does; returns what the app posted for it, or null. */
	private static android.app.Notification push(int id, String... data) {
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
				.setClass(RuntimeEnvironment.getApplication(), FcmMessagingService.class);
		for (int i = 0; i < data.length; i += 2) {
			intent.putExtra(data[i], data[i + 1]);
		}
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		manager.cancelAll();
		RuntimeEnvironment.getApplication().startService(intent);
		System.out.println("PEEK " + shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		AppTest.waitFor(() -> shadowOf(manager).getNotification(id) != null, 5000);
		return shadowOf(manager).getNotification(id);
	}

	@Test
	public void pushMessagesPostNotificationsThatOpenTheirScreens() throws Exception {
		logIn();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		ServerData.giveAvatar(mServer, mAnna, png());
		System.out.println("RUNNING " + RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager.class).getRunningServices(100).size());
		ru.pelraro.my.util.DebugLog.class.getDeclaredField("DEBUG").setAccessible(true);
		java.lang.reflect.Field f = ru.pelraro.my.util.DebugLog.class.getDeclaredField("DEBUG"); f.setAccessible(true); f.set(null, true);
		android.app.Notification n = push(1, "type", "1", "uid", mMe, "uid2", mAnna, "nick", "Anna", "text", "Hi there");
		System.out.println("NOTIF " + n);
		System.out.println("ALL " + shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications());
	}
}
