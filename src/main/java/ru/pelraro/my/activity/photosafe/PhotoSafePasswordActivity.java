package ru.pelraro.my.activity.photosafe;

import android.os.Bundle;

import ru.pelraro.my.activity.FragmentHost;
import ru.pelraro.my.activity.HomeUpActivity;
import ru.pelraro.my.fragment.photosafe.PhotoSafePasswordFragment;

/**
 * Hosts PhotoSafePasswordFragment; "mode" (new, confirm, check, current) is passed on as an
 * argument. The fragment sets RESULT_OK when the password was entered correctly.
 */
public class PhotoSafePasswordActivity extends HomeUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, android.R.id.content, PhotoSafePasswordFragment.class);
    }
}
