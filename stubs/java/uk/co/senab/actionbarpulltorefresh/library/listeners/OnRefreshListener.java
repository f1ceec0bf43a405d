// Stand-in for uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener (ActionBar-
// PullToRefresh, not served by any registry here). Written for this project from its callers.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    /**
     * Called when the user pulled the given view far enough to ask for a refresh.
     */
    void onRefreshStarted(View view);
}
