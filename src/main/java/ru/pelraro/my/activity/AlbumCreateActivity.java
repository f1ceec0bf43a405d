package ru.pelraro.my.activity;

import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.my.fragment.photos.AlbumCreateFragment;

/**
 * Hosts AlbumCreateFragment. The intent action becomes the fragment's "mode" argument:
 * Intent.ACTION_EDIT edits the "album" extra, Intent.ACTION_PICK creates an album and returns it
 * as the pick, anything else creates one. The extras ("album", "photosafe_photos") go along as
 * arguments.
 */
public class AlbumCreateActivity extends HomeUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        String action = getIntent().getAction();
        int mode = AlbumCreateFragment.MODE_CREATE;
        if (Intent.ACTION_EDIT.equals(action)) {
            mode = AlbumCreateFragment.MODE_EDIT;
        } else if (Intent.ACTION_PICK.equals(action)) {
            mode = AlbumCreateFragment.MODE_PICK;
        }
        args.putInt(AlbumCreateFragment.EXTRA_MODE, mode);
        FragmentHost.attach(this, android.R.id.content, AlbumCreateFragment.class, args);
    }
}
