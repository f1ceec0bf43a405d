package ru.pelraro.my.activity.music;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import androidx.fragment.app.Fragment;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.SessionTrackingActivity;
import ru.pelraro.my.fragment.music.MusicSearchFragment;

/**
 * Music search on its own screen: hosts MusicSearchFragment and opens its search field once the
 * menu is built.
 */
public class MusicSearchActivity extends SessionTrackingActivity {

    private static final String TAG_SEARCH = "music_search";

    private boolean mSearchOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            Fragment fragment = new MusicSearchFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, TAG_SEARCH).commit();
        } else {
            // The fragment restores its own search state.
            mSearchOpened = true;
        }
    }

    private MusicSearchFragment getSearchFragment() {
        return (MusicSearchFragment) getSupportFragmentManager().findFragmentByTag(TAG_SEARCH);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // The fragment's search view exists only after the fragments built their menu items.
        boolean result = super.onCreatePanelMenu(featureId, menu);
        MusicSearchFragment fragment = getSearchFragment();
        if (featureId == Window.FEATURE_OPTIONS_PANEL && !mSearchOpened && fragment != null
                && menu.findItem(R.id.search) != null) {
            mSearchOpened = true;
            fragment.startSearch();
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
