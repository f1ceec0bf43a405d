/*
 * A PullToRefreshLayout that forces touches through to its children and builds its attacher with
 * its own refresh distance and touch slop. Every constructor calls init.
 * createPullToRefreshAttacher is the library hook where the options are changed before the parent
 * builds the attacher from them.
 */
package ru.pelraro.my.ui.pulltorefresh;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.my.R;

import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class ProfilePullToRefreshLayout extends PullToRefreshLayout {

    public ProfilePullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ProfilePullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfilePullToRefreshLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        setForceTouchPassThrough(true);
    }

    @Override
    protected PullToRefreshAttacher createPullToRefreshAttacher(Activity activity, Options options) {
        // Must be set before the super call, because the attacher is built from these options.
        options.refreshScrollDistance = 0.25f;
        PullToRefreshAttacher attacher = super.createPullToRefreshAttacher(activity, options);
        // Applied after the attacher is created, so it overrides the slop the library chose. The
        // value comes from a pixel dimension resource.
        attacher.setTouchSlop(activity.getResources().getDimensionPixelSize(R.dimen.ptr_profile_slop));
        return attacher;
    }
}
