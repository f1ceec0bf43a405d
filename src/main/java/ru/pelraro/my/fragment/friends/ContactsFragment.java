/*
 * Lets the user pick a phone contact and returns it to the hosting activity as the "user" extra of
 * an OK result. When no contacts are held, it collects device contacts with
 * CollectContactInfoTask, keeps the visible ones that have a phone, turns them into ProtoUser
 * entries and shows them through ContactsAdapter. A SearchView in the options menu filters the
 * list. An overlay view is faded in while search mode waits for a query, and tapping the overlay
 * leaves search. The contacts, query and search mode are kept in the saved state bundle, and
 * doBack collapses an open search before the back press is handled elsewhere.
 */
package ru.pelraro.my.fragment.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.ContactsAdapter;
import ru.pelraro.my.fragment.BaseListFragment;
import ru.pelraro.my.fragment.interfaces.OnBackPressedListener;
import ru.pelraro.my.remote.model.ProtoUser;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.ViralContact;
import ru.pelraro.my.util.CollectContactInfoTask;
import ru.pelraro.my.util.UIUtils;

public class ContactsFragment extends BaseListFragment implements CollectContactInfoTask.CollectContactInfoListener, OnBackPressedListener {

    public static final String TAG = "ContactsFragment";
    /**
     * Bundle keys for the contact list, the search-mode flag and the current query.
     */
    private static final String STATE_CONTACTS = "state_contacts";
    private static final String STATE_SEARCH_MODE = "state_search_mode";
    private static final String STATE_SEARCH = "state_search";

    private ContactsAdapter mAdapter;
    private View mProgressBar;
    private View mEmptyLayout;
    private View mOverlayView;
    private SearchView mSearchView;
    private String mCurrentQuery;
    /**
     * Set when the search icon is tapped and cleared by hideSearch; decides whether the expanded
     * search and overlay are restored.
     */
    private boolean mSearchMode;
    /**
     * Starts empty so the adapter built in onViewCreated has a list; restore and collection
     * replace it rather than changing it in place.
     */
    private ArrayList<ProtoUser> mContacts = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mOverlayView = view.findViewById(R.id.overlay);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mEmptyLayout = view.findViewById(R.id.empty_text);
        // The adapter is built on the initial list before state is restored; setAdapter later
        // hands it the restored or collected list.
        mAdapter = new ContactsAdapter(mContacts);
        getListView().setAdapter(mAdapter);

        if (savedInstanceState != null) {
            mCurrentQuery = savedInstanceState.getString(STATE_SEARCH);
            // May be null, because onSaveInstanceState skips an empty list; the check below
            // handles that.
            mContacts = savedInstanceState.getParcelableArrayList(STATE_CONTACTS);
            mSearchMode = savedInstanceState.getBoolean(STATE_SEARCH_MODE);
        }

        if (!mSearchMode) {
            hideOverlay(false);
        }

        // Null or empty means nothing usable was restored, so the progress bar is shown and
        // contacts are collected again.
        if (mContacts == null || mContacts.isEmpty()) {
            mProgressBar.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            new CollectContactInfoTask(this, true).executeParallel();
        } else {
            setAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_contacts, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SEARCH, mCurrentQuery);
        outState.putBoolean(STATE_SEARCH_MODE, mSearchMode);
        // An empty list is not saved, so a restore with no contacts starts a new collection.
        if (mContacts != null && !mContacts.isEmpty()) {
            outState.putParcelableArrayList(STATE_CONTACTS, mContacts);
        }
    }

    @Override
    public void onCollectedInfo(ArrayList<ViralContact> contactArrayList) {
        if (!isAdded()) return;

        // Contacts that are hidden, or that have a null or empty phone list, are skipped; of three
        // contacts where one is hidden and one has no phones, only one is kept.
        mContacts = new ArrayList<>();
        for (ViralContact contact : contactArrayList) {
            if (contact.isVisible && !(contact.phones == null || contact.phones.isEmpty())) {
                ProtoUser user = new ProtoUser();
                // The numeric contact id becomes the uid string.
                user.uid = Integer.toString(contact.id);
                user.fullName = contact.name;
                if (contact.avatar != null) {
                    user.setAvatar(contact.avatar.toString(), User.AVATAR_MIDDLE);
                }
                user.emails = contact.emails;
                user.phones = contact.phones;

                mContacts.add(user);
            }
        }

        setAdapter();

        // setAdapter shows the empty text when nothing was kept, and this branch hides it
        // otherwise.
        if (mContacts != null && !mContacts.isEmpty()) {
            mEmptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCollectingProgress(Integer value, Integer maxValue) {
    }

    /**
     * Hides the progress bar and shows the empty text for an empty list, but never hides it;
     * callers do that when contacts exist.
     */
    private void setAdapter() {
        mProgressBar.setVisibility(View.GONE);
        if (mContacts.isEmpty()) {
            mEmptyLayout.setVisibility(View.VISIBLE);
        }
        mAdapter.setFriends(mContacts);
        getListView().setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        User item = mAdapter.getItem(position);
        // The chosen contact goes back as the "user" extra, and the activity closes.
        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("user", item));
        getActivity().finish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fr_contacts, menu);

        final MenuItem menuItem = menu.findItem(R.id.filter);
        mSearchView = (SearchView) menuItem.getActionView();
        UIUtils.applySearchViewStyle(mSearchView);

        mSearchView.setQueryHint(getString(R.string.friends_search_hint));
        // Restores an expanded search after recreation. With a query, the filter runs again and
        // the overlay hides once it completes; without one, the overlay is shown at once.
        if (mSearchMode) {
            mSearchView.setIconified(false);
            if (!TextUtils.isEmpty(mCurrentQuery)) {
                mSearchView.setQuery(mCurrentQuery, false);
                mAdapter.getFilter().filter(mCurrentQuery, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        hideOverlay(true);
                        if (count == 0) {
                            mEmptyLayout.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyLayout.setVisibility(View.GONE);
                        }
                    }
                });
                //hack to resize list view when keyboard is showing
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                showOverlay(false);
            }
        } else {
            mSearchView.clearFocus();
            hideOverlay(false);
        }

        // Tapping the search icon enters search mode and fades the overlay in over the list.
        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOverlay(true);
                mSearchMode = true;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                hideSearch();
                // Returning false lets the SearchView carry out its own collapse after hideSearch
                // resets the state.
                return false;
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                UIUtils.hideKeyboard(mSearchView);
                mSearchView.clearFocus();
                // Submitting only hides the keyboard; the list is already filtered as the text
                // changes.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mCurrentQuery = newText;
                // The empty text stays hidden while the filter runs; the listener shows it again
                // only when nothing matches.
                mEmptyLayout.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(mCurrentQuery)) {
                    mAdapter.getFilter().filter(mCurrentQuery, new Filter.FilterListener() {
                        @Override
                        public void onFilterComplete(int count) {
                            hideOverlay(true);
                            if (count == 0) {
                                mEmptyLayout.setVisibility(View.VISIBLE);
                            } else {
                                mEmptyLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    // Clearing the text brings back the full list and, in search mode, covers it
                    // with the overlay again.
                    if (mSearchMode) {
                        showOverlay(true);
                    }
                    resetQuery();
                }
                return true;
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the item with id search, leaving the filter item from fr_contacts as the way to
        // search.
        menu.findItem(R.id.search).setVisible(false);
    }

    private void hideSearch() {
        resetQuery();
        UIUtils.hideKeyboard(mSearchView);
        hideOverlay(true);
        mSearchMode = false;
    }

    /**
     * An empty filter string restores every contact.
     */
    private void resetQuery() {
        mAdapter.getFilter().filter("");
    }


    /**
     * Attached only while the overlay is shown; a tap leaves search and collapses the SearchView.
     */
    private View.OnClickListener mOverlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSearch();
            mSearchView.setIconified(true);
        }
    };

    private void showOverlay(boolean animate) {
        // The listener is attached before the alpha check, so the overlay also handles taps when
        // it is already opaque.
        mOverlayView.setOnClickListener(mOverlayClickListener);
        if (mOverlayView.getAlpha() != 1) {
            if (animate) {
                mOverlayView.animate().alpha(1);
            } else {
                // Any running fade is cancelled so it cannot override the alpha set directly.
                mOverlayView.animate().cancel();
                mOverlayView.setAlpha(1);
            }
        }
    }

    private void hideOverlay(boolean animate) {
        mOverlayView.setOnClickListener(null);
        // Clearing the listener does not make the view unclickable, so this is needed to let taps
        // reach the list underneath.
        mOverlayView.setClickable(false);
        if (mOverlayView.getAlpha() != 0) {
            if (animate) {
                mOverlayView.animate().alpha(0);
            } else {
                mOverlayView.animate().cancel();
                mOverlayView.setAlpha(0);
            }
        }
    }

    @Override
    public boolean doBack() {
        // Consumes back only while search is expanded; false lets the caller handle the press.
        if (mSearchMode && !mSearchView.isIconified()) {
            mSearchView.setIconified(true);
            return true;
        }
        return false;
    }

}
