/*
 * Drives the music screens under Robolectric against a server started fresh before each test and
 * stopped after it, with MediaDevice installed so playback can be read through MediaDevice.state
 * and the track URLs through MediaDevice.fetched. Most tests start at friendsMusic, which opens
 * the friend's track list from the screen VideoTest.session returns and follows that start. They
 * then click rows, menu items or player buttons and poll with AppTest.waitFor for texts, toasts or
 * player states. The player tests call service() right after a row click and before following to
 * PlayerActivity.
 */
package ru.pelraro.my;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.PlayerActivity;
import ru.pelraro.my.activity.music.MusicFixedListActivity;
import ru.pelraro.my.activity.music.MusicSearchActivity;
import ru.pelraro.my.audio.AudioSettings;
import ru.pelraro.my.fragment.music.MusicFixedListFragment;
import ru.pelraro.my.fragment.music.MusicSearchFragment;
import ru.pelraro.my.fragment.music.UnregMusicFragment;
import ru.pelraro.my.service.MusicService;
import ru.pelraro.my.ui.MySearchView;
import ru.pelraro.stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Music: a user's tracks, guest music, search, adding and removing, the player service and screen. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	/**
	 * Server for the current test only; setUp replaces it and tearDown stops it, so tracks added
	 * in one test are not seen by the next.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
		// Installed before any test starts playback, so state() and fetched() report on players
		// created during the test.
		MediaDevice.install();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** The friend's music, opened as the friends' music list opens it. */
	private Activity friendsMusic() {
		Activity screen = VideoTest.session();
		// The friend's uid comes from the store by login, so it matches whatever the fresh server
		// assigned; the cast makes putExtra take the Parcelable overload for the mode.
		Intent intent = new Intent(screen, MusicFixedListActivity.class)
				.putExtra("user_id", mServer.store().userByLogin(StubServer.FRIEND_LOGIN).uid)
				.putExtra("username", "Anna Friend")
				.putExtra("music_mode", (android.os.Parcelable) MusicFixedListFragment.Mode.MODE_UID);
		screen.startActivity(intent);
		// follow returns the activity the session screen started; the class check fails early if
		// the intent resolved to another screen.
		Activity list = AppTest.follow(screen);
		assertEquals(MusicFixedListActivity.class, list.getClass());
		return list;
	}

	private static MusicService service() {
		// The cast is needed because hostService hands back the service in a more general type.
		return (MusicService) AppTest.hostService(MusicService.class);
	}

	@Test
	public void aUsersMusicListsTheirTracks() {
		Activity list = friendsMusic();
		// The list loads asynchronously, so the first title gets a 15 second wait; once it is
		// there the other titles and a duration text are checked without waiting.
		assertTrue(AppTest.waitFor(() -> AppTest.texts(list).contains("Night Train"), 15000));
		assertTrue(AppTest.texts(list).containsAll(java.util.List.of("Morning Light", "River Song", "Blue Harbor", "4:00")));
	}

	@Test
	public void guestMusicShowsTheAlbumsAndTheTopList() {
		Activity screen = VideoTest.session();
		// the guest feed's music promo opens this screen
		MainActivity.showFragment(screen, UnregMusicFragment.class.getName(), MusicSearchFragment.class.getName(), null);
		Activity main = AppTest.follow(screen);
		assertTrue(AppTest.waitFor(() -> AppTest.texts(main).contains("Top hits"), 15000));
		assertTrue(AppTest.texts(main).contains("Calm evening"));
		assertTrue(AppTest.waitFor(() -> AppTest.texts(main).contains("Night Train"), 15000));
		// the top list starts with the most played track
		ListView tracks = main.findViewById(R.id.ptr_list);
		// Index 1 rather than 0 because the first child of this list is not the first track row,
		// so the most played track is the second child.
		assertTrue(VideoTest.texts(tracks.getChildAt(1)).contains("Night Train"));
	}

	@Test
	public void searchFindsTracksAndShowsTheEmptyState() {
		Activity list = friendsMusic();
		// The search menu item starts MusicSearchActivity, which follow picks up from the list
		// screen.
		shadowOf(list).clickMenuItem(R.id.search);
		FragmentActivity search = (FragmentActivity) AppTest.follow(list);
		assertEquals(MusicSearchActivity.class, search.getClass());
		MenuItem item = shadowOf(search).getOptionsMenu().findItem(R.id.search);
		// The action view is expanded first so the search field is shown, as it would be after a
		// user tapped the icon.
		item.expandActionView();
		MySearchView field = (MySearchView) item.getActionView();
		field.requestFocus();
		// Passing false leaves the query unsubmitted, so the results must come from the text
		// change alone.
		field.setQuery("harbor", false);
		assertTrue(AppTest.waitFor(() -> AppTest.texts(search).containsAll(java.util.List.of("Morning Light", "River Song")), 15000));
		field.setQuery("polka", false);
		// A query with no match must show the empty-state text and drop the rows of the earlier
		// query.
		assertTrue(AppTest.waitFor(() -> AppTest.texts(search).contains("No tracks"), 15000));
		assertFalse(AppTest.texts(search).contains("Morning Light"));
	}

	@Test
	public void playingATrackStreamsItInTheForegroundAndThePlayerControlsIt() {
		Activity list = friendsMusic();
		VideoTest.clickRow((ListView) list.findViewById(R.id.ptr_list), "Night Train");
		// Called only for its side effect; the returned service is read again later for its
		// notification.
		service();
		Activity player = AppTest.follow(list);
		assertEquals(PlayerActivity.class, player.getClass());
		assertTrue(AppTest.waitFor(() -> MediaDevice.state() == ShadowMediaPlayer.State.STARTED, 10000));
		// The regex keeps only the digits after mid=, e.g. a URL ending in
		// track?mid=123&session_key=abc gives mid=123, and the next line checks the track path,
		// that mid and the session_key parameter appear in that order.
		String mid = "mid=" + MediaDevice.fetched().get(0).replaceAll(".*mid=(\\d+).*", "$1");
		assertTrue(MediaDevice.fetched().get(0).contains("/music.social.example/track?" + mid + "&session_key="));
		// A foreground service keeps the notification it was started with; its title must be the
		// playing track.
		Notification notification = shadowOf(service()).getLastForegroundNotification();
		assertEquals("Night Train", shadowOf(notification).getContentTitle().toString());
		assertTrue(AppTest.waitFor(() -> AppTest.texts(player).contains("Night Train"), 5000));
		// The pause button is shown only while playback runs, so its visibility confirms the
		// player screen reflects the started state.
		assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());

		// pause and play
		player.findViewById(R.id.pause).performClick();
		// Idling runs the work the click posted before the player state is read.
		AppTest.idle();
		assertEquals(ShadowMediaPlayer.State.PAUSED, MediaDevice.state());
		player.findViewById(R.id.play).performClick();
		AppTest.idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, MediaDevice.state());

		// next and previous follow the list
		player.findViewById(R.id.forward).performClick();
		assertTrue(AppTest.waitFor(() -> AppTest.texts(player).contains("Morning Light"), 10000));
		player.findViewById(R.id.back).performClick();
		assertTrue(AppTest.waitFor(() -> AppTest.texts(player).contains("Night Train"), 10000));

		// the headset is unplugged: playback pauses; the media button plays again
		assertTrue(AppTest.waitFor(() -> MediaDevice.state() == ShadowMediaPlayer.State.STARTED, 10000));
		// The system sends this broadcast when audio output is about to move to the speaker, as on
		// a headset unplug.
		player.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		AppTest.idle();
		assertEquals(ShadowMediaPlayer.State.PAUSED, MediaDevice.state());
		// The media button intent is limited to the app's package and carries a play/pause
		// key-down event, as a headset button press delivers it.
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(player.getPackageName())
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		player.sendBroadcast(button);
		AppTest.idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, MediaDevice.state());
	}

	@Test
	public void thePlayerAddsAndRemovesTheTrackAndItsPlaylistPlaysAnother() {
		Activity list = friendsMusic();
		VideoTest.clickRow((ListView) list.findViewById(R.id.ptr_list), "River Song");
		service();
		Activity player = AppTest.follow(list);
		// The add button only appears once the player knows the track, so the test waits for it
		// before clicking.
		assertTrue(AppTest.waitFor(() -> player.findViewById(R.id.add_track).getVisibility() == View.VISIBLE, 10000));

		player.findViewById(R.id.add_track).performClick();
		assertTrue(AppTest.waitFor(() -> "Added to your music".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// After adding, the player swaps the add button for the remove button.
		assertEquals(View.VISIBLE, player.findViewById(R.id.remove_track).getVisibility());
		player.findViewById(R.id.remove_track).performClick();
		assertTrue(AppTest.waitFor(() -> "Removed from your music".equals(ShadowToast.getTextOfLatestToast()), 10000));

		// shuffle and repeat are kept (and switched off again: the settings live for the process)
		player.findViewById(R.id.random_track).performClick();
		player.findViewById(R.id.repeat_track).performClick();
		assertTrue(AudioSettings.isRandomTrackMode(player));
		assertTrue(AudioSettings.isRepeatePlaylistMode(player));
		player.findViewById(R.id.random_track).performClick();
		player.findViewById(R.id.repeat_track).performClick();
		assertFalse(AudioSettings.isRandomTrackMode(player));
		assertFalse(AudioSettings.isRepeatePlaylistMode(player));

		// the playlist shows the list that was played; a tap plays the track
		player.findViewById(R.id.open_playlist_btn).performClick();
		// Idling lets the playlist list fill before a row is tapped.
		AppTest.idle();
		ListView playlist = player.findViewById(R.id.ptr_list);
		VideoTest.clickRow(playlist, "Morning Light");
		// Exactly two fetched URLs means the tapped playlist row started a second track after the
		// first one.
		assertTrue(AppTest.waitFor(() -> MediaDevice.fetched().size() == 2, 10000));
		assertTrue(MediaDevice.fetched().get(1).contains("mid=1000"));
	}

	/** Swipes a row of the list to the left and taps the button it uncovers. */
	private static void swipeAndTap(ListView list, String title) {
		// The rows load asynchronously, so the title must be visible before a row is searched for.
		assertTrue(AppTest.waitFor(() -> VideoTest.texts(list).contains(title), 10000));
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			// If several children show the title the last one wins; the earlier wait means at
			// least one visible child shows it.
			if (VideoTest.texts(list.getChildAt(i)).contains(title)) {
				row = list.getChildAt(i);
			}
		}
		// The touch starts at the row's vertical middle and 10 px in from its right edge.
		float y = row.getY() + row.getHeight() / 2f;
		float x = row.getWidth() - 10;
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves 10 ms apart, each an eighth of the row height further left; for an 80 px row
		// the finger ends 100 px left of where it started, which is where the up event is sent.
		for (int step = 1; step <= 10; step++) {
			list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + step * 10, android.view.MotionEvent.ACTION_MOVE,
					x - step * row.getHeight() / 8f, y, 0));
		}
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP,
				x - row.getHeight() * 10 / 8f, y, 0));
		// Running the main looper for up to a second lets the row finish sliding before the tap.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		// the uncovered button sits at the right end of the shifted row
		float tapX = row.getX() + row.getWidth() - row.getHeight() / 2f;
		t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, tapX, y, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, tapX, y, 0));
	}

	@Test
	public void swipingARowAddsTheTrackToMyMusicAndSwipingAgainRemovesIt() {
		Activity list = friendsMusic();
		ListView tracks = list.findViewById(R.id.ptr_list);
		swipeAndTap(tracks, "River Song");
		assertTrue(AppTest.waitFor(() -> "Added to your music".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// The user's own list is built directly with Robolectric, not through a click, with the
		// test user's uid and no display name.
		Activity mine = Robolectric.buildActivity(MusicFixedListActivity.class, new Intent(list, MusicFixedListActivity.class)
				.putExtra("user_id", mServer.store().userByLogin(StubServer.TEST_LOGIN).uid)
				.putExtra("music_mode", (android.os.Parcelable) MusicFixedListFragment.Mode.MODE_UID)).setup().get();
		assertTrue(AppTest.waitFor(() -> AppTest.texts(mine).contains("River Song"), 10000));

		// The same gesture on a track already in the user's music removes it instead of adding it.
		swipeAndTap(mine.findViewById(R.id.ptr_list), "River Song");
		assertTrue(AppTest.waitFor(() -> "Removed from your music".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}
}
