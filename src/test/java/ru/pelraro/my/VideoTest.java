package ru.pelraro.my;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.fragment.video.MainVideoFragment;
import ru.pelraro.my.fragment.video.VideoSearchFragment;
import ru.pelraro.stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Video: home, popular, search, albums, watching a clip; against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
		MediaDevice.install();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	static Activity session() {
		Activity screen = AppTest.launch();
		((EditText) screen.findViewById(R.id.login_value)).setText(StubServer.TEST_LOGIN);
		((EditText) screen.findViewById(R.id.password_value)).setText(StubServer.TEST_PASSWORD);
		screen.findViewById(R.id.btn_login).performClick();
		AppTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		return screen;
	}

	private static Activity videoHome() {
		Activity screen = session();
		MainActivity.showFragment(screen, MainVideoFragment.class.getName(),
				VideoSearchFragment.class.getName(), null);
		return AppTest.follow(null);
	}

	@Test
	public void videoHomeShowsMyClipsAndAlbums() {
		Activity home = videoHome();
		boolean shown = AppTest.waitFor(() -> AppTest.texts(home).contains("Sea waves"), 15000);
		System.out.println("TEXTS " + AppTest.texts(home));
		assertTrue(shown);
		assertTrue(AppTest.texts(home).contains("Trips"));
	}
}
