/*
 * Holds what every inbox list mode shares: the dialog list, the paging offset, the two running
 * request tasks, and references to the fragment, adapter, error handler and counters manager. It
 * also receives server callbacks as an AsyncRequestListener. Subclasses supply refresh, append,
 * item clicks, and the switchOn and switchOff steps run when a state is shown or left.
 */
package ru.pelraro.my.fragment.messages;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.adapter.DialogsAdapter;
import ru.pelraro.my.fragment.RefreshableListFragment;
import ru.pelraro.my.remote.counters.IContersManager;
import ru.pelraro.my.remote.model.Dialog;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.util.ErrorHandler;

public abstract class IInboxState implements AsyncRequestListener {

    /**
     * Page size for every dialog request; the subclasses also advance mOffset by this amount per
     * page.
     */
    protected static final int DIALOGS_LIMIT = 30;

    protected AsyncRequestTask mRefreshTask;
    protected AsyncRequestTask mAppendTask;
    /**
     * The shown subclasses only clear and refill this list, so the instance given to the adapter
     * through setDialogs stays current.
     */
    protected List<Dialog> mDialogs = new ArrayList<Dialog>();
    protected RefreshableListFragment mFragment;
    protected boolean mIsAppendingEnabled = true;
    protected DialogsAdapter.Mode mAdapterMode = DialogsAdapter.Mode.DIALOGS;
    protected String mEmptyMsg;
    protected int mOffset;
    protected ErrorHandler mErrorHandler;
    protected DialogsAdapter mAdapter;
    protected IContersManager mCountersManager;

    public IInboxState(RefreshableListFragment fragment, String emptyMsg) {
        mFragment = fragment;
        mEmptyMsg = emptyMsg;
    }

    public void startSearch(String query) {}

    public abstract void onRefresh();

    public abstract void onAppend();

    public abstract void switchOn(boolean loadData);

    public abstract void switchOff(boolean resetState);

    /**
     * Clears the refreshing flag so that onRefresh, which checks it, actually starts. The
     * appending flag is set so appends wait until the reload result arrives.
     */
    public void onCountersRefreshed() {
        stopRefreshTask();
        stopAppendTask();
        mFragment.setRefreshingFlag(false);
        mFragment.setAppendingFlag(true);
        onRefresh();
    }

    public void setCountersManager(IContersManager manager) {
        mCountersManager = manager;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        mErrorHandler = errorHandler;
    }
    

    public void setAdapter(DialogsAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Errors are dropped when no handler has been set.
     */
    protected void handleError(Exception e) {
        if (mErrorHandler != null) {   
            mErrorHandler.handleError(e);
        }
    }

    
    public abstract void onItemClick(AdapterView<?> l, View v, int position, long id);


    /**
     * After cancelling, the field is nulled so a second stop call does nothing.
     */
    protected void stopRefreshTask() {
        if (mRefreshTask != null) {
            mRefreshTask.cancel(true);
            mRefreshTask = null;
        }
    }

    protected void stopAppendTask() {
        if (mAppendTask != null) {
            mAppendTask.cancel(true);
            mAppendTask = null;
        }
    }
}
