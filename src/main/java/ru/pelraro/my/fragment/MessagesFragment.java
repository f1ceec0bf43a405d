/*
 * Lists message dialogs and filters them by a typed query, switching between a plain-dialogs state
 * and a search state that share one adapter. Both states are created once in onCreate.
 * onCreateView gives them the adapter and the host activity as counters manager, then switches on
 * whichever is current. Typing moves into the search state and posts a delayed message through a
 * Handler, so the search runs only after typing pauses. Clearing the text or pressing reset
 * returns to the dialogs state. List events and unread-dialog counter changes go to the current
 * state, and the observer is registered only between onResume and onPause.
 */
package ru.pelraro.my.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.DialogsAdapter;
import ru.pelraro.my.fragment.messages.DialogsState;
import ru.pelraro.my.fragment.messages.IInboxState;
import ru.pelraro.my.fragment.messages.SearchDialogsState;
import ru.pelraro.my.remote.counters.IContersManager;
import ru.pelraro.my.remote.counters.ICountersObserver;
import ru.pelraro.my.remote.model.CountersInfo;
import ru.pelraro.my.util.ErrorHandler;

public class MessagesFragment extends RefreshableListFragment implements AdapterView.OnItemClickListener, ICountersObserver, View.OnTouchListener,
        TextWatcher, View.OnClickListener, Handler.Callback, TextView.OnEditorActionListener {

    /**
     * Pause in milliseconds after the last keystroke before a search starts.
     */
    private static final long SEARCH_DELAY = 1000L;
    private static final int SEARCH_MSG = 1;
    private ErrorHandler mErrorHander;
    private View mResetQueryBtn;
    private DialogsState mDialogsState;
    private SearchDialogsState mSearchState;
    /**
     * Always one of the two state fields; null only before the first onCreateView.
     */
    private IInboxState mState;
    private EditText mSearchEditText;
    private Handler mSearchHandler;
    private View mSearchPanel;
    private IContersManager mCountersManager;
    /**
     * Text last handled by onTextChanged or searched; onCreateView uses it to repeat a search the
     * search state has not yet shown.
     */
    private String mLastQuery = "";

    @Override
    protected int getRootViewRes() {
        return R.layout.fr_messages;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mSearchPanel = view.findViewById(R.id.search_panel);
        mResetQueryBtn = view.findViewById(R.id.reset_query_btn);
        mResetQueryBtn.setOnClickListener(this);
        mSearchEditText = (EditText) view.findViewById(R.id.search_view);

        // The fragment itself handles the delayed search messages, in handleMessage.
        mSearchHandler = new Handler(this);
        DialogsAdapter adapter;
        // An adapter left from an earlier view is reused, so recreating the view keeps the loaded
        // dialogs.
        if (getListAdapter() != null) {
            adapter = (DialogsAdapter) getListAdapter();
        } else {
            adapter = new DialogsAdapter(getActivity());
        }
        setListAdapter(adapter);
        // The cast requires the host activity to implement IContersManager.
        mCountersManager = (IContersManager) getActivity();
        mDialogsState.setCountersManager(mCountersManager);
        mSearchState.setCountersManager(mCountersManager);
        mDialogsState.setAdapter(adapter);
        mSearchState.setAdapter(adapter);
        // If the view is recreated, the previous state is kept, so an active search survives.
        if (mState == null) {
            mState = mDialogsState;
        }
        mState.switchOn(true);
        // Restarts the search only when the kept query is non-empty and differs from what the
        // search state reports as displayed.
        if (mState == mSearchState && !TextUtils.isEmpty(mLastQuery) && !mLastQuery.equals(mSearchState.getDisplayedQuery())) {
            mSearchState.startSearch(mLastQuery);
        }

        mSearchPanel.setOnTouchListener(this);
        mResetQueryBtn.setOnClickListener(this);
        mSearchEditText.addTextChangedListener(this);
        mSearchEditText.setOnEditorActionListener(this);
        if (mState == mDialogsState) {
            mResetQueryBtn.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null checks keep existing states when onCreate runs again on the same instance.
        if (mDialogsState == null)
            mDialogsState = new DialogsState(this, getString(R.string.dialogs_empty_msg));
        if (mSearchState == null)
            mSearchState = new SearchDialogsState(this, getString(R.string.dialogs_search_empty_msg));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mErrorHander = ErrorHandler.newInstanceForFragment(this);

        mDialogsState.setErrorHandler(mErrorHander);
        mSearchState.setErrorHandler(mErrorHander);

        //setting listeners
        getPullToRefreshListView().setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregisterObserver in onPause, so counter callbacks arrive only while
        // resumed.
        mCountersManager.registerObserver(this);
    }

    @Override
    public void onPause() {
        mCountersManager.unregisterObserver(this);
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mState.switchOff(false);
        // Drops any pending search so handleMessage cannot run after the view is gone.
        mSearchHandler.removeMessages(SEARCH_MSG);
        super.onDestroyView();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        mState.onRefresh();
    }

    @Override
    public void onAppend(ListAdapter wrappedAdapter) {
        mState.onAppend();
    }

    /*=============================================================================================*/
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        mState.onItemClick(parent, view, position, id);
    }
    /*=============================================================================================*/

    @Override
    public void onCountersRefreshed(CountersInfo oldInfo, CountersInfo newInfo) {
        // Only a change in the unread-dialog count reaches the state; a first callback with null
        // old info is ignored.
        if (oldInfo != null && newInfo != null && oldInfo.dialoguesUnread != newInfo.dialoguesUnread) {
            mState.onCountersRefreshed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.reset_query_btn) {
            // setText below then runs onTextChanged with empty text, which cancels any pending
            // search; the state is already the dialogs state by then.
            v.setEnabled(false);
            if (mState == mSearchState) {
                mState.switchOff(true);
                mState = mDialogsState;
                mState.switchOn(true);
                getListView().setSelection(0);
            }
            mSearchEditText.setText("");
            hideKeyboard();
        }
    }

    @Override
    public void afterTextChanged(Editable s) { //unused
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { //unused
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text equal to the last query, such as the same text set again, neither cancels nor
        // reschedules the search.
        if (mLastQuery.equals(s.toString())) {
            mLastQuery = s.toString();
            return;
        }
        mSearchHandler.removeMessages(SEARCH_MSG);
        mLastQuery = s.toString();
        if (s == null || s.length() == 0) {
            mResetQueryBtn.setEnabled(false);
            if (mState == mSearchState) {
                mState.switchOff(true);
                mState = mDialogsState;
                mState.switchOn(true);
            }
        } else {
            mResetQueryBtn.setEnabled(true);
            if (mState == mDialogsState) {
                mState.switchOff(false);
                mState = mSearchState;
                mState.switchOn(false);
            }
            // Each keystroke cancels the previous message and posts a new one. Typing "a" at 0 ms
            // and "b" at 300 ms runs a single search for "ab" at 1300 ms.
            mSearchHandler.sendEmptyMessageDelayed(SEARCH_MSG, SEARCH_DELAY);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        mSearchHandler.removeMessages(SEARCH_MSG);
        // Reads the field at fire time rather than the text that scheduled the message, and
        // searches only if the search state is still current.
        final String query = mSearchEditText.getText().toString();

        if (mState == mSearchState) {
            mLastQuery = query;
            mState.startSearch(query);
        }
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter, Done or Search starts the search at once without waiting for the delay; the
        // null-event check comes first so event is not dereferenced when absent.
        if (event == null || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                || (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            hideKeyboard();
            final String query = mSearchEditText.getText().toString();
            if (mState == mSearchState) {
                mLastQuery = query;
                mState.startSearch(query);
            }
            return true;
        }
        return false;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float xPosition = event.getX();
        // Unlike the friends list, this does not check whether the button is enabled; onClick then
        // runs the reset even when the query is already empty.
        if (xPosition >= mResetQueryBtn.getLeft()) {
            onClick(mResetQueryBtn);
            return true;
        }
        return false;
    }
}
