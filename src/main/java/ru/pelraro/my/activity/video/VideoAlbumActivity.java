/*
 * Screen that only hosts one video album: onCreate hands FragmentHost this activity, the window's
 * content container and the album fragment class.
 */
package ru.pelraro.my.activity.video;

import android.os.Bundle;

import ru.pelraro.my.activity.FragmentHost;
import ru.pelraro.my.activity.HomeUpActivity;
import ru.pelraro.my.fragment.video.VideoAlbumFragment;

/**
 * Hosts VideoAlbumFragment with "video_album" and "user_id" as arguments.
 */
public class VideoAlbumActivity extends HomeUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // android.R.id.content is the platform's root content container for the window.
        FragmentHost.attach(this, android.R.id.content, VideoAlbumFragment.class);
    }
}
