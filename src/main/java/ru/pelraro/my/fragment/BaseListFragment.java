/*
 * List-fragment counterpart of the plain base fragment, with the same title, progress dialog and
 * runtime permission helpers. Its keyboard listener also passes the estimated keyboard height to
 * onKeyboardShown. The keyboard state is not saved; it is reset to hidden on each resume and
 * pause, so after resuming, the first layout with the keyboard open reports it as newly shown.
 * Permission request state lives in fields shared between requestPermissions and
 * onRequestPermissionsResult.
 */
package ru.pelraro.my.fragment;

import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UIUtils;
import ru.pelraro.my.util.Utils;

public class BaseListFragment extends ListFragment {

    private static final String TAG_PROGRESS_DIALOG = "progress_dialog";
    /**
     * Same detection rule as the plain base fragment, but protected so subclasses can reach it,
     * and it reports the height difference instead of only a flag.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener mKeyboardShownListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            final Rect r = new Rect();
            getActivity().findViewById(android.R.id.content).getWindowVisibleDisplayFrame(r);

            int screenHeight = UIUtils.getDisplayHeight();
            int windowHeight = r.height();
            // The difference is the hidden part of the display, taken as the keyboard height. For
            // example, a 1920 px display with a 1100 px visible frame gives 820 px, above the 240
            // px threshold, so onKeyboardShown(820) is called.
            int keyboardHeight = screenHeight - windowHeight;
            boolean kbShown = keyboardHeight > screenHeight / 8;

            // Reports only transitions; a changing height while the keyboard stays open does not
            // call the hook again.
            if (kbShown && !mKeyboardShown) BaseListFragment.this.onKeyboardShown(keyboardHeight);
            if (!kbShown && mKeyboardShown) BaseListFragment.this.onKeyboardHidden();

            mKeyboardShown = kbShown;
        }
    };
    /**
     * Not saved with instance state; onResume and onPause reset it to false.
     */
    private boolean mKeyboardShown;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DebugLog.logOnActivityCreated(getClass().getSimpleName());

        CharSequence title = getTitle();

        if (title != null) {
            getActivity().getActionBar().setTitle(title);
        }
    }

    public CharSequence getTitle() {
        return null;
    }

    public void onKeyboardShown(int keyboardHeight) {}

    public void onKeyboardHidden() {}

    /**
     * Needs an attached activity. It skips a dead observer and uses the same listener instance for
     * add and remove so they match.
     */
    protected void setKeyboardShowListener(boolean enable) {
        View content = getActivity().findViewById(android.R.id.content);
        ViewTreeObserver observer = content.getViewTreeObserver();
        if (observer.isAlive()) {
            if (enable) {
                observer.addOnGlobalLayoutListener(mKeyboardShownListener);
            } else {
                observer.removeGlobalOnLayoutListener(mKeyboardShownListener);
            }
        }
    }

    // Helper for progress dialog:

    protected void showProgressDialog() {
        showProgressDialog(false);
    }

    protected void showProgressDialog(boolean isCancelable) {
        showProgressDialog(getString(R.string.please_wait), isCancelable);
    }

    /**
     * Uses its own tag, different from the plain base fragment's, so dismissProgressDialog here
     * finds only dialogs shown by this helper.
     */
    protected void showProgressDialog(String message, boolean isCancelable) {
        new AlertDialogFragment.Builder()
				.setWaitMessage(message)
				.setCancelable(isCancelable)
				.create()
				.show(getFragmentManager(), TAG_PROGRESS_DIALOG);
    }

    protected void dismissProgressDialog() {
        // Detached fragments have no usable fragment manager, so this returns without dismissing.
        if (!isAdded()) return;

        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG);

        // Allows state loss so dismissal still works after the state has been saved; an absent
        // dialog is ignored.
        if (dialog != null) dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logOnCreate(getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.logOnDestroy(getClass().getSimpleName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DebugLog.logOnDestroyView(getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts from hidden so the first layout after resuming compares against a known state.
        mKeyboardShown = false;
        setKeyboardShowListener(true);
        DebugLog.logOnResume(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared again on pause, so a keyboard left open while paused is treated as new on the
        // next resume.
        mKeyboardShown = false;
        setKeyboardShowListener(false);
        DebugLog.logOnPause(getClass().getSimpleName());
    }

    // Helper methods for permissions

    private int explanationStrResId;
    private boolean requestSettings;
    private boolean requestPermission;

    /**
     * Returns true below API 23 (M) or when every permission is already granted; otherwise it
     * requests the whole array and returns false, and the caller waits for
     * onRequestedPermissionsGranted. The activity is read before the version check and used
     * through ContextCompat for the grant check.
     */
    public boolean requestPermissions(int requestCode, int descriptionResId, String... permissions) {
        FragmentActivity activity = getActivity();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        explanationStrResId = descriptionResId;
        requestSettings = false;
        requestPermission = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // Previously asked (per PrefUtils) with no rationale offered marks the settings
                // path; any other missing permission marks a normal request.
                if (PrefUtils.isPermissionRequested(permission) && !shouldShowRequestPermissionRationale(permission)) {
                    requestSettings = true;
                } else {
                    requestPermission = true;
                }
            }
        }

        if (requestPermission || requestSettings) {
            // Requests every listed permission, granted or not, so the result arrays match the
            // caller's order.
            requestPermissions(permissions, requestCode);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request did not complete; nothing is recorded.
        if (grantResults.length == 0) return;
        for (String permission : permissions) {
            // Records every permission as asked so a later silent denial can be detected in
            // requestPermissions.
            PrefUtils.onPermissionRequested(permission);
        }

        // The settings path opens the app settings screen regardless of the results, showing the
        // explanation first unless its resource id is 0.
        if (requestSettings) {
            FragmentActivity activity = getActivity();
            if (explanationStrResId != 0) {
                Toast.makeText(activity, explanationStrResId, Toast.LENGTH_SHORT).show();
            }
            Utils.openAppSettings(activity);
        } else {
            // The grant hook needs all results granted; the first denial returns without a
            // callback.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            onRequestedPermissionsGranted(requestCode, permissions, grantResults);
        }
    }

    protected void onRequestedPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {}

    protected boolean doRetainInstance() {
        return true;
    }
}
