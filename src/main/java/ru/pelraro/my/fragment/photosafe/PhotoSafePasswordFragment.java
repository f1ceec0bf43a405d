/*
 * Collects a four-part password from four EditText fields and acts on it according to a mode taken
 * from the EXTRA_MODE argument. Each field gets a PasswordListener that moves focus forward on
 * input and back on delete, and once all four fields are non-empty onPasswordEntered runs for the
 * current mode. MODE_NEW keeps the entry and switches to MODE_CONFIRM, which saves it through
 * PrefUtils on a match or restarts on a mismatch. MODE_CHECK verifies the stored password and
 * finishes the activity with RESULT_OK, while MODE_CURRENT verifies it and then starts the
 * new/confirm sequence. The mode and any pending new password are kept in the saved instance
 * state.
 */
package ru.pelraro.my.fragment.photosafe;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.BaseFragment;
import ru.pelraro.my.util.PrefUtils;

public class PhotoSafePasswordFragment extends BaseFragment {

    /* MODES */
    public static final String EXTRA_MODE = "mode";
    /**
     * Mode values arrive through EXTRA_MODE; any value outside 0..3 leaves the hint unchanged and
     * makes onPasswordEntered do nothing.
     */
    public static final int MODE_NEW = 0;
    public static final int MODE_CONFIRM = 1;
    public static final int MODE_CHECK = 2;
    public static final int MODE_CURRENT = 3;

    /* INTERMEDIATE RESULT */
    public static final String EXTRA_NEW_PASSWORD = "new_password";

    /* CONTROLS */
    private TextView mHintView;
    private EditText mPassword1;
    private EditText mPassword2;
    private EditText mPassword3;
    private EditText mPassword4;

    /* INSTANCE STATE */
    private String mNewPassword;
    /**
     * Written only by switchMode; saved with mNewPassword in onSaveInstanceState so that a
     * NEW→CONFIRM sequence survives recreation.
     */
    private int mMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_photosafe_password, container, false);

        mHintView = (TextView) view.findViewById(R.id.password_hint);
        mPassword1 = (EditText) view.findViewById(R.id.password_digit_1);
        mPassword2 = (EditText) view.findViewById(R.id.password_digit_2);
        mPassword3 = (EditText) view.findViewById(R.id.password_digit_3);
        mPassword4 = (EditText) view.findViewById(R.id.password_digit_4);

        mPassword1.requestFocus();
        // Each field is linked to its neighbours; the null ends stop focus from moving before the
        // first field or after the last.
        setupPasswordTextEdit(mPassword1, null, mPassword2);
        setupPasswordTextEdit(mPassword2, mPassword1, mPassword3);
        setupPasswordTextEdit(mPassword3, mPassword2, mPassword4);
        setupPasswordTextEdit(mPassword4, mPassword3, null);

        return view;
    }

    /**
     * One object serves as both the text watcher and the key listener, so each handler can detach
     * that same watcher while it rewrites the field.
     */
    private void setupPasswordTextEdit(EditText editText, EditText prevEditText, EditText nextEditText) {
        PasswordListener listener = new PasswordListener(editText, prevEditText, nextEditText);
        editText.addTextChangedListener(listener);
        editText.setOnKeyListener(listener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int mode;
        // On first creation the mode comes from the arguments; after recreation the bundle also
        // restores mNewPassword, so a half-finished confirmation can still compare against the
        // first entry.
        if (savedInstanceState == null) {
            mode = getArguments().getInt(EXTRA_MODE);
        } else {
            mode = savedInstanceState.getInt(EXTRA_MODE);
            mNewPassword = savedInstanceState.getString(EXTRA_NEW_PASSWORD);
        }
        switchMode(mode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_MODE, mMode);
        outState.putString(EXTRA_NEW_PASSWORD, mNewPassword);
    }

    /**
     * Each setText(null) fires that field's watcher, but an emptied field makes isPasswordEntered
     * false and empty text moves no focus, so clearing never calls onPasswordEntered again.
     */
    private void clearPassword() {
        mPassword1.setText(null);
        mPassword2.setText(null);
        mPassword3.setText(null);
        mPassword4.setText(null);
        mPassword1.requestFocus();
    }

    /**
     * Joins the four field texts in order, e.g. "1","2","3","4" gives "1234"; the capacity of 4 is
     * only the initial size of the builder.
     */
    private String getPassword() {
        return new StringBuilder(4).append(mPassword1.getText())
                .append(mPassword2.getText())
                .append(mPassword3.getText())
                .append(mPassword4.getText())
                .toString();
    }

    /**
     * Only checks that each field is non-empty, so the action fires when the last empty field
     * receives a character, whichever field that is.
     */
    private boolean isPasswordEntered() {
        return mPassword1.length() > 0  && mPassword2.length() > 0 &&
               mPassword3.length() > 0 && mPassword4.length() > 0;
    }

    /**
     * Fields are cleared before the hint changes, so every mode starts with empty input and focus
     * on the first field.
     */
    private void switchMode(int mode) {
        clearPassword();
        switch (mode) {
            case MODE_NEW:
                mHintView.setText(R.string.pwd_hint_new);
                break;
            case MODE_CONFIRM:
                mHintView.setText(R.string.pwd_hint_confirm);
                break;
            case MODE_CHECK:
                mHintView.setText(R.string.pwd_hint_check);
                break;
            case MODE_CURRENT:
                mHintView.setText(R.string.pwd_hint_current);
                break;
        }
        mMode = mode;
    }

    private void onPasswordEntered() {
        switch (mMode) {
            case MODE_NEW:
                // The first entry is held in memory only; nothing is saved until MODE_CONFIRM sees
                // the same four characters again.
                mNewPassword = getPassword();
                switchMode(MODE_CONFIRM);
                break;
            case MODE_CONFIRM:
                // mNewPassword was set by MODE_NEW or restored from the bundle, and confirmation
                // is only reachable through those paths.
                if (mNewPassword.equals(getPassword())) {
                    PrefUtils.setPhotoSafePassword(mNewPassword);
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), R.string.photosafe_settings_password_not_match, Toast.LENGTH_LONG)
                            .show();
                    // A mismatch discards the first entry's role and restarts from MODE_NEW; the
                    // next entry overwrites mNewPassword.
                    switchMode(MODE_NEW);
                }
                break;
            case MODE_CHECK:
                if (PrefUtils.checkPhotoSafePassword(getPassword())) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    // A wrong password keeps MODE_CHECK and only empties the fields, so the user
                    // may retry any number of times.
                    clearPassword();
                    Toast.makeText(getActivity(), R.string.photosafe_settings_password_invalid, Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case MODE_CURRENT:
                if (PrefUtils.checkPhotoSafePassword(getPassword())) {
                    // A correct current password leads into the new/confirm sequence, and only a
                    // matching confirmation saves and finishes.
                    switchMode(MODE_NEW);
                } else {
                    clearPassword();
                    Toast.makeText(getActivity(), R.string.photosafe_settings_password_invalid, Toast.LENGTH_LONG)
                            .show();
                }
                break;
        }
    }

    private class PasswordListener implements TextWatcher, View.OnKeyListener {

        private final EditText mEditText;
        @Nullable
        private final EditText mPrevEditText;
        @Nullable
        private final EditText mNextEditText;

        public PasswordListener(EditText editText, @Nullable EditText prevEditText, @Nullable EditText nextEditText) {
            mEditText = editText;
            mPrevEditText = prevEditText;
            mNextEditText = nextEditText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Typing the character that completes all four fields calls onPasswordEntered from inside
         * this callback, and that call may clear every field or finish the activity.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-apply the text with this watcher detached.
            mEditText.removeTextChangedListener(this);
            mEditText.setText(null);
            mEditText.setText(s);
            mEditText.addTextChangedListener(this);
            // Completion is tested before focus moves, so the last character triggers the action
            // instead of shifting focus.
            if (isPasswordEntered()) {
                onPasswordEntered();
            } else if (mNextEditText != null && !TextUtils.isEmpty(s)) {
                // Only non-empty text advances focus, so the watcher calls caused by clearing
                // leave focus where clearPassword put it.
                mNextEditText.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acts on key-down only and returns true, so the default deletion does not run. The
            // field is emptied with the watcher detached, so no completion check happens, and then
            // focus steps back one field. Key-up and other keys fall through as unhandled.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                mEditText.removeTextChangedListener(this);
                mEditText.setText(null);
                mEditText.addTextChangedListener(this);
                if (mPrevEditText != null) {
                    mPrevEditText.requestFocus();
                }
                return true;
            }
            return false;
        }

    }

}
