package ru.pelraro.my.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;
import android.widget.TextView;

/**
 * Action bar SearchView that also reports the keyboard's search button when the query is empty,
 * which SearchView itself ignores (it submits only non-empty queries).
 */
public class MySearchView extends SearchView {

    public interface KeyboardSearchButtonListener {
        void onSearchButtonClick();
    }

    private KeyboardSearchButtonListener mKeyboardSearchButtonListener;

    public MySearchView(Context context) {
        super(context);
        init();
    }

    public MySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        TextView queryView = findQueryView(this);
        if (queryView == null) {
            return;
        }
        // Replaces SearchView's own editor listener, so the submit it did is done here through
        // setQuery(query, true), which submits non-empty queries only.
        queryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (mKeyboardSearchButtonListener != null) {
                    mKeyboardSearchButtonListener.onSearchButtonClick();
                }
                setQuery(getQuery(), true);
                return true;
            }
        });
        queryView.setImeOptions(queryView.getImeOptions() | EditorInfo.IME_ACTION_SEARCH);
    }

    public void setKeyboardSearchButtonListener(KeyboardSearchButtonListener listener) {
        mKeyboardSearchButtonListener = listener;
    }

    /**
     * The query field is the platform's search_src_text view; if a platform names it otherwise,
     * the first AutoCompleteTextView inside is taken.
     */
    private static TextView findQueryView(ViewGroup group) {
        int id = group.getResources().getIdentifier("search_src_text", "id", "android");
        if (id != 0) {
            View view = group.findViewById(id);
            if (view instanceof TextView) {
                return (TextView) view;
            }
        }
        return findAutoComplete(group);
    }

    private static TextView findAutoComplete(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof AutoCompleteTextView) {
                return (TextView) child;
            } else if (child instanceof ViewGroup) {
                TextView found = findAutoComplete((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
