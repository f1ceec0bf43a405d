/*
 * Runs a multi-screen mail account sign-up inside one activity by swapping whole layouts with
 * setContentView. The first screen collects name, address, gender and birthday into m_ri; Next
 * then fetches a captcha, and a second screen collects password, security question and captcha
 * answer. createAccount3 submits m_ri, and createAccount4 routes the asynchronous reply either to
 * success, where login and password go back to the caller as the activity result, or back to one
 * of the screens with an error shown. Every step reads its input through the activity's
 * findViewById, so each step only works while its own layout is the current content view.
 */
package ru.pelraro.mailapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.pelraro.ctrl.CustomProgress;
import ru.pelraro.ctrl.DateEditor;
import ru.pelraro.ctrl.EmailEdit;
import ru.pelraro.ctrl.GenderEditor;
import ru.pelraro.ctrl.MailAppEditor;
import ru.pelraro.ctrl.MailAppSelectEditor;
import ru.pelraro.ctrl.QuestionSelectEditor;
import ru.pelraro.util.St;

public class RegistrationActivity extends Activity {
	public final static int REQUEST_REGISTRATION = 1;

	public final static String EXTRA_RESULT_LOGIN = "login";
	public final static String EXTRA_RESULT_PASSWORD = "password";

	private GregorianCalendar mBirthday = new GregorianCalendar();
	/**
	 * Holds everything entered so far across both screens and every retry; it stays null until the
	 * first tap on Next on the first screen.
	 */
	MailAppRegistration.RegInfo m_ri;
	/**
	 * Bit flags checked against STATE_REG; while that bit is set, createAccount1 ignores Next.
	 */
	int m_state = 0;
	public final static int STATE_REG = 0x1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Moves the default birthday to five years before today, for example from 2020 to 2015 in
		// the same month and day.
		mBirthday.roll(Calendar.YEAR, -5);
		showCreateAccountView(MailAppRegistration.ERR_OK);
	}

	/**
	 * Create account View
	 * 1. E-mail
	 * 2. First Name
	 * 3. Last Name
	 * 4. Sex
	 */
	void showCreateAccountView(int err) {
		// Inflated without a parent, so each call builds a fresh screen; setContentView at the end
		// replaces whatever screen was shown.
		View v = getLayoutInflater().inflate(R.layout.mail_app_create_account, null);
		final EmailEdit ee = (EmailEdit) v.findViewById(R.id.login);
		MailAppEditor edName = (MailAppEditor) v.findViewById(R.id.name);
		edName.setShowKeyboardOnFocus(true);
		final GenderEditor edGender = (GenderEditor) v.findViewById(R.id.gender);
		MailAppEditor edSurname = (MailAppEditor) v.findViewById(R.id.surname);
		DateEditor edDate = (DateEditor) v.findViewById(R.id.birthday_edit);
		// Refills the fields only after a failed attempt has sent the user back here, so earlier
		// input is kept; on the first show the editors keep their layout defaults.
		if (m_ri != null) {
			edName.setText(m_ri.FirstName);
			edSurname.setText(m_ri.LastName);
			ee.setText(m_ri.Username + "@" + m_ri.RegistrationDomain);
			edGender.setGender(m_ri.Sex);
			edDate.setDate(mBirthday);
		}
		edSurname.setOnEnter(new MailAppEditor.OnEnter() {
			@Override
			public void onEnter(MailAppEditor edit) {
				edGender.handleClick();
			}
		});
		edGender.setOnChangeValue(new MailAppSelectEditor.OnChangeValue() {
			@Override
			public void onChangeValue(MailAppSelectEditor edit) {
				edit.clearFocusedEditor();
			}
		});
		final MailAppEditor edFirstName = edName;
		ee.setOnSuggestObserver(new St.UniObserver() {
			@Override
			public int OnObserver(Object first, Object second) {
				edFirstName.requestFocus();
				return 0;
			}
		});
		Button but = (Button) v.findViewById(R.id.next);
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createAccount1();
			}
		});
		// A login-already-taken error marks the address field and uses the error line under it;
		// every other code goes to the general error line at the top of the screen.
		if (err != MailAppRegistration.ERR_OK) {
			String s = MailAppRegistration.errByCode(this, err);
			TextView tv = (TextView) v.findViewById(R.id.error_total);
			if (err == MailAppRegistration.ERR_LOGIN_ALREADY_EXIST) {
				ee.setError(true);
				tv = (TextView) v.findViewById(R.id.error_login);
			}
			tv.setText(s);
			tv.setVisibility(View.VISIBLE);
		}

		setContentView(v); 
	}

	void createAccount1() {
		// Returns at once while the STATE_REG bit is set.
		if ((m_state & STATE_REG) > 0) return;
		if (m_ri == null) {
			m_ri = new MailAppRegistration.RegInfo();
		}
		String email = ((EmailEdit) findViewById(R.id.login)).getText().toString();
		m_ri.FirstName = ((EditText) findViewById(R.id.name)).getText().toString();
		m_ri.LastName = ((EditText) findViewById(R.id.surname)).getText().toString();
		// The address is split at its first '@', so "name@host" gives Username "name" and
		// RegistrationDomain "host"; input with no '@' only shows a toast and stays on this
		// screen.
		int f = email.indexOf('@');
		if (f < 0) {
			Toast.makeText(this, R.string.mapp_err_incorrect_fields, 700).show();
		} else {
			m_ri.Username = email.substring(0, f);
			m_ri.RegistrationDomain = email.substring(f+1);
			// A doubled separator such as "name@@host" would leave "@host" after the split, so one
			// leading '@' is dropped to give "host".
			if(m_ri.RegistrationDomain.startsWith("@")){
				m_ri.RegistrationDomain = m_ri.RegistrationDomain.substring(1);
			}
			mBirthday = ((DateEditor) findViewById(R.id.birthday_edit)).getDate();
			m_ri.Sex = ((GenderEditor) findViewById(R.id.gender)).getGender();
			m_ri.BirthYear  = mBirthday.get(Calendar.YEAR);
			// Calendar.MONTH counts from zero, so March is 2 there and is stored as 3.
			m_ri.BirthMonth = mBirthday.get(Calendar.MONTH) + 1;
			m_ri.BirthDay   = mBirthday.get(Calendar.DAY_OF_MONTH);
			// Passing ERR_OK means the captcha screen opens without any field marked as wrong.
			reloadCaptcha(MailAppRegistration.ERR_OK);
		}
	}
	/**
	 * Each call creates and shows a new dialog; the caller keeps it and dismisses it in its
	 * asynchronous callback.
	 */
	private CustomProgress getProgressDialog() {
		CustomProgress dialog = new CustomProgress(this);
		dialog.getTextView().setText(R.string.registration_progress);
		dialog.show();
		return dialog;
	}
	/**
	 * "Type password & captcha" view
	 * 1. Password
	 * 2. Password Again
	 * 3. Password Question
	 * 4. Captcha
	 * @param code
	 */
	void showCaptchaView(int code, MailAppRegistration.RegGetImageXML ri) {
		// Keeps the captcha reply in m_ri so createAccount4 can show the same image again after a
		// password error without fetching a new one.
		m_ri.m_captchaInfo = ri;
		m_ri.security_image_id = ri.sImageId;
		m_ri.ID = ri.sId;

		View v = getLayoutInflater().inflate(R.layout.mail_app_captcha, null);
		((ImageView) v.findViewById(R.id.captcha)).setImageBitmap(ri.m_captcha);
		final QuestionSelectEditor spin = (QuestionSelectEditor) v.findViewById(R.id.question_select);
		final MailAppEditor edQuestion = (MailAppEditor) v.findViewById(R.id.question);
		edQuestion.setShowKeyboardOnFocus(true);
		final MailAppEditor edAnswer = (MailAppEditor) v.findViewById(R.id.answer);
		if (m_ri.Password_Answer != null) {
			edAnswer.setText(m_ri.Password_Answer);
		}
		edAnswer.setShowKeyboardOnFocus(true);
		
		if (m_ri.Password_Question != null) {
			spin.setText(m_ri.Password_Question);
		}
		spin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the last entry of the question list reveals the free-text question field;
				// any other entry hides it and moves focus to the answer.
				boolean bVis = position == parent.getCount()-1;
				edQuestion.setVisibility(bVis ? View.VISIBLE : View.GONE);
				// The lookup goes through the activity, which works because this listener only
				// runs after setContentView has made v the current screen.
				findViewById(R.id.delim3).setVisibility(bVis ? View.VISIBLE : View.GONE);
				if (bVis)
					edQuestion.requestFocus();
				else
					edAnswer.requestFocus();
			}
		});
		v.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createAccount3();
			}
		});
		MailAppEditor edCaptcha = (MailAppEditor) v.findViewById(R.id.captcha_text);
		MailAppEditor edPassword = (MailAppEditor) v.findViewById(R.id.password);
		MailAppEditor edPasswordRepeat = (MailAppEditor) v.findViewById(R.id.password_repeat);
		if (m_ri.Password != null) {
			edPassword.setText(m_ri.Password);
			edPasswordRepeat.setText(m_ri.Password);
		}
		// Rejects a whole inserted chunk of text if it holds any basic Cyrillic letter, U+0410 to
		// U+044F, and alerts the user; returning null keeps the input as typed. The filter is set
		// only on the first password field.
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				for (int i = start; i < end; i++) {
					Character ch = source.charAt(i);
					if (ch >= 0x0430 && ch <= 0x044F
							|| ch >= 0x0410 && ch <= 0x042F) {
						St.UserAlert(RegistrationActivity.this,
						getResources().getString(R.string.mapp_russian_letters_password_alert),
						getResources().getString(R.string.mapp_password),
						false, null);

						return "";
					}
				}
				return null;
			}
		};
		edPassword.setFilters(new InputFilter[]{filter});
		edPasswordRepeat.setOnEnter(new MailAppEditor.OnEnter() {
			@Override
			public void onEnter(MailAppEditor edit) {
				spin.handleClick();
			}
		});
		// Handles a hardware Enter, reported as IME_NULL, only on its key-down event (or when
		// there is no event), so one press opens the question selector once. Returning true
		// consumes every editor action.
		edPasswordRepeat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override 
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_NULL
						&& (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
					spin.handleClick();
				return true;
			}
		});
		if (code == MailAppRegistration.ERR_BAD_CAPTCHA) {
			edCaptcha.setError(true);
			TextView tv = (TextView) v.findViewById(R.id.error_captcha);
			tv.setText(MailAppRegistration.errByCode(this, code));
			tv.setVisibility(View.VISIBLE);
		}
		// Two password error codes share one message slot under the password field.
		if (code == MailAppRegistration.ERR_BAD_PASSWORD || code == MailAppRegistration.ERR_PASSWORD_FROM_NUMBERS) {
			edPassword.setError(true);
			TextView tv = (TextView) v.findViewById(R.id.error_password);
			tv.setText(MailAppRegistration.errByCode(this, code));
			tv.setVisibility(View.VISIBLE);
		}
		setContentView(v);
	}

	void createAccount3() {
		m_ri.Password = ((EditText) findViewById(R.id.password)).getText().toString();
		String pw = ((EditText) findViewById(R.id.password_repeat)).getText().toString();
		int len = m_ri.Password.length();
		// The accepted length runs from 6 to 40 characters inclusive, so a 5-character password
		// only shows a toast.
		if (len < 6 || len > 40) {
			Toast.makeText(this, R.string.mapp_err_password_length, 700).show();
			return;
		}

		if (!pw.equals(m_ri.Password)) {
			Toast.makeText(this, R.string.mapp_err_password_no_repeat, 700).show();
			return;
		}
		
		m_ri.security_image_answer = ((EditText) findViewById(R.id.captcha_text)).getText().toString();
		EditText ed = (EditText) findViewById(R.id.question);
		// When the free-text question field is visible, its text is the question; otherwise the
		// text shown in the selector is used.
		if (ed != null && ed.getVisibility() == View.VISIBLE) {
			m_ri.Password_Question = ed.getText().toString();
		} else {
			m_ri.Password_Question = ((EditText) findViewById(R.id.question_select)).getText().toString();
		}
		m_ri.Password_Answer = ((EditText) findViewById(R.id.answer)).getText().toString();
		
		final MailAppRegistration reg = new MailAppRegistration(this);
		final CustomProgress pd = getProgressDialog(); 

		// Registration runs asynchronously; the callback closes the progress dialog and hands the
		// result code and the MailAppRegistration to createAccount4.
		reg.reg(m_ri, new St.UniObserver() {
			@Override
			public int OnObserver(Object code, Object reg) {
				pd.dismiss();
				createAccount4((Integer)code, (MailAppRegistration) reg);
				return 0;
			}
		});
	}

	void createAccount4(int code, MailAppRegistration reg) {
		String login = m_ri.Username + "@" + m_ri.RegistrationDomain; 
		if (code == MailAppRegistration.ERR_OK) {
			Toast.makeText(RegistrationActivity.this, getString(R.string.mapp_reg_success, login), 1000).show();
			authNewAccount(login);
		} else {
			// Failures are routed by the server status held in reg.reg, not by code. A null status
			// becomes -1, which falls through to the first screen.
			int i = -1;
			if (reg.reg.status != null) {
				i = Integer.valueOf(reg.reg.status);
			}
			if (i == MailAppRegistration.ERR_BAD_PASSWORD || i == MailAppRegistration.ERR_PASSWORD_FROM_NUMBERS) {
				// Password errors show the same captcha again with the password field marked; a
				// captcha error fetches a new image; anything else returns to the first screen.
				showCaptchaView(i, m_ri.m_captchaInfo);
			} else
			if (i == MailAppRegistration.ERR_BAD_CAPTCHA) {
				reloadCaptcha(i);
			} else {
				showCreateAccountView(i);
			}
		}
	}

	private void authNewAccount(String login) {
		// Pass result to caller
		Intent i = new Intent();
		// Passes back the full login together with the password just chosen, so the caller can
		// sign in without asking for them again.
		i.putExtra(EXTRA_RESULT_LOGIN, login);
		i.putExtra(EXTRA_RESULT_PASSWORD, m_ri.Password);
		setResult(RESULT_OK, i);

		finish();
	}

	/**
	 * A fetch code of 0 is replaced by the passed error, so a 4004 still marks the captcha field;
	 * a nonzero fetch code or an incomplete captcha reply returns to the first screen with an error.
	 */
	void reloadCaptcha(final int error) {
		// The dialog is dismissed in the callback before either screen is shown.
		final CustomProgress pd = getProgressDialog();
		MailAppRegistration reg = new MailAppRegistration(this);
		reg.getCaptcha(new St.UniObserver() {
			@Override
			public int OnObserver(Object code, Object reg) {
				pd.dismiss();
				int err = (Integer)code;
				MailAppRegistration.RegGetImageXML ri = ((MailAppRegistration) reg).m_captchaInfo;
				if (err != MailAppRegistration.ERR_OK || ri == null || ri.sId == null || ri.sImageId == null || ri.m_captcha == null) {
					showCreateAccountView(err != MailAppRegistration.ERR_OK ? err : -1);
					return 0;
				}
				err = error;
				showCaptchaView(err, ri);
				return 0;
			}
		});
	}

}
