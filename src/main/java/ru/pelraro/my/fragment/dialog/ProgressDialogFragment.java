/*
 * Wraps a ProgressDialog whose message, cancelability and style come from the arguments set by
 * newInstance. After onCreateDialog creates the dialog, callers can change its message or
 * progress. Cancelling is passed on to an optional listener, and dismiss does nothing unless the
 * fragment is added and not hidden.
 */
package ru.pelraro.my.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

import ru.pelraro.my.util.DebugLog;

public class ProgressDialogFragment extends DialogFragment {
    private static final String ARG_STYLE = "style";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CANCELABLE = "cancelable";

    private ProgressDialog mDialog;
    private DialogInterface.OnCancelListener mCancelListener;
    /**
     * Becomes true on the first setProgress call; from then on the maximum stays fixed.
     */
    private boolean isCountSet;

    public static ProgressDialogFragment newInstance(String message, boolean isCancelable, int style) {
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_CANCELABLE, isCancelable);
        args.putInt(ARG_STYLE, style);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        return fragment;

    }

    public static ProgressDialogFragment newInstance(String mes, boolean isCancelable) {
        return newInstance(mes, isCancelable, ProgressDialog.STYLE_SPINNER);
    }

    @Override
    public Dialog onCreateDialog(Bundle args) {
        // Without a stored flag the dialog can be cancelled.
        setCancelable(getArguments().getBoolean(ARG_CANCELABLE, true));
        mDialog = new ProgressDialog(getActivity());
        mDialog.setMessage(getArguments().getString(ARG_MESSAGE));
        // Without a stored style the dialog shows a spinner.
        mDialog.setProgressStyle(getArguments().getInt(ARG_STYLE, ProgressDialog.STYLE_SPINNER));
        return mDialog;
    }

    public void updateMessage(String message) {
        // Before onCreateDialog there is no dialog yet, so the message change is dropped.
        if (mDialog != null) {
            mDialog.setMessage(message);
        }
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        mCancelListener = listener;
    }

    /**
     * Needs the dialog to exist. Example: setProgress(3, 10) sets the maximum to 10 and the
     * progress to 3; a later setProgress(4, 12) keeps the maximum at 10.
     */
    public void setProgress(Integer progress, Integer count) {
        if (!isCountSet) {
            mDialog.setMax(count);
            isCountSet = true;
        }
        mDialog.setProgress(progress);
    }

    public boolean isProgressVisible() {
        // True only when the fragment is attached to its activity and not hidden.
        return isAdded() && !isHidden();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCancelListener != null) {
            mCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void dismiss() {
        // Exceptions from dismissing are logged instead of thrown, and an invisible dialog is left
        // alone.
        try {
            if (isProgressVisible()) {
                super.dismiss();
            }
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
        }
    }

}
