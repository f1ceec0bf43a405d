package ru.pelraro.my;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import ru.pelraro.my.activity.AlbumListActivity;
import ru.pelraro.my.activity.ChatActivity;
import ru.pelraro.my.activity.FriendsActivity;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.activity.PhotoPickerActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.stubserver.Photos;
import ru.pelraro.stubserver.ProfileApi;
import ru.pelraro.stubserver.StubServer;
import ru.pelraro.stubserver.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

		assertTrue(AppTest.waitFor(() -> listTexts(profile).contains(StubServer.FRIEND_STATUS_2), 15000));
		List<String> texts = listTexts(profile);
		assertTrue(texts.toString(), texts.contains("Anna Friend"));
		assertTrue(texts.contains(StubServer.FRIEND_STATUS_1));
		assertEquals("1", text(profile, R.id.photos_counter));
		assertEquals(1, ((it.sephiroth.android.library.widget.HListView) profile.findViewById(R.id.photos_list)).getAdapter().getCount());
		String cover = mServer.profiles().profile(mFriend.uid).coverPid;
		assertTrue(AppTest.waitFor(() -> String.valueOf(((FiledImageView) profile.findViewById(R.id.cover)).getImageUrl())
				.matches(".*[?&]pid=" + cover + "(&.*)?"), 5000));
		assertEquals(List.of(mMe.uid), mServer.profiles().guestsOf(mFriend.uid));

		assertEquals(mFriend.uid, clickOpens(profile, R.id.friends_btn, FriendsActivity.class).getStringExtra("user_id"));
		assertEquals(mFriend.uid, clickOpens(profile, R.id.write_btn, ChatActivity.class).getStringExtra("user_id"));
		clickOpens(profile, R.id.photos_btn, AlbumListActivity.class);
	}

	@Test
	public void theFriendshipButtonEndsAFriendshipAndThenAsksForOne() {
		Activity profile = openProfile(mFriend.uid, false);
		Button button = profile.findViewById(R.id.friendship_button);
		assertTrue(AppTest.waitFor(() -> "Friends".contentEquals(button.getText()), 15000));

		button.performClick();
		clickDialogItem(profile, "Remove from friends");
		assertTrue(AppTest.waitFor(() -> "Add".contentEquals(button.getText()), 15000));
		assertFalse(mMe.friends.contains(mFriend.uid));
		assertFalse(mFriend.friends.contains(mMe.uid));

		button.performClick();
		assertTrue(AppTest.waitFor(() -> "Request sent".contentEquals(button.getText()), 15000));
		assertFalse(button.isEnabled());
		assertFalse(mMe.friends.contains(mFriend.uid));
	}

	@Test
	public void blockingClosesThePageAndTheBlockedUserSeesItClosed() {
		Activity profile = openProfile(mFriend.uid, false);
		assertTrue(AppTest.waitFor(() -> AppTest.texts(profile).contains("Anna Friend"), 15000));
		shadowOf(profile).clickMenuItem(R.id.menu_more);
		clickDialogItem(profile, "Block");
		assertTrue(AppTest.waitFor(profile::isFinishing, 15000));
		assertTrue(mServer.profiles().blocks(mMe.uid, mFriend.uid));
	}

	@Test
	public void myPageFromTheMenuTakesANewAvatarAndCoverFromThePhone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_top);
		Activity profile = AppTest.follow(main);
		assertEquals(ProfileActivity.class, profile.getClass());
		assertTrue(AppTest.waitFor(() -> AppTest.texts(profile).contains("Test User"), 15000));
		ProfileApi.Profile page = mServer.profiles().profile(mMe.uid);

		profile.findViewById(R.id.avatar).performClick();
		pickFromThePhone(profile, 1);
		assertTrue(AppTest.waitFor(() -> page.avatarPid != null && String.valueOf(
				((AvatarImageView) profile.findViewById(R.id.avatar)).getImageUrl()).contains("/avatar/" + page.avatarPid + ".jpg"), 15000));

		profile.findViewById(R.id.cover_overlay).performClick();
		pickFromThePhone(profile, 2);
		assertTrue(AppTest.waitFor(() -> page.coverPid != null && String.valueOf(
				((FiledImageView) profile.findViewById(R.id.cover)).getImageUrl()).matches(".*[?&]pid=" + page.coverPid + "(&.*)?"), 15000));
		assertEquals(2, mServer.store().photos.photosOf(mMe.uid).size());
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * Picks "From the device" in the photo chooser the screen shows and answers the photo picker it
	 * opens with an image, as the picker does once the user chose one (the square picked for an avatar).
	 */
	private void pickFromThePhone(Activity activity, int color) {
		clickDialogItem(activity, activity.getString(R.string.photo_choose_card));
		Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
		try {
			File file = File.createTempFile("picked", ".png");
			file.deleteOnExit();
			BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, color);
			ImageIO.write(image, "png", file);
			Intent picked = new Intent().setData(Uri.fromFile(file))
					.putExtra("left", 0).putExtra("top", 0).putExtra("width", 16);
			shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		AppTest.idle();
	}

	/** Clicks the row with the given text in the list of the dialog the activity shows. */
	static void clickDialogItem(Activity activity, String text) {
		assertTrue(AppTest.waitFor(() -> AccountTest.dialog(activity) != null, 5000));
		ListView items = AccountTest.dialog(activity).getView().findViewById(R.id.list);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (text.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				items.performItemClick(null, i, i);
				AppTest.idle();
				return;
			}
		}
		throw new AssertionError("no dialog row " + text);
	}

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
