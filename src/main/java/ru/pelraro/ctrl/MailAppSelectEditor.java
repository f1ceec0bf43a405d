/*
 * A read-only dropdown field built on MailAppEditor: it takes no focus and shows no cursor. A
 * click on it or on its separator line marks the line active and resets sibling editors' lines.
 * setValue replaces the text and notifies OnChangeValue.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ru.pelraro.mailapp.R;

public class MailAppSelectEditor extends MailAppEditor {
    public interface OnChangeValue {
        public void onChangeValue(MailAppSelectEditor editor);
    }

    OnChangeValue  m_OnChangeValue;
    Bitmap  m_selectLabel;
    Paint   m_pt;

    OnClickListener m_OnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            handleClick();
        }
    };

    public MailAppSelectEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCursorVisible(false);
        setOnClickListener(m_OnClickListener);
        // The separator gets the same click handler only if findDelim finds it while the
        // constructor runs.
        View v = findDelim();
        if (v != null)
            v.setOnClickListener(m_OnClickListener);
        setFocusable(false);
    }

    public void setOnChangeValue(OnChangeValue listener) {
        m_OnChangeValue = listener;
    }

    public void setValue(String value) {
        setText(value);
        if (m_OnChangeValue != null)
            m_OnChangeValue.onChangeValue(this);
    }

    @Override
    public void setLineFocused(boolean bFocused) {
        // Unlike the parent, this ignores the error flag, so the dropdown drawables replace a red
        // error line.
        View v = findDelim();
        if (v != null)
            v.setBackgroundResource(bFocused ? R.drawable.dropdown_area_active :
                                                  R.drawable.dropdown_area);
    }

    public void handleClick() {
        setLineFocused(true);
        unfocusOtherMailEditors();
    }
}
