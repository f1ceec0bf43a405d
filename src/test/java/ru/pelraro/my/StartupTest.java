/*
 * Checks the first screen that someone who is not logged in sees: the login screen with its
 * sign-up entry, where a button opens the login form and Back closes it again.
 */
package ru.pelraro.my;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.my.activity.AuthorizationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Test
	public void nobodyLoggedInGetsTheLoginScreen() {
		Activity screen = AppTest.launch();
		assertEquals(AuthorizationActivity.class, screen.getClass());
		assertTrue(AppTest.texts(screen).contains("Sign up"));
		// The login button belongs to the hidden login form, so it is not shown at first.
		assertFalse(screen.findViewById(R.id.btn_login).isShown());
		// the login form opens from its button, and back closes it again
		screen.findViewById(R.id.btn_mail_ru_login).performClick();
		assertTrue(screen.findViewById(R.id.login_value) instanceof EditText);
		assertTrue(screen.findViewById(R.id.password_value) instanceof EditText);
		assertTrue(((Button) screen.findViewById(R.id.btn_login)).isShown());
		// While the form is open, the sign-up button is hidden.
		assertFalse(screen.findViewById(R.id.btn_register).isShown());
		// Back first closes the form; the screen stays open.
		screen.onBackPressed();
		assertFalse(screen.findViewById(R.id.btn_login).isShown());
		assertTrue(screen.findViewById(R.id.btn_register).isShown());
		assertFalse(screen.isFinishing());
	}
}
