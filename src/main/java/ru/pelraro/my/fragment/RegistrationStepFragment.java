/*
 * Base for registration step fragments: it keeps the host activity as a RegistrationListener and
 * renders a list of RegError into an error panel, painting the matching field captions red.
 * Subclasses map field codes and input views to captions and assign mScrollView, mFocusView,
 * mErrorPanel and mDefaultCaptionTextColor while building their views. The list last passed to
 * setErrors is stored, saved with the instance state and shown again in onStart, so errors survive
 * recreation. Editing or focusing a field turns its caption back to the default color.
 */
package ru.pelraro.my.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.registration.RegError;
import ru.pelraro.my.util.RegistrationListener;
import ru.pelraro.my.util.UIUtils;

public abstract class RegistrationStepFragment extends BaseFragment {
    protected RegistrationListener mRegistrationListener;
    private LayoutInflater mInflater;

    protected ScrollView mScrollView;
    protected View mFocusView;
    protected LinearLayout mErrorPanel;

    protected int mDefaultCaptionTextColor;

    static final String EXTRA_ERRORS = "errors";
    private List<RegError> mPendingErrors;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mPendingErrors = savedInstanceState.getParcelableArrayList(EXTRA_ERRORS);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener is only set when the activity implements the interface; otherwise it stays
        // null.
        if (activity instanceof RegistrationListener)
            mRegistrationListener = (RegistrationListener) activity;
        mInflater = LayoutInflater.from(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mPendingErrors != null) {
            setErrors(mPendingErrors);
            mPendingErrors = null;
        }
    }

    @Override
    public void onDetach() {
        // Drops the activity reference so a detached fragment does not hold it.
        mRegistrationListener = null;
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPendingErrors != null) {
            // Copied into an ArrayList because the Bundle method only accepts that type.
            outState.putParcelableArrayList(EXTRA_ERRORS, new ArrayList<RegError>(mPendingErrors));
        }
    }

    protected abstract TextView getCaptionViewByCode(int errorCode);

    protected abstract TextView getCaptionByInputView(View inputView);

    public void setErrors(List<RegError> errors) {
        if (isAdded()) {
            clearErrors();
            // Walks 2n - 1 slots: even slots inflate an error message, odd slots a dotted
            // separator, so n errors give n messages with n - 1 borders between them. Example: 3
            // errors use slots 0 to 4 as message, border, message, border, message. Since the
            // panel was just emptied, child i is the view inflated in slot i. An empty list gives
            // -1 slots and no children.
            for (int i = 0; i < 2 * errors.size() - 1; i++) {
                if (i % 2 == 0) {
                    RegError error = errors.get(i / 2);
                    mInflater.inflate(R.layout.item_error_message, mErrorPanel, true);
                    TextView tv = (TextView) mErrorPanel.getChildAt(i);
                    tv.setText(error.errorResId);
                    TextView captionView = getCaptionViewByCode(error.fieldCode);
                    if (captionView != null) {
                        // Opaque red marks the field the error refers to.
                        captionView.setTextColor(0xFFFF0000);
                    }
                } else {
                    mInflater.inflate(R.layout.item_dotted_border, mErrorPanel, true);
                }
            }
            mErrorPanel.setVisibility(View.VISIBLE);
            // Focus moves away from the inputs, the keyboard is hidden and the view scrolls to the
            // top so the panel is visible.
            mFocusView.requestFocus();
            if (getActivity() != null) {
                UIUtils.hideKeyboard(getActivity());
            }
            mScrollView.smoothScrollTo(0, 0);
        }
        // Stored even when the fragment is not added, so errors set early are shown by onStart.
        mPendingErrors = errors;
    }

    protected void setError(int resId, int errorCode) {
        // Wraps one field code and message resource into a single-item list.
        setErrors(Arrays.asList(new RegError(errorCode, resId)));
        mErrorPanel.setVisibility(View.VISIBLE);
    }

    protected void clearErrors() {
        mErrorPanel.removeAllViews();
        mErrorPanel.setVisibility(View.GONE);
    }

    /**
     * Resets a caption to its normal color on every text change; the other two callbacks are left
     * empty.
     */
    protected static class DefaultTextWatcher implements TextWatcher {
        private TextView mCaptionView;
        private int mDefaultCaptionTextColor;

        public DefaultTextWatcher(TextView captionView, int defaultCaptionTextColor) {
            mCaptionView = captionView;
            mDefaultCaptionTextColor = defaultCaptionTextColor;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mCaptionView.setTextColor(mDefaultCaptionTextColor);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Focusing an input resets its caption color, looked up through the subclass's
     * getCaptionByInputView.
     */
    protected View.OnFocusChangeListener mDefaultFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                TextView caption = getCaptionByInputView(v);
                if (caption != null) {
                    caption.setTextColor(mDefaultCaptionTextColor);
                }
            }
        }
    };
}
