/*
 * Handles feed-event header taps and event deletion for a fragment that is also a
 * FeedHelperListener. A header tap either calls the listener directly or shows a list dialog, and
 * the users and event behind its items are kept so that onDialogButtonClick can map the chosen
 * index back to them. That dialog state is written by saveInstanceState and read back in the
 * constructor. Deletions run one at a time: deleteEvent queues events, and each server callback
 * removes the head, reports the result, then starts the next request or signals the end of the
 * batch.
 */
package ru.pelraro.my.util;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.FeedHelperListener;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;

public class FeedHelper implements AsyncRequestListener {
    /**
     * Dialog ids are passed to AlertDialogFragment and checked again in onDialogButtonClick to
     * tell the two dialogs apart.
     */
    private final static int DIALOG_DELETE_POST = 1;
    private final static int DIALOG_SELECT_USER = 2;

    private static final String STATE_USERS = "FeedHelper.users";
    private static final String STATE_EVENT = "FeedHelper.event";

    private Fragment mFragment;
    private FeedHelperListener mListener;
    private ErrorHandler mErrorHandler;
    private FeedEvent mEvent;
    /**
     * Users listed in the open dialog, in item order, so a tapped index selects the matching user.
     */
    private ArrayList<User> mDialogUsers = new ArrayList<User>(2);

    /**
     * The head is the event whose delete request is in flight; the events behind it wait their
     * turn.
     */
    private LinkedList<FeedEvent> mDeleteQueue = new LinkedList<FeedEvent>();

    public <T extends Fragment & FeedHelperListener> FeedHelper(T fragment, Bundle savedInstanceState) {
        mFragment = fragment;
        mListener = (FeedHelperListener) fragment;
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_USERS)) {
            // The restored list replaces the default empty one, so a dialog shown before
            // recreation still resolves its items.
            mDialogUsers = (ArrayList<User>) savedInstanceState.getSerializable(STATE_USERS);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_EVENT)) {
            mEvent = savedInstanceState.getParcelable(STATE_EVENT);
        }
    }

    public void saveInstanceState(Bundle out) {
        out.putSerializable(STATE_USERS, mDialogUsers);
        out.putParcelable(STATE_EVENT, mEvent);
    }

    public void deleteEvent(FeedEvent event) {
        mDeleteQueue.add(event);
        // A size of 1 means the queue was empty, so nothing is running; otherwise the current
        // request's callback starts this one later. Three quick calls send only the first request.
        if (mDeleteQueue.size() == 1) {
            MyWorldServerManager.getInstance().streamDeleteEvent(this, event);
        }
    }

    public void onFeedEventHeaderClick(final FeedEvent event) {
        if (event.subevent == null) {
            User user = event.authors.get(0);
            // When deletion is allowed, a menu offers the author's profile or deletion; otherwise
            // the tap opens the profile directly.
            if (canDelete(event)) {
                mEvent = event;
                mDialogUsers.clear();
                mDialogUsers.add(user);
                // Item 0 is the author and item 1 is delete, matching cases 0 and 1 in
                // onDialogButtonClick.
                CharSequence[] items = {user.fullName, mFragment.getString(R.string.delete_micropost)};
                new AlertDialogFragment.Builder()
                        .setId(DIALOG_DELETE_POST)
                        .setItems(items)
                        .show(mFragment);
            } else {
                mListener.onUserNameClick(user);
            }
        } else {
            User user1 = event.authors.get(0);
            User user2 = event.subevent.authors.get(0);
            // When both events share an author, no choice is needed and that profile opens
            // directly.
            if (user1.uid.equals(user2.uid)) {
                mListener.onUserNameClick(user1);
            } else {
                // Item order matches mDialogUsers, so index 0 is the outer author and index 1 is
                // the subevent author.
                CharSequence[] items = {user1.fullName, user2.fullName};
                mDialogUsers.clear();
                mDialogUsers.add(user1);
                mDialogUsers.add(user2);
                new AlertDialogFragment.Builder()
                        .setId(DIALOG_SELECT_USER)
                        .setItems(items)
                        .show(mFragment);
            }
        }
    }

    /**
     * which is the index of the tapped dialog item, looked up against the lists stored when the
     * dialog was shown.
     */
    public void onDialogButtonClick(int dialogId, int which) {
        if (dialogId == DIALOG_SELECT_USER) {
            mListener.onUserNameClick(mDialogUsers.get(which));
        }
        if (dialogId == DIALOG_DELETE_POST) {
            switch (which) {
                case 0:
                    mListener.onUserNameClick(mDialogUsers.get(0));
                    break;
                case 1:
                    mListener.onDeleteEventClick(mEvent);
                    break;
            }
        }
    }

    private boolean canDelete(FeedEvent event) {
        // An event can be deleted only if it has a non-empty orig_id and its first author is the
        // logged-in user.
        return (!TextUtils.isEmpty(event.orig_id) && PrefUtils.isCurrentUser(event.authors.get(0).uid));
    }

    @Override
    public void onRequestSuccess(RequestType request, Object data, TreeMap<String, String> input) {
        if (request == RequestType.DELETE_STREAM_EVENT) {
            Boolean result = (Boolean)data;
            // Only one request runs at a time, so the head is the event this response belongs to.
            FeedEvent processedEvent = mDeleteQueue.remove();
            // A false result still dequeues the event but does not report it as deleted.
            if (result) {
                mListener.onEventDeleted(processedEvent);
            }
            if (mDeleteQueue.isEmpty()) {
                mListener.onDeletionBatchFinished();
            } else {
                // element() peeks without removing, so the event stays at the head until its own
                // callback arrives.
                MyWorldServerManager.getInstance().streamDeleteEvent(this, mDeleteQueue.element());
            }
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType request, Object data, TreeMap<String, String> params) {
        // do nothing
    }

    @Override
    public void onRequestFailure(RequestType request, Exception ex, TreeMap<String, String> input) {
        if (request == RequestType.DELETE_STREAM_EVENT) {
            // A failed event is dropped too, so the rest of the queue keeps going.
            mDeleteQueue.remove();
            if (mDeleteQueue.isEmpty()) {
                mListener.onDeletionBatchFinished();
            } else {
                MyWorldServerManager.getInstance().streamDeleteEvent(this, mDeleteQueue.element());
            }
            // The error is reported after the next request has started; setErrorHandler must have
            // been called by then.
            mErrorHandler.handleError(ex);
        }
    }

    public ErrorHandler getErrorHandler() {
        return mErrorHandler;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.mErrorHandler = errorHandler;
    }
}
