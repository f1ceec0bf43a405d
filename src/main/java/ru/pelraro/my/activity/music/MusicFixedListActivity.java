package ru.pelraro.my.activity.music;

import android.os.Bundle;
import android.view.MenuItem;

import ru.pelraro.my.activity.FragmentHost;
import ru.pelraro.my.activity.SessionTrackingActivity;
import ru.pelraro.my.fragment.music.MusicFixedListFragment;

/**
 * Hosts MusicFixedListFragment with "music_mode", "user_id", "username" (and "music_album") as
 * arguments.
 */
public class MusicFixedListActivity extends SessionTrackingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        FragmentHost.attach(this, android.R.id.content, MusicFixedListFragment.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
