/*
 * Shows the user's dialog list inside a refreshable list fragment. A refresh fetches the newest
 * page of threads, an append fetches the page at mOffset, and the server manager answers through
 * onRequestSuccess, onRequestFailure or onDataObtainedFromCache. The shared mDialogs list, mOffset
 * and the fragment's refreshing and appending flags tie these calls together: a request starts
 * only while its flag is clear, and the success and failure callbacks clear it again. The adapter
 * must be set before switchOn or the success and failure callbacks run, since they call it.
 */
package ru.pelraro.my.fragment.messages;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.adapter.DialogsAdapter;
import ru.pelraro.my.fragment.RefreshableListFragment;
import ru.pelraro.my.fragment.ThreadFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Dialog;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.PrefUtils;

public class DialogsState extends IInboxState {

    public DialogsState(RefreshableListFragment fragment, String emptyMsg) {
        super(fragment, emptyMsg);
    }

    @Override
    public void switchOn(boolean loadData) {
        mAdapter.setDialogs(mDialogs);
        mFragment.setAppendingFlag(false);
        mFragment.setRefreshingFlag(false);
        mFragment.getAdapterWrapper().setAppendingEnabled(false);
        mAdapter.setMode(mAdapterMode);
        mAdapter.setEmptyText(mEmptyMsg);
        mAdapter.notifyDataSetChanged();
    }  

    @Override
    public void switchOff(boolean resetState) {
        // Saves the wrapper's appending state and the adapter mode. resetState is not consulted,
        // so loaded dialogs are kept when the state is left.
        mIsAppendingEnabled = mFragment.getAdapterWrapper().isAppendingEnabled();
        mAdapterMode = mAdapter.getMode();
        stopRefreshTask();
        stopAppendTask();
        mFragment.refreshComplete();
    }

    @Override
    public void onRefresh() {
        // The refreshing flag blocks a second concurrent refresh. A running append is cancelled
        // instead, because a successful refresh replaces the whole list anyway.
        if (!mFragment.getRefreshingFlag()) {
            mFragment.setRefreshingFlag(true);
            stopRefreshTask();
            stopAppendTask();
            String uid = PrefUtils.getUid();
            // Cache is requested only while the list is empty, so cached dialogs can fill the
            // screen before the network answer arrives.
            boolean needLoadFromCache = mDialogs == null || mDialogs.isEmpty();
            mRefreshTask = MyWorldServerManager.getInstance().
                messagesGetThreadsListLast(this, uid, DIALOGS_LIMIT, needLoadFromCache);
        }
    }

    @Override
    public void onAppend() {
        Context context = mFragment.getActivity();
        // Skips when an append is already running or the fragment is no longer attached to an
        // activity.
        if (!mFragment.getAppendingFlag() && context != null) {
            mFragment.setAppendingFlag(true);
            String uid = PrefUtils.getUid();
            boolean needLoadFromCache = mDialogs == null || mDialogs.isEmpty();
            // mOffset counts dialogs already requested. A successful refresh sets it to
            // DIALOGS_LIMIT, and each non-empty appended page adds DIALOGS_LIMIT.
            mAppendTask = MyWorldServerManager.getInstance().
                messagesGetThreadsListPrevious(this, uid, mOffset, DIALOGS_LIMIT, needLoadFromCache);
        }
    }

    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> initialParams) {
        List<Dialog> dialogs = (List<Dialog>) result;
        switch (type) {
            case GET_THREADS_LIST_LAST: {
                // A refresh replaces rather than merges, so dialogs shown from cache are dropped
                // here.
                mDialogs.clear();
                if (dialogs != null) {
                    mDialogs.addAll(dialogs);
                }
                mFragment.setRefreshingFlag(false);
                mFragment.setAppendingFlag(false);
                mFragment.refreshComplete();
                if (mDialogs.isEmpty()) {
                    mAdapter.setMode(DialogsAdapter.Mode.EMPTY);
                    // The argument tells the fragment whether further pages may be asked for;
                    // after an empty refresh none can.
                    mFragment.appendComplete(false);
                    mOffset = 0;
                } else {
                    mAdapter.setMode(DialogsAdapter.Mode.DIALOGS);
                    mFragment.appendComplete(true);
                    // Example: a refresh returning 30 or only 5 dialogs sets mOffset to 30 either
                    // way, so the next append starts at offset 30.
                    mOffset = DIALOGS_LIMIT;
                }
                // Appending is turned on only here, since switchOn always leaves it off.
                mFragment.getAdapterWrapper().setAppendingEnabled(true);
                mAdapter.notifyDataSetChanged();
            }
            break;
            case GET_THREADS_LIST_PREVIOUS: {
                if (dialogs != null && !dialogs.isEmpty()) {
                    // Read from the parameters the request was sent with. An append sent at offset
                    // 0 replaces the list instead of extending it.
                    String offsetString = initialParams.get("offset");
                    if (offsetString == null || offsetString.equals("0")) {
                        mDialogs.clear();
                    }
                    mDialogs.addAll(dialogs);
                    mFragment.appendComplete(true);
                    mOffset += DIALOGS_LIMIT;
                } else {
                    // A null or empty page stops further appends and leaves mOffset unchanged.
                    mFragment.appendComplete(false);
                }
                if (mDialogs.isEmpty()) {
                    mAdapter.setMode(DialogsAdapter.Mode.EMPTY);
                } else {
                    mAdapter.setMode(DialogsAdapter.Mode.DIALOGS);
                }
                mFragment.setAppendingFlag(false);
                mAdapter.notifyDataSetChanged();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> initialParams) {
        // Cached data is used only while nothing is displayed, so it never duplicates loaded
        // dialogs. A later successful refresh clears it again.
        if (result != null && (mDialogs == null || mDialogs.isEmpty())) {
            if (type == RequestType.GET_THREADS_LIST_LAST || type == RequestType.GET_THREADS_LIST_PREVIOUS) {
                List<Dialog> dialogs = (List<Dialog>) result;
                if (!dialogs.isEmpty()) {
                    mDialogs.addAll(dialogs);
                    mFragment.getAdapterWrapper().notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onRequestFailure(RequestType type, Exception e, TreeMap<String, String> initialParams) {
        switch (type) {
            case GET_THREADS_LIST_LAST: {
                mFragment.setRefreshingFlag(false);
                mFragment.setAppendingFlag(false);
                // A failed refresh keeps the dialogs already shown and sets the mode only from
                // whether the list is empty.
                mFragment.appendComplete(false);
                mFragment.refreshComplete();
                if (mDialogs.isEmpty()) {
                    mAdapter.setMode(DialogsAdapter.Mode.EMPTY);
                } else {
                    mAdapter.setMode(DialogsAdapter.Mode.DIALOGS);
                }
                mAdapter.notifyDataSetChanged();
                handleError(e);
            }
            break;
            case GET_THREADS_LIST_PREVIOUS: {
                mFragment.setAppendingFlag(false);
                mFragment.appendComplete(false);
                mAdapter.notifyDataSetChanged();
                if (mDialogs.isEmpty()) {
                    mAdapter.setMode(DialogsAdapter.Mode.EMPTY);
                } else {
                    mAdapter.setMode(DialogsAdapter.Mode.DIALOGS);
                }
                handleError(e);
            }
            break;
            default:
                break;
        }
    }

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Header rows shift list positions, so their count is subtracted to index mDialogs; a
        // click on a header would give a negative index.
        Dialog dialog = mDialogs.get(position - mFragment.getListView().getHeaderViewsCount());
        if (dialog.unread > 0 && mCountersManager != null && mCountersManager.getLastCountersInfo() != null) {
            // The global unread counter drops by this dialog's unread count and is clamped at
            // zero. For example, a total of 3 minus 5 for this dialog stores 0.
            int unread = mCountersManager.getLastCountersInfo().dialoguesUnread;
            unread -= dialog.unread;
            if (unread < 0) {
                unread = 0;
            }
            mCountersManager.getLastCountersInfo().dialoguesUnread = unread;
            mCountersManager.updateCountersViews();
        }
        // The dialog is marked read locally before the thread screen opens.
        dialog.unread = 0;
        User user = dialog.user;
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        args.putInt("count_outgoing", dialog.outgoing);
        args.putInt("count_incoming", dialog.incoming);
        // Assumes the fragment is attached to a MainActivity; otherwise the cast or the call
        // fails.
        MainActivity activity = (MainActivity) mFragment.getActivity();
        activity.showFragment(ThreadFragment.class.getName(), args, true, false, true);
	}

}
