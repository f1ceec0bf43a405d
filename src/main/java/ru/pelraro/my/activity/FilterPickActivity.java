/*
 * Titles the pick screen by its mode and hosts FilterPickFragment, which receives the intent
 * extras as its arguments.
 */
package ru.pelraro.my.activity;

import android.os.Bundle;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.friends.FilterPickFragment;

/**
 * Picks one value of a people-search filter; the value comes back as the result together with the
 * mode.
 */
public class FilterPickActivity extends MainMenuActivity {

    public static final String EXTRA_MODE = "FilterPickActivity.Mode";

    /**
     * Values of EXTRA_MODE.
     */
    public static final class Mode {
        public static final int COUNTRY = 0;
        public static final int REGION = 1;
        public static final int CITY = 2;
        public static final int AGE = 3;

        private Mode() {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra the mode is COUNTRY. A value outside 0..3 matches no case, so the
        // title stays unchanged while the fragment is still attached.
        switch (getIntent().getIntExtra(EXTRA_MODE, Mode.COUNTRY)) {
            case Mode.COUNTRY:
                setTitle(R.string.filter_pick_country);
                break;
            case Mode.REGION:
                setTitle(R.string.filter_pick_region);
                break;
            case Mode.CITY:
                setTitle(R.string.filter_pick_city);
                break;
            case Mode.AGE:
                setTitle(R.string.filter_pick_age);
                break;
        }
        FragmentHost.attach(this, R.id.fragment_container, FilterPickFragment.class);
    }

    @Override
    protected boolean isMenuEnabled() {
        return false;
    }
}
