/*
 * Lets the user pick which contacts, passed in the arguments as a list, get an invitation, and
 * sends the picked phones and emails as one friendsAdd request before moving on to MainActivity.
 * The choice lives in two places that are kept in step: the ListView check state, which sendSpam
 * reads, and the isSelected / isPhonePrimary / primaryContact fields of each ViralContact, which
 * the adapter shows and the search filter uses to restore checks. The headers are an optional
 * success banner, a select-all row and a one-pixel divider, added in that order, so the select-all
 * row is always the second-to-last header. Checked item indexes and the contact whose address
 * dialog is open are saved in onSaveInstanceState and restored through onCreate and
 * setListAdapter.
 */
package ru.pelraro.my.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seppius.i18n.plurals.PluralResources;

import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.adapter.ViralContactAdapter;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Phone;
import ru.pelraro.my.remote.model.ViralContact;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.ui.SearchBar;
import ru.pelraro.my.util.ArrayBuilder;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.ListViewHelper;
import ru.pelraro.my.util.PluralsHelper;
import ru.pelraro.my.util.Utils;

public class ViralSpamFragment extends StatefulListFragment<ListView> implements AlertDialogFragment.AlertDialogFragmentClickListener,
        AsyncRequestListener, View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {
    /**
     * Argument key for the contact list shown by the adapter; onActivityCreated reads it without a
     * null check on the arguments.
     */
    public static final String EXTRA_CONTACTS = "ru.pelraro.my.contacts";
    /**
     * Argument flag; when true, setupListView adds the extra success header above the select-all
     * row.
     */
    public static final String EXTRA_INVITATIONS_SENT = "ru.pelraro.my.sent";
    /**
     * Saved-state key for the item indexes, not list positions, that were checked.
     */
    private static final String EXTRA_CHECKED_ITEMS = Utils.formatExtra(ViralSpamFragment.class, "CHECKED_ITEMS");
    private static final String EXTRA_CONTACT_BEING_SELECTED = Utils.formatExtra(ViralSpamFragment.class, "CONTACT_BEING_SELECTED");
    /**
     * Maps between raw ListView positions and item or header indexes; it is created in
     * setupListView, which must run before setListAdapter or updateSelectorTitle touch it.
     */
    private ListViewHelper mHelper;

    private SearchBar mSearchView;
    private ErrorHandler mErrorHandler;
    protected List<ViralContact> mContacts;
    private TextView mSelectorTextView;
    private ViralContactAdapter mAdapter;
    /**
     * Raw list position, headers included, of the contact whose address dialog is open, so
     * onDialogButtonClick can find the row again, also after recreation.
     */
    private int mContactBeingSelected;
    private View mHeader;
    private View mHeaderDivider;
    /**
     * Checked item indexes read from saved state; setListAdapter applies them once and then sets
     * this to null.
     */
    private int[] mCheckedItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // On a first start nothing is restored, so mContactBeingSelected stays 0 and mCheckedItems
        // stays null.
        if (savedInstanceState != null) {
            mCheckedItems = savedInstanceState.getIntArray(EXTRA_CHECKED_ITEMS);
            mContactBeingSelected = savedInstanceState.getInt(EXTRA_CONTACT_BEING_SELECTED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fr_viral_spam, container, false);
        mSearchView = (SearchBar) v.findViewById(R.id.search_bar);

        mSearchView.setSearchHint(getString(R.string.viral_spam_search_hint));
        mSearchView.setOnResetClickListener(this);
        mSearchView.setTextWatcher(this);
        mSearchView.setOnEditorActionListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Headers and adapter are built only while this instance has no adapter, so a repeated
        // call doesn't add the headers a second time.
        if (mAdapter == null) {
            // Headers go in before setListAdapter, and the overridden setListAdapter then calls
            // updateSelectorTitle, which needs mHelper, mHeader and mSelectorTextView from this
            // call.
            setupListView();
            mContacts = getArguments().getParcelableArrayList(EXTRA_CONTACTS);
            mAdapter = new ViralContactAdapter(getActivity(), mContacts);
            setListAdapter(mAdapter);
            updateSelectorTitle();
        }
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.ac_viral, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_done)
            return super.onOptionsItemSelected(item);
        // With nothing checked, a confirm dialog with id 8 is shown instead of sending; its answer
        // arrives in onDialogButtonClick.
        if (getListView().getCheckedItemCount() == 0)
            new AlertDialogFragment.Builder()
                    .setId(8)
                    .setMessage(R.string.viral_spam_no_invitations_confirm)
                    .setPositiveButton(R.string.viral_spam_invite)
                    .setNegativeButton(R.string.viral_spam_dont_want)
                    .show(this);
        else
            sendSpam();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only rows of type ITEM are walked, so the saved values are item indexes that
        // setListAdapter can apply again with the same item type.
        ArrayBuilder.IntArrayBuilder builder = new ArrayBuilder.IntArrayBuilder();
        for (int i = 0; i < mHelper.getItemCount(ListViewHelper.ItemType.ITEM); i++)
            if (mHelper.isItemChecked(i, ListViewHelper.ItemType.ITEM))
                builder.add(i);
        outState.putIntArray(EXTRA_CHECKED_ITEMS, builder.toArray());
        outState.putInt(EXTRA_CONTACT_BEING_SELECTED, mContactBeingSelected);
    }

    /**
     * Checks or unchecks every item row and mirrors that into each contact; when checking, a
     * contact with at least one phone gets its first phone as primary, otherwise its first email,
     * and when unchecking only isSelected is cleared and the chosen address is kept.
     */
    private void selectAll(boolean b) {
        //set all items to be checked
        mHelper.setAllItemsChecked(b, ListViewHelper.ItemType.ITEM);
        for (ViralContact c : mContacts) {
            c.isSelected = b;
            if (b) {
                if (c.phones.size() > 0) {
                    c.isPhonePrimary = true;
                    c.primaryContact = c.phones.get(0);
                } else {
                    c.isPhonePrimary = false;
                    c.primaryContact = c.emails.get(0);
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The ListView has already toggled the row, so b is the state after this click.
        boolean b = getListView().getCheckedItemPositions().get(position);
        if (mHelper.getItemType(position) == ListViewHelper.ItemType.HEADER) {
            // With the success header present there are three headers and the select-all row is at
            // position 1; without it there are two and it is at position 0.
            if (position == (getListView().getHeaderViewsCount() - 2)) {
                //we presume that the second-to-last header is expander
                selectAll(b);
            }
        } else {
            // Item rows take one of three paths: a lone email or a lone phone is picked at once,
            // and any other mix opens a chooser dialog.
            final ViralContact contact = (ViralContact) mHelper.getItemAtPosition(position);
            //get contact from adapter's data set
            if (b) {
                //if checked
                if (contact.phones.isEmpty() && contact.emails.size() == 1) {
                    //if we have only email - use it
                    contact.isSelected = true;
                    contact.isPhonePrimary = false;
                    contact.primaryContact = contact.emails.get(0);
                    mAdapter.notifyDataSetChanged();
                } else if (contact.phones.size() == 1 && contact.emails.isEmpty()) {
                    //if we have exactly one phone - use it
                    contact.isSelected = true;
                    contact.isPhonePrimary = true;
                    contact.primaryContact = contact.phones.get(0);
                    mAdapter.notifyDataSetChanged();
                } else {
                    //show dialog, so user can choose between all this mess
                    String[] items = new String[contact.phones.size() + contact.emails.size()];
                    int delim = contact.phones.size();
                    for (int i = 0; i < delim; i++)
                        items[i] = contact.phones.get(i).getHumanFormat();
                    for (int i = 0; i < contact.emails.size(); i++)
                        items[i + delim] = contact.emails.get(i);
                    // Kept so the dialog answer, which carries no position, can be tied back to
                    // this row.
                    mContactBeingSelected = position;
                    getListView().setItemChecked(position, false);

                    //if we don't reset check state and item is selected second time -
                    //this callback will not be called, since ListView will consider state as unchanged
                    //So reset it, and after that, OK button click - it will check the item again, since by then
                    //we presumably will have selected some contact
                    new AlertDialogFragment.Builder()
                            .setId(7)
                            .setItems(items)
                            .setNegativeButton(R.string.cancel)
                            .show(this);
                }
            } else {
                // Unchecking keeps the chosen primaryContact, so checking again through select-all
                // overwrites it while a single-address contact gets the same address back.
                contact.isSelected = false;
                mAdapter.notifyDataSetChanged();
            }
        }
        updateSelectorTitle();
    }

    @Override
    public void onDialogButtonClick(int id, int which) {
        // Ids match the setId values of the dialogs built in onListItemClick (7) and
        // onOptionsItemSelected (8).
        switch (id) {
            case 7: {
                //if clicking OK from contact selection popup -- set primaryContact to the item chosen
                ViralContact c = (ViralContact) mHelper.getItemAtPosition(mContactBeingSelected);
                // An item pick gives its index, 0 or more, while the Cancel button gives
                // DialogInterface.BUTTON_NEGATIVE, which is negative, so the row stays unchecked.
                if (which >= 0) {
                    //consider item as checked, if it has been chosen in popup
                    //otherwise - leave it as unchecked
                    getListView().setItemChecked(mContactBeingSelected, true);
                    c.isSelected = true;
                    // Indexes follow the order of the items array: with two phones and one email,
                    // which = 2 fails this test and picks emails.get(2 - 2), the only email.
                    if (which < c.phones.size()) {
                        c.isPhonePrimary = true;
                        c.primaryContact = c.phones.get(which);
                    } else {
                        c.isPhonePrimary = false;
                        c.primaryContact = c.emails.get(which - c.phones.size());
                    }
                    updateSelectorTitle();
                } else {
                    c.isSelected = false;
                }
                // Runs on both paths so the row redraws with or without the chosen address.
                mAdapter.notifyDataSetChanged();
                break;
            }
            case 8: {
                //if not sending spam -- just redirect to main activity
                if (which == DialogInterface.BUTTON_NEGATIVE)
                    showMainActivity();
                break;
            }
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        if (adapter != null) {
            //by default Android doesn't consider the list as completely unchecked, even if there are no items checked
            //so we clear choices to make adapter's internal state similar to what one would get on startup
            getListView().clearChoices();
            //check necessary items after clearing choice (again internal)
            if (mCheckedItems != null) {
                // These are item indexes saved by onSaveInstanceState, applied after clearChoices
                // so they are not wiped out.
                for (int item : mCheckedItems)
                    mHelper.setItemChecked(item, ListViewHelper.ItemType.ITEM, true);
                mCheckedItems = null;
            }
        }
        updateSelectorTitle();
    }

    private void updateSelectorTitle() {
        //calculate number of items that should be checked and update text in "select all" selectorList
        int count = mHelper.getCheckedItemCount(false, false);
        PluralResources res = PluralsHelper.getInstance().getPluralResources();
        // The divider is the last header, so the select-all row sits two places before the header
        // count.
        int expanderPosition = getListView().getHeaderViewsCount() - 2;
        if (mContacts != null && mContacts.size() > 0) {
            mHeaderDivider.setVisibility(View.VISIBLE);
            mHeader.setVisibility(View.VISIBLE);
            // The total is the full contact list, not the filtered rows; with 3 of 12 checked the
            // full plural form gets both numbers and the select-all row is unchecked, while 12 of
            // 12 uses the short form and checks it.
            if (count < mContacts.size()) {
                mSelectorTextView.setText(res.getQuantityString(R.plurals.viral_friends_selection_full, count, count, mContacts.size()));
                mHelper.setItemChecked(expanderPosition, ListViewHelper.ItemType.HEADER, false);
            } else {
                mSelectorTextView.setText(res.getQuantityString(R.plurals.viral_friends_selection, count, count));
                //now, this is "Select All is checked", so check an item at headerPosition
                mHelper.setItemChecked(expanderPosition, ListViewHelper.ItemType.HEADER, true);
            }
        } else {
            //if list is empty still display "Invitations sent!"
            mHeaderDivider.setVisibility(View.GONE);
            mHeader.setVisibility(View.GONE);
        }
    }

    private void setupListView() {
        mHelper = new ListViewHelper(getListView());
        // The success banner is added only when the arguments carry EXTRA_INVITATIONS_SENT as
        // true; a missing bundle counts as false.
        if (getArguments() != null && getArguments().getBoolean(EXTRA_INVITATIONS_SENT))
            createHeader1();
        createHeader2();
        createHeaderDivider();
    }

    private void createHeader1() {
        //create first header ([v] Invitations sent successfully!)
        View lHeader1 = View.inflate(getActivity(), R.layout.header_viral_successfully_sent, null);
        getListView().addHeaderView(lHeader1);
    }

    private void createHeader2() {
        //create second header ([v]Select All Contacts (12))
        mHeader = View.inflate(getActivity(), R.layout.header_viral_spam, null);
        mSelectorTextView = (TextView) mHeader.findViewById(R.id.selector_text);
        getListView().addHeaderView(mHeader);
    }

    private void createHeaderDivider() {
        mHeaderDivider = new View(getActivity());
        int dimen_one_dp = getResources().getDimensionPixelSize(R.dimen.one_dp);
        // A full-width row one dp tall, in the divider color, added as the last header, which is
        // why the select-all row is found at the header count minus 2.
        mHeaderDivider.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dimen_one_dp));
        mHeaderDivider.setBackgroundColor(getActivity().getResources().getColor(R.color.div));
        getListView().addHeaderView(mHeaderDivider);
    }

    private void sendSpam() {
        // Builds two comma-separated lists from the checked item rows: phones in their server
        // format and emails as given, each contact going to one list according to isPhonePrimary.
        StringBuilder phones = new StringBuilder();
        StringBuilder emails = new StringBuilder();
        for (int i = 0; i < mHelper.getItemCount(ListViewHelper.ItemType.ITEM); i++) {
            if (mHelper.isItemChecked(i, ListViewHelper.ItemType.ITEM)) {
                ViralContact item = mAdapter.getItem(i);
                if (item != null) {
                    if (item.isPhonePrimary) {
                        phones.append(((Phone) item.primaryContact).getServerFormat());
                        phones.append(",");
                    } else {
                        emails.append(item.primaryContact);
                        emails.append(",");
                    }
                }
            }
        }
        // Each entry is followed by a comma, so the last one is dropped; two phones and one email
        // give "p1,p2" and "e1", and an empty list stays an empty string.
        if (phones.length() > 0)
            phones.deleteCharAt(phones.length() - 1);
        if (emails.length() > 0)
            emails.deleteCharAt(emails.length() - 1);
        // The progress dialog stays up until onRequestSuccess or onRequestFailure dismisses it.
        showProgressDialog(true);
        MyWorldServerManager.getInstance().friendsAdd(this, phones.toString(), emails.toString());
    }

    protected void showMainActivity() {
        // NEW_TASK together with CLEAR_TASK starts MainActivity as the only activity of a fresh
        // task, so Back doesn't return to this screen.
        startActivity(new Intent(getActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }


    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> params) {
        // The response can come after the fragment has left its activity; then getActivity() would
        // be unusable, so the callback is ignored.
        if (!isAdded()) return;

        dismissProgressDialog();
        if (type == RequestType.FRIENDS_ADD) {
            Toast.makeText(getActivity(), R.string.viral_spam_success, Toast.LENGTH_SHORT).show();
            showMainActivity();
        }
    }

    @Override
    public void onRequestFailure(RequestType type, Exception error, TreeMap<String, String> params) {
        if (!isAdded()) return;

        dismissProgressDialog();
        if (type == RequestType.FRIENDS_ADD)
            mErrorHandler.handleError(error);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Since && binds tighter than ||, the key-event check is reached only when event isn't
        // null; a null event, such as an IME action without a key, is handled at once.
        if (event == null || actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            mSearchView.hideKeyboard();
            mSearchView.resetFocus();
            return true;
        }
        return false;
    }

    //-- TextWatcher implementation
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit refilters the adapter. An empty query comes through here as well. The check
        // marks belong to list positions, so they are set again from the contacts now shown.
        mAdapter.getFilter().filter(s, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                // count is the number of rows left after filtering, and index i here is the same
                // item index the adapter's getItem(i) uses, so each visible row takes its check
                // from its own contact.
                for (int i = 0; i < count; i++)
                    mHelper.setItemChecked(i, ListViewHelper.ItemType.ITEM, mAdapter.getItem(i).isSelected);
                updateSelectorTitle();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reset_query_btn: {
                // Clearing the text goes through afterTextChanged, which refilters with the empty
                // query and restores the checks.
                mSearchView.setText("");
                break;
            }
        }
    }

    /* Unused callbacks */
    @Override
    public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> params) {
    }

}
