package ru.pelraro.my.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import ru.pelraro.my.fragment.photos.AlbumFragment;
import ru.pelraro.my.fragment.photos.AllPhotosFragment;
import ru.pelraro.my.util.PrefUtils;

/**
 * Hosts AlbumFragment (or AllPhotosFragment when no "album" is given) with the extras "album",
 * "owner" and "request_code" as its arguments; the pick actions (ru.pelraro.my.pick_photo,
 * ru.pelraro.my.pick_photos) stay on the intent, where the fragment reads them. Without an owner
 * the album is the signed-in user's.
 */
public class AlbumActivity extends SessionTrackingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            if (args.getParcelable("owner") == null) {
                args.putParcelable("owner", PrefUtils.getUserInfo());
            }
            // The album list's "all photos" row passes no album: the owner's whole photo stream.
            Fragment fragment = args.getParcelable("album") != null ? new AlbumFragment() : new AllPhotosFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
