/*
 * Hosts a list view and shows exactly one of four views (progress bar, empty layout, fail layout
 * or the data view) according to an integer state, wrapping the caller's adapter in an
 * endless-append wrapper. ensureList binds the views from the fragment root the first time any
 * accessor needs them, and reapplies an adapter that was set before the view existed. A
 * DataSetObserver on the wrapped adapter recomputes empty versus data whenever its contents
 * change. refresh shows the preloader and calls onRefresh, which subclasses override to load data.
 * While resumed, a connectivity receiver calls refresh when the connection returns and the list
 * has no data.
 */
package ru.pelraro.my.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.adapter.BaseEndlessAdapterWrapper;
import ru.pelraro.my.adapter.EndlessAdapterWrapper;
import ru.pelraro.my.adapter.RefreshableAdapter;

public class StatefulListFragment<V extends AbsListView> extends BaseFragment
		implements BaseEndlessAdapterWrapper.OnAppendListener {

	private final Handler mHandler = new Handler();

	/**
	 * Posted from ensureList so focus is offered after the current message finishes; onDestroyView
	 * removes it before mList is nulled, otherwise it would run against a null list.
	 */
	private final Runnable mRequestFocus = new Runnable() {
		@Override
		public void run() {
			mList.focusableViewAvailable(mList);
		}
	};

	private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			onListItemClick(parent, v, position, id);
		}
	};

	/**
	 * Registered on the wrapped user adapter, not on the wrapper; the transition animates only
	 * when the view is attached to a window, i.e. has a window token.
	 */
	private final DataSetObserver mAdapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			if(getView() != null) {
				setStateBasedOnDataAvailability(getView().getWindowToken() != null);
			}
		}
	};

	private final View.OnClickListener mRetryClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			refresh();
		}
	};

	private V mList;
	private BaseEndlessAdapterWrapper mAdapterWrapper;
	private ProgressBar mProgressBar;
	private TextView mEmptyTextView;
	private TextView mFailTextView;
	private Button mEmptyRetryButton;

	private View mEmptyLayout;
	private View mFailLayout;

	protected boolean isAppending;
	protected boolean isRefreshing;

	public static final int STATE_PRELOADER = 0;
	public static final int STATE_EMPTY = 1;
	public static final int STATE_FAIL = 2;
	public static final int STATE_DATA = 3;
	public static final int STATE_EMPTY_NO_RETRY = 4;
	protected static final int STATE_UNKNOWN = -1;

	private int mState = STATE_UNKNOWN;
	private boolean mShowEmptyView = true;

	/**
	 * CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state at
	 * once; onResume clears this flag so that replay is ignored.
	 */
	private boolean mIsBroadcastFired;

	private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// the first broadcast after registering is skipped
			if(!mIsBroadcastFired) {
				mIsBroadcastFired = true;
				return;
			}

			boolean isRefreshNeeded = true;

			// Is our connectivity (re-)restored
			boolean isConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			// Is user view has no data
			final ListAdapter adapter = getListAdapter();
			// With no adapter set the list counts as empty, so any reconnect refreshes as long as
			// the list is bound and no refresh is running.
			boolean isListEmpty = true;
			if(adapter instanceof RefreshableAdapter) {
				isListEmpty = !((RefreshableAdapter) adapter).hasData();
			} else
				if(adapter != null) {
					isListEmpty = adapter.isEmpty();
				}

			// For example, a reconnect while the adapter already has rows gives isRefreshNeeded
			// false and nothing is reloaded.
			isRefreshNeeded = isConnected && isListEmpty;

			// Don't make refresh call if other refresh is active
			if(!isRefreshing && isRefreshNeeded && mList != null) {
				refresh();
			}
		}
	};

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ensureList();
	}

	@Override
	public void onDestroyView() {
		// Must precede nulling mList, since a pending mRequestFocus dereferences it.
		mHandler.removeCallbacks(mRequestFocus);
		if(mAdapterWrapper != null) {
			mAdapterWrapper.getWrappedAdapter().unregisterDataSetObserver(mAdapterObserver);
		}
		// Nulling both means a new view rebinds through ensureList and starts with no adapter, so
		// the adapter has to be set again after the view is recreated.
		mList = null;
		mAdapterWrapper = null;
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reset before registering so the immediate sticky delivery is the one skipped.
		mIsBroadcastFired = false;
		MyWorldApp.getInstance().registerReceiver(mConnectivityReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onPause() {
		MyWorldApp.getInstance().unregisterReceiver(mConnectivityReceiver);
		super.onPause();
	}

	public void onListItemClick(final AdapterView<?> l, final View v, final int position, final long id) {
	}

	/**
	 * Set the currently selected list item to the specified position with the
	 * adapter's data
	 * 
	 * @param position
	 */
	public void setSelection(final int position) {
		// ensureList throws IllegalStateException when called before the fragment's view exists.
		ensureList();
		mList.setSelection(position);
	}

	/**
	 * Get the position of the currently selected list item.
	 */
	public int getSelectedItemPosition() {
		ensureList();
		return mList.getSelectedItemPosition();
	}

	public V getListView() {
		ensureList();
		return mList;
	}

	/**
	 * Provide the adapter for the list view.
	 */
	public void setListAdapter(final ListAdapter adapter) {
		// The observer lives on the previous wrapped adapter, so it is detached there before the
		// wrapper is replaced; any exception from this is ignored.
		if(mAdapterWrapper != null) {
			try {
				mAdapterWrapper.getWrappedAdapter().unregisterDataSetObserver(mAdapterObserver);
			} catch (Exception e) {
			}
		}
		if(adapter != null) {
			// A wrapper passed in is used as-is, which is how ensureList re-sets the stored
			// wrapper without wrapping it twice; other adapters go through createAdapterWrapper,
			// which subclasses may override.
			if(adapter instanceof BaseEndlessAdapterWrapper) {
				mAdapterWrapper = (BaseEndlessAdapterWrapper) adapter;
			} else {
				mAdapterWrapper = createAdapterWrapper(adapter);
			}
			// Unregistering first means re-setting the same wrapper never leaves the observer
			// registered twice.
			mAdapterWrapper.getWrappedAdapter().registerDataSetObserver(mAdapterObserver);
			// Before the list is bound the wrapper is only stored; ensureList attaches it later.
			if(mList != null) {
				mList.setAdapter(mAdapterWrapper);
				setStateBasedOnDataAvailability(true);
			}
		} else {
			if(mList != null) {
				mList.setAdapter(null);
			}
			mAdapterWrapper = null;
			setState(STATE_PRELOADER, true);
		}
	}

	public BaseEndlessAdapterWrapper createAdapterWrapper(final ListAdapter adapter) {
		return new EndlessAdapterWrapper(getActivity(), adapter, this);
	}

	/**
	 * Returns the caller's adapter inside the wrapper, not the wrapper given to the list.
	 */
	public ListAdapter getListAdapter() {
		if(mAdapterWrapper != null) {
			return mAdapterWrapper.getWrappedAdapter();
		}
		return null;
	}

	public BaseEndlessAdapterWrapper getAdapterWrapper() {
		return mAdapterWrapper;
	}

	public void onRefresh(final boolean full) {
	}

	@Override
	public void onAppend(final ListAdapter wrapper) {
	}

	/**
	 * The preloader stays until setListAdapter, a data change on the wrapped adapter or an
	 * explicit setState moves it to another state.
	 */
	public void refresh() {
		ensureList();
		setState(STATE_PRELOADER, false);
		onRefresh(false);
	}

	/**
	 * Does nothing when no adapter has been set.
	 */
	public void appendComplete(final boolean more) {
		if(mAdapterWrapper != null) {
			mAdapterWrapper.appendingComplete(more);
		}
	}

	public boolean getRefreshingFlag() {
		return isRefreshing;
	}

	/**
	 * isRefreshing is read by the connectivity receiver to avoid starting a second refresh.
	 */
	public void setRefreshingFlag(final boolean refreshing) {
		this.isRefreshing = refreshing;
	}

	public boolean getAppendingFlag() {
		return isAppending;
	}

	public void setAppendingFlag(final boolean appending) {
		this.isAppending = appending;
	}

	public void setEmptyText(final int format) {
		ensureList();
		mEmptyTextView.setText(format);
	}

	public void setEmptyText(final CharSequence format) {
		ensureList();
		mEmptyTextView.setText(format);
	}

	public void setFailText(final int format) {
		ensureList();
		mFailTextView.setText(format);
	}

	public void setFailText(final CharSequence format) {
		ensureList();
		mFailTextView.setText(format);
	}

	/**
	 * Idempotent: once mList is bound every later call returns immediately.
	 */
	protected void ensureList() {
		if(mList != null) {
			return;
		}
		final View root = getView();
		if(root == null) {
			throw new IllegalStateException("Content view not yet created");
		}
		assignViewMembers(root);
		initViews(root);
		// setListAdapter already computed the state with animation; resetting mState to unknown
		// and recomputing without animation reshows that same view and clears its fade-in, because
		// from the unknown state there is no old view to hide.
		if(mAdapterWrapper != null) {
			setListAdapter(mAdapterWrapper);
			mState = STATE_UNKNOWN;
			setStateBasedOnDataAvailability(false);
		} else {
			// Without a progress bar no state switching happens, so nothing is loaded
			// automatically here.
			if(hasHelpers()) {
				setState(STATE_PRELOADER, false);
				onRefresh(false);
			}
		}
		mHandler.post(mRequestFocus);
	}

	protected void assignViewMembers(final View root) {
		// A layout without ptr_list leaves mList null and initViews then throws a
		// NullPointerException.
		mList = (V) root.findViewById(R.id.ptr_list);
		mProgressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
		mEmptyLayout = root.findViewById(R.id.empty_layout);
		mEmptyTextView = (TextView) root.findViewById(R.id.empty_text);
		mEmptyRetryButton = (Button) root.findViewById(R.id.retry_button_1);

		// Layouts with only an empty_text view use it as the whole empty container.
		if(mEmptyLayout == null) {
			mEmptyLayout = mEmptyTextView;
		}

		mFailLayout = root.findViewById(R.id.fail_layout);
		mFailTextView = (TextView) root.findViewById(R.id.fail_text);
	}

	protected void initViews(final View root) {
		// All overlays start hidden; setState later makes the one for the current state visible.
		if(hasHelpers()) {
			if(mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);
			}
			if(mEmptyLayout != null) {
				mEmptyLayout.setVisibility(View.GONE);
			}
			if(mFailLayout != null) {
				mFailLayout.setVisibility(View.GONE);
			}

			// Retry buttons are optional and the NullPointerException is swallowed for each
			// button separately.
			try {
				root.findViewById(R.id.retry_button_1).setOnClickListener(mRetryClick);
			} catch (NullPointerException e) {
			}
			try {
				root.findViewById(R.id.retry_button_2).setOnClickListener(mRetryClick);
			} catch (NullPointerException e) {
			}
		}
		mList.setOnItemClickListener(mOnClickListener);
	}

	/**
	 * The progress bar's presence alone decides whether setState does anything at all.
	 */
	protected boolean hasHelpers() {
		return mProgressBar != null;
	}

	/**
	 * Overridable so that STATE_DATA can reveal a view other than the list.
	 */
	protected View getDataView() {
		return mList;
	}

	/**
	 * Hides the view of the current state and shows the view of the new one; for example PRELOADER
	 * to DATA with animate fades out and hides the progress bar, then shows and fades in the list.
	 * Asking for the current state is a no-op, so repeated data-change callbacks do not restart
	 * animations.
	 */
	public void setState(final int state, final boolean animate) {
		if(!hasHelpers()) {
			return;
		}
		if(state == mState) {
			return;
		}
		if(mProgressBar != null) {
			View oldView = null;
			// From STATE_UNKNOWN nothing matches and no old view is hidden.
			switch (mState) {
			case STATE_PRELOADER:
				oldView = mProgressBar;
				break;
			case STATE_EMPTY:
				oldView = mEmptyLayout;
				break;
			case STATE_EMPTY_NO_RETRY:
				oldView = mEmptyLayout;
				break;
			case STATE_DATA:
				oldView = getDataView();
				break;
			case STATE_FAIL:
				oldView = mFailLayout;
				break;
			}
			View showView = null;
			switch (state) {
			case STATE_PRELOADER:
				showView = mProgressBar;
				break;
			case STATE_EMPTY:
				showView = mEmptyLayout;
				// Both empty states share one layout and differ only in the retry button;
				// switching between them skips the hide below because the old and new views are
				// the same.
				if(mEmptyRetryButton != null) {
					mEmptyRetryButton.setVisibility(View.VISIBLE);
				}
				break;
			case STATE_EMPTY_NO_RETRY:
				showView = mEmptyLayout;
				if(mEmptyRetryButton != null) {
					mEmptyRetryButton.setVisibility(View.GONE);
				}
				break;
			case STATE_DATA:
				showView = getDataView();
				break;
			case STATE_FAIL:
				showView = mFailLayout;
				break;
			}
			if(oldView != null && oldView != showView) {
				// Animations need the activity as context, so they run only while the fragment is
				// added; otherwise any running animation is cleared.
				if(animate && isAdded()) {
					oldView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				} else {
					oldView.clearAnimation();
				}
				oldView.setVisibility(View.GONE);
			}
			if(showView != null) {
				showView.setVisibility(View.VISIBLE);
				if(animate && isAdded()) {
					showView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				} else {
					showView.clearAnimation();
				}
			}
			// An unrecognised state value still ends up stored here, with the old view hidden and
			// nothing shown.
			mState = state;
		}
	}

	public int getState() {
		return mState;
	}

	public boolean isShowEmptyView() {
		return mShowEmptyView;
	}

	public void setShowEmptyView(final boolean showEmptyView) {
		this.mShowEmptyView = showEmptyView;
	}

	/**
	 * hasData of a RefreshableAdapter takes precedence over isEmpty; with mShowEmptyView false an
	 * empty list is still shown as the data state.
	 */
	private void setStateBasedOnDataAvailability(final boolean animate) {
		if(mAdapterWrapper == null) {
			return;
		}
		boolean listIsEmpty = true;
		final ListAdapter userAdapter = getListAdapter();
		if(userAdapter instanceof RefreshableAdapter) {
			listIsEmpty = !((RefreshableAdapter) userAdapter).hasData();
		} else {
			if(userAdapter != null) {
				listIsEmpty = userAdapter.isEmpty();
			}
		}

		if(listIsEmpty && mShowEmptyView) {
			setState(STATE_EMPTY, animate);
		} else {
			setState(STATE_DATA, animate);
		}
	}

	public TextView getEmptyTextView() {
		return mEmptyTextView;
	}
}
