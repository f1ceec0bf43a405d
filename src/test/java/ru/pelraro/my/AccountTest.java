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
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, log out, guest mode: from the login screen, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	static Activity logIn(String login, String password) {
		Activity screen = AppTest.launch();
		((EditText) screen.findViewById(R.id.login_value)).setText(login);
		((EditText) screen.findViewById(R.id.password_value)).setText(password);
		screen.findViewById(R.id.btn_login).performClick();
		AppTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000);
		return AppTest.follow(screen);
	}

	@Test
	public void logInShowsTheFeedAndTheUserInTheMenu() {
		Activity screen = logIn("test@example.com", "secret");
		assertEquals(MainActivity.class, screen.getClass());
		assertTrue(PrefUtils.isAuthorized());
		Activity main = screen;
		assertTrue(AppTest.waitFor(() -> AppTest.texts(main).contains("Test User"), 15000));
	}
}
