package ru.pelraro.my.activity;

import android.os.Bundle;

import ru.pelraro.my.fragment.photos.AlbumListFragment;

/**
 * Hosts AlbumListFragment. The intent action picks the mode (ru.pelraro.my.pick_album,
 * ru.pelraro.my.pick_photo, ru.pelraro.my.pick_photos or none) and the extras "owner", "request_code",
 * "exclude_album", "album_permission" and "photosafe_photos" become the fragment's arguments. The
 * fragment sets the result itself.
 */
public class AlbumListActivity extends HomeUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentHost.attach(this, android.R.id.content, AlbumListFragment.class);
    }
}
