/*
 * Runs the phone stage of registration as a small state machine. The first submit sends the digits
 * from the phone field to signup. A successful signup response chains a request to send an SMS
 * code, after which the code row appears and the next submit confirms that code.
 * mLastSuccessfulStep picks which request submit issues and only advances inside server callbacks.
 * After confirmation the fragment either hands login and password back to the calling activity or,
 * when opened with "from_unreg", authorizes, remembers the login, subscribes to saved categories
 * if any, and opens MainActivity.
 */
package ru.pelraro.my.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.RegistrationActivity;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.AuthorizationInfo;
import ru.pelraro.my.remote.model.RegInfo;
import ru.pelraro.my.remote.registration.RegError;
import ru.pelraro.my.remote.registration.RegResponse;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AuthorizationTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.PrefUtils;

/**
 * Acts as the listener for both generic request callbacks and authorization callbacks, passing
 * itself to every request it starts.
 */
public class RegistrationStep2Fragment extends RegistrationStepFragment implements AsyncRequestListener, AuthorizationTask.AuthorizationTaskListener {

    //fields for states
    private TextView mTelephoneCaption;
    private EditText mTelephoneView;
    private TextView mCodeCaption;
    private EditText mCodeView;
    private View mCodeRowView;
    private Button mSubmitButton;

    private ErrorHandler mErrorHandler;
    static final String EXTRA_LAST_STEP = "lastStep";

    /**
     * Last stage the server accepted; submit switches on it to choose the next request, so a
     * failed request leaves it unchanged and a retry repeats that same request. It is saved in
     * onSaveInstanceState.
     */
    private int mLastSuccessfulStep = STEP_NONE;

    /**
     * Consecutive values 0 to 3 in flow order: nothing done, signup done (code sent), code
     * confirmed, authorized.
     */
    public static final int STEP_NONE = 0;
    public static final int STEP_SIGNUP = STEP_NONE + 1;
    public static final int STEP_CONFIRM = STEP_SIGNUP + 1;
    public static final int STEP_AUTH = STEP_CONFIRM + 1;

    /**
     * Read once from the arguments; decides in the CONFIRM_REGISTRATION callback whether to
     * authorize here or return credentials to the caller.
     */
    private boolean mIsFromUnreg = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsFromUnreg = getArguments() != null && getArguments().getBoolean("from_unreg");
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View res = inflater.inflate(R.layout.fr_registration_step2, container, false);
        // Reset on every view creation, then possibly overridden by saved state and by the RegInfo
        // argument below.
        mLastSuccessfulStep = STEP_NONE;
        mTelephoneCaption = (TextView) res.findViewById(R.id.user_tel);
        // Kept so captions painted red by errors can be restored to their normal color.
        mDefaultCaptionTextColor = mTelephoneCaption.getTextColors().getDefaultColor();

        mTelephoneView = (EditText) res.findViewById(R.id.input_user_tel);
        mTelephoneView.setOnFocusChangeListener(mDefaultFocusListener);

        // Reformats the phone field on every edit and repositions the cursor so it stays beside
        // the digit just typed or removed.
        mTelephoneView.addTextChangedListener(new TextWatcher() {
            // Set while formatPhone rewrites the Editable, because those rewrites fire this
            // watcher again; without it afterTextChanged would recurse.
            private boolean mFormatting;
            private int mLastStartLocation;
            private String mLastBeforeText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mLastStartLocation = start;
                mLastBeforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the red error color from the phone caption.
                mTelephoneCaption.setTextColor(mDefaultCaptionTextColor);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Make sure to ignore calls to afterTextChanged caused by the work done below
                if (!mFormatting) {
                    mFormatting = true;
                    // Formatting rewrites the text and fires beforeTextChanged again, so keep the values first
                    int lastStartLocation = mLastStartLocation;
                    String lastBeforeText = mLastBeforeText;
                    String afterString = s.toString();
                    String newString = formatPhone(s);

                    // A positive difference means characters were inserted; the cursor then keeps
                    // as many characters after it as the old text had after the edit point.
                    // Example: "+7 (912) 3" (10 chars), typing "4" at start 10 gives "+7 (912) 34"
                    // (11 chars), so the index is 11 - (10 - 10) = 11, the end.
                    int lengthDif = afterString.length() - lastBeforeText.length();
                    if (lengthDif > 0) {
                        int newSelectionIndex = newString.length() - (lastBeforeText.length() - lastStartLocation);
                        mTelephoneView.setSelection(
                                newSelectionIndex < 0 ? 0 : newSelectionIndex
                        );
                    } else {
                        // For deletions or replacements the distance from the end is taken from
                        // the unformatted text; if the cursor would land just after a separator
                        // such as "-" or ")", it steps back one place so it sits next to a digit.
                        int newSelectionIndex = newString.length() - (afterString.length() - lastStartLocation);
                        if (newSelectionIndex > 0) {
                            char statChar = newString.charAt(newSelectionIndex - 1);
                            if (!Character.isDigit(statChar)) {
                                newSelectionIndex--;
                            }
                        }
                        mTelephoneView.setSelection(
                                newSelectionIndex < 0 ? 0 : newSelectionIndex
                        );
                    }

                    mFormatting = false;
                }
            }

            // Keeps only digits and formats them as +X (XXX) XXX-XX-XX
            private String formatPhone(Editable s) {
                // Deletes every non-digit from the Editable in place; i only advances when a digit
                // is kept, since deleting shifts the next character into position i.
                StringBuilder builder = new StringBuilder();
                int i = 0;
                while (i < s.length()) {
                    if (!Character.isDigit(s.charAt(i))) {
                        s.delete(i, i + 1);
                    } else {
                        i++;
                    }
                }
                String digits = s.toString();
                // Submit becomes usable only once at least 11 digits are present.
                mSubmitButton.setEnabled(s.length() >= 11);
                int length = digits.length();
                // An empty field or more than 11 digits is left as bare digits with no formatting.
                if (length == 0 || length > 11) {
                    s.clear();
                    s.append(digits);
                    return digits;
                }

                // Digits are grouped as 1, 3, 3, 2 and the rest; a group gets its closing
                // separators only when more digits follow, and tailStart marks where the unclosed
                // digits begin. Example: "79123456789" becomes "+7 (912) 345-67-89", while "79123"
                // stops after the first group as "+7 (912) 3".
                int tailStart = 1;
                builder.append('+');
                builder.append(digits.charAt(0));
                if (length - 1 > 3) {
                    builder.append(" (");
                    builder.append(digits.substring(1, 4));
                    builder.append(") ");
                    tailStart = 4;
                    if (length - 4 > 3) {
                        builder.append(digits.substring(4, 7));
                        builder.append("-");
                        tailStart = 7;
                        if (length - 7 > 2) {
                            builder.append(digits.substring(7, 9));
                            builder.append("-");
                            tailStart = 9;
                        }
                    }
                }
                if (length > tailStart) {
                    builder.append(digits.substring(tailStart));
                }
                String formatted = builder.toString();
                // Replacing the content re-enters the watcher, which the mFormatting flag
                // suppresses.
                s.clear();
                s.append(formatted);
                return formatted;
            }
        });

        mCodeRowView = res.findViewById(R.id.row_code);
        mCodeCaption = (TextView) res.findViewById(R.id.code_caption);
        mCodeView = (EditText) res.findViewById(R.id.input_code);
        mCodeView.setOnFocusChangeListener(mDefaultFocusListener);
        mCodeView.addTextChangedListener(new DefaultTextWatcher(mCodeCaption, mDefaultCaptionTextColor));

        mSubmitButton = (Button) res.findViewById(R.id.button_submit);
        // Stays disabled until formatPhone sees 11 digits, or until the code step is restored
        // below.
        mSubmitButton.setEnabled(false);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        mScrollView = (ScrollView) res.findViewById(R.id.scroll_view);
        mFocusView = res.findViewById(R.id.focus_view);
        mErrorPanel = (LinearLayout) res.findViewById(R.id.error_panel);

        // A saved step is restored first; RegInfo from the arguments can still override it.
        if (savedInstanceState != null) {
            mLastSuccessfulStep = savedInstanceState.getInt(EXTRA_LAST_STEP);
        }

        if (getArguments() != null) {
            // The regId check comes after the phone check, so an existing registration id wins and
            // puts the fragment straight into the code step.
            RegInfo regInfo = getArguments().getParcelable("RegInfo");

            if (regInfo != null) {
                if (regInfo.getPhone() != null) {
                    mLastSuccessfulStep = STEP_NONE;
                }

                if (regInfo.getRegId() != null) {
                    mLastSuccessfulStep = STEP_SIGNUP;
                }

                if (regInfo.getSmsCode() != null) {
                    mCodeView.setText(regInfo.getSmsCode());
                }
            }
        }

        // In the code step the phone is locked and the code row shown, matching what the
        // SEND_REG_SMS_CODE callback does.
        if (mLastSuccessfulStep == STEP_SIGNUP) {
            mCodeRowView.setVisibility(View.VISIBLE);
            mSubmitButton.setText(R.string.button_submit);
            mSubmitButton.setEnabled(true);
            mTelephoneView.setEnabled(false);
        }

        return res;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_LAST_STEP, mLastSuccessfulStep);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment drops it back to phone entry; the null check skips this before the
        // view has been created.
        if (hidden && mTelephoneView != null) {
            mSubmitButton.setText(R.string.button_get_code);
            mCodeRowView.setVisibility(View.GONE);
            mTelephoneView.setEnabled(true);
            mLastSuccessfulStep = STEP_NONE;
        }
    }

    @Override
    protected TextView getCaptionViewByCode(int fieldCode) {
        TextView res = null;

        switch (fieldCode) {
            // telephone field
            case RegError.FIELD_PHONE:
                res = mTelephoneCaption;
                // A phone error unlocks the phone field so the user can correct the number.
                mTelephoneView.setEnabled(true);
                break;

            // sms code field
            case RegError.FIELD_SMS_CODE:
                res = mCodeCaption;
                break;
        }

        return res;
    }

    @Override
    protected TextView getCaptionByInputView(View inputView) {
        // Used by the base class's focus listener to reset the caption of the focused field.
        if (inputView == mTelephoneView) {
            return mTelephoneCaption;
        }

        if (inputView == mCodeView) {
            return mCodeCaption;
        }

        return null;
    }

    @Override
    protected void clearErrors() {
        // Resets the phone field background as well before the base class empties the error panel.
        mTelephoneView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        super.clearErrors();
    }

    private void submit() {
        // Each case sends the request that follows the recorded step; the progress dialog opened
        // here is closed by the matching callback.
        switch (mLastSuccessfulStep) {
        case STEP_NONE:
            showProgressDialog(getString(R.string.reg_wait_title), false);
            Editable text = mTelephoneView.getText();
            // Strips formatting so only digits are sent, e.g. "+7 (912) 345-67-89" becomes
            // "79123456789".
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < text.length(); ++i) {
                char  tmp = text.charAt(i);
                if (Character.isDigit(tmp)) {
                    builder.append(tmp);
                }
            }
            String tel = builder.toString();
            signup(tel);
            break;

        case STEP_SIGNUP:
            // With an empty code no dialog or request is started; validateCode shows the error
            // instead.
            if (validateCode()) {
                showProgressDialog(getString(R.string.reg_wait_title), false);
                confirmRegistration(mCodeView.getText().toString().trim());
            }
            break;
        // These two cases are reached when authorization or subscription failed earlier, so submit
        // retries them.
        case STEP_CONFIRM:
            showProgressDialog(getString(R.string.reg_wait_title), false);
            authorize();
            break;
        case STEP_AUTH:
            showProgressDialog(getString(R.string.reg_wait_title), false);
            subscribe();
            break;
        }
    }

    private boolean validateCode() {
        if (mCodeView.getText().toString().trim().isEmpty()) {
            setError(R.string.reg_error_required_code, RegError.FIELD_SMS_CODE);
            return false;
        }
        return true;
    }

    private void signup(String phone) {
        // Writes into the RegInfo owned by the registration listener; later steps read regId,
        // login and password back from that same object.
        RegInfo regInfo = mRegistrationListener.getRegInfo();
        regInfo.setPhone(phone);
        MyWorldServerManager.getInstance().signup(this, regInfo);
    }

    private void confirmRegistration(String code) {
        RegInfo regInfo = mRegistrationListener.getRegInfo();
        regInfo.setSmsCode(code);

        // Sends the registration id from signup, the trimmed code and the whole RegInfo.
        MyWorldServerManager.getInstance().confirmRegistration(this, regInfo.getRegId(), code, mRegistrationListener.getRegInfo());
    }

    private void authorize() {
        RegInfo regInfo = mRegistrationListener.getRegInfo();
        // Logs in with the full login and password collected earlier, passing this fragment as
        // listener.
        MyWorldServerManager.getInstance().authorize(this, regInfo.getFullLogin(), regInfo.getPassword());
    }

    private void subscribe() {
        // Subscribes to the categories stored in preferences.
        MyWorldServerManager.getInstance().groupsSubscribe(this, PrefUtils.getCategories());
    }

    private void onTotalSuccess() {
        dismissProgressDialog();
        startActivity(new Intent(getActivity(), MainActivity.class));
    }

    private void onStepError() {
        dismissProgressDialog();
        // The step is not changed, so the next submit repeats the failed request.
        Toast.makeText(getActivity(), R.string.reg_error_request_failure, Toast.LENGTH_SHORT).show();
    }

    public int getLastSuccessfulStep() {
        return mLastSuccessfulStep;
    }

    @Override
    public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> params) {

    }

    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> params) {
        // Callbacks can arrive after the fragment is removed; touching views or getActivity then
        // would fail.
        if (!isAdded()) {
            return;
        }

        // Any earlier error panel is cleared before this result is handled.
        clearErrors();

        switch (type) {
        case SIGNUP:
            if (result != null) {
                RegResponse regResponse = (RegResponse) result;
                // Signup success does not advance the step yet: the server result is stored as
                // regId and the SMS code request is chained while the progress dialog stays open.
                if (regResponse.isSuccess()) {
                    String regId = regResponse.getResult().toString();
                    mRegistrationListener.getRegInfo().setRegId(regId);
                    MyWorldServerManager.getInstance().sendRegSmsCode(this, regId, mRegistrationListener.getRegInfo());
                    return;
                }

                List<RegError> errors = regResponse.getErrors();
                getRegActivity().showRegErrors(errors);
                dismissProgressDialog();
            } else {
                dismissProgressDialog();
            }
            break;

        case SEND_REG_SMS_CODE:
            if (result != null) {
                RegResponse regResponse = (RegResponse) result;
                if (!regResponse.isSuccess()) {
                    List<RegError> errors = regResponse.getErrors();
                    if (errors != null) {
                        getRegActivity().showRegErrors(errors);
                    } else {
                        // A failure without an error list is shown as a generic server error
                        // against the phone field.
                        setError(R.string.error_server_unavailable, RegError.FIELD_PHONE);
                    }

                } else {
                    // Only once the SMS is sent does the fragment move to the code step, with an
                    // empty code field and a locked phone.
                    mLastSuccessfulStep = STEP_SIGNUP;
                    mSubmitButton.setText(R.string.button_submit);
                    mCodeView.setText(null);
                    mCodeRowView.setVisibility(View.VISIBLE);
                    mTelephoneView.setEnabled(false);
                }
            }
            // The dialog is closed on every outcome here, including a null result.
            dismissProgressDialog();
            break;

        case CONFIRM_REGISTRATION:
            if (result == null) {
                dismissProgressDialog();
                break;
            }
            RegResponse regResponse = (RegResponse) result;
            if (regResponse.isSuccess()) {
                mLastSuccessfulStep = STEP_CONFIRM;

                // From "from_unreg": lock both fields, clear the unreg flag and active promo
                // blocks in preferences, then authorize with the dialog still open. Otherwise the
                // caller receives "auth_login" and "auth_passwd" with RESULT_OK and the activity
                // finishes.
                if(mIsFromUnreg) {
                    mTelephoneView.setEnabled(false);
                    mCodeView.setEnabled(false);
                    PrefUtils.setUnreg(false);
                    PrefUtils.clearActivePromoBlocks();
                    authorize();
                } else {
                    RegInfo regInfo = mRegistrationListener.getRegInfo();
                    Intent intent = new Intent();
                    intent.putExtra("auth_login", regInfo.getFullLogin());
                    intent.putExtra("auth_passwd", regInfo.getPassword());

                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            } else {
                // On rejection the step stays STEP_SIGNUP, so the next submit confirms a code
                // again.
                dismissProgressDialog();
                List<RegError> errors = regResponse.getErrors();
                if (errors != null) {
                    getRegActivity().showRegErrors(errors);
                }
            }
            break;

        case GROUPS_SUBSCRIBE:
            // Any success callback for the subscription ends the flow; the result is not
            // inspected.
            onTotalSuccess();
            break;
        }
    }

    @Override
    public void onRequestFailure(RequestType type, Exception e, TreeMap<String, String> params) {
        if (!isAdded()) {
            return;
        }

        switch (type) {
        // Signup and SMS failures go through ErrorHandler; confirmation and subscription failures
        // only show a toast and keep the step for a retry.
        case SIGNUP:
        case SEND_REG_SMS_CODE:
            dismissProgressDialog();
            mErrorHandler.handleError(e);
            break;

        case CONFIRM_REGISTRATION:
        case GROUPS_SUBSCRIBE:
            onStepError();
            break;
        }
    }

    @Override
    public void onAuthRequestSuccess(AuthorizationInfo info) {
        if (!isAdded()) {
            return;
        }

        // A null AuthorizationInfo is handled exactly like a failed authorization.
        if (info != null) {
            String login = mRegistrationListener.getRegInfo().getFullLogin();
            // Adds this login to the stored list of previous logins at most once, creating the
            // list when none is stored.
            ArrayList<String> prevLogins = PrefUtils.getPreviousAuthLogins();
            if (prevLogins == null) {
                prevLogins = new ArrayList<String>();
            }
            if (!prevLogins.contains(login)) {
                prevLogins.add(login);
            }
            PrefUtils.savePreviousLogins(prevLogins);
            // With no saved categories the subscription step is skipped and the flow finishes at
            // once.
            if (PrefUtils.getCategories().isEmpty()) {
                onTotalSuccess();
            } else {
                mLastSuccessfulStep = STEP_AUTH;
                subscribe();
            }
        } else {
            onAuthRequestFailure(null);
        }
    }

    @Override
    public void onAuthRequestFailure(Exception e) {
        if (!isAdded()) {
            return;
        }
        onStepError();
    }

    private RegistrationActivity getRegActivity() {
        // Assumes the hosting activity is a RegistrationActivity; the cast fails otherwise.
        return (RegistrationActivity) getActivity();
    }
}
