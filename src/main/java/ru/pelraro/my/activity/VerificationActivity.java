/*
 * Runs a phone-verification screen: the user enters a phone number, the server adds and verifies
 * it, an SMS code is sent, and the code the user types is checked. Requests go through
 * MyWorldServerManager with this activity as listener, and onRequestSuccess chains add, verify and
 * send into one another. onRequestFailure turns errors into messages and a VerificationState.
 * mState decides what the main button does, and phone edits or the clear button put it back to
 * NONE. Ids, field texts and the state's ordinal are kept in the saved Bundle across recreation.
 */
package ru.pelraro.my.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.TreeMap;

import org.json.JSONException;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.ui.PhoneEdit;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.PrefUtils;

/**
 * One instance handles both view clicks and the results of every server request it starts.
 */
public class VerificationActivity extends SessionTrackingActivity implements View.OnClickListener, AsyncRequestListener {
    private static final String TAG = VerificationActivity.class.getSimpleName();
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private static final String STATE_PHONE_ID = "state_phone_id";
    private static final String STATE_PHONE_TEMP_ID = "state_phone_temp_id";
    private static final String STATE_PHONE_EDIT = "state_phone_edit";
    private static final String STATE_CODE_EDIT = "state_code_edit";
    private static final String STATE_STATE = "state_state";

    /**
     * Server id of the phone, taken from a USER_PHONES_ADD or GET_MAIL_USER_PROFILE result and
     * passed to the verify, send and check requests.
     */
    private String mPhoneIdentifier = null;
    /**
     * Temporary id from a USER_PHONES_VERIFY result, sent together with mPhoneIdentifier when
     * sending and checking the SMS code.
     */
    private String mPhoneTempId;

    private PhoneEdit mPhoneEdit;
    private EditText mCodeEdit;
    private Button mMainButton;
    private TextView mHint;
    private TextView mSendAgainLink;

    private ActionBar ab;

    private ErrorHandler mErrorHandler;

    private VerificationState mState;

    /**
     * Step the flow has reached; onClick picks the main button's action from it. It is saved by
     * ordinal, so reordering the constants changes which state a saved Bundle restores.
     */
    private static enum VerificationState {
        NONE,
        PHONE_FAILED,
        CODE_SENT,
        CODE_SENT_AGAIN,
        CODE_CONFIRMED,
        CODE_FAILED,
        CODE_NOT_SENT,
        PHONE_ALREADY_VERIFIED,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_verif);

        mMainButton = (Button) findViewById(R.id.verif_get_code_btn);
        mMainButton.setOnClickListener(this);

        ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setTitle(getString(R.string.verif_title));
        ab.setDisplayShowHomeEnabled(false);

        mPhoneEdit = (PhoneEdit) findViewById(R.id.verif_phone_edit);
        // Clearing the phone drops any progress and returns to the phone-entry layout.
        mPhoneEdit.setOnClearButtonClick(new PhoneEdit.OnClearButtonClick() {
            @Override
            public void clearClicked() {
                mState = VerificationState.NONE;
                hideControls();
            }
        });

        mCodeEdit = (EditText) findViewById(R.id.verif_code_edit);

        mHint = (TextView) findViewById(R.id.verif_hint_text);

        mSendAgainLink = (TextView) findViewById(R.id.verif_send_again_link);
        mSendAgainLink.setOnClickListener(this);

        if (savedInstanceState != null) {
            mPhoneIdentifier = savedInstanceState.getString(STATE_PHONE_ID);
            mPhoneTempId = savedInstanceState.getString(STATE_PHONE_TEMP_ID);
            String phone = savedInstanceState.getString(STATE_PHONE_EDIT);
            if (phone != null) {
                mPhoneEdit.setText(phone);
            }
            String code = savedInstanceState.getString(STATE_CODE_EDIT);
            if (code != null) {
                mCodeEdit.setText(code);
            }

            // getInt returns 0 when the key is missing, which restores NONE.
            int ordinal = savedInstanceState.getInt(STATE_STATE);
            mState = VerificationState.values()[ordinal];

            // The states that check a code show the code field and the send-again link again. Every
            // other state comes back with the layout's default visibility.
            if (mState == VerificationState.CODE_SENT || mState == VerificationState.CODE_SENT_AGAIN
                    || mState == VerificationState.CODE_FAILED)
                enableControls();

        } else {
            mState = VerificationState.NONE;
            // Only a fresh start asks for the token. Success stores it through PrefUtils, and
            // failure finishes the screen with RESULT_CANCELED.
            MyWorldServerManager.getInstance().getMpopToken(this);
        }

        // The watcher is added after the saved text is restored, so restoring the phone does not
        // reset the restored state.
        mPhoneEdit.addTextChangedListener(new TextWatcher() {
            // Text about to be replaced, captured in beforeTextChanged so onTextChanged can
            // compare it with the new text.
            private String mReplaced = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mReplaced = s.subSequence(start, start + count).toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mState == null) return;
                // Only edits that change the text count. Replacing one selected digit with
                // another keeps the length but changes the text, so the state is reset.
                if (count != before || !mReplaced.equals(s.subSequence(start, start + count).toString())) {
                    // text was modified
                    switch (mState) {
                        // NONE and CODE_CONFIRMED have no case, so editing the phone in those
                        // states changes nothing.
                        case CODE_SENT:
                        case CODE_SENT_AGAIN:
                        case CODE_FAILED:
                        case CODE_NOT_SENT:
                        case PHONE_ALREADY_VERIFIED:
                        case PHONE_FAILED:
                            mState = VerificationState.NONE;
                            hideControls();
                            break;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mErrorHandler = ErrorHandler.newInstanceForActivity(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The ids may be null before the server returns them; putString and getString carry null
        // through unchanged.
        outState.putString(STATE_PHONE_ID, mPhoneIdentifier);
        outState.putString(STATE_PHONE_TEMP_ID, mPhoneTempId);
        outState.putString(STATE_PHONE_EDIT, mPhoneEdit.getText().toString());
        outState.putString(STATE_CODE_EDIT, mCodeEdit.getText().toString());
        outState.putInt(STATE_STATE, mState.ordinal());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ac_verif, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The "later" item leaves the flow unverified and reports RESULT_CANCELED to the caller.
        if (item.getItemId() == R.id.menu_later) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else
            return false;
    }

    /**
     * Strips any non-digit symbols from the given string
     *
     * @param str source string
     * @return String containing only digits
     */
    private String extractDigits(String str) {
        // For example, "+7 (912) 345-67-89" becomes "79123456789". Character.isDigit also accepts
        // digits from non-Latin scripts, and an empty string gives an empty result.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i)))
                sb.append(str.charAt(i));
        }

        return sb.toString();
    }

    private void sendPhone() {
        try {
            // Only the digits of the formatted field are sent. The reply arrives in
            // onRequestSuccess as mPhoneIdentifier or in onRequestFailure.
            String phone = extractDigits(mPhoneEdit.getText().toString());
            MyWorldServerManager.getInstance().userPhonesAdd(this, phone, false);
        } catch (JSONException e) {
            DebugLog.e(TAG, e.getMessage());
            showError(R.string.error_server_send);
        }
    }

    private void verifyPhone() {
        try {
            // Uses the identifier from the add step. Success yields mPhoneTempId and moves
            // straight on to sendCode.
            MyWorldServerManager.getInstance().userPhonesVerify(this, mPhoneIdentifier);
        } catch (JSONException e) {
            DebugLog.e(TAG, e.getMessage());
            showError(R.string.error_server_send);
        }
    }

    private void sendCode() {
        try {
            // Any exception here, not only a JSON one, is logged and reported as a send error.
            MyWorldServerManager.getInstance().verifySmsSend(this,
                    mPhoneIdentifier, mPhoneTempId);
        } catch (Exception e) {
            DebugLog.e(TAG, e.getMessage());
            showError(R.string.error_server_send);
        }
    }

    private void checkCode() {
        try {
            // The code is passed as typed. A NumberFormatException from the call is shown as a
            // code-parsing error and a JSONException as a send error.
            String code = mCodeEdit.getText().toString();
            MyWorldServerManager.getInstance().verifySmsCheck(this,
                    mPhoneIdentifier, mPhoneTempId, code);
        } catch (NumberFormatException e) {
            DebugLog.e(TAG, e.getMessage());
            showError(R.string.verif_error_code_parsing);
        } catch (JSONException e) {
            DebugLog.e(TAG, e.getMessage());
            showError(R.string.error_server_send);
        }
    }

    public void showToast(int text) {
        Toast.makeText(this, getString(text), Toast.LENGTH_SHORT).show();
    }

    private void showError(int msgRes) {
        mErrorHandler.handleError(getString(msgRes));
    }

    /**
     * Returns to phone entry. The hint text set by enableControls is not changed here.
     */
    private void hideControls() {
        mCodeEdit.setVisibility(View.GONE);
        mSendAgainLink.setVisibility(View.GONE);
        mPhoneEdit.requestFocus();

        mMainButton.setText(getString(R.string.verif_btn_send_sms_button));
    }

    /**
     * Switches to code entry and re-enables the main button, which then reads "ready".
     */
    private void enableControls() {
        mCodeEdit.setVisibility(View.VISIBLE);
        mSendAgainLink.setVisibility(View.VISIBLE);

        mHint.setText(getString(R.string.verif_send_again_hint));
        mMainButton.setText(getString(R.string.btn_ready));

        mMainButton.setEnabled(true);

        final ScrollView sv = (ScrollView) findViewById(R.id.mobile_verif_scroll_view);
        // Posting delays the scroll until the newly visible views have been laid out. Scrolling by
        // the view's own height brings the bottom controls into view.
        sv.post(new Runnable() {
            @Override
            public void run() {
                sv.scrollTo(0, sv.getHeight());
            }
        });

        mCodeEdit.requestFocus();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.verif_get_code_btn:
                // Each state maps to the next server step. PHONE_FAILED and PHONE_ALREADY_VERIFIED
                // restart from adding the phone, and CODE_NOT_SENT retries only the SMS with the
                // stored ids.
                switch (mState) {
                    case PHONE_FAILED:
                    case PHONE_ALREADY_VERIFIED:
                    case NONE:
                        sendPhone();
                        break;

                    case CODE_NOT_SENT:
                        sendCode();
                        break;

                    case CODE_SENT:
                    case CODE_FAILED:
                    case CODE_SENT_AGAIN:
                        checkCode();
                        break;
                    case CODE_CONFIRMED:
                        setResult(RESULT_OK);
                        finish();
                        break;
                }
                break;

            // Sending again restarts the whole chain from adding the phone rather than only
            // resending the SMS, and it clears any typed code.
            case R.id.verif_send_again_link:
                mState = VerificationState.NONE;
                sendPhone();
                mCodeEdit.setText("");
                mCodeEdit.requestFocus();
                break;
        }
    }


    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object result, TreeMap<String, String> extraParams) {
        // do nothing
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception ex, TreeMap<String, String> params) {
        // The message may be null or empty, which is why each substring test first checks
        // TextUtils.isEmpty.
        String message = ex.getMessage();
        DebugLog.e(TAG, message);

        switch (requestType) {
            // Without a token the flow cannot go on, so the screen closes with RESULT_CANCELED.
            case GET_MPOP_TOKEN:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case USER_PHONES_ADD:
                // The server's error text is matched by substring. Anything unrecognised,
                // including a null message, gets the generic "couldn't add" error.
                if (!TextUtils.isEmpty(message) && message.contains("invalid")) {
                    showError(R.string.verif_error_phone);
                } else if (!TextUtils.isEmpty(message) && message.contains("reached_accounts")) {
                    showError(R.string.verif_error_phone_limit);
                } else {
                    showError(R.string.verif_error_couldnt_add);
                }

                // The next press of the main button sends the phone again.
                mState = VerificationState.PHONE_FAILED;
                break;
            case USER_PHONES_VERIFY:
                // An already verified phone is cleared from the field, and the button reads "send
                // SMS" again so a different number can be entered.
                if (!TextUtils.isEmpty(message) && message.contains("already_verified")) {
                    showError(R.string.verif_error_already_verified);
                    mState = VerificationState.PHONE_ALREADY_VERIFIED;
                    mPhoneEdit.setText("");
                    mMainButton.setText(getString(R.string.verif_btn_send_sms_button));
                } else {
                    showError(R.string.verif_error_couldnt_add);
                    mState = VerificationState.PHONE_FAILED;
                }

                // Any other verify failure shows an error and lets the main button send the phone
                // again.
                break;
            case VERIFY_TOKENS_SEND:
                // When a "Limit" error comes back, the code controls are still shown and the state
                // becomes CODE_SENT, so the main button checks a code. Other failures leave the
                // code hidden, and the button retries the send.
                if (!TextUtils.isEmpty(message) && message.contains("Limit")) {
                    showError(R.string.verif_error_send_limit);
                    enableControls();
                    mState = VerificationState.CODE_SENT;
                } else {
                    showError(R.string.verif_error_code_couldnt_send);
                    mState = VerificationState.CODE_NOT_SENT;
                    mMainButton.setText(getString(R.string.verif_btn_send_sms_button));
                }

                mCodeEdit.setText("");
                break;
            case VERIFY_TOKENS_CHECK:
                // Both branches set CODE_FAILED, so the main button keeps checking codes. Only the
                // message tells the "5 times" limit apart.
                if (!TextUtils.isEmpty(message) && message.contains("5 times")) {
                    showError(R.string.verif_error_code_check_limit);
                } else {
                    showError(R.string.verif_error_code_failed);
                }

                mState = VerificationState.CODE_FAILED;
                mCodeEdit.setText("");
                mCodeEdit.requestFocus();
                break;
            case GET_MAIL_USER_PROFILE:
                // Only an error is shown here and mState is left unchanged.
                showError(R.string.unknown_server_error);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object result, TreeMap<String, String> params) {
        switch (requestType) {
            case GET_MPOP_TOKEN:
                // The token is stored for later requests. No UI changes here, and the screen stays
                // in NONE.
                PrefUtils.setMpopToken((String) result);
                break;
            case USER_PHONES_ADD:
                // Success chains straight into verification with the new identifier, without
                // waiting for user input.
                mPhoneIdentifier = (String) result;
                verifyPhone();
                break;
            case USER_PHONES_VERIFY:
                // The temp id from verification is needed, together with the identifier, to send
                // and to check the SMS.
                mPhoneTempId = (String) result;
                sendCode();
                break;
            case VERIFY_TOKENS_SEND:
                // The code field and send-again link appear only after the server confirms it sent
                // the SMS.
                enableControls();
                mState = VerificationState.CODE_SENT;
                showToast(R.string.verif_sent);
                break;
            case VERIFY_TOKENS_CHECK:
                // On success the stored notification time is reset to 0 and the phone is marked
                // verified before the screen returns RESULT_OK.
                mState = VerificationState.CODE_CONFIRMED;
                showToast(R.string.verif_success);
                PrefUtils.setLastVerifNotifTime(0L);
                PrefUtils.setPhoneVerified(true);
                setResult(RESULT_OK);
                finish();
                break;
            case GET_MAIL_USER_PROFILE:
                // A null profile result means no phone identifier, which is handled the same way
                // as a failed add.
                if (result != null) {
                    mPhoneIdentifier = (String) result;
                    verifyPhone();
                } else {
                    showError(R.string.verif_error_couldnt_add);
                    mState = VerificationState.PHONE_FAILED;
                }
                break;
        }
    }
}
