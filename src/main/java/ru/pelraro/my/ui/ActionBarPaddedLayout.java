/*
 * A FrameLayout that keeps its content below an action bar by setting its top padding to the bar's
 * height on each measure pass. Both setters call requestLayout, so the padding is recomputed on
 * the next measure. The padding is 0 when padding is disabled, when no bar was set, or when the
 * bar is hidden.
 */
package ru.pelraro.my.ui;

import android.app.ActionBar;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ActionBarPaddedLayout extends FrameLayout {
    private ActionBar actionBar;
    private boolean paddingEnabled = true;

    public ActionBarPaddedLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paddingEnabled = true;
    }

    public ActionBarPaddedLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionBarPaddedLayout(final Context context) {
        this(context, null);
    }

    public void setActionBar(final ActionBar actionBar) {
        this.actionBar = actionBar;
        requestLayout();
    }

    public void setEnablePadding(final boolean enable) {
        paddingEnabled = enable;
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int actionBarHeight;
        // The bar's height is read at measure time, so a bar that is shown, hidden or resized
        // takes effect on the next layout pass.
        if (paddingEnabled && actionBar != null && actionBar.isShowing()) {
            actionBarHeight = actionBar.getHeight();
        } else {
            actionBarHeight = 0;
        }

        // Padding is applied before super.onMeasure so that children are measured inside the
        // reduced area.
        setPadding(0, actionBarHeight, 0, 0);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
