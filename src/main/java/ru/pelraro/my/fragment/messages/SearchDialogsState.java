/*
 * Runs a dialog search in two phases. A query is first matched against companions; when that
 * yields nothing, the search moves on to friends, paging with mOffset in steps of DIALOGS_LIMIT.
 * mSearchInFriends records which phase appends continue, and mDisplayedQuery holds the query taken
 * from the parameters of the request that answered. FriendsProccessor filters each friends page
 * against the dialogs already listed and marks the last page with a trailing null, which
 * onRequestSuccess strips off. A friends page that filters down to nothing and is not the last
 * page triggers the next page automatically.
 */
package ru.pelraro.my.fragment.messages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.adapter.DialogsAdapter;
import ru.pelraro.my.fragment.RefreshableListFragment;
import ru.pelraro.my.fragment.ThreadFragment;
import ru.pelraro.my.remote.ResponseProccessor;
import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Dialog;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.RequestType;

public class SearchDialogsState extends IInboxState {
    
    /**
     * Set once the companions phase comes back empty, so that later appends query friends instead.
     */
    private boolean mSearchInFriends;
    /**
     * Refresh and append do nothing while this is empty. startSearch does not set it; only a
     * response or a failure does.
     */
    private String mDisplayedQuery = "";
    
    public SearchDialogsState(RefreshableListFragment fragment, String emptyMsg) {
        super(fragment, emptyMsg);
    }

    @Override
    public void switchOn(boolean loadData) {
        // Without loadData, the paging flag, mode and phase saved by a previous switchOff are
        // discarded. mDialogs and mDisplayedQuery are kept either way.
        if (!loadData) {
            mIsAppendingEnabled = false;
            mAdapterMode = DialogsAdapter.Mode.DIALOGS;
            mSearchInFriends = false;
        }
        mAdapter.setDialogs(mDialogs);
        mFragment.setAppendingFlag(false);
        mFragment.setRefreshingFlag(false);
        mFragment.getAdapterWrapper().setAppendingEnabled(mIsAppendingEnabled);
        mAdapter.setMode(mAdapterMode);
        mAdapter.setEmptyText(mEmptyMsg);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void switchOff(boolean resetState) {
        // resetState wipes the results and the query; otherwise the wrapper's appending state and
        // the adapter mode are saved for a later switchOn(true).
        if (resetState) {
           mIsAppendingEnabled = false;
            mAdapterMode = DialogsAdapter.Mode.DIALOGS;
            mDialogs.clear();
            mSearchInFriends = false;
            mDisplayedQuery = "";
        } else {
            mIsAppendingEnabled = mFragment.getAdapterWrapper().isAppendingEnabled();
            mAdapterMode = mAdapter.getMode(); 
        }
        stopRefreshTask();
        stopAppendTask();
        mFragment.refreshComplete();
    }

    @Override
    public void onRefresh() {
        if (!mFragment.getRefreshingFlag()) {
            // With no displayed query there is nothing to refresh, so only the fragment's refresh
            // indicator is ended.
            if (TextUtils.isEmpty(mDisplayedQuery)) {
                mFragment.refreshComplete();
            } else {
                mFragment.setRefreshingFlag(true);
                // Appends are blocked while the refresh runs. A refresh always restarts in
                // companions at offset 0, and offset 0 makes the success handler replace the list.
                mFragment.setAppendingFlag(true);
                stopRefreshTask();
                stopAppendTask();
                mAdapter.notifyDataSetChanged();
                mSearchInFriends = false; 
                ServerManager instance = MyWorldServerManager.getInstance();
                mRefreshTask = instance.dialoguesGetCompanions(this, mDisplayedQuery, DIALOGS_LIMIT, 0);
            }
        }
    }

    @Override
    public void onAppend() {
        String query = mDisplayedQuery;
        // Appends go out only after some response has set a displayed query, and not while another
        // append is running.
        if (!TextUtils.isEmpty(query) && !mFragment.getAppendingFlag()) {
            mFragment.setAppendingFlag(true);
            stopAppendTask();
            ServerManager instance = MyWorldServerManager.getInstance();
            if (!mSearchInFriends) {
                mAppendTask = instance.dialoguesGetCompanions(this, mDisplayedQuery, DIALOGS_LIMIT, mOffset);
            } else {
                // Each friends request gets a new FriendsProccessor built from the current list,
                // so dialogs already shown are filtered out of the new page.
                mAppendTask = instance.searchDialogsInFriends(this, mDisplayedQuery, DIALOGS_LIMIT, mOffset, new FriendsProccessor(mDialogs));
            }
        }
    }

    @Override
    public void startSearch(String query) {
        stopAppendTask();
        stopRefreshTask();
        // Setting both flags makes user refreshes and appends ignored until this first page
        // answers.
        mFragment.setAppendingFlag(true);
        mFragment.setRefreshingFlag(true);
        mFragment.refreshComplete();
        mDialogs.clear();
        mAdapter.setDialogs(mDialogs);
        mAdapter.setMode(DialogsAdapter.Mode.DIALOGS);
        mFragment.getAdapterWrapper().setAppendingEnabled(true);
        mSearchInFriends = false;
        mOffset = 0;
        ServerManager instance = MyWorldServerManager.getInstance();
        // mDisplayedQuery is updated only when a response for this query arrives.
        mAppendTask = instance.dialoguesGetCompanions(this, query, DIALOGS_LIMIT, mOffset);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> initialParams) {
        // A null result counts as empty for the companions phase.
        List<Dialog> dialogs = null;
        boolean isEmpty = true;
        if (result != null) {
            dialogs = (List<Dialog>) result;
            if (!dialogs.isEmpty()) isEmpty = false;
        }
        switch(type) {
            case DIALOGUES_GET_COMPANIONS :
               {
                   // The query is recovered from the request's own parameters, so results are
                   // paired with the text that produced them.
                   String searchString = initialParams.get("search");
                   if (searchString == null) {
                       searchString = "";
                   }
                   if (!isEmpty) {
                       mDisplayedQuery = searchString;
                       String offsetString = initialParams.get("offset");
                       // Offset 0 means a first page: the list is replaced and mOffset becomes 30.
                       // A later page of 30 requested at offset 30 moves mOffset to 60.
                       if (offsetString == null || offsetString.equals("0")) {
                          mDialogs.clear();
                           mOffset = DIALOGS_LIMIT;
                       } else {
                           mOffset += DIALOGS_LIMIT;   
                       }
                       mDialogs.addAll(dialogs);
                       mAdapter.setMode(DialogsAdapter.Mode.DIALOGS);
                       mFragment.setRefreshingFlag(false);
                       mFragment.setAppendingFlag(false);
                       mFragment.appendComplete(true);
                       mFragment.refreshComplete();
                       mSearchInFriends = false;
                       mAdapter.notifyDataSetChanged();
                   } else {
                       // nothing among companions, continue the search in friends
                       mSearchInFriends = true;
                       // The friends phase pages on its own, starting from offset 0, and the flags
                       // stay set until friends answer. An empty later companions page also lands
                       // here, so friends follow the last companions results.
                       mOffset = 0;   
                       ServerManager instance = MyWorldServerManager.getInstance();
                       mAppendTask = instance.searchDialogsInFriends(this, searchString, DIALOGS_LIMIT, mOffset, new FriendsProccessor(mDialogs));
                   }

               }
                break;

            case DIALOGS_FROM_FRIENDS : 
            {
                // Friends requests carry their text under the key query, not search.
                String query = initialParams.get("query");
                if (query == null) {
                    query = "";
                }
                // A null list ends paging and only settles the mode and flags.
                if (dialogs == null) {
                    mFragment.appendComplete(false);
                    if (mDialogs.isEmpty()) {
                        mAdapter.setMode(DialogsAdapter.Mode.EMPTY);
                    } else {
                        mAdapter.setMode(DialogsAdapter.Mode.DIALOGS);
                    }
                    mFragment.refreshComplete();
                    mFragment.setRefreshingFlag(false);
                    mFragment.setAppendingFlag(false);
                    mAdapter.notifyDataSetChanged();
                    break;
                }
               
                // a trailing null marks the last page
                boolean lastPage = false;
                if (!dialogs.isEmpty()) {
                    // Only the last element is checked, because the processor adds at most one
                    // null, at the end.
                    if (dialogs.get(dialogs.size() - 1) == null) {
                        lastPage = true;
                        dialogs.remove(dialogs.size() - 1);
                    }
                }
                if (!dialogs.isEmpty()) {
                    // mOffset advances by a full page even if filtering removed some dialogs. For
                    // example, 30 found with 4 already listed still moves the offset from 0 to 30.
                    mOffset += DIALOGS_LIMIT;
                    mDialogs.addAll(dialogs);
                    mDisplayedQuery = query;
                    if (lastPage) {
                        mFragment.appendComplete(false);
                    } else {
                        mFragment.appendComplete(true);
                    }
                    if (mDialogs.isEmpty()) {
                        mAdapter.setMode(DialogsAdapter.Mode.EMPTY);
                    } else {
                        mAdapter.setMode(DialogsAdapter.Mode.DIALOGS);
                    }
                    mFragment.refreshComplete();
                    mFragment.setRefreshingFlag(false);
                    mFragment.setAppendingFlag(false);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Every found dialog was already listed. The offset still moves on, and unless
                    // this was the last page the next page is fetched at once, chaining until new
                    // dialogs or the end appear.
                    mOffset += DIALOGS_LIMIT;
                    if (!lastPage) {
                        ServerManager instance = MyWorldServerManager.getInstance();
                        mAppendTask = instance.searchDialogsInFriends(this, query, DIALOGS_LIMIT, mOffset, new FriendsProccessor(mDialogs));
                    } else {
                        mFragment.appendComplete(false);
                        if (mDialogs.isEmpty()) {
                            mAdapter.setMode(DialogsAdapter.Mode.EMPTY);
                        } else {
                            mAdapter.setMode(DialogsAdapter.Mode.DIALOGS);
                        }
                        mFragment.refreshComplete();
                        mFragment.setRefreshingFlag(false);
                        mFragment.setAppendingFlag(false);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> initialParams) {}

    @Override
    public void onRequestFailure(RequestType type, Exception e, TreeMap<String, String> initialParams) {
        switch (type) {
            case DIALOGUES_GET_COMPANIONS : {
                // The failed request's query becomes the displayed one, so a later refresh or
                // append retries it.
                mDisplayedQuery = initialParams.get("search");
                if (mDisplayedQuery == null) {
                    mDisplayedQuery = "";
                }
            }
            break;
            case DIALOGS_FROM_FRIENDS : {
                mDisplayedQuery = initialParams.get("query");
                if (mDisplayedQuery == null) {
                    mDisplayedQuery = "";
                }
            }
            break;
         }
        mFragment.setRefreshingFlag(false);
        mFragment.setAppendingFlag(false);
        mFragment.appendComplete(false);
        mFragment.refreshComplete();
        if (mDialogs.isEmpty()) {
            mAdapter.setMode(DialogsAdapter.Mode.EMPTY);
        } else {
            mAdapter.setMode(DialogsAdapter.Mode.DIALOGS);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Header rows are subtracted to index mDialogs, and null entries are skipped.
        Dialog dialog = mDialogs.get(position - mFragment.getListView().getHeaderViewsCount());
        if (dialog != null) {
            // Only the dialog's own unread count is cleared; the global counters are not adjusted
            // here.
            dialog.unread = 0;
            User user = dialog.user;
            Bundle args = new Bundle();
            args.putSerializable("user", user);
            args.putInt("count_outgoing", dialog.outgoing);
            args.putInt("count_incoming", dialog.incoming);
            MainActivity activity = (MainActivity) mFragment.getActivity();
            activity.showFragment(ThreadFragment.class.getName(), args, true, false, true);
        }
    }

    /**
     * Never null, because every assignment in this class substitutes an empty string for a missing
     * parameter.
     */
    public String getDisplayedQuery() {
        return mDisplayedQuery;
    }
    
    // Drops already shown dialogs and appends a null when the last page is reached
    private static class FriendsProccessor implements ResponseProccessor {
       
        private List<Dialog> mDialogs;

        public FriendsProccessor(List<Dialog> dialogs) {
            // The list is copied when the processor is created, so later changes to the listed
            // dialogs do not affect filtering for this request.
            mDialogs = new LinkedList<Dialog>(dialogs);
        }

        @Override
        public Object proccessResponse(RequestType requestType, Map<String, String> initialParams, Object data) {
            List<Dialog> newDialogs = null;
            // Any other request type, or null data, yields null.
            if (requestType == RequestType.DIALOGS_FROM_FRIENDS && data != null) {
                List<Dialog> foundDialogs = (List<Dialog>) data;
                newDialogs = new ArrayList<Dialog>();
                if (!foundDialogs.isEmpty()) {
                    for (Dialog dialog : foundDialogs) {
                        // Duplicates are found through Dialog.equals, with a linear scan of the
                        // copied list for each found dialog.
                        if (!mDialogs.contains(dialog)) {
                            newDialogs.add(dialog);
                        }
                    }
                }
                // A page shorter than DIALOGS_LIMIT before filtering counts as the last one. For
                // example, 12 found gives up to 12 new dialogs plus a null, while exactly 30 found
                // adds no marker and leaves paging open.
                if (foundDialogs.isEmpty() || foundDialogs.size() < DIALOGS_LIMIT) {
                    newDialogs.add(null);
                }
            }
            
            return newDialogs;
        }
        
    }
}
