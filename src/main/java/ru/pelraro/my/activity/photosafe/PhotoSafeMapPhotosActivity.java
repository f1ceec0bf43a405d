/*
 * Screen that only hosts the cluster photo list: onCreate passes FragmentHost this activity, the
 * window's content container and the fragment class to show.
 */
package ru.pelraro.my.activity.photosafe;

import android.os.Bundle;

import ru.pelraro.my.activity.FragmentHost;
import ru.pelraro.my.activity.HomeUpActivity;
import ru.pelraro.my.fragment.photosafe.PhotoSafeMapPhotosFragment;

/**
 * Hosts PhotoSafeMapPhotosFragment with the photos of one map cluster ("photos_list").
 */
public class PhotoSafeMapPhotosActivity extends HomeUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The HomeUpActivity setup runs before the fragment is attached, and Android requires this
        // super call.
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, android.R.id.content, PhotoSafeMapPhotosFragment.class);
    }
}
