/*
 * Lists people from the visited-users content provider, highest visit _id first. The loader
 * started in onCreate queries the provider off the main thread and turns each row into a Person.
 * When loading finishes a new PersonAdapter replaces the list adapter, and on reset the adapter is
 * dropped. Tapping a row or its friendship action opens ProfileActivity with that person's uid,
 * and the button in the empty view asks MainActivity to start a search.
 */
package ru.pelraro.my.fragment.unreg;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.adapter.PeopleAdapterAbs;
import ru.pelraro.my.adapter.PersonAdapter;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.fragment.BaseListFragment;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.util.AsyncTaskLoaderExt;

public class UnregFriendsFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<List<Person>>, PeopleAdapterAbs.FriendshipListener<Person> {
	
	/**
	 * Columns that Person(cursor) reads; uid is qualified with the person table and aliased so the
	 * cursor column is still named uid.
	 */
	private static String[] PROJECTION = {
		"person.uid AS uid",
		"full_name",
		"description",
		"age",
		"city", 
		"country", 
		"job", 
		"education", 
		"avatar_big",
		"avatar_feed",
		"avatar_full", 
		"avatar_middle", 
		"avatar_small",
	};
	
	private View mEmptyView;
	private PersonAdapter mAdapter;
	private View mFindFriendsButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loader id 0 is the only loader here; initLoader reuses an existing loader with that id
		// instead of creating a new one.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fr_unreg_friends, container, false);
		mEmptyView = v.findViewById(R.id.empty);
		// Kept hidden until setEmptyView in onViewCreated takes over its visibility.
		mEmptyView.setVisibility(View.GONE);
		mFindFriendsButton = v.findViewById(R.id.add_friends);
		mFindFriendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).startSearch();
			}
		});
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setEmptyView(mEmptyView);
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// mAdapter is assigned only in onLoadFinished, so clicks rely on the list already showing
		// loaded data.
		Person person = mAdapter.getItem(position);
		openUser(person);
	}

	private void openUser(Person person) {
		Intent intent = new Intent(getActivity(), ProfileActivity.class);
		intent.putExtra("user_id", person.uid);
		startActivity(intent);
	}

	@Override
	public void onFriendshipClick(Person item) {
		openUser(item);
	}

	@Override
	public Loader<List<Person>> onCreateLoader(int id, Bundle args) {
		return new MyLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<Person>> loader, List<Person> data) {
		// A new adapter is built on each delivery; data is null when the provider returned no
		// cursor.
		mAdapter = new PersonAdapter(data);
		setListAdapter(mAdapter);
	}

	@Override
	public void onLoaderReset(Loader<List<Person>> loader) {
		mAdapter = null;
		setListAdapter(null);
	}

	@Override
	public CharSequence getTitle() {
		return getString(R.string.friends_title_unreg);
	}

	@Override
	public boolean isFriendshipInProgress(Person item) {
		// No friendship request is started from this list, so every item reports none in progress.
		return false;
	}

	private static class MyLoader extends AsyncTaskLoaderExt<List<Person>> {

		public MyLoader(Context context) {
			super(context, MyContract.VisitedUsers.CONTENT_URI);
		}

		@Override
		public List<Person> loadInBackground() {
			// Sorting by visited_users._id descending puts the highest ids first.
			Cursor cursor = getContext().getContentResolver().query(MyContract.VisitedUsers.CONTENT_URI, PROJECTION, null, null,
					"visited_users._id DESC");
			if(cursor != null) {
				try {
					// Presized to the row count, with one Person added per row in cursor order.
					List<Person> result = new ArrayList<Person>(cursor.getCount());
					while(cursor.moveToNext()) {
						result.add(new Person(cursor));
					}
					return result;
				}
				finally {
					cursor.close();
				}
			}
			// Returns null rather than an empty list when the resolver gives no cursor.
			return null;
		}
		
	}
}
