// Stand-in for uk.co.senab.actionbarpulltorefresh.library.Options (ActionBar-PullToRefresh, not
// served by any registry here). Written for this project from its callers: the pull settings.
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {

    public static final float DEFAULT_REFRESH_SCROLL_DISTANCE = 0.5f;

    /** Pull length that starts a refresh, as a fraction of the layout's height. */
    public float refreshScrollDistance = DEFAULT_REFRESH_SCROLL_DISTANCE;

    /** Shows the pull progress; an AbcDefaultHeaderTransformer when none is given. */
    public HeaderTransformer headerTransformer;

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private final Options mOptions = new Options();

        public Builder scrollDistance(float refreshScrollDistance) {
            mOptions.refreshScrollDistance = refreshScrollDistance;
            return this;
        }

        public Builder headerTransformer(HeaderTransformer headerTransformer) {
            mOptions.headerTransformer = headerTransformer;
            return this;
        }

        public Options build() {
            return mOptions;
        }
    }
}
