package ru.pelraro.my.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import ru.pelraro.my.R;

/**
 * Phone number field with a clear button at its right end. The button shows while the field has
 * text; tapping it empties the field and tells the OnClearButtonClick listener.
 */
public class PhoneEdit extends EditText {

    public interface OnClearButtonClick {
        void clearClicked();
    }

    private Drawable mClearDrawable;
    private OnClearButtonClick mOnClearButtonClick;

    public PhoneEdit(Context context) {
        super(context);
        init();
    }

    public PhoneEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhoneEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_PHONE);
        setSingleLine(true);
        mClearDrawable = getResources().getDrawable(R.drawable.ic_search_cross);
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton();
            }
        });
        updateClearButton();
    }

    public void setOnClearButtonClick(OnClearButtonClick listener) {
        mOnClearButtonClick = listener;
    }

    private void updateClearButton() {
        Drawable[] drawables = getCompoundDrawables();
        Drawable right = length() > 0 ? mClearDrawable : null;
        if (drawables[2] != right) {
            setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
        }
    }

    private boolean isOnClearButton(MotionEvent event) {
        if (getCompoundDrawables()[2] != mClearDrawable) {
            return false;
        }
        // The button's area is the strip from its left edge to the right edge of the field.
        int left = getWidth() - getPaddingRight() - mClearDrawable.getBounds().width();
        return event.getX() >= left;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isOnClearButton(event)) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
                if (mOnClearButtonClick != null) {
                    mOnClearButtonClick.clearClicked();
                }
            }
            // The touch is taken by the button and does not move the cursor.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
