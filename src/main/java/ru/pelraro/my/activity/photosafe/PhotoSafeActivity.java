package ru.pelraro.my.activity.photosafe;

import android.os.Bundle;

import ru.pelraro.my.activity.FragmentHost;
import ru.pelraro.my.activity.HomeUpActivity;
import ru.pelraro.my.fragment.photosafe.PhotoSafeContainerFragment;

/**
 * The photo safe outside the main screen, behind the same password check. Started with
 * Intent.ACTION_PICK it lets the user tick photos and returns them as "photos_list".
 */
public class PhotoSafeActivity extends HomeUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, android.R.id.content, PhotoSafeContainerFragment.class);
    }
}
