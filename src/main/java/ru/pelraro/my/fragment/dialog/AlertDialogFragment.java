/*
 * A dialog fragment whose title, message, wait text, buttons and list are all driven by keys in
 * its arguments Bundle, which the nested Builder fills. Builder setters write into one Bundle, and
 * create attaches it to a new instance. show(Fragment) also links the target fragment and stores
 * its id, so onCreate can find the target again when the link is missing. onCreateView hides each
 * part whose key is absent. Button and list taps go through doDialogButtonClick to the target
 * fragment and to the activity, whichever implement AlertDialogFragmentClickListener, and a cancel
 * goes the same way to AlertDialogFragmentCancelListener.
 */
package ru.pelraro.my.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ru.pelraro.my.R;

public class AlertDialogFragment extends DialogFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Key for the target fragment's id, which onCreate passes to findFragmentById.
     */
    public static final String TARGET_FRAGMENT_ID = "target_fragment_id";

    private static final String STATE_RECREATED = "AlertDialogFragment.Recreated";

    // ---KEYS--- //
    private static final String PARAM_ID = "id";

    private static final String PARAM_TITLE_ID = "titleId";
    private static final String PARAM_TITLE = "title";

    private static final String PARAM_MESSAGE_ID = "messageId";
    private static final String PARAM_MESSAGE = "message";

    private static final String PARAM_POSITIVE_BUTTON_ID = "positiveId";
    private static final String PARAM_POSITIVE_BUTTON = "positive";
    private static final String PARAM_NEGATIVE_BUTTON_ID = "negativeId";
    private static final String PARAM_NEGATIVE_BUTTON = "negative";
    private static final String PARAM_NEUTRAL_BUTTON_ID = "neutralId";
    private static final String PARAM_NEUTRAL_BUTTON = "neutral";

    private static final String PARAM_CANCELABLE = "cancelable";

    private static final String PARAM_ITEMS_ID = "itemsId";
    private static final String PARAM_ITEMS = "items";
    private static final String PARAM_ITEM_INDEX = "itemIndex";

    private static final String PARAM_WAIT_MESSAGE_ID = "waitMessageId";
    private static final String PARAM_WAIT_MESSAGE = "waitMessage";
    private static final String PARAM_PROGRESS_MAX = "maxProgress";
    // ---KEYS--- //

    protected int mId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No window title; the title is shown in the layout's own TextView instead.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        Bundle args = getArguments();
        // getArguments must be non-null, which Builder.create ensures; mId is 0 when setId was
        // never called.
        mId = args.getInt(PARAM_ID);

        // The dialog is cancelable unless the Builder stored false.
        setCancelable(args.getBoolean(PARAM_CANCELABLE, true));

        // When no target is linked, it is found by the container id that Builder.show stored.
        // The dialog id doubles as the request code.
        if (args.containsKey(TARGET_FRAGMENT_ID) && getTargetFragment() == null) {
            int fragmentId = args.getInt(TARGET_FRAGMENT_ID);
            setTargetFragment(getFragmentManager().findFragmentById(fragmentId), mId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RECREATED, true);
    }

    @Override
    public void onClick(View v) {
        // Button ids map to DialogInterface constants, which are negative, so listeners can tell
        // them apart from list positions, which start at 0.
        switch (v.getId()) {
            case R.id.positive_button:
                doDialogButtonClick(DialogInterface.BUTTON_POSITIVE);
                break;
            case R.id.negative_button:
                doDialogButtonClick(DialogInterface.BUTTON_NEGATIVE);
                break;
            case R.id.neutral_button:
                doDialogButtonClick(DialogInterface.BUTTON_NEUTRAL);
                break;
        }
        // Every click dismisses the dialog, including a click from a view id not in the switch.
        dismiss();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item position itself is passed as which.
        doDialogButtonClick(position);
        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Fragment target = getTargetFragment();
        // The target fragment and the activity are each told when they implement the listener, so
        // one cancel can reach two listeners.
        if (target != null && target instanceof AlertDialogFragmentCancelListener) {
            ((AlertDialogFragmentCancelListener) target).onDialogCancel(mId);
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof AlertDialogFragmentCancelListener) {
            ((AlertDialogFragmentCancelListener) activity).onDialogCancel(mId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        View view = inflater.inflate(R.layout.dialog_alert, container, false);
        // title
        TextView titleView = (TextView) view.findViewById(R.id.title);
        View titleSeparator = view.findViewById(R.id.title_separator);
        // Each part checks the resource-id key before the text key, so the resource wins when both
        // are set; with neither, the view is hidden, and for the title its separator too.
        if (args.containsKey(PARAM_TITLE_ID)) {
            titleView.setText(args.getInt(PARAM_TITLE_ID));
        } else if (args.containsKey(PARAM_TITLE)) {
            titleView.setText(args.getCharSequence(PARAM_TITLE));
        } else {
            titleView.setVisibility(View.GONE);
            titleSeparator.setVisibility(View.GONE);
        }

        // message
        TextView messageView = (TextView) view.findViewById(R.id.message);
        if (args.containsKey(PARAM_MESSAGE_ID)) {
            messageView.setText(args.getInt(PARAM_MESSAGE_ID));
        } else if (args.containsKey(PARAM_MESSAGE)) {
            messageView.setText(args.getCharSequence(PARAM_MESSAGE));
        } else {
            messageView.setVisibility(View.GONE);
        }

        // wait message
        View waitLayout = view.findViewById(R.id.wait_layout);
        TextView waitMessageView = (TextView) view.findViewById(R.id.wait_message);
        if (args.containsKey(PARAM_WAIT_MESSAGE_ID)) {
            waitMessageView.setText(args.getInt(PARAM_WAIT_MESSAGE_ID));
        } else if (args.containsKey(PARAM_WAIT_MESSAGE)) {
            waitMessageView.setText(args.getCharSequence(PARAM_WAIT_MESSAGE));
        } else {
            waitLayout.setVisibility(View.GONE);
        }

        // progress message
        View progressLayout = view.findViewById(R.id.progress_layout);
        // Only the presence of PARAM_PROGRESS_MAX is checked; its value is not read here.
        if (!args.containsKey(PARAM_PROGRESS_MAX)) {
            progressLayout.setVisibility(View.GONE);
        }

        // buttons
        TextView positiveButton = (TextView) view.findViewById(R.id.positive_button);
        TextView negativeButton = (TextView) view.findViewById(R.id.negative_button);
        TextView neutralButton = (TextView) view.findViewById(R.id.neutral_button);

        negativeButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);

        View firstDivider = view.findViewById(R.id.button_divider_1);
        View secondDivider = view.findViewById(R.id.button_divider_2);

        // Each has-flag records whether a button got text; the divider and row decisions below
        // depend on them.
        boolean hasNegativeButton = true;
        if (args.containsKey(PARAM_NEGATIVE_BUTTON_ID)) {
            negativeButton.setText(args.getInt(PARAM_NEGATIVE_BUTTON_ID));
        } else if (args.containsKey(PARAM_NEGATIVE_BUTTON)) {
            negativeButton.setText(args.getCharSequence(PARAM_NEGATIVE_BUTTON));
        } else {
            hasNegativeButton = false;
            negativeButton.setVisibility(View.GONE);
            // A missing negative button hides button_divider_1 with it; a missing neutral button
            // hides button_divider_2.
            firstDivider.setVisibility(View.GONE);

        }

        boolean hasNeutralButton = true;
        if (args.containsKey(PARAM_NEUTRAL_BUTTON_ID)) {
            neutralButton.setText(args.getInt(PARAM_NEUTRAL_BUTTON_ID));
        } else if (args.containsKey(PARAM_NEUTRAL_BUTTON)) {
            neutralButton.setText(args.getCharSequence(PARAM_NEUTRAL_BUTTON));
        } else {
            hasNeutralButton = false;
            neutralButton.setVisibility(View.GONE);
            secondDivider.setVisibility(View.GONE);
        }

        boolean hasPositiveButton = true;
        if (args.containsKey(PARAM_POSITIVE_BUTTON_ID)) {
            positiveButton.setText(args.getInt(PARAM_POSITIVE_BUTTON_ID));
        } else if (args.containsKey(PARAM_POSITIVE_BUTTON)) {
            positiveButton.setText(args.getCharSequence(PARAM_POSITIVE_BUTTON));
        } else {
            hasPositiveButton = false;
            positiveButton.setVisibility(View.GONE);
        }

        // Without a positive button one more divider goes: the second one if a neutral button
        // exists, otherwise the first. For example, with a negative button only, divider 2 is
        // already gone because the neutral is missing, divider 1 goes here, and no divider
        // remains.
        if (positiveButton.getVisibility() == View.GONE) {
            if (hasNeutralButton) {
                secondDivider.setVisibility(View.GONE);
            } else {
                firstDivider.setVisibility(View.GONE);
            }
        }

        // With no buttons at all, the whole button row and its separator are hidden.
        if (!hasNegativeButton && !hasNeutralButton && !hasPositiveButton) {
            view.findViewById(R.id.buttons_separator).setVisibility(View.GONE);
            view.findViewById(R.id.buttons_layout).setVisibility(View.GONE);
        }

        // list
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        // Single choice mode lets the row from setSelectedItem show as checked.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // A string-array resource wins over a CharSequence array; with neither, the list is
        // hidden.
        if (args.containsKey(PARAM_ITEMS_ID)) {
            String[] items = getActivity().getResources().getStringArray(args.getInt(PARAM_ITEMS_ID));
            listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.dialog_list_item,
                    items));
        } else if (args.containsKey(PARAM_ITEMS)) {
            CharSequence[] items = args.getCharSequenceArray(PARAM_ITEMS);
            listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.dialog_list_item,
                    items));
        } else {
            listView.setVisibility(View.GONE);
        }
        // list - selection
        if (args.containsKey(PARAM_ITEM_INDEX)) {
            listView.setItemChecked(args.getInt(PARAM_ITEM_INDEX), true);
        }

        return view;
    }

    /**
     * which is either a DialogInterface button constant or a list position; it goes to the target
     * fragment and to the activity alike, as in onCancel.
     */
    protected void doDialogButtonClick(int which) {
        Fragment target = getTargetFragment();
        if (target != null && target instanceof AlertDialogFragmentClickListener) {
            ((AlertDialogFragmentClickListener) target).onDialogButtonClick(mId, which);
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof AlertDialogFragmentClickListener) {
            ((AlertDialogFragmentClickListener) activity).onDialogButtonClick(mId, which);
        }
    }

    /**
     * Collects every option into one Bundle; the setters return this for chaining, and create
     * hands that Bundle to the new dialog as its arguments.
     */
    public static class Builder {

        private Bundle bundle;
        /**
         * Kept apart from the Bundle because show needs it for the request code and the tag.
         */
        private int id;

        public Builder() {
            bundle = new Bundle();
        }

        public void show(Fragment targetFragment) {
            AlertDialogFragment dialog = create();
            // Records the target's id; onCreate reads it when the target link is null.
            bundle.putInt(TARGET_FRAGMENT_ID, targetFragment.getId());
            dialog.setTargetFragment(targetFragment, id);
            // The tag is "DialogFragment" plus the id, so dialogs with different ids get different
            // tags.
            dialog.show(targetFragment.getFragmentManager(), "DialogFragment" + id);
        }

        /**
         * This variant links no target fragment, so only the activity can receive clicks and
         * cancels.
         */
        public void show(FragmentActivity targetActivity) {
            AlertDialogFragment dialog = create();
            dialog.show(targetActivity.getSupportFragmentManager(), "DialogFragment" + id);
        }

        public AlertDialogFragment create() {
            AlertDialogFragment fragmentDialog = new AlertDialogFragment();
            fragmentDialog.setArguments(bundle);
            return fragmentDialog;
        }

        /**
         * Returns the Builder's own Bundle, so callers can add keys that no setter covers.
         */
        public Bundle getArguments() {
            return bundle;
        }

        /**
         * The id goes both into the field and into the Bundle: the field serves show, and the
         * Bundle serves mId in onCreate.
         */
        public Builder setId(int id) {
            this.id = id;
            bundle.putInt(PARAM_ID, id);
            return this;
        }

        /**
         * Resource and text setters use different keys; onCreateView prefers the resource one when
         * both are present.
         */
        public Builder setTitle(int res) {
            bundle.putInt(PARAM_TITLE_ID, res);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            bundle.putCharSequence(PARAM_TITLE, title);
            return this;
        }

        public Builder setMessage(int res) {
            bundle.putInt(PARAM_MESSAGE_ID, res);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            bundle.putCharSequence(PARAM_MESSAGE, message);
            return this;
        }

        public Builder setPositiveButton(int res) {
            bundle.putInt(PARAM_POSITIVE_BUTTON_ID, res);
            return this;
        }

        public Builder setPositiveButton(CharSequence title) {
            bundle.putCharSequence(PARAM_POSITIVE_BUTTON, title);
            return this;
        }

        public Builder setNegativeButton(int res) {
            bundle.putInt(PARAM_NEGATIVE_BUTTON_ID, res);
            return this;
        }

        public Builder setNegativeButton(CharSequence title) {
            bundle.putCharSequence(PARAM_NEGATIVE_BUTTON, title);
            return this;
        }

        public Builder setNeutralButton(int res) {
            bundle.putInt(PARAM_NEUTRAL_BUTTON_ID, res);
            return this;
        }

        public Builder setNeutralButton(CharSequence title) {
            bundle.putCharSequence(PARAM_NEUTRAL_BUTTON, title);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            bundle.putBoolean(PARAM_CANCELABLE, cancelable);
            return this;
        }

        public Builder setItems(int res) {
            bundle.putInt(PARAM_ITEMS_ID, res);
            return this;
        }

        public Builder setItems(CharSequence[] items) {
            bundle.putCharSequenceArray(PARAM_ITEMS, items);
            return this;
        }

        /**
         * Index of the row to show as checked; it takes effect only when setItems supplied a list.
         */
        public Builder setSelectedItem(int index) {
            bundle.putInt(PARAM_ITEM_INDEX, index);
            return this;
        }

        public Builder setWaitMessage(int res) {
            bundle.putInt(PARAM_WAIT_MESSAGE_ID, res);
            return this;
        }

        public Builder setWaitMessage(CharSequence waitMessage) {
            bundle.putCharSequence(PARAM_WAIT_MESSAGE, waitMessage);
            return this;
        }
    }

    /**
     * which is negative for buttons (DialogInterface constants) and a zero-based position for list
     * items.
     */
    public interface AlertDialogFragmentClickListener {
        void onDialogButtonClick(int id, int which);
    }

    /**
     * Receives the dialog id when the dialog is cancelled.
     */
    public interface AlertDialogFragmentCancelListener {
        void onDialogCancel(int id);
    }
}
