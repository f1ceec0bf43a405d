/*
 * Builds an alert dialog from a message and up to two button labels that the newInstance factories
 * store in the fragment arguments, and forwards each button click to a listener together with the
 * tag the dialog was shown under. The tag is captured in show, so the listener receives a non-null
 * tag only when one of the show overloads ran first. The key listener is read once in
 * onCreateDialog, so setOnKeyListener must come before the dialog is created, while the click
 * listener is looked up at click time. Both show overloads and dismiss log exceptions from the
 * base class and drop them.
 */
package ru.pelraro.my.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;

import ru.pelraro.my.R;
import ru.pelraro.my.util.DebugLog;

public class SimpleMessageFragment extends DialogFragment implements android.content.DialogInterface.OnClickListener {

    public static final String DIALOG_TAG = "simple_message";

    public static final String BTN_OK = "OK";

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POS_BTN_NAME = "pos_button_name";
    private static final String ARG_NEUTRAL_BTN_NAME = "neutral_button_name";

    private OnSimpleMessageDialogListener mListener;
    private String mDialogFragmentTag;
    private DialogInterface.OnKeyListener mOnKeyListener = null;

    public interface OnSimpleMessageDialogListener {
        void onSimMessageButtonClick(String fragmentTag, DialogInterface dialog, int which);
    }

    /**
     * Resolves resource ids to text: the message goes through getText, so styled spans survive,
     * and the button labels become plain strings. Despite its name, the title id supplies the
     * dialog message.
     */
    public static SimpleMessageFragment newInstance(Resources res, int title, int positiveBtn, int neutralBtn) {
        return newInstance(res.getText(title), res.getString(positiveBtn), res.getString(neutralBtn));
    }

    /**
     * Null or empty labels are never stored, so onCreateDialog sees them as absent rather than as
     * blank buttons.
     */
    public static SimpleMessageFragment newInstance(CharSequence message, String positiveButtonName, String neutralButtonName) {
        Bundle args = new Bundle();
        args.putCharSequence(ARG_MESSAGE, message);
        if (!TextUtils.isEmpty(positiveButtonName)) {
            args.putString(ARG_POS_BTN_NAME, positiveButtonName);
        }
        if (!TextUtils.isEmpty(neutralButtonName)) {
            args.putString(ARG_NEUTRAL_BTN_NAME, neutralButtonName);
        }
        SimpleMessageFragment frag = new SimpleMessageFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * With both labels null, onCreateDialog falls into the no-label case and shows one neutral
     * button labelled with R.string.cancel.
     */
    public static SimpleMessageFragment newInstance(String message) {
        return newInstance(message, null, null);
    }

    public void setListener(OnSimpleMessageDialogListener listener) {
        mListener = listener;
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        mOnKeyListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(args.getCharSequence(ARG_MESSAGE));

        String posBtnName = args.getString(ARG_POS_BTN_NAME);
        if (!TextUtils.isEmpty(posBtnName)) {
            builder.setPositiveButton(posBtnName, this);
        }

        String neuBtnName = args.getString(ARG_NEUTRAL_BTN_NAME);
        // If no label was supplied at all, a neutral cancel button is added so the dialog always
        // has at least one button; otherwise the neutral button appears only when its own label
        // exists.
        if (TextUtils.isEmpty(neuBtnName) && TextUtils.isEmpty(posBtnName)) {
            neuBtnName = getString(R.string.cancel);
            builder.setNeutralButton(neuBtnName, this);
        } else if (!TextUtils.isEmpty(neuBtnName)) {
            builder.setNeutralButton(neuBtnName, this);
        }

        AlertDialog dialog = builder.create();
        // The key listener only reaches dialogs built after it was set; a dialog that already
        // exists keeps its old listener.
        if (mOnKeyListener != null) {
            dialog.setOnKeyListener(mOnKeyListener);
        }

        return dialog;
    }

    public boolean isDialogVisible() {
        return isAdded() && !isHidden();
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // The tag is stored before super.show, so a later click reports it; a failing show,
            // for example after state was saved, is logged instead of crashing the caller.
            mDialogFragmentTag = tag;
            super.show(manager, tag);
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
        }
    }

    @Override
    public int show(androidx.fragment.app.FragmentTransaction transaction, String tag) {
        try {
            mDialogFragmentTag = tag;
            return super.show(transaction, tag);
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
        }
        // Reached only when super.show threw, so 0 is returned instead of a transaction id.
        return 0;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mListener != null) {
            // which is the DialogInterface button constant, so BUTTON_POSITIVE or BUTTON_NEUTRAL
            // tells the listener which button was pressed.
            mListener.onSimMessageButtonClick(mDialogFragmentTag, dialog, which);
        }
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
