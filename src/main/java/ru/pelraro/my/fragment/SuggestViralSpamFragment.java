/*
 * Adds a done menu item to the viral spam contact list, shown only while this fragment is visible
 * to the user and the contact list is non-empty. Each resume or visibility change invalidates the
 * options menu, so onPrepareOptionsMenu applies that rule again.
 */
package ru.pelraro.my.fragment;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ru.pelraro.my.R;

public class SuggestViralSpamFragment extends ViralSpamFragment {

    private MenuItem mMenuItem;
    private boolean mIsFragmentVisible;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hidden when created; onPrepareOptionsMenu decides its visibility afterwards.
        mMenuItem = menu.findItem(R.id.menu_done);
        mMenuItem.setVisible(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        setMenuVisible(mContacts != null && mContacts.size() > 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsFragmentVisible = isVisibleToUser;
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Finishes the host activity instead of opening the main screen.
     */
    @Override
    protected void showMainActivity() {
        getActivity().finish();
    }

    private void setMenuVisible(boolean visible) {
        if (mMenuItem != null) {
            if (mIsFragmentVisible) {
                mMenuItem.setVisible(visible);
            } else {
                mMenuItem.setVisible(false);
            }
        }
    }
}
