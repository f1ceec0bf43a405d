package ru.pelraro.my.activity.photosafe;

import android.os.Bundle;
import android.view.MenuItem;

import ru.pelraro.my.activity.FragmentHost;
import ru.pelraro.my.activity.SessionTrackingActivity;
import ru.pelraro.my.fragment.photosafe.PhotosafeGalleryFragment;

/**
 * Hosts PhotosafeGalleryFragment: "photo_group" is the list to page through and "image_uri"
 * the database id of the photo shown first.
 */
public class PhotoSafeGalleryActivity extends SessionTrackingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        FragmentHost.attach(this, android.R.id.content, PhotosafeGalleryFragment.class);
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
