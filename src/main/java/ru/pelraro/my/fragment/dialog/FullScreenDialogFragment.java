/*
 * Builds a dialog that fills the whole window, centred, using the full-screen progress layout and
 * a dark, no-action-bar theme. Any exception thrown while dismissing it is logged and not passed
 * on to the caller.
 */
package ru.pelraro.my.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import ru.pelraro.my.R;
import ru.pelraro.my.util.DebugLog;

public class FullScreenDialogFragment extends DialogFragment {
    
    public static final String FRAGMENT_TAG = "simple_progress";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog progress = new Dialog(getActivity(), R.style.MWTheme_Dark_Dialog_NoActionBar);
        progress.setContentView(R.layout.dialog_full_screen_progress);
        // Edits the window's existing attributes; the changes only take effect once they are
        // written back with setAttributes.
        WindowManager.LayoutParams lp = progress.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        progress.getWindow().setAttributes(lp);
        return progress;
    }
    
    @Override
    public void dismiss() {
        // An exception from the base dismiss is caught and its stack trace is logged, so callers
        // can call dismiss without wrapping it in their own try block.
        try {
            super.dismiss();
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
        }
    }
}
