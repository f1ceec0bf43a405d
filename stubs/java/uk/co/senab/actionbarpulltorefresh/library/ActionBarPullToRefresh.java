// Stand-in for uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh (ActionBar-
// PullToRefresh, not served by any registry here). Written for this project from its callers:
// from(activity).allChildrenArePullable().options(o).listener(l).setup(layout).
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The library's builder can also mark only chosen children as pullable; this one offers just
 * allChildrenArePullable, and without it no pull ever starts.
 */
public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard(activity);
    }

    public static final class SetupWizard {
        private final Activity mActivity;
        private Options mOptions;
        private OnRefreshListener mListener;
        private boolean mAllChildrenArePullable;

        private SetupWizard(Activity activity) {
            mActivity = activity;
        }

        public SetupWizard options(Options options) {
            mOptions = options;
            return this;
        }

        public SetupWizard allChildrenArePullable() {
            mAllChildrenArePullable = true;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            Options options = mOptions != null ? mOptions : new Options();
            PullToRefreshAttacher attacher = layout.createPullToRefreshAttacher(mActivity, options);
            attacher.setOnRefreshListener(mListener);
            attacher.setAllChildrenArePullable(mAllChildrenArePullable);
            layout.setPullToRefreshAttacher(attacher);
        }
    }
}
