package ru.pelraro.my.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Message field that tells a listener when the back key closes the soft keyboard, which a plain
 * EditText keeps to itself.
 */
public class MWEditText extends EditText {

    public interface EditTextImeBackListener {
        void onImeBack(MWEditText ctrl, String text);
    }

    private EditTextImeBackListener mOnImeBack;

    public MWEditText(Context context) {
        super(context);
    }

    public MWEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MWEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The back key reaches the field before the input method closes; it is reported on release
        // and still passed on, so the keyboard closes as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mOnImeBack != null) {
            mOnImeBack.onImeBack(this, getText().toString());
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
