/*
 * Base fragment for screens that need keyboard detection, a progress dialog, a title and runtime
 * permission handling. While the fragment is resumed, a global-layout listener compares the
 * window's visible height with the display height and calls onKeyboardShown or onKeyboardHidden
 * only when the state changes. mKeyboardShown is kept in the saved state, and the instance is
 * retained across configuration changes. requestPermissions stores the explanation and settings
 * flags that onRequestPermissionsResult reads later, so only one request should be in flight at a
 * time.
 */
package ru.pelraro.my.fragment;

import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UIUtils;
import ru.pelraro.my.util.Utils;

public class BaseFragment extends Fragment {
    public static final String EXTRA_IS_KB_SHOW = "is_kb_show";
    private static final String TAG_PROGRESS_DIALOG = "ru.pelraro.my.fragment.progress_dialog";
    protected boolean mKeyboardShown;
    /**
     * Runs on every layout pass of the content view, so it must stay cheap; it only reports
     * transitions and keeps the last seen state in mKeyboardShown.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mKeyboardShownListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            final Rect r = new Rect();
            getActivity().findViewById(android.R.id.content).getWindowVisibleDisplayFrame(r);

            int screenHeight = UIUtils.getDisplayHeight();
            int availableHeight = r.height();
            // The keyboard counts as shown when more than an eighth of the display is hidden. For
            // example, a 1920 px display with a 1100 px visible frame hides 820 px, which is more
            // than 240, so it is shown; with a 1850 px frame only 70 px is hidden.
            boolean kbShown = screenHeight - availableHeight > screenHeight / 8;

            // The hooks fire only on a change against the stored state, so repeated layouts with
            // the keyboard open do not call onKeyboardShown again.
            if (kbShown && !mKeyboardShown) BaseFragment.this.onKeyboardShown();
            if (!kbShown && mKeyboardShown) BaseFragment.this.onKeyboardHidden();

            mKeyboardShown = kbShown;
        }
    };

    /**
     * Needs an attached activity. The observer is checked for liveness because adding to or
     * removing from a dead ViewTreeObserver throws. The same listener instance is used for both
     * calls, so a later remove matches the earlier add.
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DebugLog.logOnActivityCreated(getClass().getSimpleName());

        CharSequence title = getTitle();

        // Subclasses opt in by overriding getTitle; with the default null, the action bar title is
        // left unchanged.
        if (title != null) {
            getActivity().getActionBar().setTitle(title);
        }
    }

    public CharSequence getTitle() {
        return null;
    }

    /**
     * Empty hooks for subclasses, called from the layout listener on the transitions described
     * above.
     */
    public void onKeyboardShown() {}

    public void onKeyboardHidden() {}

    // Helper for progress dialog:

    protected void showProgressDialog() {
        showProgressDialog(false);
    }

    protected void showProgressDialog(boolean isCancelable) {
        showProgressDialog(getString(R.string.please_wait), isCancelable);
    }

    /**
     * Every overload ends here and shows the dialog under one fixed tag, which is how
     * dismissProgressDialog finds it again.
     */
    protected void showProgressDialog(String message, boolean isCancelable) {
        new AlertDialogFragment.Builder()
				.setWaitMessage(message)
				.setCancelable(isCancelable)
				.create()
				.show(getFragmentManager(), TAG_PROGRESS_DIALOG);
    }

    protected void dismissProgressDialog() {
        // Returns early when detached, because the fragment manager cannot be used then; a dialog
        // left showing at that point is not dismissed here.
        if (!isAdded()) return;

        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(TAG_PROGRESS_DIALOG);

        // Dismissing while allowing state loss lets this work after onSaveInstanceState, for
        // example when a request finishes in the background; a missing dialog is simply ignored.
        if (dialog != null) dialog.dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.logOnCreate(getClass().getSimpleName());

        if (savedInstanceState != null) {
            // Restores the last known keyboard state so the first layout after recreation does not
            // report a transition that already happened.
            mKeyboardShown = savedInstanceState.getBoolean(EXTRA_IS_KB_SHOW, false);
        }

        // The instance survives configuration changes, so fields such as the permission flags
        // below keep their values across a rotation.
        setRetainInstance(true);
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
        // Registration is paired with removal in onPause, so the listener is only active while the
        // fragment is resumed.
        setKeyboardShowListener(true);
        DebugLog.logOnResume(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        setKeyboardShowListener(false);
        DebugLog.logOnPause(getClass().getSimpleName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_IS_KB_SHOW, mKeyboardShown);
    }

    public void setKeyboardShown(boolean keyboardShown) {
        mKeyboardShown = keyboardShown;
    }

    /**
     * True when the permission has never been requested (per PrefUtils) or the system would show a
     * rationale. It is false only after an earlier request when no rationale is offered.
     */
    public boolean shouldRequestPermission(String permission) {
        return !PrefUtils.isPermissionRequested(permission) || shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Written by requestPermissions and read by onRequestPermissionsResult; a second request
     * before the first result overwrites them.
     */
    private int explanationStrResId;
    private boolean requestSettings;
    private boolean requestPermission;

    /**
     * Returns true when nothing needs asking: below API 23 (M), or when every permission is
     * already granted. Otherwise it launches the system request for the whole array and returns
     * false, and the caller continues in onRequestedPermissionsGranted. A permission counts as
     * needing settings when PrefUtils says it was asked before and no rationale is shown.
     */
    public boolean requestPermissions(int requestCode, int descriptionResId, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        explanationStrResId = descriptionResId;
        requestSettings = false;
        requestPermission = false;
        for (String permission : permissions) {
            if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                if (PrefUtils.isPermissionRequested(permission) && !shouldShowRequestPermissionRationale(permission)) {
                    requestSettings = true;
                } else {
                    requestPermission = true;
                }
            }
        }

        if (requestPermission || requestSettings) {
            // The full array is requested, including already granted entries, so grantResults
            // lines up with the caller's permissions.
            requestPermissions(permissions, requestCode);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted, so nothing is recorded and no hook
        // runs.
        if (grantResults.length == 0) return;
        for (String permission : permissions) {
            // Remembers each permission as asked, which is what later turns a silent denial into
            // the settings path above.
            PrefUtils.onPermissionRequested(permission);
        }

        // On the settings path the app settings screen opens whatever the results are, after an
        // optional toast; a descriptionResId of 0 means no toast.
        if (requestSettings) {
            FragmentActivity activity = getActivity();
            if (explanationStrResId != 0) {
                Toast.makeText(activity, explanationStrResId, Toast.LENGTH_SHORT).show();
            }
            Utils.openAppSettings(activity);
        } else {
            // The grant hook runs only if every result is granted; one denial ends here silently.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            onRequestedPermissionsGranted(requestCode, permissions, grantResults);
        }
    }

    protected void onRequestedPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {}
}
