package ru.pelraro.my.activity;

import android.os.Bundle;

import ru.pelraro.my.fragment.photos.AlbumFragment;
import ru.pelraro.my.fragment.photos.AllPhotosFragment;
import ru.pelraro.my.util.PrefUtils;

/**
 * Hosts AlbumFragment (or AllPhotosFragment when no "album" is given) with the extras "album",
 * "owner" and "request_code" as its arguments; the pick actions (ru.pelraro.my.pick_photo,
 * ru.pelraro.my.pick_photos) stay on the intent, where the fragment reads them. Without an owner
 * the album is the signed-in user's.
 */
public class AlbumActivity extends HomeUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        if (args.getParcelable("owner") == null) {
            args.putParcelable("owner", PrefUtils.getUserInfo());
        }
        // The album list's "all photos" row passes no album: the owner's whole photo stream.
        FragmentHost.attach(this, android.R.id.content,
                args.getParcelable("album") != null ? AlbumFragment.class : AllPhotosFragment.class, args);
    }
}
