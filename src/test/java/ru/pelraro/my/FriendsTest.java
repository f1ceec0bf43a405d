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

import ru.pelraro.my.activity.FriendsActivity;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = AppTest.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	static void session(String login, String password) {
		Activity screen = AppTest.launch();
		((EditText) screen.findViewById(R.id.login_value)).setText(login);
		((EditText) screen.findViewById(R.id.password_value)).setText(password);
		screen.findViewById(R.id.btn_login).performClick();
		AppTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 15000);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	@Test
	public void scratch() {
		session("test@example.com", "secret");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FriendsActivity.class)
				.putExtra("user_id", PrefUtils.getUid()).putExtra("phone_contacts", true);
		Activity a = Robolectric.buildActivity(FriendsActivity.class, i).setup().get();
		AppTest.waitFor(() -> false, 3000);
		System.out.println("TEXTS " + AppTest.texts(a));
	}
}
