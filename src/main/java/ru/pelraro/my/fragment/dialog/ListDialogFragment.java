/*
 * Shows an AlertDialog that lists the items of a caller-supplied adapter, with an optional title
 * taken from the arguments. The adapter and click listener must be set through the setters before
 * the dialog is created; unlike the title, they live only in fields and are not stored in the
 * arguments.
 */
package ru.pelraro.my.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.TextUtils;
import android.widget.ListAdapter;

public class ListDialogFragment extends DialogFragment {

    public static final String TAG_DIALOG_CONTROL = "dialog_control";
    private static final String ARG_TITLE = "title";

    private DialogInterface.OnClickListener mListener;
    private ListAdapter mAdapter;

    public static ListDialogFragment newInstance(String title) {
        ListDialogFragment fragment = new ListDialogFragment();
        Bundle params = new Bundle();
        params.putString(ARG_TITLE, title);
        fragment.setArguments(params);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getArguments().getString(ARG_TITLE);
        // A null or empty title leaves the dialog without a title bar.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // Both values are whatever the setters stored before the dialog was created, possibly
        // null.
        builder.setAdapter(mAdapter, mListener);
        builder.setIcon(null);
        return builder.create();
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
    }

}
