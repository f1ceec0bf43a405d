/*
 * A text field that paints a separator line below itself: the first later sibling in the same
 * parent tagged "delim", searched only up to the next editor of this kind. Gaining focus
 * highlights that line and resets the lines of sibling editors. An error state paints the line red
 * and blocks focus highlighting until it is cleared. The field can also raise the soft keyboard on
 * focus and report Enter or IME actions through OnEnter.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ru.pelraro.mailapp.R;

public class MailAppEditor extends EditText {
    public interface OnEnter {
        public void onEnter(MailAppEditor v);
    }

    boolean m_bError = false;
    boolean m_bShowKeyboardOnFocus = false;

    public MailAppEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFocusChanged(boolean bFocused, int i, Rect rect) {
        super.onFocusChanged(bFocused, i, rect);
        setLineFocused(bFocused);
        if (bFocused) {
            unfocusOtherMailEditors();
            if (m_bShowKeyboardOnFocus)
                showKeyboard();
        }
    }

    public void setLineFocused(boolean bFocused) {
        // While in error, the red line set by setError is kept, so focus changes do not overwrite
        // it.
        if (!m_bError) {
            View v = findDelim();
            if (v != null)
                v.setBackgroundResource(bFocused ? R.drawable.mail_app_input_area_focused :
                                                   R.drawable.mail_app_input_area);
        }
    }

    View findDelim() {
        if (getParent() instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) getParent();
            int cc = vg.getChildCount();
            int i, index = -1;
            // Finds this view's own child index, then scans forward. If another MailAppEditor
            // comes first, the line belongs to that editor, so null is returned.
            for (i = cc - 1; i >= 0; i--) {
                if (vg.getChildAt(i) == this){
                    index = i;
                    break;
                }
            }
            View v;
            if (index != -1 && index < cc)
            for (i = index + 1; i < cc; i++) {
                v = vg.getChildAt(i);
                if (v instanceof MailAppEditor)                    
                        return null;
                if (v != null && "delim".equals(v.getTag())) {
                    return v;
                }
            }
        }
        return null;
    }

    public void setShowKeyboardOnFocus(boolean bShow) {
        m_bShowKeyboardOnFocus = bShow;
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is toggled only when the input method is not already active for this view.
        if (!imm.isActive(this))
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    public void setError(boolean bError) {
        m_bError = bError;
        View v = findDelim();
        if (bError && v != null)
            v.setBackgroundResource(R.drawable.red_input);
        else
            setLineFocused(isFocused());
    }

    public void clearFocusedEditor() {
        if (getParent() instanceof ViewGroup) {
        }
    }

    public void unfocusOtherMailEditors() {
        if (getParent() instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) getParent();
            View v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                v = vg.getChildAt(i);
                if (v instanceof MailAppEditor && v != this) {
                    ((MailAppEditor) v).setLineFocused(false);
                }
            }
        }
    }

    public void setOnEnter(final OnEnter listener) {
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event comes from an IME action such as Done. For a hardware Enter only
                // key-down fires the listener, so it runs once per press. The event is consumed in
                // every case.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                    listener.onEnter((MailAppEditor) v);
                return true;
            }
        });
    }
}
