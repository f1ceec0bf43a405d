package ru.pelraro.my.adapter.feed;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Touch listener of a TextView with links. A tap on a link opens the link; a tap elsewhere in the
 * text is handed to onTextClick, so the text can act as part of the row it is in. Drags are not
 * taps.
 */
public abstract class OutLinkListener implements View.OnTouchListener {

    private float mDownX;
    private float mDownY;
    private boolean mIsTap;

    /**
     * Called for a tap on the text outside any link.
     */
    public abstract void onTextClick();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!(v instanceof TextView)) {
            return false;
        }
        TextView textView = (TextView) v;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mIsTap = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - mDownX) > slop || Math.abs(event.getY() - mDownY) > slop) {
                    mIsTap = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mIsTap) {
                    return true;
                }
                mIsTap = false;
                ClickableSpan link = findLink(textView, event);
                if (link != null) {
                    link.onClick(textView);
                } else {
                    onTextClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mIsTap = false;
                return true;
        }
        return false;
    }

    /**
     * Returns the clickable span under the touch point, or null if the point is not on a link.
     */
    private static ClickableSpan findLink(TextView textView, MotionEvent event) {
        CharSequence text = textView.getText();
        Layout layout = textView.getLayout();
        if (!(text instanceof Spanned) || layout == null) {
            return null;
        }
        int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
        int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
        int line = layout.getLineForVertical(y);
        // A point right of the line's end is not on its last character.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = ((Spanned) text).getSpans(offset, offset, ClickableSpan.class);
        return links.length > 0 ? links[0] : null;
    }
}
