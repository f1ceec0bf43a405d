package ru.pelraro.my.activity.video;

import android.os.Bundle;

import ru.pelraro.my.activity.FragmentHost;
import ru.pelraro.my.activity.HomeUpActivity;
import ru.pelraro.my.fragment.video.VideoAlbumsFragment;

/**
 * Hosts VideoAlbumsFragment with "user_id" (absent for the signed-in user) as an argument.
 */
public class VideoAlbumsActivity extends HomeUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, android.R.id.content, VideoAlbumsFragment.class);
    }
}
