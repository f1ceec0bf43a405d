package ru.pelraro.my.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;

import ru.pelraro.my.R;

/**
 * Message dialog with {@link DialogFragment} wrapper 
 * it encapsulates all {@link AlertDialog} message creation logic
 * Current dialog is very simple, so it doesn't support such features, such as:
 * title, icon, list adapters and so on. 
 * Dialog provides a positive and a neutral button. A button is shown only if its name is set;
 * if no name is set at all, a neutral cancel button is shown. Clicks and keys are passed to the
 * activity if it implements {@link DialogClickListener} or {@link DialogInterface.OnKeyListener}
 * and handling was requested.
 */
public class MessageDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String ARG_HANDLE_KEY = "handle_key";
    private static final String ARG_HANDLE_CLICK = "handle_click";
    private static final String ARG_NEUTRAL_BTN_NAME = "neutral_button_name";
    private static final String ARG_POS_BTN_NAME = "pos_button_name";
    private static final String ARG_MESSAGE = "message";
    private DialogClickListener mClickListener;
    /**
     * Set by show() and passed to the listener, so one activity can tell its dialogs apart.
     */
    private String mDialogTag;
    public static final String DEFAULT_DIALOG_TAG = "message_dialog";

    /**
     * Collects the dialog arguments: message, button names and click/key handling
     */
    public static class Builder {
        private Bundle args = new Bundle();

        public MessageDialog build() {
            MessageDialog dialog = new MessageDialog();
            dialog.setArguments(args);
            return dialog;
        }

        public Builder setMessage(String msg) {
            args.putString(ARG_MESSAGE, msg);
            return this;
        }

        public Builder setMessageResId(Context context, int resId) {
            setMessage(context.getString(resId));
            return this;
        }
        
        public Builder setPositiveBtn(String btn) {
            args.putString(ARG_POS_BTN_NAME, btn);
            return this;
        }
        
        public Builder setPositiveBtnResId(Context context, int resId) {
            setPositiveBtn(context.getString(resId));
            return this;
        }
        
        public Builder setNeutralBtn(String btn) {
            args.putString(ARG_NEUTRAL_BTN_NAME, btn);
            return this;
        }
        
        public Builder setNeutralBtnResId(Context context, int resId) {
            setNeutralBtn(context.getString(resId));
            return this;
        }

        public Builder handleClick() {
            args.putBoolean(ARG_HANDLE_CLICK, true);
            return this;
        }
        
        public Builder handleKey() {
            args.putBoolean(ARG_HANDLE_KEY, true);
            return this;
        }
        
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Reads the String stored by setMessage.
        builder.setMessage(args.getCharSequence(ARG_MESSAGE));
        String posButton = args.getString(ARG_POS_BTN_NAME);
        if (!TextUtils.isEmpty(posButton)) {
            builder.setPositiveButton(posButton, this);
        }
        String neutralButton = args.getString(ARG_NEUTRAL_BTN_NAME);
        if (!TextUtils.isEmpty(neutralButton)) {
            builder.setNeutralButton(neutralButton, this);
        } else if (TextUtils.isEmpty(posButton)){
            // display neutral button to enable cancelling if user didn't provide anything
            neutralButton = getString(R.string.cancel);
            builder.setNeutralButton(neutralButton, this);
        }
        Dialog dialog = builder.create();
        Activity activity = getActivity();
        // The listener is always the activity, looked up on every creation. If it does not
        // implement DialogClickListener, clicks only close the dialog.
        if (args.getBoolean(ARG_HANDLE_CLICK, false) && activity instanceof DialogClickListener) {
            mClickListener = (DialogClickListener) activity;
        }
        // The key listener is likewise taken from the activity only when handling was requested.
        if (args.getBoolean(ARG_HANDLE_KEY, false) && activity instanceof DialogInterface.OnKeyListener) {
            dialog.setOnKeyListener((DialogInterface.OnKeyListener) activity);
        }
        return dialog;
    }

    
    @Override
    public void show(FragmentManager manager, String tag) {
        // Only dialogs shown through these overloads get a tag; otherwise the listener receives
        // null.
        mDialogTag = tag;
        super.show(manager, tag);
    }
    
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        mDialogTag = tag;
        return super.show(transaction, tag);
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The AlertDialog button still closes the dialog after this call.
        if (mClickListener != null) {
            mClickListener.onDialogButtonClick(mDialogTag != null ? mDialogTag : getTag(), dialog, which);
        }
    }

    /**
     * which is a DialogInterface button constant: BUTTON_POSITIVE or BUTTON_NEUTRAL.
     */
    public interface DialogClickListener {
        void onDialogButtonClick(String tag, DialogInterface dialog, int which);
    }

}
