/*
 * Tests the video screens against a stub server started before each test, with MediaDevice
 * installed before any screen plays anything. session, videoHome and mainWith open the screens
 * from a fresh login. clickRow and texts search only the views that are laid out and visible.
 * watch follows a clip's row into the player by building the player activity from the intent that
 * was captured, then pressing play and feeding the media state. Assertions then check both the
 * screens and what the server's store recorded, such as likes, comments and view statistics.
 */
package ru.pelraro.my;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.activity.video.VideoAlbumActivity;
import ru.pelraro.my.activity.video.VideoAlbumsActivity;
import ru.pelraro.my.activity.video.VideoPlayerActivity;
import ru.pelraro.my.fragment.video.MainVideoFragment;
import ru.pelraro.my.fragment.video.PopularVideoFragment;
import ru.pelraro.my.fragment.video.VideoSearchFragment;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.ui.MySearchView;
import ru.pelraro.stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Video: home, popular, search, albums, watching a clip; against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
		// Installed after the server is started and before any player is created.
		MediaDevice.install();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Logs in from the app's start; returns the main screen (the feed). */
	static Activity session() {
		return AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
	}

	/** The video home, opened from the side menu. */
	private static FragmentActivity videoHome() {
		Activity main = session();
		AccountTest.clickMenuRow(AccountTest.openMenu(main), R.id.menu_video);
		FragmentActivity home = (FragmentActivity) AppTest.follow(main);
		// Waits until the home fragment has created its view and that view has its list.
		assertTrue(AppTest.waitFor(() -> content(home) != null && content(home).findViewById(R.id.list) != null, 10000));
		return home;
	}

	/** MainActivity showing a screen with a search slot, as the guest feed's promo buttons open it. */
	private static FragmentActivity mainWith(Class<?> fragment, Class<?> search) {
		Activity screen = session();
		// Starts MainActivity with the fragment and its search fragment given by class name, as
		// the guest feed's buttons do.
		MainActivity.showFragment(screen, fragment.getName(), search.getName(), null);
		FragmentActivity main = (FragmentActivity) AppTest.follow(screen);
		assertTrue(AppTest.waitFor(() -> content(main) != null, 10000));
		return main;
	}

	private static View content(FragmentActivity main) {
		// Returns null until a fragment is attached to the container and has a view, which the
		// callers' waits rely on.
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		return f == null ? null : f.getView();
	}

	/** Clicks the row of an adapter view that shows the text, as a tap on it would. */
	static void clickRow(AdapterView<?> list, String text) {
		assertTrue(AppTest.waitFor(() -> row(list, text) >= 0, 10000));
		int i = row(list, text);
		// Child indexes start at the first visible row; with position 3 first visible, child 2 is
		// adapter position 5.
		int position = list.getFirstVisiblePosition() + i;
		list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
	}

	/**
	 * Returns -1 when no laid-out row shows the text.
	 */
	private static int row(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	/** The texts of the shown views. */
	private static void collect(View v, List<String> out) {
		// An invisible or gone view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Opens the clip from a list and starts it; the stream is prepared and its size reported. */
	private static ActivityController<VideoPlayerActivity> watch(AdapterView<?> list, String title) {
		clickRow(list, title);
		// Robolectric records the started intent without opening it, so the player is built from
		// that intent by hand.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		// setup takes the player through create, start and resume, so it is ready for the play
		// button.
		ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
		Activity player = controller.get();
		AppTest.idle();
		player.findViewById(R.id.vp_play).performClick();
		// Play prepares the stream first; the video size is reported only after that, and the
		// callers then expect STARTED.
		assertTrue(AppTest.waitFor(() -> MediaDevice.state() == ShadowMediaPlayer.State.PREPARED, 10000));
		MediaDevice.reportVideoSize(320, 240);
		AppTest.idle();
		return controller;
	}

	@Test
	public void videoHomeShowsMyClipsAndAlbums() {
		FragmentActivity home = videoHome();
		assertTrue(AppTest.waitFor(() -> AppTest.texts(home).contains("Sea waves"), 15000));
		assertTrue(AppTest.texts(home).contains("Trips"));
		assertTrue(AppTest.texts(home).contains("1 video"));
	}

	@Test
	public void popularListsTheMostViewedFirstAndSearchFiltersByLength() {
		FragmentActivity main = mainWith(PopularVideoFragment.class, VideoSearchFragment.class);
		GridView grid = content(main).findViewById(R.id.ptr_list);
		assertTrue(AppTest.waitFor(() -> grid.getChildCount() > 0, 15000));
		// The first grid cell must be the most viewed clip.
		assertTrue(texts(grid.getChildAt(0)).contains("Piano evening"));

		// the user opens the search in the action bar and types
		MenuItem item = shadowOf(main).getOptionsMenu().findItem(R.id.search);
		// The search view exists only once the action view is expanded, and it needs focus and an
		// idle before it reacts to text.
		item.expandActionView();
		MySearchView search = (MySearchView) item.getActionView();
		search.requestFocus();
		AppTest.idle();
		// The query is typed but not submitted, so the search runs on the text change.
		search.setQuery("piano", false);
		View results = main.getSupportFragmentManager().findFragmentById(R.id.search_fragment_container).getView();
		GridView found = results.findViewById(R.id.ptr_list);
		// Exactly one result is expected for this query.
		assertTrue(AppTest.waitFor(() -> found.getChildCount() == 1 && texts(found).contains("Piano evening"), 10000));

		// length: short; the only match is long, so nothing is found
		results.findViewById(R.id.tv__video_length).performClick();
		AppTest.idle();
		clickRow(choices(main), "Short");
		assertTrue(AppTest.waitFor(() -> texts(results).contains("No videos found"), 10000));
	}

	/** The rows of the dialog shown over the activity. */
	private static ListView choices(FragmentActivity activity) {
		// Reads the list inside the dialog that AccountTest.dialog finds over the activity.
		return AccountTest.dialog(activity).getView().findViewById(R.id.list);
	}

	@Test
	public void aQualityPickedAtTheStartOfPlaybackRestartsTheStreamInIt() {
		FragmentActivity main = mainWith(PopularVideoFragment.class, VideoSearchFragment.class);
		FragmentActivity player = watch(content(main).findViewById(R.id.ptr_list), "Piano evening").get();
		assertEquals(ShadowMediaPlayer.State.STARTED, MediaDevice.state());
		// Picks the quality that differs from the first request: if the first URL had q=720, 360
		// is picked, otherwise 720.
		String other = MediaDevice.fetched().get(0).contains("q=720") ? "360" : "720";

		player.findViewById(R.id.quality_label).performClick();
		AppTest.idle();
		// Choosing it prepares the stream again, which makes a second request that ends with the
		// new quality.
		clickRow(choices(player), other + "p");
		assertTrue(AppTest.waitFor(() -> MediaDevice.state() == ShadowMediaPlayer.State.PREPARED, 10000));
		assertEquals(2, MediaDevice.fetched().size());
		assertTrue(MediaDevice.fetched().get(1).endsWith("q=" + other));
	}

	@Test
	public void watchPlaysTheStreamPausesOnFocusLossAndNoiseAndReportsTheView() {
		FragmentActivity home = videoHome();
		ActivityController<VideoPlayerActivity> controller = watch(content(home).findViewById(R.id.list), "Sea waves");
		Activity player = controller.get();
		assertEquals(ShadowMediaPlayer.State.STARTED, MediaDevice.state());
		// The first request goes to the stream path with the clip's id.
		assertTrue(MediaDevice.fetched().get(0).contains("/video.social.example/stream?id="));
		assertEquals(View.VISIBLE, player.findViewById(R.id.vp_pause).getVisibility());

		// plays a little (the served file is 2 s long), then the user drags the time bar
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		SeekBar bar = player.findViewById(R.id.vp_progress);
		bar.setProgress(1000);
		// setProgress alone does not call the end-of-drag callback, so it is called here; this is
		// the single seek that the view report later counts.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

		// another app takes the audio focus: playback pauses
		AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
		// Calls the listener that the player gave with its last focus request, as another app
		// taking focus would.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		AppTest.idle();
		assertEquals(ShadowMediaPlayer.State.PAUSED, MediaDevice.state());
		assertEquals(View.VISIBLE, player.findViewById(R.id.vp_play).getVisibility());

		// play again, then the headset is unplugged
		player.findViewById(R.id.vp_play).performClick();
		AppTest.idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, MediaDevice.state());
		// An unplugged headset is simulated by this broadcast, which must pause playback.
		player.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		AppTest.idle();
		assertEquals(ShadowMediaPlayer.State.PAUSED, MediaDevice.state());

		// leaving the screen stops playback and reports the view
		controller.pause().stop().destroy();
		assertTrue(AppTest.waitFor(() -> !mServer.store().stats.isEmpty(), 10000));
		Map<String, String> view = mServer.store().stats.get(0);
		assertEquals("video_view", view.get("action"));
		// One drag of the time bar gives a seek count of 1.
		assertEquals("1", view.get("seeks"));
	}

	@Test
	public void albumsOpenTheirClipsAndAPrivateAlbumStaysClosed() {
		FragmentActivity home = videoHome();
		assertTrue(AppTest.waitFor(() -> AppTest.texts(home).contains("Trips"), 15000));
		// From the video home, all of the user's albums open in their own activity.
		content(home).findViewById(R.id.btn_all_my_video).performClick();
		Activity albums = AppTest.follow(home);
		assertEquals(VideoAlbumsActivity.class, albums.getClass());
		clickRow(albums.findViewById(R.id.ptr_list), "Trips");
		Activity album = AppTest.follow(albums);
		assertEquals(VideoAlbumActivity.class, album.getClass());
		assertTrue(AppTest.waitFor(() -> AppTest.texts(album).contains("Sea waves"), 15000));

		// a friend's albums, opened from the friend's profile by its video count: the private one stays closed
		String friend = mServer.store().userByLogin(StubServer.FRIEND_LOGIN).uid;
		((MainMenuActivity) home).openProfile(friend, false);
		Activity profile = AppTest.follow(album);
		// The friend's profile shows 2 videos before its video button is used.
		assertTrue(AppTest.waitFor(() -> "2".contentEquals(((TextView) profile.findViewById(R.id.video_counter)).getText()), 15000));
		profile.findViewById(R.id.video_btn).performClick();
		Activity friendAlbums = AppTest.follow(profile);
		assertEquals(VideoAlbumsActivity.class, friendAlbums.getClass());
		clickRow(friendAlbums.findViewById(R.id.ptr_list), "Family");
		// A private album only shows a toast, and no activity is started.
		assertEquals("This album is private", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		clickRow(friendAlbums.findViewById(R.id.ptr_list), "Concerts");
		Activity concerts = AppTest.follow(friendAlbums);
		assertTrue(AppTest.waitFor(() -> AppTest.texts(concerts).contains("Mountain trail"), 15000));
	}

	@Test
	public void aFriendsClipCanBeLikedCommentedAddedAndReported() {
		FragmentActivity main = mainWith(PopularVideoFragment.class, VideoSearchFragment.class);
		GridView grid = content(main).findViewById(R.id.ptr_list);
		clickRow(grid, "Mountain trail");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The clip's thread id is used to find its post in the server's store.
		String thread = ((VideoClip) intent.getParcelableExtra("video_clip")).getThreadId();
		Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		String me = mServer.store().userByLogin(StubServer.TEST_LOGIN).uid;

		// related clips: the owner's other clip comes first
		View related = player.findViewById(R.id.related_pager);
		// The owner's other clip must appear among the related clips.
		assertTrue(AppTest.waitFor(() -> texts(related).contains("Piano evening"), 15000));

		// like
		Button like = player.findViewById(R.id.like_btn);
		like.performClick();
		// The like count on the button and the server's list of likes are both checked.
		assertTrue(AppTest.waitFor(() -> "1".contentEquals(like.getText()), 10000));
		assertTrue(AppTest.waitFor(() -> mServer.store().postByThread(thread).likedBy.contains(me), 10000));

		// comment
		assertTrue(AppTest.waitFor(() -> player.findViewById(R.id.write_comment).getVisibility() == View.VISIBLE, 10000));
		EditText field = player.findViewById(R.id.comment_field);
		field.setText("   ");
		player.findViewById(R.id.send_comment_btn).performClick();
		// A comment of only spaces is not sent, so the field keeps its text.
		assertEquals("blank text is not sent", "   ", field.getText().toString());
		field.setText("Lovely view");
		player.findViewById(R.id.send_comment_btn).performClick();
		assertTrue(AppTest.waitFor(() -> AppTest.texts(player).contains("Lovely view"), 10000));
		// The first comment stored for the post is the one sent here.
		assertEquals("Lovely view", mServer.store().postByThread(thread).comments.get(0).text);

		// add to my videos, twice: the second time it is there already
		player.findViewById(R.id.vp_btn_settings_portrait).performClick();
		player.findViewById(R.id.btn_add_video).performClick();
		assertTrue(AppTest.waitFor(() -> "Added to your videos".equals(ShadowToast.getTextOfLatestToast()), 10000));
		player.findViewById(R.id.vp_btn_settings_portrait).performClick();
		player.findViewById(R.id.btn_add_video).performClick();
		// Adding a clip that the user already has gives a different toast instead of adding it
		// again.
		assertTrue(AppTest.waitFor(() -> "The video is already in your videos".equals(ShadowToast.getTextOfLatestToast()), 10000));

		// report
		player.findViewById(R.id.vp_btn_settings_portrait).performClick();
		player.findViewById(R.id.btn_abuse).performClick();
		// A pause of 500 ms whose result is ignored, giving the report time to go through.
		AppTest.waitFor(() -> false, 500);
		// Once the clip is reported, its report button is hidden.
		assertEquals(View.GONE, player.findViewById(R.id.btn_abuse).getVisibility());
	}

	@Test
	public void deletingMyOnlyClipClosesThePlayerAndEmptiesTheVideoHome() {
		FragmentActivity home = videoHome();
		clickRow(content(home).findViewById(R.id.list), "Sea waves");
		Activity player = Robolectric.buildActivity(VideoPlayerActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		player.findViewById(R.id.vp_btn_settings_portrait).performClick();
		// The delete button is shown only on the user's own clip.
		assertEquals(View.VISIBLE, player.findViewById(R.id.btn_delete_video).getVisibility());
		player.findViewById(R.id.btn_delete_video).performClick();
		// Deleting closes the player and shows a toast.
		assertTrue(AppTest.waitFor(player::isFinishing, 10000));
		assertEquals("Deleted from your videos", ShadowToast.getTextOfLatestToast());

		// The video home is opened again from the player, so it loads the list now that the clip
		// is gone.
		MainActivity.showFragment(player, MainVideoFragment.class.getName(), VideoSearchFragment.class.getName(), null);
		Activity again = AppTest.follow(player);
		// With the only clip deleted, the home shows its empty message.
		assertTrue(AppTest.waitFor(() -> AppTest.texts(again).contains("You have no videos yet"), 15000));
	}
}
