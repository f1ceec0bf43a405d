package ru.pelraro.my;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static void session() {
		Activity screen = AppTest.launch();
		((EditText) screen.findViewById(R.id.login_value)).setText("test@example.com");
		((EditText) screen.findViewById(R.id.password_value)).setText("secret");
		screen.findViewById(R.id.btn_login).performClick();
		AppTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000);
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void dev() {
		session();
		String friend = mServer.store().userByLogin(StubServer.FRIEND_LOGIN).uid;
		Activity a = Robolectric.buildActivity(ProfileActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("user_id", friend)).setup().get();
		AppTest.waitFor(() -> false, 3000);
		System.out.println("TEXTS " + AppTest.texts(a));
	}
}
