/*
 * Drives sign-up and phone verification through the app's own screens against a stub server, then
 * checks both what the screens show and what the server stored. Each test gets its server from
 * AppTest.startServer in setUp and stops it in tearDown. stepOne fills and submits the first
 * registration step but does not wait for the result. stepTwo first waits for step 2 to appear,
 * then types the phone, then types the SMS code, which it reads back from the server's store.
 * content and errors let assertions look at the shown step and at the texts of the error panel.
 */
package ru.pelraro.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.AutoCompleteTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import net.simonvt.datepicker.DatePickerDialog;

import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.RegistrationActivity;
import ru.pelraro.my.activity.VerificationActivity;
import ru.pelraro.my.fragment.RegistrationStep1Fragment;
import ru.pelraro.my.fragment.RegistrationStep2Fragment;
import ru.pelraro.my.fragment.UserFeedFragment;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.stubserver.StubServer;
import ru.pelraro.stubserver.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelraro.my.AccountTest.text;

/** Sign-up (two steps, SMS code) and the phone check, from the app's screens against the server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	/**
	 * Digits only; the phone check test types it formatted, yet reads the code back by this key.
	 */
	private static final String PHONE = "79001234567";

	private StubServer mServer;

	@Before
	public void setUp() {
		// Each test gets a server of its own.
		mServer = AppTest.startServer();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	// ------------------------------------------------------------------ helpers

	/** Fills step 1 (names, sex, birth date through the picker, login, password) and submits it. */
	private static void stepOne(Activity reg, String first, String last, String login, String password) {
		((EditText) reg.findViewById(R.id.input_user_name)).setText(first);
		((EditText) reg.findViewById(R.id.input_user_surname)).setText(last);
		// The first test expects the server to store this choice as sex 1.
		reg.findViewById(R.id.rb_sex_female).performClick();
		reg.findViewById(R.id.input_user_birth_date).performClick();
		// The click only queues the picker, so the queue must run before the latest dialog can be
		// fetched.
		AppTest.idle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((DatePickerDialog) picker).getDatePicker().updateDate(1990, 4, 15);
		// Confirming the picker, then idling, puts the date into the form before the form is
		// submitted.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTest.idle();
		((EditText) reg.findViewById(R.id.input_user_email)).setText(login);
		((EditText) reg.findViewById(R.id.input_user_password)).setText(password);
		((CheckBox) reg.findViewById(R.id.cb_terms)).setChecked(true);
		// Returns right after the click, so callers wait for step 2 or read the errors that the
		// local checks show at once.
		reg.findViewById(R.id.button_register).performClick();
	}

	/** Step 2: the phone, then the code the server sent to it by SMS. */
	private void stepTwo(Activity reg) {
		// Both conditions are needed, because the step 2 fragment can be attached before its phone
		// field is there.
		assertTrue(AppTest.waitFor(() -> content(reg) instanceof RegistrationStep2Fragment
				&& reg.findViewById(R.id.input_user_tel) != null, 15000));
		((EditText) reg.findViewById(R.id.input_user_tel)).setText(PHONE);
		// The same button sends the phone first; once the server has sent the SMS, the code field
		// is shown.
		reg.findViewById(R.id.button_submit).performClick();
		assertTrue(AppTest.waitFor(() -> reg.findViewById(R.id.input_code).isShown(), 15000));
		((EditText) reg.findViewById(R.id.input_code)).setText(mServer.store().lastSms(PHONE));
		// The second press of the same button submits the code.
		reg.findViewById(R.id.button_submit).performClick();
	}

	/** The shown step of the sign-up, or MainActivity's content. */
	private static androidx.fragment.app.Fragment content(Activity activity) {
		// RegistrationActivity hosts each step directly in android.R.id.content; every other
		// activity is left to AccountTest.content.
		if (activity instanceof RegistrationActivity) {
			return ((RegistrationActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		return AccountTest.content(activity);
	}

	private static List<String> errors(Activity reg) {
		// Holds only the texts under error_panel, so an empty list means no error is shown.
		return AppTest.texts(reg.findViewById(R.id.error_panel));
	}

	// ------------------------------------------------------------------ sign-up

	@Test
	public void signUpFromTheLoginScreenLogsTheNewUserIn() {
		Activity login = AppTest.launch();
		login.findViewById(R.id.btn_register).performClick();
		// Follows the activity that the login screen started from the button.
		Activity reg = AppTest.follow(login);
		assertEquals(RegistrationActivity.class, reg.getClass());
		stepOne(reg, "Olga", "Petrova", "olga.petrova", "Sunny7day");
		stepTwo(reg);
		// On success the registration screen finishes itself.
		assertTrue(AppTest.waitFor(reg::isFinishing, 15000));
		// The login was typed without a domain, so the user is looked up by the full address.
		User olga = mServer.store().userByLogin("olga.petrova@example.com");
		assertNotNull(olga);
		assertEquals(1, olga.sex);

		// In this flow the login screen, not the registration screen, starts the main screen once
		// it gets the result.
		AppTest.returnResult(reg, login);
		assertTrue(AppTest.waitFor(() -> shadowOf(AccountTest.app()).peekNextStartedActivity() != null, 15000));
		Activity main = AppTest.follow(login);
		assertEquals(MainActivity.class, main.getClass());
		// The uid saved on the device must match the uid that the server gave the new user.
		assertEquals(olga.uid, PrefUtils.getUid());
		assertTrue(content(main) instanceof UserFeedFragment);
		AccountTest.openMenu(main);
		// The side menu shows the first and last name from step 1.
		assertTrue(AppTest.waitFor(() -> AppTest.texts(main).contains("Olga Petrova"), 5000));
	}

	@Test
	public void aGuestWhoSignsUpIsSubscribedToTheChosenCategory() {
		// Starts as a guest who has chosen a category, then opens sign-up from the guest menu.
		Activity guest = AccountTest.enterAsGuest("Travel");
		AccountTest.clickMenuRow(AccountTest.openMenu(guest), R.id.menu_register);
		Activity reg = AppTest.follow(guest);
		// the login typed as the full address, which hides the domain list
		stepOne(reg, "Ivan", "Sidorov", "ivan.sidorov@example.com", "Winter5sun");
		stepTwo(reg);
		// Here the registration screen itself starts the main screen, so the test waits for that
		// start and for the saved authorization.
		assertTrue(AppTest.waitFor(() -> PrefUtils.isAuthorized()
				&& shadowOf(AccountTest.app()).peekNextStartedActivity() != null, 15000));
		Activity main = AppTest.follow(reg);
		assertEquals(MainActivity.class, main.getClass());
		// The guest flag must be cleared once the user has signed up.
		assertFalse(PrefUtils.isUnregUser());
		User ivan = mServer.store().userByLogin("ivan.sidorov@example.com");
		assertEquals(ivan.uid, PrefUtils.getUid());
		// The chosen category is the store's category 2; category 1 must not gain the new user.
		assertTrue(mServer.store().category(2).subscribers.contains(ivan.uid));
		assertFalse(mServer.store().category(1).subscribers.contains(ivan.uid));
		assertTrue(content(main) instanceof UserFeedFragment);
	}

	@Test
	public void emptyShortAndTakenFieldsShowTheirErrors() {
		Activity login = AppTest.launch();
		login.findViewById(R.id.btn_register).performClick();
		Activity reg = AppTest.follow(login);

		((CheckBox) reg.findViewById(R.id.cb_terms)).setChecked(true);
		reg.findViewById(R.id.button_register).performClick();
		// An empty password is reported as a length error, not as a missing field.
		assertTrue(errors(reg).containsAll(List.of(text(R.string.reg_error_required_first_name),
				text(R.string.reg_error_required_last_name), text(R.string.reg_error_required_birthday),
				text(R.string.reg_error_required_sex), text(R.string.reg_error_required_login),
				text(R.string.reg_error_password_length))));

		// Here the whole list is compared, so the three-letter login must be the only error and
		// all other fields must pass.
		stepOne(reg, "Anna", "Smith", "ann", "Sunny7day");
		assertEquals(List.of(text(R.string.reg_error_login_too_short)), errors(reg));

		// "test" is the known user's login: the server says so and offers free ones
		stepOne(reg, "Anna", "Smith", "test", "Sunny7day");
		// Only the server knows that the login is taken, so this error takes a round trip.
		assertTrue(AppTest.waitFor(() -> errors(reg).contains(text(R.string.error_email_exists)), 15000));
		// clearing the field lists them all
		AutoCompleteTextView loginField = reg.findViewById(R.id.input_user_email);
		loginField.setText("");
		// Suggestions load in the background, so the test waits for the adapter to fill.
		assertTrue(AppTest.waitFor(() -> loginField.getAdapter().getCount() > 0, 5000));
		// The first suggestion is built from the first and last name typed in step 1.
		assertEquals("anna.smith@example.com", loginField.getAdapter().getItem(0));
		// Every failure in this test keeps the user on step 1.
		assertTrue(content(reg) instanceof RegistrationStep1Fragment);
	}

	@Test
	public void theServersErrorsBringBackTheStepOfTheField() {
		Activity login = AppTest.launch();
		login.findViewById(R.id.btn_register).performClick();
		Activity reg = AppTest.follow(login);
		// passes the app's own checks, but the server finds it too simple
		stepOne(reg, "Olga", "Petrova", "olga.petrova", "ababab");
		// The weak password still moves the user on to step 2.
		assertTrue(AppTest.waitFor(() -> content(reg) instanceof RegistrationStep2Fragment
				&& reg.findViewById(R.id.input_user_tel) != null, 15000));
		((EditText) reg.findViewById(R.id.input_user_tel)).setText(PHONE);
		reg.findViewById(R.id.button_submit).performClick();
		// The server only rejects the password after the phone is submitted, and the app then goes
		// back to step 1 to show the error.
		assertTrue(AppTest.waitFor(() -> content(reg) instanceof RegistrationStep1Fragment
				&& errors(reg).contains(text(R.string.reg_error_password_weak)), 15000));

		// a wrong SMS code stays on step 2 with its error
		((EditText) reg.findViewById(R.id.input_user_password)).setText("Sunny7day");
		// Step 1 keeps its other fields, so changing only the password is enough to submit again.
		reg.findViewById(R.id.button_register).performClick();
		assertTrue(AppTest.waitFor(() -> content(reg) instanceof RegistrationStep2Fragment
				&& reg.findViewById(R.id.input_user_tel) != null, 15000));
		((EditText) reg.findViewById(R.id.input_user_tel)).setText(PHONE);
		reg.findViewById(R.id.button_submit).performClick();
		assertTrue(AppTest.waitFor(() -> reg.findViewById(R.id.input_code).isShown(), 15000));
		((EditText) reg.findViewById(R.id.input_code)).setText("000000");
		reg.findViewById(R.id.button_submit).performClick();
		// The server refuses the code, and the app shows the error without leaving step 2.
		assertTrue(AppTest.waitFor(() -> errors(reg).contains(text(R.string.reg_error_invalid_code)), 15000));
		assertTrue(content(reg) instanceof RegistrationStep2Fragment);
		// No account exists until a correct code is given.
		assertNull(mServer.store().userByLogin("olga.petrova@example.com"));
	}

	// ------------------------------------------------------------------ phone check

	@Test
	public void anUnverifiedUserConfirmsThePhoneWithTheSmsCode() {
		// The user is marked unverified in the store before logging in, so the server treats the
		// test user as unverified.
		User me = mServer.store().userByLogin(StubServer.TEST_LOGIN);
		me.verified = false;
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		// marking the user online is refused with error 107: the app asks to verify
		assertTrue(AppTest.waitFor(() -> AccountTest.dialogShows(main, text(R.string.not_verified_error_message)), 15000));
		// The dialog's positive button opens the verification screen.
		AccountTest.dialog(main).getView().findViewById(R.id.positive_button).performClick();
		Activity verif = AppTest.follow(main);
		assertEquals(VerificationActivity.class, verif.getClass());
		// The verification screen gets a token before it can ask for a code, so the phone is typed
		// only after that.
		assertTrue(AppTest.waitFor(() -> !PrefUtils.getMpopToken().isEmpty(), 15000));

		((EditText) verif.findViewById(R.id.verif_phone_edit)).setText("+7 900 123-45-67");
		// The typed form with plus, spaces and dashes must reach the server as the digits of
		// PHONE, because the code is read back under PHONE.
		verif.findViewById(R.id.verif_get_code_btn).performClick();
		View code = verif.findViewById(R.id.verif_code_edit);
		// Once the code field appears, a toast confirms that the code was sent.
		assertTrue(AppTest.waitFor(code::isShown, 15000));
		assertEquals(text(R.string.verif_sent), ShadowToast.getTextOfLatestToast());

		((EditText) code).setText("000000");
		// The same button that asked for the code now submits it.
		verif.findViewById(R.id.verif_get_code_btn).performClick();
		assertTrue(AppTest.waitFor(() -> text(R.string.verif_error_code_failed).equals(ShadowToast.getTextOfLatestToast()), 15000));
		// A refused code leaves the server's flag unchanged.
		assertFalse(me.verified);

		((EditText) code).setText(mServer.store().lastSms(PHONE));
		verif.findViewById(R.id.verif_get_code_btn).performClick();
		// A correct code closes the screen with RESULT_OK and marks the user verified both on the
		// server and on the device.
		assertTrue(AppTest.waitFor(verif::isFinishing, 15000));
		assertEquals(Activity.RESULT_OK, shadowOf(verif).getResultCode());
		assertTrue(me.verified);
		assertTrue(PrefUtils.isPhoneVerified());
	}

	@Test
	public void aDisabledMailAccountGetsTheChangePasswordDialog() {
		// With this flag set on the user, the server's reply at login makes the app show the mrim
		// dialog.
		mServer.store().userByLogin(StubServer.TEST_LOGIN).mrimDisabled = true;
		Activity main = AccountTest.logIn(StubServer.TEST_LOGIN, StubServer.TEST_PASSWORD);
		assertTrue(AppTest.waitFor(() -> AccountTest.dialogShows(main, text(R.string.mrim_dialog)), 15000));
		AccountTest.dialog(main).getView().findViewById(R.id.positive_button).performClick();
		// The positive button sends a view intent for the URL taken from the app's resources.
		Intent browser = shadowOf(AccountTest.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(text(R.string.mrim_pass_change_url), browser.getDataString());
	}
}
