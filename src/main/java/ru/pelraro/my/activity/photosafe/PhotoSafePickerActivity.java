package ru.pelraro.my.activity.photosafe;

import android.os.Bundle;

import ru.pelraro.my.activity.FragmentHost;
import ru.pelraro.my.activity.HomeUpActivity;
import ru.pelraro.my.fragment.photosafe.PhotoSafePickerFragment;

/**
 * Hosts PhotoSafePickerFragment: choose device photos to upload into the photo safe.
 */
public class PhotoSafePickerActivity extends HomeUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, android.R.id.content, PhotoSafePickerFragment.class);
    }
}
