/*
 * Shows the message thread with one user: a header with name, last visit and avatar, a list that
 * loads older pages through the endless adapter, and a box for sending. Server requests run as
 * async tasks whose replies arrive in onRequestSuccess, onRequestFailure or
 * onDataObtainedFromCache and are merged into mMessages, the oldest-first list the adapter shows.
 * A five-second handler poll and counter updates from the activity ask whether the thread's
 * message counts changed, and only the difference is then fetched and merged. Sent messages appear
 * at once under a temporary id and later get the server id or are removed.
 */
package ru.pelraro.my.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.http.client.HttpResponseException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.adapter.EndlessAdapterWrapper;
import ru.pelraro.my.adapter.ThreadAdapter;
import ru.pelraro.my.fragment.dialog.ListDialogFragment;
import ru.pelraro.my.remote.ServerManager;
import ru.pelraro.my.remote.counters.IContersManager;
import ru.pelraro.my.remote.counters.ICountersObserver;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.CountersInfo;
import ru.pelraro.my.remote.model.Dialog;
import ru.pelraro.my.remote.model.Message;
import ru.pelraro.my.remote.model.MessagePart;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.FriendsHelper;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UserInfoHelper;

/**
 * Страница диалога
 */
public class ThreadFragment extends RefreshableListFragment implements View.OnClickListener, AsyncRequestListener,
        EndlessAdapterWrapper.OnAppendListener, TextWatcher, TextView.OnEditorActionListener,
        DialogInterface.OnClickListener, ICountersObserver, Handler.Callback, OnMessageClickListener {

    // Количество сообщений, запрашиваемых за один раз
    private static final int MESSAGES_LIMIT = 10;

    /**
     * What the Handler receives to trigger a poll; REFRESH_PERIOD is the poll interval in
     * milliseconds, so 5000 means one check every five seconds.
     */
    private static final int REFRESH_MSG = 1;
    private static final long REFRESH_PERIOD = 5000;
    private static final String DIALOG_TAG = "copy_delete";

    /**
     * The other party of the thread, read from the "user" argument; onCreateView dereferences it
     * without a check, so the argument must be present.
     */
    private User mUser;

    /**
     * Each task field doubles as an in-flight flag: non-null means a request of that kind is
     * pending. mLoadingTask fetches older pages, mRefreshTask fetches the latest messages, and
     * mHasNewMessagesTask asks whether the thread's counts changed.
     */
    private AsyncRequestTask mLoadingTask;
    private AsyncRequestTask mRefreshTask;
    private AsyncRequestTask mHasNewMessagesTask;

    /**
     * Decides how a GET_THREAD_LAST reply is applied: true replaces the whole list (pull refresh),
     * false merges the new messages into it (poll).
     */
    private boolean mClearList;

    private Button mSendMsgBtn;
    private EditText mMsgEditText;
    private ImageButton mAddFriendBtn;

    private ErrorHandler mErrorHandler;

    /**
     * Ordered oldest first: older pages are inserted at index 0, while new and sent messages go at
     * the end; the adapter shows this same list instance.
     */
    private List<Message> mMessages = new ArrayList<Message>();

    /**
     * Set while an older-page request or its follow-up selection is in progress, so onAppend does
     * not start a second request.
     */
    private boolean isAppending;

    // Флаг состояния подгрузки комментариев
    private boolean mIsDataDowloaded;

    private IContersManager mCountersManager;
    /**
     * Outgoing and incoming counts the list is known to reflect; compared with the server's Dialog
     * counts to size the next fetch of unread messages.
     */
    private int mOutgoingCount;
    private int mIncomingCount;
    /**
     * Last Dialog returned by HAS_NEW_MESSAGES; when merged new messages arrive, its counts become
     * the known counts.
     */
    private Dialog mLastDialogInfo;

    private PopupWindow mPopupDeleteMessage;
    private Message mSelectedMessage;

    private Handler mHandler;

    /**
     * Kept across view recreation: onDestroyView saves the wrapper's flag here and onCreateView
     * applies it to the new wrapper.
     */
    private boolean mIsAppendingEnabled = true;

    private String mCurrentUid;

    @Override
    protected int getRootViewRes() {
        return R.layout.fr_thread;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Pulling up from the bottom refreshes, because the newest messages sit at the bottom of
        // the list.
        getPullToRefreshListView().setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);

        // User info
        TextView nameView = (TextView) view.findViewById(R.id.name);
        nameView.setText(mUser.fullName);

        TextView lastVisitView = (TextView) view.findViewById(R.id.last_visit);
        lastVisitView.setText(DateUtil.formatLastVisitDate(mUser.lastVisit, mUser.isMale, getActivity()));

        ImageView avatarView = (ImageView) view.findViewById(R.id.avatar);
        UserInfoHelper.displayRoundedAvatar(avatarView, mUser);
        avatarView.setOnClickListener(this);

        mAddFriendBtn = (ImageButton) view.findViewById(R.id.add_friend_btn);
        // add friend button
        if (!mUser.isFriend) {
            // Only non-friends get a visible, clickable add-friend button; a successful
            // FRIENDS_ADD hides it again.
            mAddFriendBtn.setVisibility(View.VISIBLE);
            mAddFriendBtn.setOnClickListener(this);
        }

        View userInfoView = view.findViewById(R.id.user_info);
        userInfoView.setOnClickListener(this);

        // Message adapter
        final ThreadAdapter adapter;
        adapter = new ThreadAdapter(getActivity(), mMessages);
        adapter.setOnMessageClickListener(this);
        // The wrapper calls back onAppend on this fragment to load older messages.
        final EndlessAdapterWrapper adapterWrapper = new EndlessAdapterWrapper(getActivity().getApplicationContext(), adapter, this, 1);

        setListAdapter(adapterWrapper);
        final ListView listView = getPullToRefreshListView().getRefreshableView();
        // When messages are already held, as after view recreation, the list is stacked from the
        // bottom at once; on a first load the GET_THREAD_PREVIOUS reply does this instead.
        if (!mMessages.isEmpty()) {
            listView.setStackFromBottom(true);
        }

        adapterWrapper.setAppendingEnabled(mIsAppendingEnabled);

        mSendMsgBtn = (Button) view.findViewById(R.id.send_msg_btn);
        mMsgEditText = (EditText) view.findViewById(R.id.new_message);
        // Sending starts disabled; onTextChanged enables it once the box holds non-blank text.
        mSendMsgBtn.setEnabled(false);
        mSendMsgBtn.setOnClickListener(this);
        mMsgEditText.addTextChangedListener(this);
        mMsgEditText.setOnEditorActionListener(this);

        // The hosting activity must implement IContersManager; this fragment registers as observer
        // in onResume and unregisters in onPause.
        mCountersManager = (IContersManager) getActivity();

        mHandler = new Handler(this);
        // Starts the poll loop: handleMessage posts the next message each time, and onDestroyView
        // removes pending ones to stop it.
        mHandler.sendEmptyMessageDelayed(REFRESH_MSG, REFRESH_PERIOD);

        return view;
    }

    @Override
    public void onKeyboardShown() {
        // Selects the last row so the newest message stays in view when the keyboard opens.
        getListView().setSelection(getListView().getCount() - 1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments() is used unchecked, so the fragment must be created with arguments holding
        // "user" and the two counts; a missing count reads as 0.
        mUser = (User) args.getSerializable("user");
        mOutgoingCount = args.getInt("count_outgoing");
        mIncomingCount = args.getInt("count_incoming");
        mCurrentUid = PrefUtils.getUid();
    }

    @Override
    public void onDestroyView() {
        EndlessAdapterWrapper adapterWrapper = getAdapterWrapper();
        // Saves the append flag before the view and its adapter go away, so a recreated view does
        // not turn loading back on after the thread's start was reached.
        mIsAppendingEnabled = adapterWrapper.isAppendingEnabled();

        // Every pending task is cancelled and its field cleared, so no guard stays set for the
        // next view; removing REFRESH_MSG ends the poll loop.
        isAppending = false;
        if (mLoadingTask != null) {
            mLoadingTask.cancel(true);
            mLoadingTask = null;
        }
        if (mRefreshTask != null) {
            mRefreshTask.cancel(true);
            mRefreshTask = null;
        }
        if (mHasNewMessagesTask != null) {
            mHasNewMessagesTask.cancel(true);
            mHasNewMessagesTask = null;
        }
        mHandler.removeMessages(REFRESH_MSG);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mCountersManager.registerObserver(this);
        setKeyboardShowListener(true);
    }

    @Override
    public void onPause() {
        hideKeyboard();
        mCountersManager.unregisterObserver(this);
        setKeyboardShowListener(false);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Any click first closes the delete popup if it is showing.
        hideDeleteMessagePopup();
        switch (v.getId()) {
            case R.id.avatar:
            case R.id.user_info:
                MainActivity activity = (MainActivity) getActivity();
                activity.openProfile(mUser.uid, true);
                break;
            case R.id.add_friend_btn:
                new FriendsHelper(getActivity(), this).addFriend(mUser);
                break;
            case R.id.send_msg_btn:
                hideKeyboard();
                sendMessage();
                break;
            case R.id.tv_popup__delete:
                deleteMessage(mSelectedMessage.id);
                break;
            case R.id.tv_popup__copy:
                @SuppressWarnings("deprecation")
                ClipboardManager clipMgr = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipMgr.setText(mSelectedMessage.getTextParts());
                break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Ignored while a refresh runs. Otherwise every pending request is cancelled and a fresh
        // last page is requested, with mClearList set so its reply replaces the list.
        if (!isRefreshing) {
            isRefreshing = true;
            mClearList = true;

            if (mRefreshTask != null) {
                mRefreshTask.cancel(true);
                mRefreshTask = null;
            }

            if (mHasNewMessagesTask != null) {
                mHasNewMessagesTask.cancel(true);
                mHasNewMessagesTask = null;
            }

            if (mLoadingTask != null) {
                mLoadingTask.cancel(true);
                mLoadingTask = null;
            }

            appendComplete(false);

            isAppending = false;

            // The cache is read only when the list is empty, so cached messages can show before
            // the server answers (see onDataObtainedFromCache).
            boolean readCache = mMessages == null || mMessages.isEmpty();
            ServerManager manager = MyWorldServerManager.getInstance();
            mRefreshTask = manager.messagesGetThreadLast(this, mUser.uid, MESSAGES_LIMIT, readCache);
        }
    }

    @Override
    public void onAppend(ListAdapter wrappedAdapter) {
        if (!isAppending) {
            isAppending = true;
            // The offset is the id of the oldest held message, at index 0; with no messages it
            // stays null, and the reply then replaces the list.
            String offset = null;
            ServerManager manager = MyWorldServerManager.getInstance();
            if (mMessages != null && !mMessages.isEmpty()) {
                offset = mMessages.get(0).id;
            }
            boolean readCache = mMessages == null || mMessages.isEmpty();
            mLoadingTask = manager.messagesGetThreadPrevious(this, mUser.uid, offset, MESSAGES_LIMIT, readCache);
        }
    }

    private void loadUnreadedMessages(Dialog newInfo) {
        if (mRefreshTask == null) {
            mClearList = false;
            // Fetches as many latest messages as the counts grew, a drop counting as zero.
            // Example: known 5 outgoing and 3 incoming, server 6 and 5, so limit is 1 + 2 = 3.
            // Nothing is requested while a refresh is pending or when neither count grew.
            int limit = Math.max(0, newInfo.outgoing - mOutgoingCount);
            limit += Math.max(0, newInfo.incoming - mIncomingCount);
            if (limit > 0) {
                ServerManager manager = MyWorldServerManager.getInstance();
                mRefreshTask = manager.messagesGetThreadLast(this, mUser.uid, limit, false);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> initialParams) {
        // Replies can arrive after the fragment is detached; isAdded() drops them then.
        if (isAdded()) {
            switch (type) {
                case GET_THREAD_PREVIOUS:
                    mLoadingTask = null;
                    mIsDataDowloaded = true;
                    List<Message> comments = (List<Message>) result;
                    EndlessAdapterWrapper adapterWrapper = getAdapterWrapper();
                    // First page: the list is stacked from the bottom so the newest messages sit
                    // at the bottom.
                    if (mMessages.isEmpty() && !getListView().isStackFromBottom()) {
                        getListView().setStackFromBottom(true);
                    }
                    if (comments != null && !comments.isEmpty()) {
                        String offset = initialParams.get("offset");
                        // No offset means the first page, which replaces whatever is held, such as
                        // messages shown from the cache.
                        if (offset == null) {
                            mMessages.clear();
                        }
                        mMessages.addAll(0, comments);
                        // A full page of MESSAGES_LIMIT or more means older messages may remain; a
                        // shorter page means the start of the thread was reached, and appending is
                        // turned off.
                        boolean isAppendingEnable = comments.size() >= MESSAGES_LIMIT;
                        // When older messages were prepended to an existing list, selecting index
                        // comments.size() keeps the previously first message in place instead of
                        // jumping: 10 new before 25 old selects row 10.
                        if (mMessages.size() > comments.size()) {
                            adapterWrapper.notifyDataSetChanged();
                            setSelectedItem(comments.size(), adapterWrapper, isAppendingEnable);
                        } else {
                            // On a first page there is no position to keep, so the guard and
                            // append flag are reset at once.
                            isAppending = false;
                            adapterWrapper.setAppendingEnabled(isAppendingEnable);
                            adapterWrapper.notifyDataSetChanged();
                        }
                    } else {
                        isAppending = false;
                        adapterWrapper.setAppendingEnabled(false);
                        adapterWrapper.notifyDataSetChanged();
                    }

                    appendComplete(false);
                    refreshComplete();
                    break;
                case GET_THREAD_LAST:
                    mRefreshTask = null;
                    List<Message> newMessages = (List<Message>) result;
                    isRefreshing = false;
                    refreshComplete();
                    appendComplete(newMessages != null && !newMessages.isEmpty());
                    // Pull refresh: the list is replaced by the returned page and scrolled to its
                    // end.
                    if (mClearList) {
                        mMessages.clear();
                        if (newMessages != null && !newMessages.isEmpty()) {
                            mMessages.addAll(newMessages);
                        }
                        getAdapterWrapper().notifyDataSetChanged();

                        mClearList = false;

                        ListView listView = getListView();
                        listView.setSelection(listView.getCount() - 1);
                    } else if (newMessages != null && !newMessages.isEmpty()) {
                        ListView listView = getListView();
                        int lastPosition = listView.getLastVisiblePosition();
                        int listViewCount = listView.getCount();
                        // Auto-scroll only when the user is already near the end: the last visible
                        // row is within three of the final row.
                        boolean shouldScrollToBottom = lastPosition >= listViewCount - 3;

                        // The TreeSet drops messages that compare equal and orders the rest by
                        // Message's natural ordering before they are copied back.
                        Set<Message> set = new TreeSet<Message>(mMessages);
                        set.addAll(newMessages);

                        mMessages.clear();
                        mMessages.addAll(set);
                        getAdapterWrapper().notifyDataSetChanged();
                        // After merging, the known counts catch up with the last Dialog, so the
                        // next poll fetches only further growth; HAS_NEW_MESSAGES sets
                        // mLastDialogInfo before loadUnreadedMessages starts this request.
                        mOutgoingCount = mLastDialogInfo.outgoing;
                        mIncomingCount = mLastDialogInfo.incoming;

                        if (shouldScrollToBottom) {
                            setSelection(listView.getCount() - 1);
                        }
                    }
                    break;
                case POST_MESSAGE:
                    Message post = (Message) result;
                    // task_id holds the temporary id given to the local copy in sendMessage.
                    String taskId = initialParams.get("task_id");

                    if (post == null) {
                        handleFailedMessage(taskId);
                    } else {
                        // Searching from the end finds the recently added copy quickly; the local
                        // copy is kept and only receives the server's id and time.
                        for (int i = mMessages.size() - 1; i >= 0; i--) {
                            Message msg = mMessages.get(i);
                            if (msg.id.equals(taskId)) {
                                msg.id = post.id;
                                msg.time = post.time;
                                getAdapterWrapper().notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case POST_DELETE_MESSAGE:
                    getAdapterWrapper().notifyDataSetChanged();
                    break;
                case FRIENDS_ADD:
                    mAddFriendBtn.setVisibility(View.GONE);
                    break;
                case HAS_NEW_MESSAGES:
                    mHasNewMessagesTask = null;
                    if (result != null) {
                        mLastDialogInfo = (Dialog) result;
                        // A fetch starts only when the server's counts differ from the known ones.
                        if (mOutgoingCount != mLastDialogInfo.outgoing || mIncomingCount != mLastDialogInfo.incoming) {
                            loadUnreadedMessages(mLastDialogInfo);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> initialParams) {
        // Cached pages only fill an empty list, so they never overwrite messages already shown.
        if (result != null && (mMessages == null || mMessages.isEmpty())) {
            if (type == RequestType.GET_THREAD_LAST || type == RequestType.GET_THREAD_PREVIOUS) {
                List<Message> comments = (List<Message>) result;
                if (!comments.isEmpty()) {
                    mMessages.addAll(comments);
                    getAdapterWrapper().notifyDataSetChanged();
                    getListView().setSelection(mMessages.size());
                }
            }
        }
    }

    @Override
    public void onRequestFailure(RequestType type, Exception e, TreeMap<String, String> initialParams) {
        switch (type) {
            case GET_THREAD_PREVIOUS:
                mLoadingTask = null;
                mIsDataDowloaded = true;
                isAppending = false;
                appendComplete(false);
                getAdapterWrapper().notifyDataSetChanged();
                mErrorHandler.handleError(e);
                break;
            case GET_THREAD_LAST:
                mRefreshTask = null;
                // A failed poll-driven fetch stays silent; only a pull refresh ends the refresh
                // indicator and reports the error.
                if (mClearList) {
                    isRefreshing = false;
                    refreshComplete();
                    mErrorHandler.handleError(e);
                }
                break;
            case POST_MESSAGE:
                String taskId = initialParams.get("task_id");
                // The optimistic local copy is removed before the error is shown.
                handleFailedMessage(taskId);

                Activity activity = getActivity();
                // A 202 status shows a dedicated toast; all other errors go to the error handler.
                if (activity != null && (e instanceof HttpResponseException)) {
                    if (((HttpResponseException) e).getStatusCode() == 202)  {
                        Toast.makeText(activity, R.string.message_failed_202_error, Toast.LENGTH_SHORT).show();
                    } else {
                        mErrorHandler.handleError(e);
                    }
                } else {
                    mErrorHandler.handleError(e);
                }
                break;
            case FRIENDS_ADD:
                mErrorHandler.handleError(e);
                break;
            case HAS_NEW_MESSAGES:
                mHasNewMessagesTask = null;
                mErrorHandler.handleError(e);
                break;
        }
    }

    private void handleFailedMessage(String taskId) {
        // Removes the last message whose id equals the task id, the local copy from sendMessage;
        // nothing changes when none matches.
        for (int i = mMessages.size() - 1; i >= 0; i--) {
            Message msg = mMessages.get(i);
            if (msg.id.equals(taskId)) {
                mMessages.remove(i);
                getAdapterWrapper().notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Two nested posts: the selection runs after the list has processed the data change, and the
     * append guard is released only on the next pass, after that selection has been applied.
     */
    private void setSelectedItem(final int pos, final EndlessAdapterWrapper adapter, final boolean enable) {
        getListView().post(new Runnable() {
            @Override
            public void run() {
                // Out-of-range positions are skipped instead of selected.
                if (pos >= 0 && pos < getListView().getCount()) {
                    getListView().setSelection(pos);
                }
                getListView().post(new Runnable() {
                    @Override
                    public void run() {
                        isAppending = false;
                        adapter.setAppendingEnabled(enable);
                    }
                });
            }
        });
    }

    private void sendMessage() {
        String msgText = mMsgEditText.getText().toString();
        // Empty text sends nothing.
        if (!TextUtils.isEmpty(msgText)) {
            ServerManager manager = MyWorldServerManager.getInstance();
            AsyncRequestTask task = manager.messagesPost(this, mUser.uid, msgText);
            // The message is added locally before any reply, with the task id as its temporary id;
            // the POST_MESSAGE reply then rewrites its id and time or removes it.
            mMsgEditText.setText(null);
            Message msg = new Message();
            msg.text = msgText;
            msg.time = System.currentTimeMillis() - 1000;
            msg.isIncoming = false;
            msg.id = String.valueOf(task.getId());
            MessagePart part = new MessagePart();
            part.data = msgText;
            part.type = MessagePart.TYPE_TEXT;
            msg.parts.add(part);
            mMessages.add(msg);
            getAdapterWrapper().notifyDataSetChanged();
            getListView().setSelection(getListView().getCount() - 1);
        }
    }

    private void deleteMessage(String messageId) {
        hideKeyboard();
        ServerManager manager = MyWorldServerManager.getInstance();
        // The message leaves the list at once, before the server answers; a POST_DELETE_MESSAGE
        // reply only refreshes the adapter.
        manager.messagesDelete(this, mUser.uid, mSelectedMessage.id);
        mMessages.remove(mSelectedMessage);
        getAdapterWrapper().notifyDataSetChanged();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Sends on a null event (an editor action from the soft keyboard), on the Search or Done
        // actions, or on an Enter key press; returning false leaves other keys and the Enter
        // release to default handling.
        if (event == null || actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            hideKeyboard();
            sendMessage();
            return true;
        }
        return false;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mMsgEditText.getWindowToken(), 0);
        mMsgEditText.clearFocus();
        setKeyboardShown(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Whitespace-only text keeps the button disabled; the state checks avoid redundant
        // setEnabled calls.
        if (s != null && !TextUtils.isEmpty(s.toString().trim())) {
            if (!mSendMsgBtn.isEnabled()) {
                mSendMsgBtn.setEnabled(true);
            }
        } else {
            if (mSendMsgBtn.isEnabled()) {
                mSendMsgBtn.setEnabled(false);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The first two dialog options only show a toast naming the option.
        switch (which) {
            case 0:
                Toast.makeText(getActivity(), "Чёрный список", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(getActivity(), "Удалить переписку", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onCountersRefreshed(CountersInfo oldInfo, CountersInfo newInfo) {
        Activity activity = getActivity();
        // A check starts only when the counters show unread dialogues and an older-page request
        // has finished; its reply goes to the HAS_NEW_MESSAGES branch.
        if (newInfo.dialoguesUnread != 0 && activity != null && mIsDataDowloaded) {
            ServerManager manager = MyWorldServerManager.getInstance();
            String uid = PrefUtils.getUid();
            mHasNewMessagesTask = manager.hasNewMessagesInThread(this, uid, mUser.uid);
        }
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        // Skips the check while a refresh or another check is pending, but always posts the next
        // message so polling continues until onDestroyView removes it.
        if (mRefreshTask == null && mHasNewMessagesTask == null) {
            mClearList = false;
            ServerManager manager = MyWorldServerManager.getInstance();
            mHasNewMessagesTask = manager.hasNewMessagesInThread(this, mCurrentUid, mUser.uid);
        }

        mHandler.sendEmptyMessageDelayed(REFRESH_MSG, REFRESH_PERIOD);
        return true;
    }

    @Override
    public void onMessageClick(Message message, View view) {
        mSelectedMessage = message;
        ListDialogFragment copyDeleteFragment =
                ListDialogFragment.newInstance(0, R.array.message_copy_delete);
        copyDeleteFragment.setOnClickListener(new DialogInterface.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 deletes and item 1 copies the text parts, following the order of entries
                // in R.array.message_copy_delete.
                if (which == 0) {
                    deleteMessage(mSelectedMessage.id);
                } else if (which == 1) {
                    ClipboardManager clipMgr = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipMgr.setText(mSelectedMessage.getTextParts());
                }
            }
        });
        copyDeleteFragment.show(getFragmentManager(), DIALOG_TAG);
    }
    
    private void hideDeleteMessagePopup() {
        if (mPopupDeleteMessage != null && mPopupDeleteMessage.isShowing()) {
            mPopupDeleteMessage.dismiss();
        }
    }

}
