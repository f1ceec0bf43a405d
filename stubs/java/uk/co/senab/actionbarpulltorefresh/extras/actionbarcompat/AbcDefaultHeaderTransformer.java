// Stand-in for uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.AbcDefaultHeaderTransformer
// (ActionBar-PullToRefresh, not served by any registry here). Written for this project from its
// callers: a header strip of action bar height that shows the pull progress drawable (by level)
// and, while refreshing, the indeterminate drawable. Subclasses supply their own drawables.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.HeaderTransformer;

/**
 * The header is a plain coloured strip of action bar height with no text, unlike the library's,
 * which shows a text prompt and a progress bar over the action bar and animates in and out; here
 * it shows and hides at once.
 */
public class AbcDefaultHeaderTransformer extends HeaderTransformer {

    private static final int MAX_LEVEL = 10000;
    private static final int DEFAULT_COLOR = 0xff33b5e5;

    private View mHeaderView;
    private Drawable mProgressDrawable;
    private Drawable mIndeterminateDrawable;

    @Override
    public View onCreateHeaderView(Context context) {
        mProgressDrawable = createProgressDrawable(context);
        mIndeterminateDrawable = createIndeterminateDrawable(context);
        mHeaderView = new View(context);
        mHeaderView.setMinimumHeight(getHeaderHeight(context));
        mHeaderView.setVisibility(View.GONE);
        return mHeaderView;
    }

    private static int getHeaderHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void onReset() {
        if (mHeaderView == null) {
            return;
        }
        if (mIndeterminateDrawable instanceof Animatable) {
            ((Animatable) mIndeterminateDrawable).stop();
        }
        mProgressDrawable.setLevel(0);
        mHeaderView.setVisibility(View.GONE);
    }

    @Override
    public void onPulled(float percentagePulled) {
        if (mHeaderView == null) {
            return;
        }
        if (mHeaderView.getBackground() != mProgressDrawable) {
            mHeaderView.setBackground(mProgressDrawable);
        }
        mProgressDrawable.setLevel(Math.round(MAX_LEVEL * Math.max(0f, Math.min(1f, percentagePulled))));
        mHeaderView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefreshStarted() {
        if (mHeaderView == null) {
            return;
        }
        mHeaderView.setBackground(mIndeterminateDrawable);
        mHeaderView.setVisibility(View.VISIBLE);
        if (mIndeterminateDrawable instanceof Animatable) {
            ((Animatable) mIndeterminateDrawable).start();
        }
    }

    /** Shown while a refresh runs. */
    protected Drawable createIndeterminateDrawable(Context context) {
        return new ColorDrawable(DEFAULT_COLOR);
    }

    /** Shown while pulling; its level grows from 0 to 10000 with the pull. */
    protected Drawable createProgressDrawable(Context context) {
        return new ClipDrawable(new ColorDrawable(DEFAULT_COLOR), Gravity.CENTER_HORIZONTAL, ClipDrawable.HORIZONTAL);
    }
}
