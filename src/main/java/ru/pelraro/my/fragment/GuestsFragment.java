/*
 * Shows the user's guests in a list that loads pages of GUEST_LIMIT entries through
 * MyWorldServerManager tasks. A refresh fetches the latest guests and replaces the list. Appending
 * fetches earlier guests, using the current list size as the offset, and adds them in place. A
 * cached first page is shown when nothing is on screen yet. A multi-choice action mode lets the
 * user pick guests, remove them from the list and send a guest.del request that splits their ids
 * into visible and invisible ones.
 */
package ru.pelraro.my.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.adapter.PeopleAdapterAbs;
import ru.pelraro.my.adapter.PersonAdapter;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.remote.counters.ICountersManager;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.MyWorldRequestUtils;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.ErrorHandler;

public class GuestsFragment extends RefreshableListFragment implements AlertDialogFragment.AlertDialogFragmentClickListener,
        Response.ErrorListener, AsyncRequestListener, AdapterView.OnItemClickListener {

    /**
     * Page size for both the refresh and the append requests.
     */
    private static final int GUEST_LIMIT = 10;

    private static final String STATE_USERS = "state_users";
    private static final String STATE_APPENDING = "appending_enabled";

    /**
     * Starts empty and can become null after a restore that saved nothing, hence the null checks
     * elsewhere. The adapter is built from this list, and append and delete change it in place.
     */
    private List<Person> mUsers = new ArrayList<Person>();

    /**
     * Set only by createAdapter; the action-mode callbacks use it to show or hide checkboxes.
     */
    private PersonAdapter mAdapter;
    private AsyncRequestTask mRequestTask;
    private ICountersManager mCountersManager;
    private ErrorHandler mErrorHandler;

    private ActionMode mActionMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_guests, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Restored rows get an adapter at once. The appending flag defaults to true, so paging
        // stays on unless it had been turned off before saving.
        if (mUsers != null && mUsers.size() > 0) {
            createAdapter();
            getAdapterWrapper().setAppendingEnabled(
                    savedInstanceState == null ? true : savedInstanceState.getBoolean(STATE_APPENDING, true));
        }
        super.onViewCreated(view, savedInstanceState);
        getListView().setMultiChoiceModeListener(mActionModeCallback);
        setEmptyText(R.string.guests_empty_text);

        // Set only when the activity implements the interface; each successful load asks it to
        // update its counters.
        if (getActivity() instanceof ICountersManager) {
            mCountersManager = (ICountersManager) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // getParcelableArrayList returns null when the key was not saved, which happens when
            // the list was empty.
            mUsers = savedInstanceState.getParcelableArrayList(STATE_USERS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mUsers != null && mUsers.size() > 0 && getAdapterWrapper() != null) {
            outState.putParcelableArrayList(STATE_USERS, (ArrayList<Person>) mUsers);
            outState.putBoolean(STATE_APPENDING, getAdapterWrapper().isAppendingEnabled());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnItemClickListener(this);
        // The error handler is created here. onErrorResponse creates its own when an error arrives
        // before this point.
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pending task is cancelled and both flags are cleared, so a new view can start
        // requests again.
        stopRequestTask();
        isRefreshing = false;
        isAppending = false;
    }

    private void showConfirmDeleteDialog() {
        // The dialog id is not checked on click; onDialogButtonClick acts only on which button was
        // pressed.
        new AlertDialogFragment.Builder().setId(13)
                .setMessage(R.string.message_guest_confirm_delete).setPositiveButton(R.string.ok)
                .setNegativeButton(R.string.cancel).show(this);
    }

    @Override
    public void onRefresh(boolean isManual) {
        if (isRefreshing) {
            return;
        }

        isRefreshing = true;
        boolean isEmpty = mUsers == null || mUsers.isEmpty();
        // Only one task reference is kept, so any running task, such as an append, is cancelled
        // before the refresh task replaces it.
        stopRequestTask();
        mRequestTask = MyWorldServerManager.getInstance().usersGetGuestsLast(this, true, GUEST_LIMIT, isEmpty);
    }

    @Override
    public void onAppend(ListAdapter adapter) {
        if (isAppending || isRefreshing) {
            return;
        }
        startAppendRequest();
    }

    private void startAppendRequest() {
        // The offset is the number of guests already loaded: with 20 shown, the next page is asked
        // for at offset 20 with limit 10. With an empty list, appending is switched off instead.
        if (!mUsers.isEmpty()) {
            isAppending = true;
            int offset = mUsers.size();
            mRequestTask = MyWorldServerManager.getInstance().usersGetGuestsPrevious(this, true, GUEST_LIMIT, offset);
        } else {
            appendComplete(false);
        }
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception e, TreeMap<String, String> selfData) {
        if (!isAdded()) {
            return;
        }
        switch (requestType) {
        // A failed refresh stops the spinner and turns off appending. The failure state is shown
        // only when there is no adapter, so rows already on screen stay visible.
        case GET_GUESTS_LAST:
            refreshComplete();
            isRefreshing = false;
            appendComplete(false);
            if (getListAdapter() == null) {
                setState(STATE_FAIL, true);
            }
            mErrorHandler.handleError(e);
            break;
        case GET_GUESTS_PREVIOUS:
            // A failed page turns off further appending; the failure state is shown only when no
            // guests are loaded at all.
            appendComplete(false);
            isAppending = false;
            mErrorHandler.handleError(e);
            if (mUsers == null || mUsers.isEmpty()) {
                setState(STATE_FAIL, true);
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object response, TreeMap<String, String> selfData) {
        if (!isAdded()) {
            return;
        }
        mCountersManager.updateCounters();
        List<Person> result = (List<Person>) response;
        boolean hasMore = true;
        switch (requestType) {
        case GET_GUESTS_LAST:
            // An empty result clears the list and turns off appending. Any non-empty page leaves
            // appending on, even a short one: with 3 results, the next append comes back empty and
            // turns it off then.
            if (result != null && !result.isEmpty()) {
                mUsers = result;
            } else {
                mUsers = new ArrayList<Person>();
                hasMore = false;
            }
            // mUsers now refers to a new list, so an existing adapter has to be handed it through
            // setFriends.
            PersonAdapter adapter = (PersonAdapter) getListAdapter();
            if (adapter == null) {
                createAdapter();
            } else {
                adapter.setFriends(mUsers);
            }
            isRefreshing = false;
            isAppending = false;
            refreshComplete();
            appendComplete(hasMore);
            break;
        case GET_GUESTS_PREVIOUS:
            if (getListAdapter() == null) {
                createAdapter();
            }
            // A non-empty page is added to the shared list and the wrapper is notified; an empty
            // page ends paging.
            if (result != null && !result.isEmpty()) {
                mUsers.addAll(result);
                appendComplete(true);
                isAppending = false;
                getAdapterWrapper().notifyDataSetChanged();
            } else {
                appendComplete(false);
                isAppending = false;
            }
            break;
        default:
            break;
        }
    }

    private void createAdapter() {
        // Uses each person's visitTime as the last-visit time and, for rows the base adapter
        // treats as online, shows that time formatted as a feed date.
        setListAdapter(mAdapter = new PersonAdapter(mUsers) {

            @Override
            protected long getLastVisitTime(Person friend, int position) {
                return friend.visitTime;
            }

            @Override
            public void bindViewHolder(Context context, PeopleAdapterAbs.Holder holder, int position) {
                super.bindViewHolder(context, holder, position);
                final Person friend = getItem(position);
                if (isOnline(friend, position)) {
                    long lastVisitTime = getLastVisitTime(friend, position);
                    // A zero or negative time leaves the text set by the base binding unchanged.
                    if (lastVisitTime > 0) {
                        holder.timeTextView.setText(DateUtil.formatFeedDate(lastVisitTime));
                    }
                }
            }
        });
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object response, TreeMap<String, String> selfData) {
        // The cached first page is used only while nothing is shown, so it never replaces loaded
        // data. The fresh result later replaces it in onRequestSuccess.
        if (requestType == RequestType.GET_GUESTS_LAST && response != null) {
            if (mUsers == null || mUsers.isEmpty()) {
                List<Person> result = (List<Person>) response;
                if (!result.isEmpty()) {
                    if (mUsers == null) {
                        mUsers = new ArrayList<Person>();
                    }
                    mUsers.addAll(result);
                    if (getListAdapter() == null) {
                        createAdapter();
                    }
                    getAdapterWrapper().notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows shift the positions: with one header, position 3 maps to guest 2. Positions
        // past the end of the list are ignored.
        int matchedPosition = position - getListView().getHeaderViewsCount();

        if (matchedPosition < mUsers.size()) {
            Person p = mUsers.get(matchedPosition);
            // Invisible guests do not open a profile.
            if (!p.isInvisible) {
                startActivity(new Intent(getActivity(), ProfileActivity.class).putExtra("user_id", p.uid));
            }
        }
    }

    @Override
    public CharSequence getTitle() {
        if (getActivity() != null) {
            return getActivity().getString(R.string.guests_title);
        }
        return "";
    }

    private void stopRequestTask() {
        if (mRequestTask != null) {
            mRequestTask.cancel(false);
            // The reference is cleared so the next request starts from a clean state.
            mRequestTask = null;
        }
    }

    private AbsListView.MultiChoiceModeListener mActionModeCallback = new AbsListView.MultiChoiceModeListener() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mActionMode = mode;
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.fr_guests_actionmode, menu);
            // Checkboxes are shown only while the action mode is active; onDestroyActionMode hides
            // them again.
            mAdapter.setShowCheckBoxes(true);
            mAdapter.notifyDataSetChanged();
            updateTitle();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the menu unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
            case R.id.menu_delete:
                showConfirmDeleteDialog();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mAdapter.setShowCheckBoxes(false);
            mAdapter.notifyDataSetChanged();
            mActionMode = null;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            updateTitle();
        }

        private void updateTitle() {
            // The title shows how many rows are checked, or is empty when none are.
            int count = getListView().getCheckedItemCount();
            if (count == 0) {
                mActionMode.setTitle("");
            } else {
                mActionMode.setTitle(getString(R.string.title_selected_count, count));
            }
        }
    };

    @Override
    public void onDialogButtonClick(int dialogId, int which) {
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            if (getListView().getCheckedItemCount() > 0) {
                ArrayList<String> ids = new ArrayList<String>();
                ArrayList<String> invIds = new ArrayList<String>();
                // Ids are split into visible and invisible guests because the request sends them
                // as two separate parameters.
                SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.valueAt(i)) {
                        Person p = mUsers.get(checkedItems.keyAt(i));
                        if (!p.isInvisible) {
                            ids.add(p.uid);
                        } else {
                            invIds.add(p.uid);
                        }
                    }
                }
                // Positions are ascending, so each removal shifts the following ones down by one
                int shift = 0;
                for (int i = 0; i < checkedItems.size(); i++) {
                    if (checkedItems.valueAt(i)) {
                        // Example: with positions 2 and 5 checked, index 2 is removed first and
                        // then index 5 - 1 = 4, which is the former position 5.
                        mUsers.remove(checkedItems.keyAt(i) - shift);
                        shift++;
                    }
                }
                // The list has already changed locally; a failed request goes to this fragment's
                // onErrorResponse, which only reports it.
                VolleySingleton.getRequestQueue().add(new DeleteGuestsRequest(ids, invIds, this));
            }
            break;
        }
        // Finishing the mode calls onDestroyActionMode, which notifies the adapter, so removed
        // rows disappear then; Cancel just closes the mode.
        mActionMode.finish();
    }

    private class DeleteGuestsRequest extends ApiRequest<Void> {

        public DeleteGuestsRequest(ArrayList<String> ids, ArrayList<String> invIds, Response.ErrorListener l) {
            // A GET call to the "guest.del" method, with both id lists joined by buildVarargParam.
            super(Request.Method.GET, "guest.del", buildParams("uids",
                    MyWorldRequestUtils.buildVarargParam(ids), "invisibles",
                    MyWorldRequestUtils.buildVarargParam(invIds)), l);
        }

        /**
         * The response carries nothing needed, so delivery does nothing and parseJson returns
         * null.
         */
        @Override
        protected void deliverResponse(Void response, boolean isFromCache) {
        }

        @Override
        protected Void parseJson(String json) throws JSONException {
            return null;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Created lazily in case a Volley error arrives before onActivityCreated has set the
        // handler.
        if (mErrorHandler == null) {
            mErrorHandler = ErrorHandler.newInstanceForFragment(this);
        }
        mErrorHandler.handleError(error);
    }
}
