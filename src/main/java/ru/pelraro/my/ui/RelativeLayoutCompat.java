package ru.pelraro.my.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports each of its layout passes to one listener, with the new bounds and
 * whether they changed, like View.OnLayoutChangeListener but for this view only.
 */
public class RelativeLayoutCompat extends RelativeLayout {

    public interface OnLayoutChangeListenerCompat {
        void onLayoutChange(View v, int left, int top, int right, int bottom, boolean changed);
    }

    private OnLayoutChangeListenerCompat mOnLayoutChangeListener;

    public RelativeLayoutCompat(Context context) {
        super(context);
    }

    public RelativeLayoutCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnLayoutChangeListenerCompat(OnLayoutChangeListenerCompat listener) {
        mOnLayoutChangeListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Told after the children are placed, so the listener can measure them.
        if (mOnLayoutChangeListener != null) {
            mOnLayoutChangeListener.onLayoutChange(this, l, t, r, b, changed);
        }
    }
}
