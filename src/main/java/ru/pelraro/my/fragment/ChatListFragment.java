/*
 * Shows the user's chat dialogs from the local content provider, newest first, with a name filter,
 * a way to start a new dialog through a friend chooser, and deletion by multi-select or by swipe.
 * One CursorLoader with id 0 feeds ChatListAdapter, and each search restarts it with a lowercased
 * "query" argument. While the list is empty and unfiltered, a one-second timer polls the bound
 * CometService binder for dialog-sync state and switches between the progress bar and the list.
 * Deleting a regular user goes through Volley requests, and each success or error decrements
 * mDialogsToDelete until the progress dialog is dismissed. Rows with a non-zero proto_user_type
 * are deleted from the local tables directly.
 */
package ru.pelraro.my.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.activity.ChatActivity;
import ru.pelraro.my.activity.FriendsActivity;
import ru.pelraro.my.adapter.ChatListAdapter;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.fcm.FcmMessagingService;
import ru.pelraro.my.fragment.interfaces.OnBackPressedListener;
import ru.pelraro.my.remote.model.Phone;
import ru.pelraro.my.remote.model.ProtoUser;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.request.api.DeleteDialogRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.service.comet.CometService;
import ru.pelraro.my.ui.OnSwipeListener;
import ru.pelraro.my.ui.SwipeTouchListener;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UIUtils;

public class ChatListFragment extends BaseListFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, AsyncRequestListener, OnBackPressedListener,
		Response.ErrorListener {

	private static final String TAG = "ChatListFragment";

	/**
	 * Qualified names with aliases point to a join of dialog and person rows; the aliases give the
	 * cursor plain _id and uid columns, which item clicks, bulk delete and swipe delete read by
	 * name.
	 */
	private static final String[] DIALOG_PROJECTION =
			new String[]{"dialog._id AS _id", "last_message", "state", "last_time", "is_incoming", "unread_count",
					"person.uid AS uid", "full_name", "is_male", "is_online", "has_pic", "avatar_small",
					"avatar_middle", "avatar_big", "avatar_full", "avatar_feed", "proto_user_type"};

	private static final String STATE_SEARCH = "state_search";

	private static final String STATE_SEARCH_MODE = "state_search_mode";

	private ChatListAdapter mAdapter;

	private SearchView mSearchView;
	/**
	 * Raw search text, null until the user types or state is restored; search() lowercases it
	 * before use.
	 */
	private String mCurrentQuery;
	/**
	 * Set on each service connection and read by PreloaderRefreshTask, which checks it for null.
	 */
	private CometService.CometBinder mCometBinder;
	private ErrorHandler mErrorHandler;
	private View mProgressBar;
	/**
	 * Exists only while the unfiltered list is empty; cancelled once rows arrive or the fragment
	 * is destroyed.
	 */
	private Timer mPreloaderRefreshTimer;
	/**
	 * Number of selected dialogs still awaiting a server response during a bulk delete.
	 */
	private int mDialogsToDelete;
	private ActionMode mActionMode;
	private SwipeTouchListener mTouchListener;

	/**
	 * True from a tap on the search icon until the search view closes, and kept across recreation
	 * together with the query.
	 */
	private boolean mSearchMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts with no cursor; onLoadFinished swaps in the loaded one.
		mAdapter = new ChatListAdapter(getActivity(), null);
		setListAdapter(mAdapter);
		// Null args load the unfiltered list; search() later restarts the same loader id with a
		// query.
		getLoaderManager().initLoader(0, null, this);
		setHasOptionsMenu(true);

		// A fresh start, with no saved state, also dismisses the notification posted under
		// FcmMessagingService.TYPE_PUSH_NEW_DIALOGUE.
		if (savedInstanceState != null) {
			mCurrentQuery = savedInstanceState.getString(STATE_SEARCH);
			mSearchMode = savedInstanceState.getBoolean(STATE_SEARCH_MODE);
		} else {
			((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(FcmMessagingService.TYPE_PUSH_NEW_DIALOGUE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fr_messages, container, false);

		mProgressBar = view.findViewById(R.id.progress);

		final ListView listView = (ListView) view.findViewById(android.R.id.list);
		// CHOICE_MODE_MULTIPLE_MODAL and its listener need API level HONEYCOMB or higher.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			enableMultiChoiceMode(listView);
		}
		// Hidden until onLoadFinished or the preloader task decides there is something to show.
		listView.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Done here rather than in onCreateView because getListView needs the fragment's view to
		// exist.
		mTouchListener = new SwipeTouchListener(getListView());
		mTouchListener.setOnSwipeListener(new OnMessageSwipeListener());
		mTouchListener.observeAdapter(mAdapter);
		getListView().setOnTouchListener(mTouchListener);
	}

	@Override
	public void onResume() {
		super.onResume();

		// bind to comet service to obtain dialogs preloader state
		Intent intent = new Intent(getActivity().getApplicationContext(), CometService.class);
		// Flags of 0 omit BIND_AUTO_CREATE, so this call does not create the service; the
		// connection is made only if it is already running or gets started.
		getActivity().bindService(intent, mCometServiceConnection, 0);
	}

	private ServiceConnection mCometServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			mCometBinder = (CometService.CometBinder) iBinder;
			// Runs on every connection, so each resume triggers a sync of online states.
			mCometBinder.syncOnlines();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {}
	};

	@Override
	public void onPause() {
		DebugLog.d(TAG, "onPauseStarted");
		// Pairs with the bind in onResume.
		getActivity().unbindService(mCometServiceConnection);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (null != mPreloaderRefreshTimer) {
			mPreloaderRefreshTimer.cancel();
			mPreloaderRefreshTimer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_SEARCH, mCurrentQuery);
		outState.putBoolean(STATE_SEARCH_MODE, mSearchMode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 231 is the request code passed with the friend chooser in onOptionsItemSelected.
		if (requestCode == 231 && resultCode == Activity.RESULT_OK) {
			User user = data.getParcelableExtra("user");
			if (user != null) {
				ContentValues values = user.writeToContentValues();
				// A proto user is stored with proto_user_type 1 and opened with its phones and
				// ask_phone; any other user is stored and opened through startDialog with type 0.
				if (user instanceof ProtoUser) {
					values.put("proto_user_type", 1);
					MyWorldApp.getInstance().getContentResolver().insert(MyContract.Person.CONTENT_URI, values);

					List<Phone> phones = ((ProtoUser) user).phones;
					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("phones", (ArrayList) phones);
					bundle.putString("user_id", user.uid);
					bundle.putInt("proto_user", 1);
					bundle.putBoolean("ask_phone", true);
					Intent intent = new Intent(getActivity(), ChatActivity.class).putExtras(bundle);
					startActivity(intent);
				} else {
					MyWorldApp.getInstance().getContentResolver().insert(MyContract.Person.CONTENT_URI, values);
					startDialog(user.uid, 0);
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.fr_chatlist, menu);

		mSearchView = (SearchView) menu.findItem(R.id.filter).getActionView();
		UIUtils.applySearchViewStyle(mSearchView);

		// Restores the search view after recreation: expanded in search mode, collapsed focus
		// otherwise.
		if (mSearchMode) {
			mSearchView.setIconified(false);
			if (!TextUtils.isEmpty(mCurrentQuery)) {
				mSearchView.setQuery(mCurrentQuery, false);
				// The keyboard is forced visible only when restored query text exists.
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		} else {
			mSearchView.clearFocus();
		}

		mSearchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mSearchMode = true;
			}
		});

		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				hideSearch();
				// Returning false lets the SearchView do its default close behaviour after the
				// filter is cleared.
				return false;
			}
		});
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				UIUtils.hideKeyboard(mSearchView);
				mSearchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				// Every keystroke restarts the loader with the new filter.
				mCurrentQuery = s;
				search();
				return true;
			}
		});
	}

	private void search() {
		Bundle bundle = new Bundle();
		// Lowercased to match the full_name_lower column; mCurrentQuery must not be null here.
		bundle.putString("query", mCurrentQuery.toLowerCase());
		getLoaderManager().restartLoader(0, bundle, this);
	}

	private void hideSearch() {
		// An empty string rather than null lets search() lowercase it, and an empty query reloads
		// the unfiltered list.
		mCurrentQuery = "";
		search();
		UIUtils.hideKeyboard(mSearchView);
		mSearchMode = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_new_dialog: {
				Intent createDialog =
						new Intent(getActivity(), FriendsActivity.class).putExtra("user_id",
								PrefUtils.getUid()).putExtra("friends_count",
								PrefUtils.getFriendsCount()).putExtra("is_community",
								false).putExtra("phone_contacts", true).putExtra(
								"friend_chooser", true);
				startActivityForResult(createDialog, 231);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		DebugLog.d(TAG, "ListItemClick");

		Cursor cursor = mAdapter.getCursor();
		// The list position is used directly as the cursor row.
		cursor.moveToPosition(position);
		startDialog(cursor.getString(cursor.getColumnIndexOrThrow("uid")),
				cursor.getInt(cursor.getColumnIndexOrThrow("proto_user_type")));
	}

	private void startDialog(String friendId, int proto_type) {
		DebugLog.d(TAG, "Start dialog with: " + friendId);
		startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("proto_user", proto_type)
				.putExtra("user_id", friendId));
	}

	private void deleteSelectedDialogs() {
		showProgressDialog();

		// Set before the loop: each local row decrements it at once, and each server request
		// decrements it on response or error. Example: 3 checked with 1 proto user leaves 2 after
		// the loop, and two responses bring it to 0.
		mDialogsToDelete = getListView().getCheckedItemCount();
		Cursor cursor = mAdapter.getCursor();
		SparseBooleanArray checkedPositions = getListView().getCheckedItemPositions();
		int uidIndex = cursor.getColumnIndexOrThrow("uid");
		if (cursor.moveToFirst()) {
			do {
				// Checked positions are list positions, matched here against cursor positions row
				// by row.
				if (checkedPositions.get(cursor.getPosition())) {
					String uid = cursor.getString(uidIndex);
					if (cursor.getInt(cursor.getColumnIndexOrThrow("proto_user_type")) == 0) {
						VolleySingleton.getRequestQueue().add(new ChatDeleteRequest(uid, this));
					} else {
						deleteDialogFromDb(uid);
						MyWorldApp.getInstance().getContentResolver().delete(MyContract.Person.CONTENT_URI,
								"uid=?", new String[]{uid});
						// deleted locally, no response will arrive for it
						mDialogsToDelete--;
					}
				}
			} while (cursor.moveToNext());
		}
		// Handles the case where every selected row was local, so no response will ever dismiss
		// the dialog.
		if (mDialogsToDelete <= 0) {
			dismissProgressDialog();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String query = args != null ? args.getString("query") : null;
		String selection = null;
		String[] selectionArgs = null;
		// A null or empty query leaves selection null for the full list; "ann" becomes the
		// argument "%ann%".
		if (!TextUtils.isEmpty(query)) {
			selectionArgs = new String[]{"%" + query + "%"};
			selection = "full_name_lower LIKE ?";
		}
		return new CursorLoader(getActivity(), MyContract.Dialog.CONTENT_URI, DIALOG_PROJECTION, selection,
				selectionArgs, "last_time DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);

		// Empty only with no filter and zero rows; a search with no matches still keeps the list
		// visible.
		boolean isNoMessages =
				(mCurrentQuery == null || mCurrentQuery.isEmpty()) && !data.moveToFirst();

		getListView().setVisibility(isNoMessages ? View.GONE : View.VISIBLE);

		// The null check keeps a single timer; the first run is immediate and then every 1000 ms.
		if (isNoMessages && null == mPreloaderRefreshTimer) {
			mPreloaderRefreshTimer = new Timer();
			mPreloaderRefreshTimer.scheduleAtFixedRate(new PreloaderRefreshTask(), 0, 1000);
		}

		// Any row means the preload is over: hide the progress bar and stop polling.
		if (!isNoMessages) {
			mProgressBar.setVisibility(View.GONE);
			if (null != mPreloaderRefreshTimer) {
				mPreloaderRefreshTimer.cancel();
				mPreloaderRefreshTimer = null;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor being reset.
		mAdapter.swapCursor(null);
	}

	/**
	 * The AsyncRequestListener callbacks here do nothing; deletions report through
	 * ChatDeleteRequest and onErrorResponse.
	 */
	@Override
	public void onDataObtainedFromCache(RequestType requestType, Object object,
										TreeMap<String, String> headers) {}

	@Override
	public void onRequestSuccess(RequestType requestType, Object object,
								 TreeMap<String, String> headers) {}

	@Override
	public void onRequestFailure(RequestType requestType, Exception exception,
								 TreeMap<String, String> headers) {}

	@Override
	public CharSequence getTitle() {
		return getResources().getString(R.string.menu_messages);
	}

	/**
	 * Shares the fragment's mDialogsToDelete counter and dismisses the progress dialog only while
	 * the fragment is still added.
	 */
	private class ChatDeleteRequest extends DeleteDialogRequest {

		public ChatDeleteRequest(String uid, Response.ErrorListener listener) {
			super(uid, listener);
		}

		@Override
		protected void deliverResponse(Void response, boolean fromCache) {
			super.deliverResponse(response, fromCache);
			// Pre-decrement, so the response that brings the count to zero does the dismissal.
			if (--mDialogsToDelete <= 0 && isAdded()) {
				dismissProgressDialog();
			}
		}
	}

	/**
	 * Removes the dialog row and all messages stored under the same user id.
	 */
	private void deleteDialogFromDb(String uid) {
		ContentResolver resolver = MyWorldApp.getInstance().getContentResolver();
		resolver.delete(MyContract.Dialog.CONTENT_URI, "uid=?", new String[]{uid});
		resolver.delete(MyContract.Message.CONTENT_URI, "user_id=?",
				new String[]{uid});
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// An error also counts as a finished deletion, so a failing request cannot leave the
		// progress dialog open.
		if (--mDialogsToDelete <= 0 && isAdded()) {
			dismissProgressDialog();
		}
		if (null == mErrorHandler) {
			// Created lazily on the first error and reused afterwards.
			mErrorHandler = ErrorHandler.newInstanceForFragment(this);
		}
		mErrorHandler.handleError(error);
	}

	/**
	 * Runs on the Timer's thread and posts its UI work to the main thread, where it checks that
	 * the fragment, its view and the binder are still available.
	 */
	private class PreloaderRefreshTask extends TimerTask {

		@Override
		public void run() {
			Activity activity = getActivity();
			if (null != activity) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isAdded() && null != mCometBinder && null != getView()) {
							View listView = getListView();
							if (null != listView) {
								// While syncing, the progress bar shows and the list is hidden;
								// once sync ends the list shows even if it is empty.
								boolean isSyncing = mCometBinder.isDialogsSyncing();
								mProgressBar.setVisibility(isSyncing ? View.VISIBLE : View.GONE);
								listView.setVisibility(isSyncing ? View.GONE : View.VISIBLE);
							}
						}
					}
				});
			}
		}
	}

	private void enableMultiChoiceMode(ListView list) {
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mActionMode = mode;
				mActionMode.setTitle(String.valueOf(getListView().getCheckedItemCount()));
				mode.getMenuInflater().inflate(R.menu.fr_chatlist_actionmode, menu);
				// Swipes stay off while the action mode is open and come back in
				// onDestroyActionMode.
				mTouchListener.enableSwipes(false);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				mActionMode = null;
				mTouchListener.enableSwipes(true);
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				switch (item.getItemId()) {
					case R.id.delete:
						deleteSelectedDialogs();
						// Deletion must run first: ending the action mode clears the list's
						// checked positions, which deleteSelectedDialogs reads.
						mode.finish();
						return true;
					default:
						return false;
				}
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return true;
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
												  boolean checked) {
				// The title always shows the current number of checked items.
				mActionMode.setTitle(String.valueOf(getListView().getCheckedItemCount()));
			}
		});
	}

	private class OnMessageSwipeListener implements OnSwipeListener {

		@Override
		public void onSwipeOpen(View view, int position) {
			// The swipe's back view is an ImageView turned into a delete button.
			ImageView action = (ImageView) view;
			action.setImageResource(R.drawable.ic_ab_delete);
			action.setScaleType(ImageView.ScaleType.CENTER);
			view.setBackgroundColor(view.getResources().getColor(R.color.delete_btn_background));
		}

		@Override
		public void onSwipeClose(int startPosition) {
		}

		@Override
		public void onBackViewClick(View view, int position) {
			if (ChatListFragment.this.isAdded()) {
				// The item is used as a Cursor positioned on the swiped row.
				Cursor cursor = (Cursor) mAdapter.getItem(position);
				String uid =
						cursor.getString(cursor.getColumnIndexOrThrow("uid"));
				int protoType =
						cursor.getInt(cursor.getColumnIndexOrThrow("proto_user_type"));
				DebugLog.d(TAG, "DELETING: pos: " + position + " uid: " + uid);

				// Same split as the bulk delete, but with no progress dialog; a request error
				// still goes to onErrorResponse.
				if (protoType == 0) {
					DebugLog.d(TAG, "DELETING: running method for normal user");
					VolleySingleton.getRequestQueue()
							.add(new ChatDeleteRequest(uid, ChatListFragment.this));

				} else {
					deleteDialogFromDb(uid);
					MyWorldApp.getInstance().getContentResolver().delete(MyContract.Person.CONTENT_URI,
							"uid=?", new String[]{uid});
				}
			}
		}
	}

	@Override
	public boolean doBack() {
		// Back first collapses an open search, and returning true consumes the press.
		if (mSearchMode && !mSearchView.isIconified()) {
			mSearchView.setIconified(true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Presents a cursor with one row hidden. Example: 5 wrapped rows with posToIgnore 2 give a
	 * count of 4, where positions 0 and 1 map to 0 and 1, and positions 2 and 3 map to 3 and 4.
	 */
	public class CursorWithDelete extends AbstractCursor {

		private Cursor cursor;
		private int posToIgnore;

		public CursorWithDelete(Cursor cursor, int posToIgnore) {

			this.cursor = cursor;
			this.posToIgnore = posToIgnore;
		}

		/**
		 * The wrapped cursor's move result becomes the result of this move.
		 */
		public boolean onMove(int oldPosition, int newPosition) {
			if (newPosition < posToIgnore) {
				return cursor.moveToPosition(newPosition);
			} else {
				// skip position
				return cursor.moveToPosition(newPosition + 1);
			}
		}

		/**
		 * Always one row fewer than the wrapped cursor.
		 */
		public int getCount() {
			return cursor.getCount() - 1;
		}

		public String[] getColumnNames() {
			return cursor.getColumnNames();
		}

		/**
		 * Column getters read whichever row onMove last moved the wrapped cursor to.
		 */
		public String getString(int column) {
			return cursor.getString(column);
		}

		public short getShort(int column) {
			return cursor.getShort(column);
		}

		public int getInt(int column) {
			return cursor.getInt(column);
		}

		public long getLong(int column) {
			return cursor.getLong(column);
		}

		public float getFloat(int column) {
			return cursor.getFloat(column);
		}

		public double getDouble(int column) {
			return cursor.getDouble(column);
		}

		public boolean isNull(int column) {
			return cursor.isNull(column);
		}
	}

}
