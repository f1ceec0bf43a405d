package ru.pelraro.my.activity.photosafe;

import android.os.Bundle;
import android.view.MenuItem;

import ru.pelraro.my.activity.FragmentHost;
import ru.pelraro.my.activity.SessionTrackingActivity;
import ru.pelraro.my.fragment.photosafe.PhotoSafePasswordFragment;

/**
 * Hosts PhotoSafePasswordFragment; "mode" (new, confirm, check, current) is passed on as an
 * argument. The fragment sets RESULT_OK when the password was entered correctly.
 */
public class PhotoSafePasswordActivity extends SessionTrackingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        FragmentHost.attach(this, android.R.id.content, PhotoSafePasswordFragment.class);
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
