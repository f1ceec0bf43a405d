/*
 * Registration form screen that collects first name, surname, birth date, gender, a mailbox login
 * with a domain picked from a spinner, and a password, validates them locally, then passes them on
 * through mRegistrationListener. When the name, surname or birth date field loses focus, the
 * listener is asked for alternative addresses, and onRequestSuccess loads any list it receives
 * into the email field's suggestions. Pressing register runs every validator, reports the errors
 * through setErrors, and only when there are none asks the listener to check the address. A
 * CHECK_EMAIL reply then either flags the login caption or builds a RegInfo for stepComplete. The
 * birth date is kept in three int fields that are saved across recreation, and all fields can be
 * pre-filled from a RegInfo argument.
 */
package ru.pelraro.my.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.datepicker.DatePickerDialog;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.dialog.DatePickerDialogFragment;
import ru.pelraro.my.remote.model.RegInfo;
import ru.pelraro.my.remote.registration.RegError;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.ui.widget.InstantAutoCompleteTextView;
import ru.pelraro.my.util.RegistrationListener;

/**
 * Экран заполнения данных пользователем
 * 
 * A fragment to fill in all registration data
 *
 */
public class RegistrationStep1Fragment extends RegistrationStepFragment implements DatePickerDialog.OnDateSetListener, AsyncRequestListener{

	/**
	 * Matches any password that contains at least one of the quoted punctuation characters
	 * anywhere in it; validatePassword checks it last, after the weak-password tests.
	 */
	private static final String INVALID_CHARS_PASSWORD_REGEX = String.format(".*[%s].*", Pattern.quote("!@#$%^&*()-_+=;:'\",.<>/?\\|`~[]{}"));
	/**
	 * Matches a name that contains an ASCII control character (0x00–0x1F) or one of the quoted
	 * characters; it is used for both first name and surname.
	 */
	private static final String INVALID_CHARS_NAME_REGEX = String.format(".*[\\x00-\\x1F%s].*", Pattern.quote("\"<>&:"));
	/**
	 * Earliest year the date picker allows; the minimum date is the first of January of this year.
	 */
	public static final int MIN_YEAR = 1910;
	
	/**
	 * Bundle keys for the three birth date fields written in onSaveInstanceState and read back in
	 * onCreateView.
	 */
	static final String EXTRA_DAY = "day";
	static final String EXTRA_MONTH = "month";
	static final String EXTRA_YEAR = "year";
	
	private TextView mUserNameCaption;
	private EditText mUserNameView;
	private TextView mUserSurnameCaption;
	private TextView mUserSurnameView;
	private TextView mBirthDateCaption;
	private TextView mBirthDateView;
	private TextView mEmailCaption;
	private InstantAutoCompleteTextView mEmailView;
	private TextView mPasswordCaption;
	private EditText mPasswordView;
	private CheckBox mAcceptTermsView;
	private Button mRegisterButton;
	private TextView mGenderCaption;
	private RadioButton mGenderFemaleView;
	private RadioButton mGenderMaleView;
	private RadioGroup mGenderViewGroup;
	/**
	 * Day, 1-based month and year of the chosen birth date; mYear == 0 means no date has been
	 * picked, which validateBirthday treats as missing.
	 */
	private int mDayOfMonth;
	private int mMonthOfYear;
	private int mYear;
	private CheckBox mShowPassword;
	private Spinner mDomainSpinner;
	/**
	 * Domain choices shown by mDomainSpinner; lookups compare them with "@" plus the part after
	 * '@', so only entries that begin with '@' can ever match.
	 */
	private CharSequence[] mDomainEntries;

	@Override
	public void onResume() {
		super.onResume();
		
		// Replaces the focus listener set on the email field in onCreateView, so from the first
		// resume the field only opens its suggestion list when it gains focus while empty.
		mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && TextUtils.isEmpty(mEmailView.getText())) {
					mEmailView.showDropDown();
				}
			}
		});
	}
	
	@Override
	public void onPause() {
		// Removes the listener, so while paused the email field reacts to no focus changes until
		// onResume sets it again.
		mEmailView.setOnFocusChangeListener(null);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_registration_step1, container, false);
		
		mUserNameCaption = (TextView) view.findViewById(R.id.user_name);
		mUserNameView = (EditText) view.findViewById(R.id.input_user_name);
		
		mUserSurnameCaption = (TextView) view.findViewById(R.id.user_surname);
		mUserSurnameView = (TextView) view.findViewById(R.id.input_user_surname);

		mBirthDateCaption = (TextView) view.findViewById(R.id.user_birth_date);
		mBirthDateView = (TextView) view.findViewById(R.id.input_user_birth_date);
		mBirthDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateChooserDialog();
				// The birth date view has no entry in getCaptionByInputView, so its caption colour
				// is reset here rather than in the shared focus listener.
				mBirthDateCaption.setTextColor(mDefaultCaptionTextColor);
			}
		});
		
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					TextView caption = getCaptionByInputView(v);
					if (caption != null) {
						caption.setTextColor(mDefaultCaptionTextColor);
					}
				} else {
					// On focus loss the current name, surname and date, which may still be empty
					// or 0, go to the listener together with this fragment, which implements
					// AsyncRequestListener.
					String name = mUserNameView.getText().toString().trim();
					String surname = mUserSurnameView.getText().toString().trim();
					
					if (mRegistrationListener != null) {
						mRegistrationListener.getAlternativeEmails(RegistrationStep1Fragment.this, name, surname, mDayOfMonth, mMonthOfYear, mYear);
					}
				}
				
			}
		};
		
		mUserNameView.setOnFocusChangeListener(focusListener);
		mUserSurnameView.setOnFocusChangeListener(focusListener);
		mBirthDateView.setOnFocusChangeListener(focusListener);
		
		mGenderCaption = (TextView) view.findViewById(R.id.user_sex);
		mGenderFemaleView = (RadioButton) view.findViewById(R.id.rb_sex_female);
		mGenderMaleView = (RadioButton) view.findViewById(R.id.rb_sex_male);
		mGenderViewGroup = (RadioGroup) view.findViewById(R.id.rg_sex);
		mGenderViewGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mGenderCaption.setTextColor(mDefaultCaptionTextColor);
			}
		});
		
		mDomainSpinner = (Spinner) view.findViewById(R.id.domain_spinner);
		mDomainEntries = getResources().getStringArray(R.array.domain_values);
		
		// The selected domain is drawn right-aligned by MyArrayAdapter, while drop-down rows use
		// the standard platform layout.
		MyArrayAdapter<CharSequence> adapter = new MyArrayAdapter<CharSequence>(getActivity(), R.layout.item_spinner, mDomainEntries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mDomainSpinner.setAdapter(adapter);

		mEmailCaption = (TextView) view.findViewById(R.id.user_email);
		mEmailView = (InstantAutoCompleteTextView) view.findViewById(R.id.input_user_email);
		mEmailView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1));
		mEmailView.setOnFocusChangeListener(mDefaultFocusListener);
		mEmailView.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				// A typed '@' means the user is entering a full address, so the domain spinner is
				// hidden; getEmail likewise appends the spinner domain only when the text has no
				// '@'.
				if (sequence.toString().contains(String.valueOf('@'))) {
					if (mDomainSpinner.getVisibility() == View.VISIBLE) {
						mDomainSpinner.setVisibility(View.GONE);
					}					
				} else {
					if (mDomainSpinner.getVisibility() != View.VISIBLE) {
						mDomainSpinner.setVisibility(View.VISIBLE);
					}
				}
			}
			@Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable editable) {}
		});
   		mEmailView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				String item = (String) mEmailView.getAdapter().getItem(position);
				// Suggestions that do not split into exactly two parts, such as an entry with no
				// '@' or with two of them, are ignored and the text is left as the adapter set it.
				String [] emailParts = item.split("@");
				if(emailParts.length != 2) {
					return;
				}
				String domain = "@" + emailParts[1];
				int foundDomainPosition = -1;
				// The loop has no break, so if the same domain appears more than once the last
				// index is chosen.
				for(int i = 0; i < mDomainEntries.length; i++){
					if(domain.equals(mDomainEntries[i])){
						foundDomainPosition = i;
					}
				}
				if(foundDomainPosition != -1){
					mDomainSpinner.setSelection(foundDomainPosition);
					if(Build.VERSION.SDK_INT < 11){
						mEmailView.setFocusable(false);
						mEmailView.setFocusableInTouchMode(false);
					}
					// Only the local part goes into the field; together with the selected spinner
					// entry it rebuilds the full address in getEmail.
					mEmailView.setText(emailParts[0]);
					if(Build.VERSION.SDK_INT < 11){
						mEmailView.setFocusable(true);
						mEmailView.setFocusableInTouchMode(true);
					}
				}
			}
		});
		mEmailView.setThreshold(0);
		mEmailView.setDropDownAnchor(R.id.user_email);
		float dp = getResources().getDisplayMetrics().density;
		// With density 2 and an 8 px offset, this gives 4 * 2 + 8 = 16 px, and the drop-down is
		// shifted left by that much.
		int leftPadding = (int)(4 * dp + getResources().getDimensionPixelOffset(R.dimen.margin_x0_5));
		// With a 720 px screen and a 16 px margin, the width is 720 - 16 = 704 px.
		int width = (int) ((float)(getResources().getDisplayMetrics().widthPixels) - getResources().getDimensionPixelOffset(R.dimen.margin));
		mEmailView.setDropDownHorizontalOffset(-leftPadding);
		mEmailView.setDropDownWidth(width);
		
		mPasswordCaption = (TextView) view.findViewById(R.id.user_password);
		mPasswordView = (EditText) view.findViewById(R.id.input_user_password);
		// Sets the default typeface from the start so the field looks the same as after the
		// show-password checkbox is toggled.
		mPasswordView.setTypeface(Typeface.DEFAULT);
		mPasswordView.setOnFocusChangeListener(mDefaultFocusListener);
        mShowPassword = (CheckBox) view.findViewById(R.id.cb_show_password);
        mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					// Setting a password input type can change the field's typeface, so both
					// branches set the default typeface again after switching.
					mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					mPasswordView.setTypeface(Typeface.DEFAULT);
				} else {
					mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mPasswordView.setTypeface(Typeface.DEFAULT);
				}
				// Keeps the cursor at the end of the text after the input type changes.
				mPasswordView.setSelection(mPasswordView.getText().length());
			}
		});
        
        mRegisterButton = (Button) view.findViewById(R.id.button_register);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
        // Registration stays disabled until the terms checkbox is ticked; a RegInfo argument ticks
        // it and enables the button below.
        mRegisterButton.setEnabled(false);
        
        mAcceptTermsView = (CheckBox) view.findViewById(R.id.cb_terms);
        mAcceptTermsView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				mRegisterButton.setEnabled(isChecked);
			}
		});
        TextView term = (TextView) view.findViewById(R.id.label_terms);
		term.setMovementMethod(LinkMovementMethod.getInstance());
		
		mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);
		mFocusView = view.findViewById(R.id.focus_view);
		mErrorPanel = (LinearLayout) view.findViewById(R.id.error_panel);
		
		mDefaultCaptionTextColor = mUserNameCaption.getTextColors().getDefaultColor();

		// Bundle.getInt returns 0 for a missing key, which leaves the date unset.
		if (savedInstanceState != null) {
			mDayOfMonth = savedInstanceState.getInt(EXTRA_DAY);
			mMonthOfYear = savedInstanceState.getInt(EXTRA_MONTH);
			mYear = savedInstanceState.getInt(EXTRA_YEAR);
		}

		if ( getArguments() != null )
		{
			RegInfo regInfo = getArguments().getParcelable("RegInfo");
			if ( regInfo != null )
			{
				mUserNameView.setText( regInfo.getFirstName() );
				mUserSurnameView.setText( regInfo.getLastName() );
				if (savedInstanceState == null) {
					// RegInfo months are 1-based, so one is subtracted to match the 0-based month
					// onDateSet expects; for example, birthday month 3 is passed as 2 and stored
					// again as 3.
					onDateSet( null, regInfo.getBirthdayYear(), regInfo.getBirthdayMonth()-1, regInfo.getBirthdayDay() );
				} else {
					// After recreation the restored date wins over the argument; mMonthOfYear is
					// already 1-based, so it is turned back into the 0-based form as well.
					onDateSet( null, mYear, mMonthOfYear-1, mDayOfMonth );
				}
				if ( regInfo.isMale() )
				{
					mGenderMaleView.setChecked( true );
				}
				else
				{
					mGenderFemaleView.setChecked( true );
				}
				
				// The spinner starts hidden and is shown only when the login's domain matches an
				// entry; whether it is visible decides whether the field gets the bare login or
				// the full address.
				mDomainSpinner.setVisibility(View.GONE);
				// A login with no '@' or with more than one leaves the spinner hidden, so the full
				// login text is shown unchanged.
				String [] fullLoginParts = regInfo.getFullLogin().split("@");
				if(fullLoginParts.length == 2){
					String domain = "@" + fullLoginParts[1];
					int foundDomainPosition = -1;
					for(int i = 0; i < mDomainEntries.length; i++){
						if(domain.equals(mDomainEntries[i])){
							foundDomainPosition = i;
						}
					}
					if(foundDomainPosition != -1){
						mDomainSpinner.setVisibility(View.VISIBLE);
						mDomainSpinner.setSelection(foundDomainPosition);
					}
				}
				if(mDomainSpinner.getVisibility() == View.VISIBLE) {
					mEmailView.setText( regInfo.getLogin() );
				}
				else {
					mEmailView.setText( regInfo.getFullLogin() );
				}
				
				mPasswordView.setText( regInfo.getPassword() );
				
				mAcceptTermsView.setChecked(true);
				mRegisterButton.setEnabled(true);
			}
		}
		
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_DAY, mDayOfMonth);
		outState.putInt(EXTRA_MONTH, mMonthOfYear);
		outState.putInt(EXTRA_YEAR, mYear);
	}

	private void showDateChooserDialog() {
		// Builds yesterday at midnight as the latest selectable date: HOUR and AM_PM together give
		// 00:00 in the 12-hour fields, then one day is subtracted.
		Calendar c = Calendar.getInstance();
		
		c.set(Calendar.HOUR, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.AM_PM, Calendar.AM);
		c.add(Calendar.DAY_OF_YEAR, -1);
		
		long maxDateInMillis = c.getTimeInMillis();
		
		int startYear = MIN_YEAR;
		long minDateInMillis = getUnixTime(startYear, 0, 1);

		DatePickerDialogFragment.Builder builder = new DatePickerDialogFragment.Builder()
			.setMaxDate(maxDateInMillis)
			.setMinDate(minDateInMillis);
		
		// With no date chosen yet, the picker opens on the latest allowed date, yesterday.
		if (mYear == 0) {
			builder.setDate(maxDateInMillis);
		} else {
			// mMonthOfYear is 1-based, getUnixTime expects a 0-based month
			builder.setDate((getUnixTime(mYear, mMonthOfYear - 1, mDayOfMonth)));
		}

		builder.show(getFragmentManager());
	}

	/**
	 * @param month 0-based month
	 * @return unix time in milliseconds
	 */
	private long getUnixTime(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// Calendar.set with year, month, day, hour, minute and second leaves milliseconds
		// unchanged, so they are cleared first to get an exact midnight in the default time zone.
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(year, month, day, 0, 0, 0);
		return cal.getTimeInMillis();
	}

	private void register() {
		// Every validator runs, so all field errors are collected and shown together rather than
		// stopping at the first.
		List<RegError> errors = validate();
		if(errors.isEmpty()) {
			if(mRegistrationListener != null) {
				String name = mUserNameView.getText().toString().trim();
				String surname = mUserSurnameView.getText().toString().trim();
				
				// The address check is only requested when validation passed and a listener is
				// set; the outcome arrives as a CHECK_EMAIL result in onRequestSuccess.
				mRegistrationListener.checkIsEmailExists(this, getEmail(), name, surname, mDayOfMonth, mMonthOfYear, mYear);
			}
		}
			
		// Called on both paths, including with an empty list when the form is valid.
		setErrors(errors);
	}
	
	private List<RegError> validate() {
		List<RegError> errors = new ArrayList<RegError>();
		
		validateName(errors);
		validateSurname(errors);
		validateBirthday(errors);
		validateGender(errors);
		validateEmail(errors);
		validatePassword(errors);
		
		return errors;
	}

	private void validateName(List<RegError> errors) {
		String name = mUserNameView.getText().toString().trim();
		// Checks run in order and at most one error is added per field; for example, an empty name
		// never reaches the length or character checks.
		if(name.isEmpty()) {
			errors.add(new RegError(RegError.FIELD_FIRST_NAME, R.string.reg_error_required_first_name));
		} else if(name.length() > 40) {
			errors.add(new RegError(RegError.FIELD_FIRST_NAME, R.string.reg_error_name_too_long));
		} else if(name.matches(INVALID_CHARS_NAME_REGEX)) {
			errors.add(new RegError(RegError.FIELD_FIRST_NAME, R.string.reg_error_name_invalid_chars));
		}
	}

	private void validateSurname(List<RegError> errors) {
		String surname = mUserSurnameView.getText().toString().trim();
		if(surname.isEmpty()) {
			errors.add(new RegError(RegError.FIELD_LAST_NAME, R.string.reg_error_required_last_name));
		} else if(surname.length() > 40) {
			errors.add(new RegError(RegError.FIELD_LAST_NAME, R.string.reg_error_surname_too_long));
		} else if(surname.matches(INVALID_CHARS_NAME_REGEX)) {
			errors.add(new RegError(RegError.FIELD_LAST_NAME, R.string.reg_error_surname_invalid_chars));
		}
	}

	private void validateBirthday(List<RegError> errors) {
		// Only the year is tested, since onDateSet always sets all three date fields at once.
		if(mYear == 0) {
			RegError error = new RegError(RegError.FIELD_BIRTHDAY, R.string.reg_error_required_birthday);
			errors.add(error);
		}
	}

	private void validateGender(List<RegError> errors) {
		if(!mGenderMaleView.isChecked() && !mGenderFemaleView.isChecked()) {
			RegError error = new RegError(RegError.FIELD_SEX, R.string.reg_error_required_sex);
			errors.add(error);
		}
	}
	
	private void validateEmail(List<RegError> errors) {
		String email = mEmailView.getText().toString();
		// Only the local part is validated; "ab@x" becomes "ab" and fails the four-character
		// minimum.
		if ( email.contains( "@" ) )
			email = email.substring( 0, email.indexOf( "@" ) );
		
		if(email.isEmpty()) {
			RegError error = new RegError(RegError.FIELD_LOGIN, R.string.reg_error_required_login);
			errors.add(error);
		} else if(email.length() < 4) {
			RegError e = new RegError(RegError.FIELD_LOGIN, R.string.reg_error_login_too_short);
			errors.add(e);
		} else if(email.length() > 31) {
			RegError e = new RegError(RegError.FIELD_LOGIN, R.string.reg_error_login_too_long);
			errors.add(e);
		} else if(!Character.isLetterOrDigit(email.charAt(0)) || !Character.isLetterOrDigit(email.charAt(email.length() - 1))) {
			RegError e = new RegError(RegError.FIELD_LOGIN, R.string.reg_error_login_start_end_symbol);
			errors.add(e);
		} else if(email.contains(" ")) {
			RegError e = new RegError(RegError.FIELD_LOGIN, R.string.reg_error_login_space_char);
			errors.add(e);
		}
	}

	private void validatePassword(List<RegError> errors) {
		
		// Patterns for repeated-block passwords: the first three match one, two or three
		// characters repeated plus one trailing character (e.g. "aaaaab"), the next three a block
		// and one character followed by the block again, and the last three a prefix of one to
		// three characters followed only by the digits 1–3 (e.g. "a12312").
		final String weak_passwords[] = {
			"^(.){1}\\1+.$",
			"^(..){1}\\1+.$",
			"^(...){1}\\1+.$",
			"^(.){1}(.){1}\\1+$",
			"^(..){1}(.){1}\\1+$",
			"^(...){1}(.){1}\\1+$",
			"^(.){1}[1-3]+$",
			"^(..){1}[1-3]+$",
			"^(...){1}[1-3]+$"
		};

		String password = mPasswordView.getText().toString();
		
		// Length must be 6 to 40 characters, inclusive; this is checked before any content rule.
		if(password == null || password.length() < 6 || password.length() > 40) {
			errors.add(new RegError(RegError.FIELD_PASSWORD, R.string.reg_error_password_length));
		} else if(password.matches("[0-9]*")) {
			errors.add(new RegError(RegError.FIELD_PASSWORD, R.string.reg_error_password_only_digits));
		} else if(password.matches(".*[\u0430-\u044f\u0410-\u042f]+.*")) {
			errors.add(new RegError(RegError.FIELD_PASSWORD, R.string.reg_error_password_russian));
		} else if(password.contains(" ")) {
			errors.add(new RegError(RegError.FIELD_PASSWORD, R.string.reg_error_password_whitespace));
		} else {
			// The password must not equal the full address, its local part, or the trimmed first
			// name; emailNameStr is null when the address has no '@', and equals() with null is
			// simply false.
			String email = getEmail();
			String emailNameStr = null;
			if (email.contains("@"))
				emailNameStr = email.split("@")[0];
			String nameSurnameStr = mUserNameView.getText().toString().trim();
			if(password.equals(email) || password.equals(emailNameStr) || password.equals(nameSurnameStr)) {
				errors.add(new RegError(RegError.FIELD_PASSWORD, R.string.reg_error_password_as_username));
			} else {
				// digits separated by dots are always weak
				boolean isWeak = password.replace(".", "").matches("[0-9]+");
				// Runs the built-in weak patterns first and the resource list only if none
				// matched; each resource entry is used as a full-match regex, not as a literal
				// string.
				if(!isWeak) {
					for(String regex : weak_passwords)
						if(password.matches(regex)) {
							isWeak = true;
							break;
						}
				}
				if(!isWeak) {
					String[] value = getResources().getStringArray(R.array.weak_passwords);
					for(String s : value) {
						if(password.matches(s)) {
							isWeak = true;
							break;
						}
					}
				}
				
				// The invalid-character test is reached only for passwords that are not weak, so
				// each password gets at most one error.
				if(isWeak) {
					errors.add(new RegError(RegError.FIELD_PASSWORD, R.string.reg_error_password_weak));
				} else if(password.matches(INVALID_CHARS_PASSWORD_REGEX)) {
					errors.add(new RegError(RegError.FIELD_PASSWORD, R.string.reg_error_password_invalid_chars));
				}
			}
		}
	}
	
	private String getEmail(){
		String email = mEmailView.getText().toString().trim();
		if(!TextUtils.isEmpty(email) && !email.contains(String.valueOf('@'))){
			email += (String) mDomainSpinner.getSelectedItem();
		}
		return email;
	}
	
	@Override
	protected void clearErrors() {
		
		// Every caption, including gender and birth date, is reset to the colour read from the
		// name caption in onCreateView before the base class clears its own error state.
		TextView [] captions = new TextView[] {
			mUserNameCaption, 
			mUserSurnameCaption, 
			mBirthDateCaption, 
			mEmailCaption, 
			mPasswordCaption,
			mGenderCaption
		};
		
		for (TextView textView : captions) {
			textView.setTextColor(mDefaultCaptionTextColor);			
		}
		
		super.clearErrors();
	}
			
	@Override
	protected TextView getCaptionViewByCode(int code) {
		TextView caption = null;
		
		// Unknown codes return null.
		switch (code) {
		case RegError.FIELD_FIRST_NAME:
			caption = mUserNameCaption;
			break;
		case RegError.FIELD_LAST_NAME:
			caption = mUserSurnameCaption;
			break;
		case RegError.FIELD_BIRTHDAY:
			caption = mBirthDateCaption;
			break;
		case RegError.FIELD_LOGIN:
			caption = mEmailCaption;
			break;
		case RegError.FIELD_PASSWORD:
			caption = mPasswordCaption;
			break;
		case RegError.FIELD_SEX:
			caption = mGenderCaption;
			break;
		}
		
		return caption;
	}
	
	@Override
	protected TextView getCaptionByInputView(View view) {
		// The birth date view is not mapped and yields null, which the shared focus listener
		// checks for.
		TextView captionView = null;

		if (view == mUserNameView) {
			captionView = mUserNameCaption;
		} else if (view == mUserSurnameView) {
			captionView = mUserSurnameCaption;
		} else if (view == mEmailView) {
			captionView = mEmailCaption;
		} else if (view == mPasswordView) {
			captionView = mPasswordCaption;
		}
		
		return captionView;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		mYear = year;
		// The picker's 0-based month is stored 1-based, so March arrives as 2 and is kept as 3.
		mMonthOfYear = monthOfYear + 1;
		mDayOfMonth = dayOfMonth;
		
		Calendar cal = Calendar.getInstance();
		// clear() resets the time fields so only the date is formatted.
		cal.clear();
		cal.set(year, monthOfYear, dayOfMonth);
		
		// Formats with the device's default locale, e.g. "05 March 1990" in English.
		DateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
		String date = dateFormat.format(new Date(cal.getTimeInMillis()));
		mBirthDateView.setText(date);
	}

	@Override
	public void onRequestFailure(RequestType reqType, Exception result, TreeMap<String, String> parseErrors) {
		// Failures are only printed to standard error; the form shows nothing.
		System.err.println("result " + result);
	}

	@Override
	public void onRequestSuccess(RequestType reqType, Object result, TreeMap<String, String> parseErrors) {
		switch (reqType) {
		case GET_ALTERATIVE_EMAILS:
			updateEmailAutoComplete((ArrayList<String>) result);
			break;
		case CHECK_EMAIL:
			// A null result is treated as an invalid address rather than as a failed request.
			if(result != null){
			    Pair<Boolean, ArrayList<String>> checkResult = (Pair<Boolean, ArrayList<String>>) result;
				// server says: email exists
				if(checkResult.first == Boolean.TRUE) {
					// When the address is taken, any alternatives the server returned replace the
					// suggestion list.
					setError(R.string.error_email_exists, RegError.FIELD_LOGIN);
					if(checkResult.second != null) {
						updateEmailAutoComplete(checkResult.second);
					}
				} else {
					// Past validation, getEmail always contains '@', so both substrings below are
					// well defined.
					clearErrors();
					if(mRegistrationListener != null) {
						RegInfo regInfo = new RegInfo();
						regInfo.setFirstName(mUserNameView.getText().toString().trim());
						regInfo.setLastName(mUserSurnameView.getText().toString().trim());
						regInfo.setBirthdayDay(mDayOfMonth);
						regInfo.setBirthdayMonth(mMonthOfYear);
						regInfo.setBirthdayYear(mYear);
						String email = getEmail();
						regInfo.setLogin(email.substring(0, email.indexOf('@')));
						// Drops the '@' in front of the domain.
						regInfo.setDomain(email.substring(email.indexOf('@') + 1));
						regInfo.setPassword(mPasswordView.getText().toString().trim());
						// Gender is stored as male unless female is checked; validation has
						// already ensured one of the two is selected.
						regInfo.setMale(!mGenderFemaleView.isChecked());
						mRegistrationListener.stepComplete(regInfo);
					}
				}
			} else {
				setError(R.string.error_email_incorrect, RegError.FIELD_LOGIN);
			}
			break;
		default:
			break;
		}
	}
	
	private void updateEmailAutoComplete(ArrayList<String> alterativeEmails) {
		@SuppressWarnings("unchecked")
		ArrayAdapter<String> a = (ArrayAdapter<String>)mEmailView.getAdapter();
		// Old suggestions are always dropped; a null list leaves the drop-down empty.
		a.clear();
		if(alterativeEmails != null) {
			// ArrayAdapter.addAll exists only from API level 11, so older devices add the items
			// one by one.
			if(Build.VERSION.SDK_INT < 11){
				for(String s : alterativeEmails){
					a.add(s);
				}
			}else{
				a.addAll(alterativeEmails);
			}
		}
	}

	@Override
	public void onDataObtainedFromCache(RequestType reqType, Object result, TreeMap<String, String> parseErrors) {
		
	}

	/**
	 * Adapter for the domain spinner that right-aligns and vertically centres the selected value,
	 * while drop-down rows keep their layout's own gravity.
	 */
	public class MyArrayAdapter<T> extends ArrayAdapter<T> implements SpinnerAdapter{

		public MyArrayAdapter(Context context, int textViewResourceId,
				T[] objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public TextView getView(int position, View convertView, ViewGroup parent) {
			TextView tv = setParams(position, convertView, parent);
			tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			return tv;
		}
		
		@Override
		public TextView getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return setParams(position, convertView, parent);
		}
		
		private TextView setParams(int position, View convertView,ViewGroup parent){
			// The row layout's root must be a TextView; otherwise this cast throws a
			// ClassCastException.
			TextView tv = (TextView) super.getView(position, convertView, parent);
			return tv;
		}
	}
}
