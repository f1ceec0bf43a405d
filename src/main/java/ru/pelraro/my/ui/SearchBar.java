package ru.pelraro.my.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.pelraro.my.R;

/**
 * Search field laid out in a screen (not in the action bar): a query field and a reset button
 * (id reset_query_btn) that shows while there is a query. The owner listens to the text and to
 * the keyboard's search action and decides what the reset button does.
 */
public class SearchBar extends LinearLayout {

    private EditText mQueryEdit;
    private View mResetButton;

    public SearchBar(Context context) {
        super(context);
        init(context);
    }

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SearchBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_search_bar, this, true);
        mQueryEdit = (EditText) findViewById(R.id.search_query_edit);
        mResetButton = findViewById(R.id.reset_query_btn);
        mQueryEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mResetButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }
        });
    }

    public void setSearchHint(CharSequence hint) {
        mQueryEdit.setHint(hint);
    }

    public void setSearchHint(int hintRes) {
        mQueryEdit.setHint(hintRes);
    }

    public void setOnResetClickListener(View.OnClickListener listener) {
        mResetButton.setOnClickListener(listener);
    }

    public void setTextWatcher(TextWatcher watcher) {
        mQueryEdit.addTextChangedListener(watcher);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        mQueryEdit.setOnEditorActionListener(listener);
    }

    public void setText(CharSequence text) {
        mQueryEdit.setText(text);
        // The cursor goes to the end of the new text.
        mQueryEdit.setSelection(mQueryEdit.length());
    }

    public Editable getText() {
        return mQueryEdit.getText();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mQueryEdit.getWindowToken(), 0);
        }
    }

    /**
     * Takes the focus off the query field, so the cursor stops blinking in it.
     */
    public void resetFocus() {
        mQueryEdit.clearFocus();
        // Focus moves to this bar itself rather than to the next field of the screen.
        setFocusableInTouchMode(true);
        requestFocus();
    }
}
