package ru.pelraro.my.activity.photosafe;

import android.os.Bundle;

import ru.pelraro.my.activity.FragmentHost;
import ru.pelraro.my.activity.HomeUpActivity;
import ru.pelraro.my.fragment.photosafe.PhotosafeGalleryFragment;

/**
 * Hosts PhotosafeGalleryFragment: "photo_group" is the list to page through and "image_uri"
 * the database id of the photo shown first.
 */
public class PhotoSafeGalleryActivity extends HomeUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, android.R.id.content, PhotosafeGalleryFragment.class);
    }
}
