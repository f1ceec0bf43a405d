/*
 * Collects the device's contacts, asks the server which of their phones and Mail.ru-domain emails
 * belong to registered users, and lists the ones who are not yet friends with checkboxes. Control
 * runs from onRefresh, through the READ_CONTACTS permission if it is needed, to
 * CollectContactInfoTask and onCollectedInfo. From there the usersLook request returns in
 * onRequestSuccess, which filters out friends and installs the adapter. The lists mContacts,
 * mAllMyWorldUsers and mNotFriends are shared by all steps, and the checked ITEM positions index
 * into mNotFriends. The done menu item acts on the checked users and then opens ViralSpamActivity
 * with the contacts no lookup matched.
 */
package ru.pelraro.my.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seppius.i18n.plurals.PluralResources;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.activity.ViralSpamActivity;
import ru.pelraro.my.adapter.PersonAdapter;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.Phone;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.ViralContact;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.ArrayBuilder;
import ru.pelraro.my.util.CollectContactInfoTask;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.ExportPhonebookTask;
import ru.pelraro.my.util.ListViewHelper;
import ru.pelraro.my.util.PluralsHelper;
import ru.pelraro.my.util.Utils;

import static android.Manifest.permission.READ_CONTACTS;
import static ru.pelraro.my.util.ListViewHelper.ItemType.HEADER;
import static ru.pelraro.my.util.ListViewHelper.ItemType.ITEM;

public class ViralFriendsFragment extends StatefulListFragment<ListView> implements CollectContactInfoTask.CollectContactInfoListener, AsyncRequestListener {

    /**
     * Caps on how many distinct phones and emails go into one lookup. The count is compared only
     * after a whole contact is added, so the total can pass the cap: 199 phones plus a contact
     * with 3 new phones gives 202, then the loop stops.
     */
    private final static int MAX_CHECKED_PHONES = 200;
    private final static int MAX_CHECKED_EMAILS = 500;

    /**
     * Bundle keys derived from the class name, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private final static String EXTRA_CONTACTS = Utils.formatExtra(ViralFriendsFragment.class, "CONTACTS");
    private final static String EXTRA_ALL_USERS = Utils.formatExtra(ViralFriendsFragment.class, "ALL_USERS");
    private final static String EXTRA_CHECKED_ITEMS = Utils.formatExtra(ViralFriendsFragment.class, "CHECKED_ITEMS");

    protected ErrorHandler mErrorHandler;
    protected List<ViralContact> mContacts;
    /**
     * Subset of mAllMyWorldUsers kept by removeFriends; the adapter is built from it, so ITEM
     * position i is mNotFriends.get(i).
     */
    protected List<Person> mNotFriends;
    protected List<Person> mAllMyWorldUsers;
    protected String[] mValidDomains;
    protected PersonAdapter mAdapter;
    protected View mHeader;
    private ListViewHelper mHelper;
    /**
     * Checked ITEM positions restored from saved state and waiting for the next non-null adapter;
     * setListAdapter applies them once and resets this to null, where null means check every item.
     */
    private int[] mCheckedItems;
    private TextView mSelectorTextView;
    private View mHeaderDivider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mValidDomains = getResources().getStringArray(R.array.viral_domain_values);

        // State is restored only when both lists were saved; otherwise the fields stay null and
        // onRefresh collects contacts again.
        if (savedInstanceState != null) {
            ArrayList<Parcelable> contacts = savedInstanceState.getParcelableArrayList(EXTRA_CONTACTS);
            ArrayList<Parcelable> allUsers = savedInstanceState.getParcelableArrayList(EXTRA_ALL_USERS);
            if (contacts != null && allUsers != null) {
                //noinspection unchecked
                mContacts = (List<ViralContact>) (List<?>) contacts;
                //noinspection unchecked
                mAllMyWorldUsers = (List<Person>) (List<?>) allUsers;
                // The not-friends list is not saved; it is rebuilt from the saved users with the
                // same filter used after a lookup.
                mNotFriends = removeFriends(mAllMyWorldUsers);
                mCheckedItems = savedInstanceState.getIntArray(EXTRA_CHECKED_ITEMS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mContacts != null && mAllMyWorldUsers != null) {
            outState.putParcelableArrayList(EXTRA_CONTACTS, new ArrayList<Parcelable>(mContacts));
            outState.putParcelableArrayList(EXTRA_ALL_USERS, new ArrayList<Parcelable>(mAllMyWorldUsers));
            ArrayBuilder.IntArrayBuilder checkedBuilder = new ArrayBuilder.IntArrayBuilder();
            // Checked positions are recorded by ITEM index, so with three people where the first
            // and third are checked this stores [0, 2] for setListAdapter to reapply.
            for (int i = 0; i < mHelper.getItemCount(ListViewHelper.ItemType.ITEM); i++) {
                if (mHelper.isItemChecked(i, ITEM)) {
                    checkedBuilder.add(i);
                }
            }

            outState.putIntArray(EXTRA_CHECKED_ITEMS, checkedBuilder.toArray());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_viral_friends, container, false);
    }

    @Override
    protected void initViews(View root) {
        super.initViews(root);
        // setupListView must run before updateSelectorTitle, because it creates mHelper, mHeader
        // and mHeaderDivider, which the title update dereferences.
        setupListView();
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
        updateSelectorTitle();
    }

    @Override
    public void onDestroyView() {
        setListAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.ac_viral, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Emails go out first; sendSpamEmails does nothing when no item is checked. After that the
        // fragment moves straight on, or sends invitations, whose FRIENDS_ADD callback moves on
        // instead. While mContacts is still null the click is consumed without any action.
        if (itemId == R.id.menu_done) {
            if (mContacts != null) {
                if (mAdapter != null) {
                    sendSpamEmails();
                    if (getListView().getCheckedItemCount() == 0) {
                        showNextStep(false);
                    } else {
                        sendInvitations();
                    }
                } else {
                    showNextStep(false);
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        int headersCount = getListView().getHeaderViewsCount();
        SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
        boolean isChecked = checkedItems.get(position);
        // Only the selector header at position 0 toggles every person; isChecked is its state
        // after the click. The title update then re-syncs the header's own check mark with the
        // real count.
        if (mHelper.getItemType(position) == HEADER && position == 0) {
            selectAll(isChecked);
        }
        updateSelectorTitle();
    }

    @Override
    public void onRefresh(boolean restart) {
        super.onRefresh(restart);
        // Contacts restored from saved state skip collection and only rebuild the list.
        if (mContacts != null) {
            updateUsers();
        } else {
            // If READ_CONTACTS still has to be asked for, a non-cancelable dialog explains why
            // first, and its button requests it with code 102. Otherwise collection starts at
            // once.
            if (shouldRequestPermission(READ_CONTACTS)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(R.string.viral_contacts_title);
                alertDialog.setMessage(R.string.viral_contacts_message);
                alertDialog.setCancelable(false);
                alertDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{READ_CONTACTS}, 102);
                    }
                });
                alertDialog.show();
            } else {
                startDownloadTask();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied entry finishes the activity. An empty result array does nothing, and the
        // grant path continues in onRequestedPermissionsGranted.
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    onContactsPermissionRefused();
                    return;
                }
            }
        }
    }

    @Override
    protected void onRequestedPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestedPermissionsGranted(requestCode, permissions, grantResults);
        switch (requestCode) {
            // 102 is the request code used by the dialog in onRefresh.
            case 102:
                startDownloadTask();
        }
    }

    protected void onContactsPermissionRefused() {
        getActivity().finish();
    }

    private void updateUsers() {
        // With nobody to invite the list is skipped; showNextStep then finishes the activity if no
        // contacts remain either.
        if (mNotFriends.isEmpty()) {
            showNextStep(false);
        } else {
            setState(STATE_DATA, true);
            // Going through null first makes the subsequent setListAdapter reset and reapply the
            // check state for the new adapter.
            setListAdapter(null);
            createAdapter();
            setListAdapter(mAdapter);
        }

    }

    private void setupListView() {
        // The list's own state saving is off, so choices come back only through
        // EXTRA_CHECKED_ITEMS.
        getListView().setSaveEnabled(false);
        mHelper = new ListViewHelper(getListView());
        // Any existing adapter is detached while headers are added and reattached afterwards,
        // because older ListView versions reject addHeaderView once an adapter is set.
        ListAdapter currentAdapter = getListAdapter();
        if (currentAdapter != null) {
            setListAdapter(null);
        }
        createHeaders();
        if (currentAdapter != null) {
            setListAdapter(currentAdapter);
        }
    }

    protected void createHeaders() {
        mHeader = View.inflate(getActivity(), R.layout.header_viral_friends, null);
        mSelectorTextView = (TextView) mHeader.findViewById(R.id.selector_text);
        mHeaderDivider = createHeaderDivider();
        // Adding the selector first puts it at list position 0, which onListItemClick and the
        // HEADER index 0 in updateSelectorTitle rely on.
        getListView().addHeaderView(mHeader);
        getListView().addHeaderView(mHeaderDivider);
    }

    private View createHeaderDivider() {
        View divider = new View(getActivity());
        int size = getResources().getDimensionPixelSize(R.dimen.one_dp);
        // List children need AbsListView.LayoutParams; the height is one dp converted to pixels.
        divider.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        divider.setBackgroundColor(getActivity().getResources().getColor(R.color.div));
        return divider;
    }

    protected void showNextStep(boolean invitationsSent) {
        // An empty result shows a toast and finishes; otherwise the remaining contacts and whether
        // invitations were sent go to the next screen.
        if (getContactsForSpam().isEmpty()) {
            processEmptyContacts(R.string.viral_suggest_no_contacts);
        } else {
            Intent i = new Intent(getActivity(), ViralSpamActivity.class);
            i.putExtra("ru.pelraro.my.contacts", getContactsForSpam());
            i.putExtra("ru.pelraro.my.sent", invitationsSent);
            startActivity(i);
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object data, TreeMap<String, String> parameters) {
        //nothing to do
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object data, TreeMap<String, String> parameters) {
        // Responses that arrive after the fragment is detached are dropped, since it no longer has
        // an activity or views.
        if (!isAdded()) return;
        switch (requestType) {
            case USERS_LOOK:
                //noinspection unchecked
                mAllMyWorldUsers = (List<Person>) data;
                mNotFriends = removeFriends(mAllMyWorldUsers);
                updateUsers();
                break;
            case FRIENDS_ADD:
                // Closes the progress dialog opened in sendInvitations.
                dismissProgressDialog();
                showNextStep(true);
        }
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception exception, TreeMap<String, String> parameters) {
        if (!isAdded()) return;
        switch (requestType) {
            case USERS_LOOK:
                // On lookup failure an empty not-friends list hides the header. mAllMyWorldUsers
                // is left unchanged, so on a first load it is still null and a later done forwards
                // every visible contact.
                setState(STATE_FAIL, true);
                mNotFriends = new ArrayList<Person>();
                createAdapter();
                setListAdapter(mAdapter);
                mErrorHandler.handleError(exception);
                break;
            case FRIENDS_ADD:
                dismissProgressDialog();
                mErrorHandler.handleError(exception);
                break;
        }
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        super.setListAdapter(adapter);
        if (adapter != null) {
            // Previous choices are cleared, then either every person is checked (first display) or
            // the restored positions are, for example [0, 2] checks the first and third person
            // whatever the header count.
            getListView().clearChoices();
            if (mCheckedItems == null) {
                mHelper.setAllItemsChecked(true, ITEM);
            } else {
                for (int position : mCheckedItems) {
                    mHelper.setItemChecked(position, ITEM, true);
                }
                mCheckedItems = null;
            }
        }
        // Runs for a null adapter too, so the header visibility follows mNotFriends.
        updateSelectorTitle();
    }

    protected void createAdapter() {
        mAdapter = new PersonAdapter(false, true, mNotFriends);
    }

    private void updateSelectorTitle() {
        if (mNotFriends == null || mNotFriends.size() <= 0) {
            mHeader.setVisibility(View.GONE);
            mHeaderDivider.setVisibility(View.GONE);
        } else {
            mHeader.setVisibility(View.VISIBLE);
            mHeaderDivider.setVisibility(View.VISIBLE);
            // With 5 people and 3 checked, the full plural gets 3 and 5 and the header is
            // unchecked. With all 5 checked, the short plural gets 5 and the header is checked, so
            // the header mirrors "all selected".
            int checked = mHelper.getCheckedItemCount(false, false);
            PluralResources r = PluralsHelper.getInstance().getPluralResources();
            if (checked < mNotFriends.size()) {
                mSelectorTextView.setText(r.getQuantityString(R.plurals.viral_friends_selection_full, checked, checked, mNotFriends.size()));
                mHelper.setItemChecked(0, HEADER, false);
            } else {
                mSelectorTextView.setText(r.getQuantityString(R.plurals.viral_friends_selection, checked, checked));
                mHelper.setItemChecked(0, HEADER, true);
            }
        }
    }

    private void selectAll(boolean checked) {
        mHelper.setAllItemsChecked(checked, ITEM);
    }

    protected void sendInvitations() {
        showProgressDialog(true);
        List<String> uids = new ArrayList<String>();
        // Helper ITEM indices line up with mNotFriends because the adapter was built from it; the
        // request is skipped when no uid was collected.
        for (int i = 0; i < mHelper.getItemCount(ITEM); i++) {
            if (mHelper.isItemChecked(i, ITEM)) {
                uids.add(mNotFriends.get(i).uid);
            }
        }

        if (!uids.isEmpty()) {
            MyWorldServerManager.getInstance().friendsAddViral(this, uids);
        }
    }

    protected void sendSpamEmails() {
        // Checked uids are joined as "12,34,"; the trailing comma is removed before sending, and
        // nothing is sent when none are checked.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mHelper.getItemCount(ITEM); i++) {
            if (mHelper.isItemChecked(i, ITEM)) {
                builder.append(mNotFriends.get(i).uid);
                builder.append(",");
            }
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
            MyWorldServerManager.getInstance().viralSendEmails(this, builder.toString());
        }
    }

    private String extractPhones(List<ViralContact> contacts) {
        StringBuilder builder = new StringBuilder();
        int phonesCount = 0;
        for (ViralContact contact : contacts) {
            for (Phone phone : contact.phones) {
                String cleanerPhone = phone.getServerFormat();
                // Prefixing a comma delimits every stored entry on both sides. With "111,222," the
                // search text ",111,222," contains ",222,", so 222 is skipped, while 22 does not
                // match.
                if (("," + builder).indexOf("," + cleanerPhone + ",") == -1) {
                    builder.append(cleanerPhone);
                    builder.append(",");
                    phonesCount++;
                }
            }
            // the limit is checked once per contact
            if (phonesCount >= MAX_CHECKED_PHONES) {
                break;
            }
        }
        // The trailing comma is dropped, leaving an empty string when no phone was found.
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    private String extractMailruEmails(List<ViralContact> contacts) {
        StringBuilder builder = new StringBuilder();
        int emailsCount = 0;
        for (ViralContact contact : contacts) {

            for (String email : contact.emails) {
                // Only addresses ending in one of the configured viral domains are sent; endsWith
                // compares exact, case-sensitive suffixes.
                if (isMailruEmail(email)) {
                    if (("," + builder).indexOf("," + email + ",") == -1) {
                        builder.append(email);
                        builder.append(",");
                        emailsCount++;
                    }
                }
            }
            // the limit is checked once per contact
            if (emailsCount >= MAX_CHECKED_EMAILS) {
                break;
            }
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    private boolean isMailruEmail(String email) {
        for (String domain : mValidDomains) {
            if (email.endsWith(domain)) {
                return true;
            }
        }
        return false;
    }

    protected List<Person> removeFriends(List<Person> users) {
        List<Person> others = new ArrayList<Person>(users.size());
        for (Person u : users) {
            // People with no friendship or an incoming invitation are kept; every other state is
            // dropped.
            if (u.friendshipState == User.FriendshipState.None || u.friendshipState == User.FriendshipState.InvitationReceived) {
                others.add(u);
            }
        }
        return others;
    }

    protected ArrayList<Parcelable> getContactsForSpam() {
        // When the lookup found users, contacts matching one of them are left out; otherwise every
        // visible contact is passed on.
        if (mAllMyWorldUsers != null && !mAllMyWorldUsers.isEmpty()) {
            return filterShownUsers();
        }
        return new ArrayList<Parcelable>(getVisibleContacts());
    }

    private ArrayList<ViralContact> getVisibleContacts() {
        ArrayList<ViralContact> visibleContacts = new ArrayList<ViralContact>();
        if (mContacts != null) {
            for (ViralContact contact : mContacts) {
                if (contact.isVisible) {
                    visibleContacts.add(contact);
                }
            }
        }
        return visibleContacts;
    }

    /**
     * A visible contact is dropped when any of its phones equals a user's phone in server format,
     * or any of its emails equals a user's email exactly.
     */
    private ArrayList<Parcelable> filterShownUsers() {
        ArrayList<Parcelable> filteredContacts = new ArrayList<Parcelable>();
        List<ViralContact> visibleContacts = getVisibleContacts();
        for (ViralContact contact : visibleContacts) {
            boolean found = false;
            for (User u : mAllMyWorldUsers) {
                if (u.phone != null) {
                    String userPhone = u.phone.getServerFormat();
                    for (Phone p : contact.phones) {
                        String p1 = p.getServerFormat();
                        if (p1.equals(userPhone)) {
                            found = true;
                            break;
                        }
                    }
                }

                // This break and the one below leave the users loop as soon as a phone or email
                // match is found.
                if (found) break;
                for (String email : contact.emails) {
                    if (email.equals(u.email)) {
                        found = true;
                        break;
                    }
                }
                if (found) break;
            }
            if (!found) {
                filteredContacts.add(contact);
            }
        }

        return filteredContacts;
    }

    private void startDownloadTask() {
        // Both tasks run in parallel; only the collection task reports back, through
        // onCollectedInfo.
        new ExportPhonebookTask(getActivity()).executeParallel();
        new CollectContactInfoTask(this, false).executeParallel();
    }

    protected void processEmptyContacts(int string) {
        // The application context shows the toast because the activity is finished right after.
        Toast.makeText(MyWorldApp.getInstance(), string, Toast.LENGTH_SHORT).show();
        getActivity().finish();
    }

    @Override
    public void onCollectedInfo(ArrayList<ViralContact> contacts) {
        // An empty phonebook ends the flow. Otherwise the contacts are kept for the next screen,
        // and the lookup result arrives in onRequestSuccess or onRequestFailure as USERS_LOOK.
        if (contacts.isEmpty()) {
            processEmptyContacts(R.string.viral_suggest_no_contacts);
        } else {
            mContacts = contacts;
            MyWorldServerManager.getInstance().usersLook(this, extractPhones(contacts), extractMailruEmails(contacts));
        }
    }

    @Override
    public void onCollectingProgress(Integer obj, Integer max) {
        //nothing to do
    }

}
