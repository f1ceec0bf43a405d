/*
 * Shows the user's friends with music info loaded, without grouping or cache, plus a search field
 * in the options menu that filters the list on every text change. Tapping a friend opens a music
 * list activity for that friend's id. The search text is saved with the instance state and
 * reapplied when the view is recreated, and it is also put back into the search field from the
 * stored filter query whenever the menu is rebuilt.
 */
package ru.pelraro.my.fragment.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SearchView;

import androidx.core.view.MenuItemCompat;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.activity.music.MusicFixedListActivity;
import ru.pelraro.my.adapter.FriendsMusicAdapter;
import ru.pelraro.my.adapter.UserAdapterAbs;
import ru.pelraro.my.fragment.music.MusicFixedListFragment;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.util.UIUtils;

public class FriendsMusicFragment extends BaseFriendsFragment {

    /**
     * Bundle key for the search text; onSaveInstanceState writes it only for a non-empty query,
     * and onViewCreated reads it back.
     */
    private static final String STATE_QUERY = "state_query";

    /**
     * Assigned in onCreateOptionsMenu and null before the menu exists, which is why
     * onSaveInstanceState checks it before reading the query.
     */
    private SearchView mSearchView;

    @Override
    protected boolean loadMusicInfo() {
        // Answers true, where OnlineFriendsFragment answers false for the same hook.
        return true;
    }

    @Override
    protected boolean isGroupingSupported() {
        return false;
    }

    @Override
    protected UserAdapterAbs<Person> createAdapter() {
        return new FriendsMusicAdapter(mFriends);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The options menu is enabled only while attached and switched off again in onDetach.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        setHasOptionsMenu(false);
    }

    @Override
    protected boolean readFromCache() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        setEmptyText(R.string.no_data);
        // The bundle is null on first creation, so filtering is reapplied only on recreation and
        // only for a non-empty saved query.
        if (savedInstanceState != null) {
            String query = savedInstanceState.getString(STATE_QUERY);
            if (!TextUtils.isEmpty(query)) {
                filter(query);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mSearchView != null) {
            if (!TextUtils.isEmpty(mSearchView.getQuery())) {
                outState.putString(STATE_QUERY, mSearchView.getQuery().toString());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items already in the menu, so only the search menu from this
        // fragment remains.
        menu.clear();
        inflater.inflate(R.menu.fr_extended_search, menu);
        mSearchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.filter));
        UIUtils.applySearchViewStyle(mSearchView);
        // getString needs an attached fragment, so the hint is set only when isAdded is true.
        if (isAdded()) mSearchView.setQueryHint(getString(R.string.friends_search_hint));
        mSearchView.setIconifiedByDefault(false);
        if (!TextUtils.isEmpty(mFilterQuery)) {
            // Passing false restores the text without submitting it.
            mSearchView.setQuery(mFilterQuery, false);
        }
        mSearchView.clearFocus();
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                UIUtils.hideKeyboard(mSearchView);
                mSearchView.clearFocus();
                if (getActivity() instanceof MainMenuActivity) {
                    ((MainMenuActivity) getActivity()).setMenuVisible(false);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs for every change, including an emptied field.
                filter(newText);
                return true;
            }
        });
    }

    @Override
    public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        // A null item at the tapped position is ignored; otherwise the extras carry the friend's
        // id, full name and MODE_UID for MusicFixedListActivity.
        User user = mAdapter.getItem(position);
        if (user != null) {
            Bundle extras = new Bundle();
            extras.putString("user_id", user.uid);
            extras.putString("username", user.fullName);
            extras.putParcelable("music_mode", MusicFixedListFragment.Mode.MODE_UID);
            getActivity().startActivity(new Intent(getActivity(), MusicFixedListActivity.class)
                    .putExtras(extras));
        }
    }

}
