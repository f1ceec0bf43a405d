/*
 * Runs the friend-suggestion step of the viral friends flow, with a Done menu item shown only
 * while the fragment is visible to the user. A USERS_LOOK response drops existing friends and then
 * either moves straight to the next step or rebuilds the list adapter. Done either advances, or
 * calls sendSpamEmails and then, if rows are checked, sendInvitations. When there are no contacts
 * to pass on, the header shows a no-contacts message and an empty person adapter is set.
 */
package ru.pelraro.my.fragment;

import android.graphics.Typeface;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.PersonAdapter;
import ru.pelraro.my.remote.request.RequestType;

public class SuggestViralFriendsFragment extends ViralFriendsFragment {

	private MenuItem mMenuItem;

	private boolean mIsFragmentVisible;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Hidden at creation; onPrepareOptionsMenu decides its visibility afterwards.
		super.onCreateOptionsMenu(menu, inflater);
		mMenuItem = menu.findItem(R.id.menu_done);
		mMenuItem.setVisible(false);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Shown only when the adapter has rows, and setMenuVisible further hides it while the
		// fragment is not visible.
		setMenuVisible(mAdapter != null && !mAdapter.isEmpty());
	}

	@Override
	protected void onContactsPermissionRefused() {
		// A refused contacts permission goes straight to the fail view without animation.
		setState(STATE_FAIL, false);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		mIsFragmentVisible = isVisibleToUser;
		if(getActivity() != null) {
			// Invalidating the menu makes onPrepareOptionsMenu run again with the new visibility
			// flag.
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onRequestSuccess(final RequestType type, final Object data, final TreeMap<String, String> state) {
		if(!isAdded()) {
			return;
		}
		switch (type) {
		case USERS_LOOK:
			setMenuVisible(true);
			mAllMyWorldUsers = (List) data;
			mNotFriends = removeFriends(mAllMyWorldUsers);
			// With nobody left after removing friends there is nothing to choose, so the step is
			// skipped.
			if(mNotFriends.isEmpty()) {
				showNextStep(false);
			} else {
				// Setting null first detaches the old adapter and shows the preloader before the
				// new adapter is attached.
				setListAdapter(null);
				createAdapter();
				setListAdapter(mAdapter);
			}
			break;
		default:
			super.onRequestSuccess(type, data, state);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if(item.getItemId() != R.id.menu_done) {
			return super.onOptionsItemSelected(item);
		}
		if(mContacts != null) {
			if(mAdapter == null) {
				showNextStep(false);
			} else {
				sendSpamEmails();
				// With no rows checked after sendSpamEmails, the flow advances without sending
				// invitations.
				if(getListView().getCheckedItemCount() == 0) {
					showNextStep(false);
				} else {
					sendInvitations();
				}
			}
		}
		// The click is consumed even when mContacts is null, in which case nothing happens.
		return true;
	}

	@Override
	protected void showNextStep(final boolean selectedMode) {
		ArrayList<Parcelable> contacts = getContactsForSpam();
		// With no contacts the parent is not called; the fragment switches to its no-contacts view
		// instead.
		if(contacts.isEmpty()) {
			processEmptyContacts(0);
		} else {
			FriendsWrapperFragment parent = (FriendsWrapperFragment) getParentFragment();
			setMenuVisible(true);
			parent.showNextStep(selectedMode, contacts);
		}
	}

	@Override
	protected void processEmptyContacts(final int sentInvites) {
		if(isAdded() && getActivity() != null) {
			if(mHeader != null) {
				mHeader.findViewById(R.id.selector).setVisibility(View.GONE);
				TextView tv = (TextView) mHeader.findViewById(R.id.selector_text);
				tv.setText(R.string.viral_suggest_no_contacts);
				tv.setTypeface(Typeface.DEFAULT_BOLD);
			}
			mAdapter = new PersonAdapter(false, true, null);
			setListAdapter(mAdapter);
			setMenuVisible(false);
		}
	}

	/**
	 * While the fragment is not visible to the user the item is hidden regardless of the requested
	 * value.
	 */
	private void setMenuVisible(final boolean visible) {
		if(mMenuItem != null) {
			if(mIsFragmentVisible) {
				mMenuItem.setVisible(visible);
			} else {
				mMenuItem.setVisible(false);
			}
		}
	}
}
