/*
 * Screen that only hosts the photo safe settings: onCreate passes FragmentHost this activity, the
 * window's content container and the settings fragment class.
 */
package ru.pelraro.my.activity.photosafe;

import android.os.Bundle;

import ru.pelraro.my.activity.FragmentHost;
import ru.pelraro.my.activity.HomeUpActivity;
import ru.pelraro.my.fragment.photosafe.PhotoSafeSettingsFragment;

/**
 * Hosts PhotoSafeSettingsFragment; "photosafe_settings_from_intro" is passed on as an argument.
 */
public class PhotoSafeSettingsActivity extends HomeUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base setup must run first, because Android requires the super call before the
        // fragment is attached.
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, android.R.id.content, PhotoSafeSettingsFragment.class);
    }
}
