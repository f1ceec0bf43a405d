package ru.pelraro.my.activity.photosafe;

import android.os.Bundle;
import android.view.MenuItem;

import ru.pelraro.my.activity.FragmentHost;
import ru.pelraro.my.activity.SessionTrackingActivity;
import ru.pelraro.my.fragment.photosafe.PhotoSafeSettingsFragment;

/**
 * Hosts PhotoSafeSettingsFragment; "photosafe_settings_from_intro" is passed on as an argument.
 */
public class PhotoSafeSettingsActivity extends SessionTrackingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        FragmentHost.attach(this, android.R.id.content, PhotoSafeSettingsFragment.class);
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
