/*
 * Search overlay built on a stateful list fragment. The search action view in the options menu
 * drives it: focusing the view fades the root in, and closing it or tapping the root fades it out
 * and clears the query. Each query change throws away the current results and asks for a refresh
 * unless the text matches the last successful query. Whether the overlay is shown is tracked
 * through the root view's clickable flag, which is turned into one of three visibility states on
 * save and applied again in onViewCreated. The query, results, paging offset and appending flag go
 * into the saved state so the list can be rebuilt.
 */
package ru.pelraro.my.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainMenuActivity;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.ui.MySearchView;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.UIUtils;
import ru.pelraro.my.util.Utils;

/**
 * T must be Parcelable so the found items can be stored in the instance state Bundle.
 */
public abstract class BaseSearchFragment<V extends AbsListView, T extends Parcelable>
        extends StatefulListFragment<V> {

    /**
     * Saved visibility states: hidden overlay, overlay shown with the list gone, and overlay shown
     * with the list visible.
     */
    protected static final int SEARCH_STATE_INVISIBLE = 0;
    protected static final int SEARCH_STATE_EMPTY = 1;
    protected static final int SEARCH_STATE_RESULTS = 2;

    protected static final int DOWNLOAD_LIMIT = 16;

    private static final String STATE_VISIBILITY = "SearchFragment.Visibility";
    private static final String STATE_QUERY = "SearchFragment.Query";
    private static final String STATE_ITEMS = "SearchFragment.Items";
    private static final String STATE_OFFSET = "SearchFragment.Offset";
    private static final String STATE_LAST_SUCCESSFUL_QUERY = "SearchFragment.LastQuery";
    protected static final String STATE_APPENDING_ENABLED = "SearchFragment.Appending";
    /**
     * Replaced with a new list, not cleared, whenever the query or search parameters change.
     */
    protected ArrayList<T> mFoundItems = new ArrayList<>();
    protected MySearchView mSearchView;
    protected String mSavedQuery;
    protected String mLastSuccessfulQuery;
    protected int mSearchOffset;
    protected ErrorHandler mErrorHandler;
    protected AsyncRequestTask mSearchTask;
    private int mInstanceStateVisibility;
    private CharSequence mSearchHint;
    private View mListContainer;
    private View mRootView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setHasOptionsMenu(true);
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);

        // Without saved state the overlay starts hidden.
        mInstanceStateVisibility = state != null ? state.getInt(STATE_VISIBILITY, SEARCH_STATE_INVISIBLE) : 0;

        if (state != null) {
            mSavedQuery = state.getString(STATE_QUERY);
            // The last query and offset are restored only together with the items, so when items
            // were not saved (see onSaveInstanceState) the offset and last query start over too.
            if (state.containsKey(STATE_ITEMS)) {
                mLastSuccessfulQuery = state.getString(STATE_LAST_SUCCESSFUL_QUERY);
                mFoundItems = state.getParcelableArrayList(STATE_ITEMS);
                mSearchOffset = state.getInt(STATE_OFFSET);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_search, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // The subclass adapter is set up before the superclass handles the new view.
        initAdapter();
        super.onViewCreated(v, savedInstanceState);
        mRootView = v.findViewById(R.id.root);
        mListContainer = v.findViewById(R.id.list_container);

        mRootView.setOnClickListener(mContainerClickListener);
        restoreInstanceStateVisibility(mInstanceStateVisibility);

        // Appending is off on a fresh start. After a restore it takes the saved value, or true
        // when none was saved, which happens when there were no results to save.
        getAdapterWrapper().setAppendingEnabled(savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_APPENDING_ENABLED, true));
    }

    protected abstract void initAdapter();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Recomputed from the live views here so the value applied in onViewCreated matches what
        // was on screen.
        mInstanceStateVisibility = getInstanceStateVisibility();
        outState.putInt(STATE_VISIBILITY, mInstanceStateVisibility);
        if (mSearchView != null) {
            outState.putString(STATE_QUERY, mSearchView.getQuery().toString());
        }
        if (mFoundItems != null && mFoundItems.size() > 0 && getListAdapter() != null) {
            // When Utils reports the transaction-size workaround is needed, the items are left
            // out, but the other fields are still written; onCreate then ignores them because it
            // checks for the items key.
            if (!Utils.needsTransactionTooLargeExWorkaround()) {
                outState.putParcelableArrayList(STATE_ITEMS, mFoundItems);
            }
            outState.putBoolean(STATE_APPENDING_ENABLED, getAdapterWrapper().isAppendingEnabled());
            outState.putString(STATE_LAST_SUCCESSFUL_QUERY, mLastSuccessfulQuery);
            outState.putInt(STATE_OFFSET, mSearchOffset);
        }
    }

    /**
     * A non-clickable or missing root means hidden. Otherwise it returns EMPTY only when there is
     * no last successful query, the subclass reports no search parameters and no items are held;
     * any one of these present gives RESULTS.
     */
    protected int getInstanceStateVisibility() {
        if (mRootView == null || !mRootView.isClickable())
            return SEARCH_STATE_INVISIBLE;
        else if (TextUtils.isEmpty(mLastSuccessfulQuery) && isSearchParamsEmpty()
                && (mFoundItems == null || mFoundItems.isEmpty()))
            return SEARCH_STATE_EMPTY;
        else
            return SEARCH_STATE_RESULTS;
    }

    /**
     * Subclasses with extra filters override this so filters alone keep the RESULTS state.
     */
    protected boolean isSearchParamsEmpty() {
        return true;
    }

    /**
     * Sets the views directly, without animation; any other value leaves the views unchanged.
     */
    protected void restoreInstanceStateVisibility(int instanceStateVisibility) {
        switch (instanceStateVisibility) {
            case SEARCH_STATE_INVISIBLE:
                mRootView.setAlpha(0);
                mRootView.setClickable(false);
                mListContainer.setVisibility(View.GONE);
                break;
            case SEARCH_STATE_RESULTS:
            case SEARCH_STATE_EMPTY:
                mRootView.setAlpha(1);
                mRootView.setClickable(true);
                mListContainer.setVisibility(instanceStateVisibility == SEARCH_STATE_EMPTY ? View.GONE : View.VISIBLE);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fr_search, menu);
        MenuItem item = menu.findItem(R.id.search);
        mSearchView = (MySearchView) item.getActionView();
        // Handles the keyboard search key: an empty query forces a refresh and shows the list, and
        // a non-empty one only hides the keyboard because the text change has already started the
        // search.
        mSearchView.setKeyboardSearchButtonListener(new MySearchView.KeyboardSearchButtonListener() {
            @Override
            public void onSearchButtonClick() {
                if (TextUtils.isEmpty(mSearchView.getQuery())) {
                    refresh();
                    if (mListContainer != null) {
                        mListContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    UIUtils.hideKeyboard(mSearchView);
                }
            }
        });
        UIUtils.applySearchViewStyle(mSearchView);
        // The hint may have been set through setSearchHint before the menu existed, so it is
        // applied here.
        mSearchView.setQueryHint(mSearchHint);

        if (mInstanceStateVisibility != SEARCH_STATE_INVISIBLE) {
            // Runs before the query listener is registered below, so restoring the last successful
            // query does not reach onQueryTextChange and does not start a search.
            mSearchView.setQuery(mLastSuccessfulQuery, false);
            mSearchView.setIconified(false);
        }

        // Submitting only hides the keyboard, drops focus and hides the main menu when hosted by
        // MainMenuActivity; searching is driven by text changes instead.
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
                if (mListContainer == null) {
                    return true;
                }

                // Every change, including to the same text, discards the current items and
                // detaches the adapter.
                mFoundItems = new ArrayList<>();
                setListAdapter(null);

                // Empty text resets the last successful query, hides the list and cancels any
                // running search task.
                if (newText.length() == 0) {
                    mLastSuccessfulQuery = "";
                    mListContainer.setVisibility(View.GONE);
                    if (mSearchTask != null) {
                        mSearchTask.cancel(false);
                        mSearchTask = null;
                    }

                } else if (!newText.equals(mLastSuccessfulQuery) && !mSearchView.isIconified()) {
                    // Runs only for text other than the last successful query while the view is
                    // expanded, then clears that query. For example, after a search for "cat",
                    // typing "cats" refreshes, while restoring "cat" only clears the list.
                    onRefresh(false);
                    mLastSuccessfulQuery = "";
                }

                if (mListContainer != null) {
                    // The list is shown for any non-empty text and hidden for empty text.
                    mListContainer.setVisibility(newText.isEmpty() ? View.GONE : View.VISIBLE);
                }

                return true;
            }
        });

        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus while the root is not clickable is what opens the overlay.
                if (hasFocus && !mRootView.isClickable()) {
                    showFragment();
                }
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets the SearchView go ahead with its own close after the
                // overlay is hidden.
                hideFragment();
                return false;
            }
        });

        // A saved query is put back without submitting and without focus; without one, the search
        // field takes focus.
        if (TextUtils.isEmpty(mSavedQuery)) {
            mSearchView.requestFocus();
        } else {
            mSearchView.setQuery(mSavedQuery, false);
            mSearchView.clearFocus();
        }
    }

    /**
     * Counterpart of onQueryTextChange for non-text parameters: it discards results, then either
     * cancels the running task and hides the list, or refreshes and shows it. It does nothing
     * before the view exists.
     */
    protected void onSearchParamsChanged(boolean paramsEmpty) {
        if (mListContainer == null) {
            return;
        }

        mFoundItems = new ArrayList<>();
        setListAdapter(null);

        if (paramsEmpty) {
            mLastSuccessfulQuery = "";
            if (mSearchTask != null) {
                mSearchTask.cancel(false);
            }
            if (mListContainer != null) {
                mListContainer.setVisibility(View.GONE);
            }
        } else {
            onRefresh(false);
            mLastSuccessfulQuery = "";
            if (mListContainer != null) {
                mListContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDetach() {
        // Clears and collapses the search view so the query does not remain in the action bar
        // after the fragment leaves.
        if (mSearchView != null) {
            invalidateSearch();
        }
        super.onDetach();
    }

    protected void showFragment() {
        final View root = mRootView;
        // Clickable is set before the animation so the state is already reported as shown while
        // fading in.
        root.setClickable(true);
        root.animate()
                .alpha(1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        root.setVisibility(View.VISIBLE);
                    }
                });
    }

    protected void invalidateSearch() {
        mSearchView.setQuery("", true);
        mSearchView.setIconified(true);
    }

    protected void hideFragment() {
        final View root = mRootView;
        // Guarded by the clickable flag, so repeated calls from the close listener and root clicks
        // do nothing once hidden.
        if (root.isClickable()) {
            root.setClickable(false);
            invalidateSearch();
            root.animate()
                    .alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            root.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Taps on the root outside the list hide the overlay.
     */
    private View.OnClickListener mContainerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideFragment();
        }
    };

    protected boolean isRefreshRequest(TreeMap<String, String> parameters) {
        // A request is a refresh when it has no offset or offset "0"; for example, offset "16"
        // marks an appended page.
        String offset = parameters.get("offset");
        return offset == null || offset.equals("0");
    }

    /**
     * Trimmed text from the live search view when it exists; otherwise the saved query if
     * non-empty, else null.
     */
    public String getQuery() {
        if (mSearchView != null) {
            return mSearchView.getQuery().toString().trim();
        } else if (!TextUtils.isEmpty(mSavedQuery)) {
            return mSavedQuery;
        }

        return null;
    }

    public void setSearchHint(int resId) {
        // Stored so onCreateOptionsMenu can apply it when the search view is created later.
        CharSequence text = mSearchHint = getText(resId);
        if (mSearchView != null) {
            mSearchView.setQueryHint(text);
        }
    }

    /**
     * Requires the options menu to have been created, since mSearchView is used without a null
     * check.
     */
    public void startSearch() {
        mSearchView.setIconified(false);
    }

    /**
     * Returns true only when it hid a visible overlay, so the caller knows the call was handled.
     */
    public boolean closeSearch() {
        if (getInstanceStateVisibility() != SEARCH_STATE_INVISIBLE && mSearchView != null) {
            hideFragment();
            return true;
        }

        return false;
    }
}
