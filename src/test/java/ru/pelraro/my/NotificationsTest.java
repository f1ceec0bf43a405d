package ru.pelraro.my;

import android.app.Activity;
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
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.service.SessionTrackingService;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.stubserver.Notices;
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

	/** Logs in and opens MainActivity with the given action, as a push or the menu does. */
	private static Activity open(String action) throws Exception {
		PrefUtils.setLogin(StubServer.TEST_LOGIN);
		PrefUtils.setPassword(StubServer.TEST_PASSWORD);
		MyWorldServerManager.getInstance().authorize(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		AppTest.hostService(SessionTrackingService.class);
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
		if (v.getVisibility() != View.VISIBLE) {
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
				PhotosTest.png(20, 20, 0x336699), "image/png");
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
				"Anna Friend | invites you to play Farm | 1 min | Play | Hide",
				"Anna Friend | liked your video | 1 min",
				"Anna Friend | commented on your photo | Nice photo | 1 min",
				"Bob Stone and others: 1 | liked your post | 1 min",
				"Bob Stone | wants to be your friend  | 1 common friend | 1 min | Accept | Decline"), rows(screen));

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
}
