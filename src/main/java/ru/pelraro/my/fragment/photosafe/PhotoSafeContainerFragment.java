/*
 * Puts the photo safe screen behind a password check. On each resume, updateFragment either shows
 * a child (the main safe fragment or its intro) or removes the child and launches the password
 * activity. lastPasswordTime carries that decision between resumes and through saved state. The
 * password request's result updates it, and other results are offered to the current child first.
 */
package ru.pelraro.my.fragment.photosafe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.photosafe.PhotoSafePasswordActivity;
import ru.pelraro.my.activity.photosafe.PhotoSafeSettingsActivity;
import ru.pelraro.my.fragment.BaseFragment;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.Utils;

public class PhotoSafeContainerFragment extends BaseFragment implements PhotoSafeIntroFragment.OnPhotoSafeTurnOnListener {

    private static final int REQUEST_CODE_PWD_CHECK = 1;
    /**
     * Ten seconds in milliseconds.
     */
    private static final long PASSWORD_TIMEOUT = 1000l * 10;

    private static final String EXTRA_LAST_PASSWORD_TIME = Utils.formatExtra(PhotoSafeContainerFragment.class, "LAST_PASSWORD_TIME");

    /**
     * Long.MAX_VALUE means verified until the next leave. -1 means the check failed and must not be
     * shown again. Any other value is the uptime at which the screen was left, and 0 means ask on
     * resume.
     */
    private long lastPasswordTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Without saved state the field stays 0. The resume check treats 0 as expired once the
            // device has been up longer than the timeout.
            lastPasswordTime = savedInstanceState.getLong(EXTRA_LAST_PASSWORD_TIME);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // For a real leave, the uptime is recorded. Saved at 50000, a resume at 55000 gives 45000
        // < 50000, so the safe is shown without asking. At 61000 it gives 51000, which is not <
        // 50000, so the check runs.
        if (lastPasswordTime < 0 || getActivity().isChangingConfigurations()) {
            // do not reset timer if switched off or for config changes
            outState.putLong(EXTRA_LAST_PASSWORD_TIME, lastPasswordTime);
        } else {
            // reset timer if for no config changes
            lastPasswordTime = SystemClock.uptimeMillis();
            outState.putLong(EXTRA_LAST_PASSWORD_TIME, lastPasswordTime);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.container, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PWD_CHECK) {
            if (resultCode == Activity.RESULT_OK) {
                // Long.MAX_VALUE makes the timeout comparison in updateFragment true until
                // onSaveInstanceState overwrites it.
                lastPasswordTime = Long.MAX_VALUE;
            } else {
                // -1 stops updateFragment from launching the check again while doFinish leaves the
                // screen.
                lastPasswordTime = -1;
                doFinish();
            }
        } else {
            // Children start activities through this fragment, so their results land here. The
            // child is asked first, and default handling runs only if there is no child or it
            // declines.
            PhotoSafeChildFragment fragment = (PhotoSafeChildFragment) getChildFragmentManager().findFragmentById(R.id.container);
            if (fragment == null || !fragment.onCustomActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.photosafe_title);
    }

    @Override
    public void onTurnOnPhotoSafe() {
        Intent intent = new Intent(getActivity(), PhotoSafeSettingsActivity.class);
        intent.putExtra("photosafe_settings_from_intro", true);
        startActivity(intent);
    }

    private void updateFragment() {
        // With no password set, the safe or intro is shown directly.
        if (!PrefUtils.hasPhotoSafePassword()) {
            ensureFragment(true);
        } else if (SystemClock.uptimeMillis() - PASSWORD_TIMEOUT < lastPasswordTime) {
            ensureFragment(true);
        } else {
            // The child is removed so nothing from the safe is shown while the password activity
            // runs.
            ensureFragment(false);
            // A failed check (-1) leaves the container empty and does not prompt again.
            if (lastPasswordTime >= 0) {
                Intent intent = new Intent(getActivity(), PhotoSafePasswordActivity.class);
                // password check mode
                intent.putExtra("mode", PhotoSafePasswordFragment.MODE_CHECK);
                startActivityForResult(intent, REQUEST_CODE_PWD_CHECK);
            }
        }
    }

    private void doFinish() {
        Activity activity = getActivity();
        // Inside the main activity it switches to the feed. Any other host activity is closed.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).showFeedFragment();
        } else {
            activity.finish();
        }
    }

    private void ensureFragment(boolean value) {
        FragmentManager fm = getChildFragmentManager();
        if (value) {
            boolean photoSafeEnabled = PrefUtils.isPhotoSafeEnabled();
            String tag = photoSafeEnabled ? "PhotoSafeFragment" : "PhotoSafeIntroFragment";
            // Looking up by tag keeps repeated resumes from re-adding the same fragment. When the
            // enabled flag flips, the tag changes and replace swaps the intro for the main
            // fragment.
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment == null) {
                fragment = photoSafeEnabled ? new PhotoSafeFragment() : new PhotoSafeIntroFragment();
                // The child receives the same arguments this container was given.
                fragment.setArguments(getArguments());
                fm.beginTransaction()
                        .replace(R.id.container, fragment, tag)
                        .commit();
            }
        } else {
            Fragment fragment = fm.findFragmentById(R.id.container);
            if (fragment != null) {
                fm.beginTransaction()
                        .remove(fragment)
                        .commit();
            }
        }
    }
}
