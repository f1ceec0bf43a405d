/*
 * Screen that only hosts the safe-photo map: onCreate hands FragmentHost this activity, the
 * window's content container and the fragment class.
 */
package ru.pelraro.my.activity.photosafe;

import android.os.Bundle;

import ru.pelraro.my.activity.FragmentHost;
import ru.pelraro.my.activity.HomeUpActivity;
import ru.pelraro.my.fragment.photosafe.PhotoSafeMapFragment;

/**
 * Hosts PhotoSafeMapFragment: the safe photos with coordinates on a map.
 */
public class PhotoSafeMapActivity extends HomeUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // android.R.id.content is the platform's root content container, so the fragment goes
        // straight into the window.
        FragmentHost.attach(this, android.R.id.content, PhotoSafeMapFragment.class);
    }
}
