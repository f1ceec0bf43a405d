/*
 * Runs the sign-in screen: a choice screen of option buttons that gives way to a login form, a
 * shooting-star animation that repeats while the screen is resumed, and the sign-in calls to
 * MyWorldServerManager. Credentials flow from the two text fields through checkInputData into
 * mLogin and mPass, get a domain from the spinner through addDomainToLogin, and go to the server
 * manager while a non-cancelable full-screen dialog is shown. The server replies through
 * onAuthRequestSuccess or onAuthRequestFailure; a second-step challenge sends the user to
 * SecStepAuthActivity, and its token comes back through onActivityResult into continueAuthorize.
 * Registration and unregistered sign-in are child activities whose results come back through
 * onActivityResult. Keyboard visibility is inferred from layout height in onGlobalLayout and
 * drives which buttons show and whether a quick tap hides the keyboard.
 */
package ru.pelraro.my.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.MyWorldResponseError;

import java.util.ArrayList;

import org.apache.http.client.HttpResponseException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.activity.RegistrationActivity;
import ru.pelraro.my.activity.SecStepAuthActivity;
import ru.pelraro.my.activity.WelcomeActivity;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.fragment.dialog.FullScreenDialogFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.AuthorizationInfo;
import ru.pelraro.my.remote.request.AuthorizationTask;
import ru.pelraro.my.util.DeviceMetrics;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UIUtils;
import ru.pelraro.my.util.UrlUtils;
import ru.pelraro.my.util.Utils;
import ru.pelraro.my.util.exception.MrimDisabledException;
import ru.pelraro.my.util.exception.TwoPhaseAuthEnableException;
import ru.pelraro.my.util.exception.UserSuspendedException;

/**
 * Acts as its own click listener, server-callback listener, layout listener and alert-dialog
 * button listener, so every callback shares the fields below.
 */
public class AuthorizationFragment extends BaseFragment implements View.OnClickListener, AuthorizationTask.AuthorizationTaskListener, ViewTreeObserver.OnGlobalLayoutListener, AlertDialogFragment.AlertDialogFragmentClickListener {

    private static final String TAG_PROGRESS_DIALOG = "progress_dialog";
    private static final int FADEOUT_DURATION = 500;
    private static final int SHOOTING_DELAY = 3000;
    private static final int SHOOTING_DURATION = 4000;
    /**
     * Longest press, in milliseconds, that dispatchTouchEvent still treats as a tap that may hide
     * the keyboard.
     */
    private static final long TAP_TIME_VALUE = 200;
    private static final String STATE_SHOW_LOGIN_FORM = "show_login_form";
    private static final String STATE_LOGIN = "login";
    private static final String STATE_PASSWORD = "password";
    private static final String URL_FORGOT_PASS = "https://touch.pelraro.ru/passremind";

    private RelativeLayout mMainLayout;
    private EditText mPasswordView;
    private Button mLoginButton;
    private Button mRegisterButton;
    private Button mLoginUnregButton;
    private CharSequence[] mDomainEntries;
    private TextView mForgotPassView;
    private View mLoginContainer;
    private ArrayList<String> mPrevLogins;
    private View mOptionButtonsContainer;
    /**
     * Set only by onGlobalLayout; it makes onKeyboardAppeared and onKeyboardDisappeared run once
     * per change, not on every layout pass.
     */
    private boolean mIsKeyboardShown = false;
    private ImageView mAuthImage;
    private AutoCompleteTextView mLoginView;
    private Spinner mDomainSpinner;
    private TextView textPolicy;

    private static final int DIALOG_MRIM = 1;

    private ErrorHandler mErrorHandler;
    private boolean mIsRegistrationComplete;

    /**
     * Trimmed login and password as last read by checkInputData; they are kept in saved state so
     * continueAuthorize can still send them after the fragment is recreated during the second
     * step.
     */
    private String mLogin;
    private String mPass;
    private View mShootingStar;
    private int screenWidth;
    private int screenHeight;
    /**
     * Set in onPause and cleared in onResume; shootStar returns at once while it is set.
     */
    private boolean isAnimationStopped;
    private DialogFragment mDialog;
    /**
     * Time of the last ACTION_DOWN, from SystemClock.elapsedRealtime, recorded only while the
     * keyboard is shown.
     */
    private long mMotionEventTime;
    /**
     * Counter that tags each shooting-star chain; onResume bumps it so a delayed callback left
     * from an earlier chain sees a different value and does not start a second chain.
     */
    private int mStarGeneration;

    /**
     * Read from the "disable_unreg" argument; it keeps the unregistered-login button gone,
     * including after the keyboard hides.
     */
    private boolean mDisableUnreg;

    /**
     * Spinner adapter that right-aligns the text of the selected domain, while drop-down rows keep
     * the layout's own gravity.
     */
    public class MyArrayAdapter<T> extends ArrayAdapter<T> implements SpinnerAdapter {

        public MyArrayAdapter(Context context, int textViewResourceId, T[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView tv = setParams(position, convertView, parent);
            tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            return tv;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            return setParams(position, convertView, parent);
        }

        /**
         * Both views come from ArrayAdapter.getView, so drop-down rows are inflated from the same
         * item layout given to the constructor.
         */
        private TextView setParams(int position, View convertView, ViewGroup parent) {
            return (TextView)super.getView(position, convertView, parent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // False when there are no arguments or the key is absent.
        mDisableUnreg = getArguments() != null && getArguments().getBoolean("disable_unreg");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_auth, container, false);

        mMainLayout = (RelativeLayout)v.findViewById(R.id.auth_main_layout);
        // Feeds onGlobalLayout on every layout pass, which is how keyboard show and hide are
        // detected.
        mMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mAuthImage = (ImageView)v.findViewById(R.id.auth_image);
        mPasswordView = (EditText)v.findViewById(R.id.password_value);
        mLoginButton = (Button)v.findViewById(R.id.btn_login);
        mDomainSpinner = (Spinner)v.findViewById(R.id.domain_spinner);
        Button mailRuButton = (Button)v.findViewById(R.id.btn_mail_ru_login);
        mDomainEntries = getResources().getStringArray(R.array.domain_values);

        ArrayAdapter spinnerArrayAdapter = new MyArrayAdapter<CharSequence>(getActivity(), R.layout.item_spinner, mDomainEntries);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDomainSpinner.setAdapter(spinnerArrayAdapter);

        mailRuButton.setOnClickListener(this);
        mLoginButton.setOnClickListener(this);

        mRegisterButton = (Button) v.findViewById(R.id.btn_register);
        mRegisterButton.setOnClickListener(this);
        mLoginUnregButton = (Button) v.findViewById(R.id.btn_login_unreg);
        mLoginUnregButton.setOnClickListener(this);
        mLoginUnregButton.setVisibility(mDisableUnreg ? View.GONE : View.VISIBLE);
        mForgotPassView = (TextView) v.findViewById(R.id.forgot_pass_view);
        mForgotPassView.setOnClickListener(this);
        mLoginContainer = v.findViewById(R.id.login_container);
        mOptionButtonsContainer = v.findViewById(R.id.option_button_container);
        mShootingStar = v.findViewById(R.id.shooting_star);
        textPolicy = (TextView) v.findViewById(R.id.text_policy);

        mLoginView = (AutoCompleteTextView)v.findViewById(R.id.login_value);
        // Any '@' in the login means the user typed a full address, so the domain spinner is
        // hidden; addDomainToLogin applies the same test and then appends nothing.
        mLoginView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(String.valueOf('@'))) {
                    if (mDomainSpinner.getVisibility() == View.VISIBLE) {
                        mDomainSpinner.setVisibility(View.GONE);
                    }
                } else {
                    if (mDomainSpinner.getVisibility() != View.VISIBLE) {
                        mDomainSpinner.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // A chosen suggestion such as "name@domain" splits into "name" and "domain"; if a spinner
        // entry equals "@domain" it is selected, the field keeps only "name" and focus moves to
        // the password. Text without exactly one '@', or with a domain not in the list, is left as
        // the autocomplete put it.
        mLoginView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String[] parts = ((String)mLoginView.getAdapter().getItem(position)).split("@");
                if (parts.length != 2) {
                    return;
                }

                String domain = "@" + parts[1];
                int selection = -1;
                // The loop does not break, so if entries repeat the last match wins.
                for (int i = 0; i < mDomainEntries.length; ++i) {
                    if (domain.equals(mDomainEntries[i])) {
                        selection = i;
                    }
                }

                if (selection != -1) {
                    mDomainSpinner.setSelection(selection);
                    mLoginView.setText(parts[0]);
                    mPasswordView.requestFocus();
                }
            }
        });

        // The adapter is set only when stored logins exist; onAuthRequestSuccess later creates the
        // list when it is null.
        mPrevLogins = PrefUtils.getPreviousAuthLogins();
        if (mPrevLogins != null) {
            mLoginView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mPrevLogins));
        }
        // The IME action runs the input check itself, so authorize is called with false to skip
        // checking twice; it returns true to consume the action when a field is empty.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (checkInputData()) {
                    authorize(false);
                    return false;
                } else {
                    return true;
                }
            }
        });
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
        Intent intent = getActivity().getIntent();
        // Intent extras pre-fill the fields only on first creation; on recreation the values last
        // read by checkInputData come back instead.
        if (savedInstanceState == null) {
            if (intent.hasExtra("auth_login")) {
                mLoginView.setText(intent.getStringExtra("auth_login"));
                mPasswordView.setText(intent.getStringExtra("auth_passwd"));
            }
        } else {
            mLogin = savedInstanceState.getString(STATE_LOGIN);
            mPass = savedInstanceState.getString(STATE_PASSWORD);
        }

        textPolicy.setText(buildPrivacyPolicyText());
        // Without LinkMovementMethod the clickable spans built in buildPrivacyPolicyText would not
        // respond to taps.
        textPolicy.setMovementMethod(LinkMovementMethod.getInstance());


        // A saved visibility flag takes precedence over the intent extra, so a form the user
        // closed stays closed after recreation even if the intent asked to show it.
        boolean showForm = intent.getBooleanExtra(STATE_SHOW_LOGIN_FORM, false);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_SHOW_LOGIN_FORM)) {
            showForm = savedInstanceState.getBoolean(STATE_SHOW_LOGIN_FORM);
            if (showForm) {
                showLoginForm();
            }
        } else if (showForm) {
            showLoginForm();
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written for the form when the view was never created, so onCreateView falls
        // back to the intent extra.
        if (mLoginContainer != null) {
            boolean showForm = mLoginContainer.getVisibility() == View.VISIBLE;
            outState.putBoolean(STATE_SHOW_LOGIN_FORM, showForm);
        }
        outState.putString(STATE_LOGIN, mLogin);
        outState.putString(STATE_PASSWORD, mPass);
    }

    /**
     * Formats the first policy string with the policy term inside it and makes the first
     * occurrence of that term a link to the privacy-policy URL, then appends a newline, the "and"
     * string, a space and the third string, whose whole length becomes a link to the license URL.
     */
    private SpannableStringBuilder buildPrivacyPolicyText() {
        final String term = getString(R.string.login_privacy_policy_2);
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(
                getString(R.string.login_privacy_policy_1, term));
        int start = ssBuilder.toString().indexOf(term);
        ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
                startActivity(intent);
            }
        };
        ssBuilder.setSpan(
                clickableSpanPrivacy,
                start,
                start + term.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        ClickableSpan licenseSpanPrivacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.login_license_agreement_url)));
                startActivity(intent);
            }
        };
        ssBuilder.append("\n");
        ssBuilder.append(getString(R.string.login_privacy_policy_and));
        ssBuilder.append(' ');
        int start2 = ssBuilder.length();
        ssBuilder.append(getString(R.string.login_privacy_policy_3));
        ssBuilder.setSpan(
                licenseSpanPrivacy,
                start2,
                ssBuilder.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return ssBuilder;
    }

    /**
     * Flies the star once across the screen from a random start; with a 2000 by 1000 visible
     * frame, travelY is 1500, travelX is 500 and startX falls between -500 and 1500. A start right
     * of 500 picks an angle of 120 to 150 degrees, whose negative tangent sends it left, otherwise
     * 30 to 60 degrees sends it right. At 45 degrees, travel is 1530, tan is 1 and the star moves
     * 1530 px across while falling from -30 to 1500.
     */
    public void shootStar() {
        if (isAnimationStopped) {
            return;
        }

        // Uses the frame size measured in onStart, which runs before onResume starts the chain.
        int travelY = (int)((float)screenHeight * 0.75F);
        int travelX = screenWidth / 2;

        int startX = Utils.randInt(-travelX, screenWidth + travelX);
        int angle;

        if (startX > travelX) {
            angle = Utils.randInt(120, 150);
        } else {
            angle = Utils.randInt(30, 60);
        }

        int travel = travelY + 30;
        double tg = Math.tan(Math.toRadians(angle));
        double dX = travel / tg;

        // One random value from 0.40 to 1.00 sets both opacity and scale, so fainter stars are
        // also smaller.
        float alpha = Utils.randInt(40, 100) / 100f;
        final int generation = mStarGeneration;

        AnimatorSet as = new AnimatorSet();

        as.playTogether(
                ObjectAnimator.ofFloat(mShootingStar, "alpha", alpha, alpha),
                ObjectAnimator.ofFloat(mShootingStar, "scaleX", alpha, alpha), // Scale
                ObjectAnimator.ofFloat(mShootingStar, "scaleY", alpha, alpha), // Scale
                ObjectAnimator.ofFloat(mShootingStar, "rotation", angle, angle), // Rotation
                ObjectAnimator.ofFloat(mShootingStar, "translationX", startX, (int)(startX + dX)), // Translation X
                ObjectAnimator.ofFloat(mShootingStar, "translationY", -30, travelY) // Translation Y
        );

        as.setInterpolator(new AccelerateInterpolator(0.75f)); //accelerating from zero velocity
        as.setDuration(SHOOTING_DURATION).start();

        as.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart( final Animator arg0) {
            }

            @Override
            public void onAnimationRepeat( final Animator arg0) {
            }

            @Override
            public void onAnimationEnd( final Animator arg0) {
                // Each flight schedules the next one SHOOTING_DELAY (3000 ms) after it ends, so
                // one cycle takes about 7000 ms. The chain stops through the isAnimationStopped
                // check at the top of shootStar, or when a later resume starts a newer chain, so a
                // flight already under way still finishes after onPause.
                mShootingStar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == mStarGeneration) {
                            shootStar();
                        }
                    }
                }, SHOOTING_DELAY);
            }

            @Override
            public void onAnimationCancel( final Animator arg0) {
            }
        });

        // The separate fade runs in the last 500 ms of the 4000 ms flight, from 3500 ms to 4000
        // ms, taking alpha to zero.
        int fadeOutStartTime = SHOOTING_DURATION - FADEOUT_DURATION;
        ValueAnimator fadeOutAnimator = ObjectAnimator.ofFloat(mShootingStar, "alpha", alpha, 0f);
        fadeOutAnimator.setDuration(FADEOUT_DURATION);
        fadeOutAnimator.setStartDelay(fadeOutStartTime);
        fadeOutAnimator.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set by a registration result, which arrives before onResume, so sign-in
        // starts with the fields onActivityResult just filled.
        if (mIsRegistrationComplete) {
            mIsRegistrationComplete = false;
            authorize();
        }

        isAnimationStopped = false;
        // For example, if a callback from chain 3 is still pending when the screen resumes, the
        // counter becomes 4, that callback skips shootStar and only the new chain runs.
        mStarGeneration++;
        shootStar();
    }
    @Override
    public void onPause() {
        super.onPause();
        isAnimationStopped = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A user already signed in and not in the second step leaves this screen right away.
        if (PrefUtils.isAuthorized() && !PrefUtils.isInSecStep()) {
            onAuthorized();
        }

        Rect dm = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(dm);

        // Visible frame size, excluding the status bar and any window decor, for shootStar.
        screenWidth = dm.right - dm.left;
        screenHeight = dm.bottom - dm.top;
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onGlobalLayout() {
        // The root view minus the layout's height is what the window lost, mostly to the keyboard;
        // on a 1920 by 1080 display the threshold is 1920 / 4 = 480, so only a difference above
        // 480 px counts as a keyboard.
        int heightDiff = mMainLayout.getRootView().getHeight() - mMainLayout.getHeight();

        int keyboardHeight = Math.max(DeviceMetrics.displayHeight, DeviceMetrics.displayWidth) / 4;
        if (heightDiff > keyboardHeight) {
            if (!mIsKeyboardShown) {
                mIsKeyboardShown = true;
                onKeyboardAppeared();
            }
        } else {
            if (mIsKeyboardShown) {
                mIsKeyboardShown = false;
                onKeyboardDisappeared();
            }
        }
    }

    /**
     * Frees room for the form while typing; onKeyboardDisappeared restores the same views.
     */
    private void onKeyboardAppeared() {
        mRegisterButton.setVisibility(View.GONE);
        mAuthImage.setVisibility(View.GONE);
        mLoginUnregButton.setVisibility(View.GONE);
    }

    private void onKeyboardDisappeared() {
        mRegisterButton.setVisibility(View.VISIBLE);
        mAuthImage.setVisibility(View.VISIBLE);
        mLoginUnregButton.setVisibility(mDisableUnreg ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                authorize();
                break;

            case R.id.btn_register:
                // Request code 257 matches the registration branch in onActivityResult.
                startActivityForResult(new Intent(getActivity(), RegistrationActivity.class), 257);
                break;

            case R.id.btn_login_unreg:
                // The unregistered mode is set before WelcomeActivity starts and set again when
                // request code 200 returns OK.
                PrefUtils.setUnreg(true);
                startActivityForResult(new Intent(getActivity(), WelcomeActivity.class), 200);
                break;

            case R.id.btn_mail_ru_login:
                showLoginForm();
                break;

            case R.id.forgot_pass_view:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_FORGOT_PASS)));
                break;
            default:
                break;
        }
    }

    private void showLoginForm() {
        mOptionButtonsContainer.setVisibility(View.INVISIBLE);
        mLoginContainer.setVisibility(View.VISIBLE);
        UIUtils.showKeyboard(mLoginView);
    }

    private void authorize() {
        authorize(true);
    }

    /**
     * With checkInputData false the fields are not read again, so mLogin and mPass must already
     * hold current values. The progress dialog cannot be cancelled by the user and is closed by
     * onAuthRequestSuccess or onAuthRequestFailure.
     */
    private void authorize(boolean checkInputData) {
        if (!checkInputData || checkInputData()) {
            MyWorldServerManager.getInstance().authorize(this, addDomainToLogin(mLogin), mPass);
            mDialog = new FullScreenDialogFragment();
            mDialog.setCancelable(false);
            mDialog.show(getFragmentManager(), TAG_PROGRESS_DIALOG);
        }
    }

    /**
     * Sends the second-step token with the login and password kept from the first attempt; with
     * either missing it does nothing and shows no dialog.
     */
    private void continueAuthorize(String secStepAuthToken) {
        if (mLogin != null && mPass != null) {
            MyWorldServerManager.getInstance().continueAuthorize(this, addDomainToLogin(mLogin), mPass, secStepAuthToken);
            mDialog = new FullScreenDialogFragment();
            mDialog.setCancelable(false);
            mDialog.show(getFragmentManager(), TAG_PROGRESS_DIALOG);
        }
    }

    /**
     * Checking input data.
     * @return true if login and password are both filled in, and false otherwise
     */
    private boolean checkInputData()
    {
        // Besides validating, this stores the trimmed values in mLogin and mPass, which authorize
        // and onSaveInstanceState then use; a field of only spaces counts as empty.
        mLogin = mLoginView.getText().toString().trim();
        mPass = mPasswordView.getText().toString().trim();
        boolean problem = TextUtils.isEmpty(mLogin) || TextUtils.isEmpty(mPass);

        if (problem) {
            Toast.makeText(getActivity(), R.string.check_filds_completion, Toast.LENGTH_SHORT).show();
        }

        return !problem;
    }

    private String addDomainToLogin(String login) {
        if (TextUtils.isEmpty(login) || login.contains(String.valueOf('@'))) {
            return login;
        } else {
            return login + (String)mDomainSpinner.getSelectedItem();
        }
    }

    /**
     * Handles the three child screens started here: 200 is the unregistered welcome flow, 257
     * registration and 261 the second sign-in step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 200:
                if (resultCode == Activity.RESULT_OK) {
                    PrefUtils.setUnreg(true);
                    startNextActivity();
                    getActivity().finish();
                }
                break;
            case 257:
                if (resultCode == Activity.RESULT_OK) {
                    String login = data.getStringExtra("auth_login");
                    String passwd = data.getStringExtra("auth_passwd");

                    // Sign-in is not started here but flagged for onResume, and only when
                    // registration returned both a login and a password.
                    if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(passwd)) {
                        mLoginView.setText(login);
                        mPasswordView.setText(passwd);

                        mIsRegistrationComplete = true;
                        logSystemAppRegistrationEvent(login);
                    }
                }
                break;
            case 261:
                if (resultCode == Activity.RESULT_OK) {
                    SecStepWebFragment.SecStepResult secStepResult =
                            (SecStepWebFragment.SecStepResult) data.getSerializableExtra("sec_step_result");
                    // SUCCESS resumes sign-in with the returned token; FAIL or ERROR clears stored
                    // sign-in data and shows a generic server error.
                    switch (secStepResult) {
                        case SUCCESS:
                            continueAuthorize(data.getStringExtra("token"));
                            break;
                        case FAIL:
                        case ERROR:
                            PrefUtils.clearAuthorizationInfo();
                            new AlertDialogFragment.Builder().setMessage(R.string.unknown_server_error).setPositiveButton(R.string.ok).show(this);
                    }
                } else {
                    PrefUtils.clearAuthorizationInfo();
                }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void logSystemAppRegistrationEvent(String login) {
    }

    /**
     * Stores the domain-qualified login in the saved list, skipping duplicates, before leaving the
     * screen. A null result leaves the user here with only the progress dialog closed.
     */
    @Override
    public void onAuthRequestSuccess(AuthorizationInfo authInfo) {
        if (authInfo != null) {
            String login = addDomainToLogin(mLoginView.getText().toString().trim());
            if (mPrevLogins == null) {
                mPrevLogins = new ArrayList<String>();
            }
            if (!mPrevLogins.contains(login)) {
                mPrevLogins.add(login);
            }
            PrefUtils.savePreviousLogins(mPrevLogins);
            onAuthorized();
        }
        mDialog.dismiss();
    }

    /**
     * A caller that started this screen for a result gets RESULT_OK; otherwise the main screen
     * starts. The hosting activity finishes either way.
     */
    private void onAuthorized() {
        if (getActivity().getIntent() != null && getActivity().getIntent().getBooleanExtra("started_for_result", false)) {
            getActivity().setResult(Activity.RESULT_OK);
        } else {
            startNextActivity();
        }
        getActivity().finish();
    }

    private void startNextActivity() {
        // The incoming intent's data is forwarded to MainActivity with the "ru.pelraro.my.FEED"
        // action.
        startActivity(new Intent(
                "ru.pelraro.my.FEED", getActivity().getIntent().getData(), getActivity(), MainActivity.class));
    }

    /**
     * Maps each failure to a message: HTTP 400 or 401 means wrong credentials, the banned status
     * shows the suspension text, and other codes go to the shared error handler. HTTP,
     * disabled-service and suspension errors also reset the client cookies. A two-step error opens
     * the second-step screen only when a continue URL is stored and the second-step flag is set.
     */
    @Override
    public void onAuthRequestFailure(Exception ex) {
        mDialog.dismiss();
        String login = addDomainToLogin(mLoginView.getText().toString().trim());

        if (ex instanceof HttpResponseException) {
            switch (((HttpResponseException)ex).getStatusCode()) {
                case 400:
                case 401: {
                    new AlertDialogFragment.Builder()
                            .setMessage(R.string.invalid_credentials_message)
                            .setPositiveButton(R.string.ok)
                            .show(this);
                    break;
                }

                case MyWorldResponseError.USER_IS_BANNED:
                    new AlertDialogFragment.Builder()
                            .setMessage(R.string.auth_account_suspended)
                            .setPositiveButton(R.string.ok)
                            .show(this);
                    break;

                default:
                    mErrorHandler.handleError(ex);
                    break;
            }

            MyWorldServerManager.getInstance().resetClientCookies();
        } else if (ex instanceof MrimDisabledException) {
            String message = getString(R.string.auth_mrim_disabled, login);
            // The dialog carries DIALOG_MRIM so onDialogButtonClick can tell its positive button
            // from other dialogs'.
            new AlertDialogFragment.Builder().setId(DIALOG_MRIM).setMessage(message).setPositiveButton(R.string.auth_deblock_account).setNegativeButton(R.string.cancel).show(this);
            MyWorldServerManager.getInstance().resetClientCookies();
        } else if (ex instanceof UserSuspendedException) {
            String message = getString(R.string.auth_account_suspended, login);
            new AlertDialogFragment.Builder().setMessage(message).setPositiveButton(R.string.ok).show(this);
            MyWorldServerManager.getInstance().resetClientCookies();
        } else if (ex instanceof TwoPhaseAuthEnableException) {
            if (PrefUtils.getSecStepContinueUrl() != null && PrefUtils.isInSecStep()) {
                Intent intent = new Intent(getActivity(), SecStepAuthActivity.class).
                        putExtra("initial_url", PrefUtils.getSecStepContinueUrl());
                // The result comes back as request code 261 and, on success, calls
                // continueAuthorize.
                startActivityForResult(intent, 261);
            } else {
                mErrorHandler.handleError(ex);
            }
        } else {
            mErrorHandler.handleError(ex);
        }
    }

    /**
     * Acts only while the keyboard is shown: a press released within 200 ms outside the login
     * field, password field, domain spinner and login button hides the keyboard, while longer
     * presses leave it open.
     */
    public void dispatchTouchEvent(MotionEvent ev) {
        if (mIsKeyboardShown) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mMotionEventTime = SystemClock.elapsedRealtime();
                    break;

                case MotionEvent.ACTION_UP:
                    if (SystemClock.elapsedRealtime() - mMotionEventTime <= TAP_TIME_VALUE) {
                        boolean hide = true;
                        View[] contentViews = { mLoginView, mPasswordView, mDomainSpinner, mLoginButton };
                        for (View v : contentViews) {
                            if (isPointInsideView(ev.getRawX(), ev.getRawY(), v)) {
                                hide = false;
                                break;
                            }
                        }

                        if (hide) {
                            UIUtils.hideKeyboard(getActivity());
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Compares raw screen coordinates with the view's on-screen bounds; points on an edge count as
     * outside.
     */
    private boolean isPointInsideView(float x, float y, View v) {

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        return !((x <= viewX || x >= viewX + v.getWidth()) || (y <= viewY || y >= viewY + v.getHeight()));
    }

    /**
     * Reverses showLoginForm; it returns true when it closed the form and false when the form was
     * already hidden.
     */
    public boolean hideLoginContainer() {
        if (mLoginContainer.getVisibility() == View.VISIBLE) {
            mLoginContainer.setVisibility(View.INVISIBLE);
            mOptionButtonsContainer.setVisibility(View.VISIBLE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the positive button of the disabled-service dialog acts: it calls
     * MainMenuActivity.quit(false) and opens the stored redirect URL in a browser with the
     * domain-qualified login URL-encoded in the query.
     */
    @Override
    public void onDialogButtonClick(int id, int button) {
        if (id == DIALOG_MRIM && button == DialogInterface.BUTTON_POSITIVE) {
            MainMenuActivity.quit(false);
            String login = addDomainToLogin(mLoginView.getText().toString().trim());
            String url = PrefUtils.getMrimDisabledRedirectUrl() + "?type=method&email=" + UrlUtils.urlEncode(login);
            startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        }
    }
}
