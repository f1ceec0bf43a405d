// Stand-in for uk.co.senab.actionbarpulltorefresh.library.HeaderTransformer (ActionBar-
// PullToRefresh, not served by any registry here). Written for this project: the view that shows
// how far the user has pulled and that a refresh is running.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.view.View;

public abstract class HeaderTransformer {

    /** Creates the header, shown over the top of the PullToRefreshLayout. */
    public abstract View onCreateHeaderView(Context context);

    /** The pull ended without a refresh, or the refresh completed: hide the header. */
    public abstract void onReset();

    /** The user has pulled this fraction (0..1) of the distance that starts a refresh. */
    public abstract void onPulled(float percentagePulled);

    /** A refresh is running. */
    public abstract void onRefreshStarted();
}
