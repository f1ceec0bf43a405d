/*
 * A TextView that shows a positive count and hides itself when it has no text. setCount converts
 * the number to text, and onTextChanged switches visibility to GONE for empty text and VISIBLE
 * otherwise. Visibility therefore follows any setText call, not only calls to setCount.
 */
package ru.pelraro.my.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class CounterView extends TextView {

    private int mCount;

    public CounterView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public CounterView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CounterView(final Context context) {
        super(context);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        final int visibility = getVisibility();
        if (TextUtils.isEmpty(text)) {
            if (visibility != GONE) {
                setVisibility(GONE);
            }
        } else {
            if (visibility != VISIBLE) {
                setVisibility(VISIBLE);
            }
        }
    }

    public void setCount(final int count) {
        // mCount starts at 0, so calling setCount(0) first does nothing, and repeating the same
        // count skips setText.
        if (count != mCount) {
            this.mCount = count;

            // Example: 0 or a negative value gives null text, so the view goes GONE; 42 shows
            // "42"; 150 shows "99+".
            final String text = (count <= 0) ? null : String.valueOf(count);
            if (count < 100) {
                setText(text);
            } else {
                setText("99+");
            }
        }
    }

    public int getCount() {
        return mCount;
    }
}
