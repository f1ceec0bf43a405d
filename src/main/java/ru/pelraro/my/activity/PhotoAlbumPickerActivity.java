/*
 * Hosts PhotoAlbumPickerFragment in an activity whose action bar shows an up button and an
 * album-selection title; pressing up ends the activity with RESULT_CANCELED, and other menu items
 * go to the superclass.
 */
package ru.pelraro.my.activity;

import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import android.view.MenuItem;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.photos.PhotoAlbumPickerFragment;

public class PhotoAlbumPickerActivity extends SessionTrackingActivity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_photo_album_picker);

        FragmentManager fm = getSupportFragmentManager();
        // A new fragment replaces whatever the container holds each time onCreate runs, including
        // after recreation.
        fm.beginTransaction()
                .replace(R.id.fragment_container, new PhotoAlbumPickerFragment())
                .commit();

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.title_select_photo_album);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSupported = false;
        if (item.getItemId() == android.R.id.home) {
            // Up counts as cancelling the pick, so the caller receives RESULT_CANCELED rather than
            // a selection.
            setResult(RESULT_CANCELED);
            finish();
            isSupported = true;
        } else {
            isSupported = super.onOptionsItemSelected(item);
        }
        return isSupported;
    }
}
