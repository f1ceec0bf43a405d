package ru.pelraro.my.activity.photosafe;

import android.os.Bundle;
import android.view.MenuItem;

import ru.pelraro.my.activity.FragmentHost;
import ru.pelraro.my.activity.SessionTrackingActivity;
import ru.pelraro.my.fragment.photosafe.PhotoSafePickerFragment;

/**
 * Hosts PhotoSafePickerFragment: choose device photos to upload into the photo safe.
 */
public class PhotoSafePickerActivity extends SessionTrackingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        FragmentHost.attach(this, android.R.id.content, PhotoSafePickerFragment.class);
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
