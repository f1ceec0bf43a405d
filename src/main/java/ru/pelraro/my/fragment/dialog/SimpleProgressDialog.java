/*
 * Shows a borderless, centred progress dialog built from the dialog_simple_progress layout and the
 * SimpleProgressDialog style, sized to wrap its content. Exceptions thrown by the base dismiss are
 * logged and dropped, so a late dismiss does not crash the caller.
 */
package ru.pelraro.my.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import ru.pelraro.my.R;
import ru.pelraro.my.util.DebugLog;

public class SimpleProgressDialog extends DialogFragment {

    public static final String FRAGMENT_TAG = "simple_progress";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.SimpleProgressDialog);
        dialog.setContentView(R.layout.dialog_simple_progress);
        // Window attributes are changed after setContentView and written back with setAttributes;
        // editing the returned object alone does not update the window.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        return dialog;
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
        }
    }
}
