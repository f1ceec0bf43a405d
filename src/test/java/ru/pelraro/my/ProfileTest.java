package ru.pelraro.my;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import ru.pelraro.my.activity.AlbumListActivity;
import ru.pelraro.my.activity.ChatActivity;
import ru.pelraro.my.activity.FriendsActivity;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.stubserver.Photos;
import ru.pelraro.stubserver.StubServer;
import ru.pelraro.stubserver.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles, the questionnaire and the guests: from the app's start, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class ProfileTest {
	private StubServer mServer;
	private User mMe;
	private User mFriend;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
		mMe = mServer.store().userByLogin(StubServer.TEST_LOGIN);
		mFriend = mServer.store().userByLogin(StubServer.FRIEND_LOGIN);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void aFriendsPageShowsTheirPostsPhotosAndCoverAndCountsTheVisit() {
		addPhoto(mFriend, Photos.MY_PHOTO);
		mServer.profiles().profile(mFriend.uid).coverPid = addPhoto(mFriend, "_cover").pid;
		Activity profile = openProfile(mFriend.uid, false);

		long t0 = System.currentTimeMillis();
		boolean ok = AppTest.waitFor(() -> listTexts(profile).contains(StubServer.FRIEND_STATUS_2), 15000);
		System.out.println("DBG " + ok + " " + (System.currentTimeMillis() - t0) + " " + listTexts(profile));
		assertTrue(ok);
		List<String> texts = listTexts(profile);
		assertTrue(texts.toString(), texts.contains("Anna Friend"));
		assertTrue(texts.contains(StubServer.FRIEND_STATUS_1));
		assertEquals("1", text(profile, R.id.photos_counter));
		assertEquals(1, ((it.sephiroth.android.library.widget.HListView) profile.findViewById(R.id.photos_list)).getAdapter().getCount());
		String cover = mServer.profiles().profile(mFriend.uid).coverPid;
		assertTrue(AppTest.waitFor(() -> String.valueOf(((FiledImageView) profile.findViewById(R.id.cover)).getImageUrl())
				.endsWith("pid=" + cover), 5000));
		assertEquals(List.of(mMe.uid), mServer.profiles().guestsOf(mFriend.uid));

		assertEquals(mFriend.uid, clickOpens(profile, R.id.friends_btn, FriendsActivity.class).getStringExtra("user_id"));
		assertEquals(mFriend.uid, clickOpens(profile, R.id.write_btn, ChatActivity.class).getStringExtra("user_id"));
		clickOpens(profile, R.id.photos_btn, AlbumListActivity.class);
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in and opens a profile the way the app's screens do (MainMenuActivity.openProfile). */
	private Activity openProfile(String uid, boolean community) {
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		((MainMenuActivity) main).openProfile(uid, community);
		Activity profile = AppTest.follow(main);
		assertEquals(ProfileActivity.class, profile.getClass());
		return profile;
	}

	/** Clicks a view and returns the intent of the activity it started, checking its class. */
	private static Intent clickOpens(Activity activity, int viewId, Class<? extends Activity> expected) {
		activity.findViewById(viewId).performClick();
		AppTest.idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
		return next;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts of the screen and of every row of its list (headers and footers included). */
	static List<String> listTexts(Activity activity) {
		List<String> out = new ArrayList<>(AppTest.texts(activity));
		ListView list = activity.findViewById(R.id.ptr_list);
		if (list == null) {
			list = activity.findViewById(android.R.id.list);
		}
		ListAdapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			out.addAll(AppTest.texts(adapter.getView(i, null, list)));
		}
		return out;
	}

	/** A small image stored as the newest photo of one of the user's albums. */
	private Photos.Photo addPhoto(User owner, String aid) {
		try {
			BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			Photos photos = mServer.store().photos;
			synchronized (mServer.store()) {
				return photos.add(photos.albumForUpload(owner.uid, aid), png.toByteArray(), "image/png");
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
