/*
 * Runs a one-to-one chat screen for the user whose id arrives in the "user_id" argument. Two
 * cursor loaders feed it: one reads that person's row for the action-bar header, the other reads
 * that user's messages in time order into a ChatAdapter, which is wrapped in list-appearance
 * animation adapters. A list footer shows an animated "is writing" indicator, driven by local
 * broadcasts. For chats that are not proto-user chats (proto type 1), the fragment binds to
 * CometService while resumed to download history, and asks for older history as the list nears its
 * top. Outgoing text has its smile codes swapped for tags and is split on MESSAGE_SEPARATOR before
 * sending tasks run; picked photos become local messages in Sending state that UploadService then
 * uploads. A SmileKeyboard popup works beside the soft keyboard, and in LANDSCAPE_FULL mode it
 * carries its own send panel, whose text is copied to and from the main panel.
 */
package ru.pelraro.my.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.activity.ChatActivity;
import ru.pelraro.my.activity.PhotoPickerActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.activity.UrlOpenSplashActivity;
import ru.pelraro.my.adapter.ChatAdapter;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.fragment.dialog.PhotoChooserFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.GameMessage;
import ru.pelraro.my.remote.model.Message;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.Phone;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.Smile;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.request.api.DeleteDialogRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.service.comet.CometService;
import ru.pelraro.my.service.comet.ResendMessageTask;
import ru.pelraro.my.service.comet.SendDeferredMessageTask;
import ru.pelraro.my.service.comet.SendMessageTask;
import ru.pelraro.my.service.upload.UploadService;
import ru.pelraro.my.ui.AutoHidingTextView;
import ru.pelraro.my.ui.emoji.SmileGridView;
import ru.pelraro.my.ui.emoji.SmileKeyboard;
import ru.pelraro.my.ui.widget.MWEditText;
import ru.pelraro.my.ui.widget.SendMessagePanel;
import ru.pelraro.my.util.Action;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.ImageUtils;
import ru.pelraro.my.util.OnActionModeListener;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UIUtils;

/**
 * One instance serves as loader callback, click and editor handler, server request listener,
 * scroll listener, dialog listener and smile-keyboard mode listener. Many handlers use mAdapter,
 * mPopup and mSendMessagePanel, so they rely on onViewCreated having run first. Because onCreate
 * retains the instance, fields survive configuration changes while the views are rebuilt.
 */
public class ChatFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, TextView.OnEditorActionListener,
        AsyncRequestListener, AbsListView.OnScrollListener, Response.ErrorListener, AlertDialogFragment.AlertDialogFragmentClickListener,
        SmileKeyboard.OnKeyboardModeChangedListener
{

    /**
     * Log tag passed to every DebugLog call in this class, including those from TypingNotifier.
     */
    protected static final String TAG = "ChatFragment";

    /**
     * Loader to view person from cursor into chat header
     */
    public static final int PERSON_LOADER = 0;

    /**
     * Loader for the chat message history
     */
    public static final int MESSAGE_LOADER = 1;

    /**
     * Bound to mUserId, so the person loader returns at most the row of the chat partner.
     */
    private static final String PERSON_SELECTION = "uid=?";

    /**
     * Milliseconds after an is_writing=true broadcast before the writing indicator is cleared.
     * Each such broadcast posts its own delayed hide and none is cancelled, so the hide that was
     * posted first fires first.
     */
    private static final int TYPING_TO_US_TIMEOUT = 15000;

    /**
     * Minimum gap in milliseconds between two typing-on requests sent by
     * TypingNotifier.notifyTypingOn.
     */
    private static final int OUR_TYPING_TIMEOUT = 5000;

    /**
     * Columns for the person loader. createUser reads names, flags, last visit, small avatar and
     * phone. The qualified uid column is aliased back to the plain name "uid".
     */
    private static final String[] PERSON_PROJECTION = new String[] {
            "person.uid AS uid",
            "full_name",
            "first_name",
            "is_male",
            "is_online",
            "last_visit",
            "avatar_small",
            "proto_user_type",
            "phone"
    };

    /**
     * Columns for the message loader. markMessagesRead reads state, is_incoming, id and _id.
     * getFirstMessageId reads the _id alias, and onScroll reads the server "id" of the first row.
     */
    private static final String[] MESSAGE_PROJECTION = new String[] {
            "message._id AS _id",
            "id",
            "text",
            "time",
            "is_incoming",
            "state",
            "user_id",
            "game_id",
            "game_title",
            "game_url",
            "game_icon"
    };

    /**
     * Java turns "\b" into the backspace character, not the regex word boundary "\\b".
     * prepareMessage's String.split therefore treats it as a literal character, and each piece
     * between two of them is sent as a separate message.
     */
    public static final String MESSAGE_SEPARATOR = "\b";

    /**
     * Argument key for an int. isProtoUserChat treats only the value 1 as a proto-user chat, and a
     * missing key reads as 0.
     */
    public static final String PROTO_USER_TYPE = "proto_user";

    /**
     * Argument key for the Phone parcelable list that createUser loads into mProtoPhones for
     * proto-user chats.
     */
    public static final String EXTRA_PHONES = "phones";

    /**
     * Argument key: when true, sendMessage always shows the phone chooser, even if the person row
     * already holds a phone.
     */
    public static final String PROTO_USER_ASK_PHONE = "ask_phone";

    /**
     * Message loader selection; all messages are filtered by the partner's user_id.
     */
    private static final String MESSAGE_SELECTION = "user_id=?";

    /**
     * Dialog ids for AlertDialogFragment and PhotoChooserFragment. onDialogButtonClick uses them
     * to tell apart the phone chooser, chat delete, message delete and photo source dialogs.
     */
    private static final int DIALOG_PHONE_CHOOSER = 1;

    private static final int DIALOG_CHAT_DELETE_CONFIRM = 2;

    private static final int DIALOG_MESSAGE_DELETE_CONFIRM = 3;

    private static final int DIALOG_ADD_PICTURE = 4;

    /**
     * Set once the HISTORY_DOWNLOADED broadcast for this user arrives. onCreateView uses it to
     * choose between preloader and content, and onLoadFinished lets it hide the preloader even
     * when there are no messages.
     */
    private boolean mHistoryDownloaded;

    /**
     * Phones offered in the proto-user invite chooser. The chosen item index maps straight back
     * into this list in onDialogButtonClick.
     */
    private List<Phone> mProtoPhones = new ArrayList<Phone>();

    /**
     * First visible list index from onScroll. onPause stores it plus one in mSavedPosition, so the
     * initial -1 becomes position 0.
     */
    private int mFirstVisiblePosition = -1;

    private int mProtoUserType;

    private static final String DIALOG_SELECTION = "uid=?";

    /**
     * Root of the fragment layout, stored in onViewCreated as the anchor for showing the smile
     * popup.
     */
    private View mRootView;

    private String mUserId;

    /**
     * Last scroll state seen by onScrollStateChanged, kept so repeated reports of the same state
     * are ignored.
     */
    private int mScrollState;

    private static final int NEAR_END_COUNT = 5;

    /**
     * onScroll requests older history once the first visible index is at or below this value and
     * the list has at least this many items.
     */
    private static final int LOAD_HISTORY_POSITION = 4;

    /**
     * Created in onViewCreated; throttles the typing-status requests sent to the partner.
     */
    protected TypingNotifier mTypingNotifier;

    /**
     * Last visible list index from onScroll. The writing receiver uses it to decide between
     * jumping to the end and scrolling by the footer's height.
     */
    private int mLastVisiblePosition;

    /**
     * Measured height of the writing footer. It is filled lazily on the first typing broadcast,
     * and 0 means not yet measured.
     */
    private int mStatusViewHeight;

    /**
     * Frame animation taken from the footer icon. It is started when the indicator shows and
     * stopped when it hides.
     */
    private AnimationDrawable mStatusDrawable;

    private View mStatusView;

    private TextView mStatusTextView;

    private ImageView mStatusViewIcon;

    /**
     * Recreated by enableMultiChoiceMode on every onViewCreated. The loaders replace its cursor in
     * onLoadFinished.
     */
    private ChatAdapter mAdapter;

    /**
     * Gate for history paging. It starts true so onScroll cannot read the adapter cursor before
     * the first message load. onLoadFinished clears it, and onScroll sets it again when it sends a
     * history request.
     */
    protected boolean mAppendStarted = true;

    private SendMessagePanel mSendMessagePanel;

    /**
     * Message ids selected when the view was destroyed in action mode, replayed into the new
     * adapter by onViewCreated.
     */
    private Set<String> mSelectedIds;

    /**
     * Set in onDestroy so a posted setTimeVisibility call does nothing once the fragment is gone.
     */
    private boolean mIsDestroyed;

    /**
     * List position to restore after the next message load. -1 means none, and onLoadFinished
     * consumes it once.
     */
    private int mSavedPosition = -1;

    /**
     * Current contextual action mode, or null. It is set in onCreateActionMode and cleared in
     * onDestroyActionMode.
     */
    private ActionMode mActionMode;

    /**
     * True when onDestroyView closed an open action mode, telling onViewCreated to restart
     * multi-select with mSelectedIds.
     */
    private boolean mInActionMode;

    /**
     * Chat partner, built from the person cursor or taken from a GET_USERS_INFO response.
     */
    private User mUser;

    private SmileKeyboard mPopup;

    /**
     * Tracks whether the soft keyboard is considered open. The popup and toggle logic use it to
     * decide between showing immediately and waiting.
     */
    private boolean mKeyboardVisible;

    private boolean firstLaunch = true;

    /**
     * True while the partner is reported as writing. A writing=false broadcast or the delayed
     * timeout resets it.
     */
    protected boolean mOpponentTyping;

    private View mPreloaderView;

    /**
     * Prevents starting a second slide-out animation while one is still running. It is reset when
     * the animation ends.
     */
    private boolean mStatusViewAnimationStarted;

    private ErrorHandler mErrorHandler;

    /**
     * Binder from CometService, null until the service connects. History paging skips its request
     * while this is null.
     */
    private CometService.CometBinder mCometBinder;

    private View mContentLayout;

    /**
     * Handles the local USER_WRITE broadcast. Broadcasts for other users are ignored. For this
     * user it shows or hides the writing footer and keeps the footer in view.
     */
    private BroadcastReceiver mWritingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String userId = intent.getStringExtra("user_id");

            if (mUserId.equals(userId)) {
                boolean isWriting = intent.getBooleanExtra("is_writing", false);
                if (isWriting) {
                    mOpponentTyping = true;
                    // Auto-hide in case no is_writing=false broadcast follows within the timeout.
                    mStatusView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mOpponentTyping = false;
                            setStatusItemsVisible(false);
                        }
                    }, TYPING_TO_US_TIMEOUT);
                } else {
                    mOpponentTyping = false;
                }
                if (isWriting) {
                    // The footer is measured here rather than in onViewCreated, where it has not
                    // been laid out yet.
                    if (mStatusViewHeight == 0) {
                        mStatusViewHeight = mStatusView.getMeasuredHeight();
                    }
                    setStatusItemsVisible(true);
                    // If the last visible row is among the last two message rows, the list jumps
                    // to index getCount(), the footer's position. Example: 30 messages and last
                    // visible 28 selects index 30. Otherwise it scrolls down by the footer height,
                    // so reading further up is not disturbed.
                    if (mLastVisiblePosition >= mAdapter.getCount() - 2) {
                        setSelection(mAdapter.getCount());
                    } else {
                        getListView().scrollBy(0, mStatusViewHeight);
                    }
                } else {
                    setStatusItemsVisible(false);
                }
            }
        }
    };

    /**
     * Shows or hides the writing footer. Showing returns early if the footer is already visible,
     * and otherwise makes text, icon and footer visible and starts the icon animation. Hiding
     * stops the animation and slides the footer down 100 pixels over 500 ms. It then sets the
     * footer INVISIBLE, which keeps its space, and 500 ms later sets text and icon GONE.
     */
    private void setStatusItemsVisible(boolean isVisible) {
        if (isVisible) {
            if (mStatusView.getVisibility() == View.VISIBLE) {
                return;
            }
            mStatusTextView.setVisibility(View.VISIBLE);
            mStatusViewIcon.setVisibility(View.VISIBLE);
            mStatusView.setVisibility(View.VISIBLE);
            mStatusDrawable.start();
        } else {
            // A second hide call during the slide would restart the animation, so it returns while
            // the flag is set.
            if (mStatusViewAnimationStarted) {
                return;
            }
            mStatusViewAnimationStarted = true;
            mStatusDrawable.stop();
            Animation slideUp = new TranslateAnimation(0, 0, 0, 100);
            slideUp.setDuration(500);
            mStatusView.startAnimation(slideUp);
            slideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The footer itself only becomes INVISIBLE, which is why the show path tests
                    // its visibility against VISIBLE.
                    mStatusView.setVisibility(View.INVISIBLE);
                    mStatusView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mStatusTextView.setVisibility(View.GONE);
                            mStatusViewIcon.setVisibility(View.GONE);
                        }
                    }, 500);
                    mStatusViewAnimationStarted = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Contextual menu for selected messages. Delete asks for confirmation first, and copy acts
     * immediately.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored so the dialog handler and onDestroyView can finish the mode later.
            mActionMode = mode;
            mode.getMenuInflater().inflate(R.menu.fr_chat_actionmode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu never changes after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // The action mode stays open while this dialog shows. onDialogButtonClick
                    // finishes it for either button.
                    new AlertDialogFragment.Builder()
                            .setId(DIALOG_MESSAGE_DELETE_CONFIRM)
                            .setMessage(R.string.message_chat_confirm_delete)
                            .setPositiveButton(R.string.ok)
                            .setNegativeButton(R.string.cancel)
                            .show(ChatFragment.this);
                    return true;
                case R.id.menu_copy:
                    mAdapter.copySelected();
                    mode.finish();
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaves the adapter's selection mode and clears mActionMode, so a later selection can
            // start a new mode.
            mAdapter.setActionMode(false);
            mActionMode = null;
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
        switch (id) {
            case PERSON_LOADER: {
                return new CursorLoader(getActivity(),
                        MyContract.Person.CONTENT_URI,
                        PERSON_PROJECTION,
                        PERSON_SELECTION,
                        new String[]{mUserId},
                        null);
            }
            case MESSAGE_LOADER: {
                return new CursorLoader(getActivity(),
                        MyContract.Message.CONTENT_URI,
                        MESSAGE_PROJECTION,
                        MESSAGE_SELECTION,
                        new String[]{mUserId},
                        "time,numeric_id");
            }
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Results can arrive after the fragment is detached; views and getString are not usable
        // then.
        if (!isAdded()) {
            return;
        }
        final int id = loader.getId();
        switch (id) {
            case PERSON_LOADER: {
                // A cached person row fills mUser and the header. Without one, the user is fetched
                // from the server, and the GET_USERS_INFO branch of onRequestSuccess finishes the
                // job.
                if (cursor.moveToFirst()) {
                    DebugLog.v(TAG, "PERSON query onLoadFinished count: " + cursor.getCount());
                    createUser(cursor);
                    setUserInfo();
                } else {
                    MyWorldServerManager.getInstance().usersGetInfo(this, MyWorldServerManager.FLAG_PRIVILEGES, mUserId);
                }
                break;
            }
            case MESSAGE_LOADER: {
                DebugLog.v(TAG, "MESSAGE query onLoadFinished count: " + cursor.getCount());
                // Runs on every reload, so each incoming message not yet in Read state is reported
                // when it first appears in the cursor.
                markMessagesRead(cursor);
                // Proto-user chats never download history, so for them the preloader is dropped on
                // the first load even with no rows.
                if (cursor.getCount() > 0 || mHistoryDownloaded || this.isProtoUserChat()) {
                    hidePreloader();
                }
                boolean scrollNeed = false;
                // The oldest message's _id is compared between old and new cursor. A change means
                // rows were added before the old first row, usually older history, and the view
                // must shift to stay on the same message. With no previous cursor the value is -1,
                // so any non-empty first load counts as a change.
                long firstAdapterId = getFirstMessageId(mAdapter.getCursor());
                long firstCursorId = getFirstMessageId(cursor);

                if (firstCursorId != firstAdapterId) {
                    scrollNeed = true;
                }

                // Counts are taken around the cursor swap so the number of new rows is known.
                int oldCount = mAdapter.getCount();
                mAdapter.setMessageCursor(cursor);
                int newCount = mAdapter.getCount();
                DebugLog.v(TAG, "newCount: " + newCount + " oldCount: " + oldCount);

                // A position saved in onPause wins over the shift. Example of the shift: first
                // visible 2, old count 20, new count 35 selects position 17.
                if (mSavedPosition != -1) {
                    DebugLog.v(TAG, "Scrolling to: saved " + mSavedPosition);
                    setSelection(mSavedPosition);
                    mSavedPosition = -1;
                } else if (scrollNeed) {
                    setSelection(getListView().getFirstVisiblePosition() + newCount - oldCount);
                    DebugLog.v(TAG, "Scrolling to: newcount - oldcount " + (newCount - oldCount));
                }
                // Reopens history paging after each message load, including the one caused by the
                // previous history request.
                mAppendStarted = false;

                // Posted so the rows for the new cursor are laid out before their time labels are
                // hidden at once.
                getListView().post(new Runnable() {
                    @Override
                    public void run() {
                        setTimeVisibility(false, true);
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int id = loader.getId();
        switch (id) {
            case PERSON_LOADER: {
                break;
            }
            case MESSAGE_LOADER: {
                break;
            }
        }
    }

    /**
     * Returns the local _id of the first row, or -1 for a null or empty cursor. onLoadFinished
     * compares two such values.
     */
    private long getFirstMessageId(Cursor cursor) {
        if (cursor != null && cursor.moveToFirst()) {
            int idColumn = cursor.getColumnIndexOrThrow("_id");
            return cursor.getLong(idColumn);
        }
        return -1;
    }

    /**
     * Collects server and local ids of incoming rows whose state is not Read. The two lists stay
     * in the same order, and messageSetRead is called in chunks of at most 50. Example: 120 unread
     * rows give three requests, covering sublists 0–50, 50–100 and 100–120.
     */
    private void markMessagesRead(Cursor cursor) {
        ArrayList<String> serverIds = new ArrayList<String>();
        ArrayList<Long> localIds = new ArrayList<Long>();

        if (cursor.moveToFirst()) {
            do {
                int stateIndex = cursor.getColumnIndexOrThrow("state");
                int isIncomingIndex = cursor.getColumnIndexOrThrow("is_incoming");
                int serverIdIndex = cursor.getColumnIndexOrThrow("id");
                int localIdIndex = cursor.getColumnIndexOrThrow("_id");

                int state = cursor.getInt(stateIndex);
                boolean isIncoming = cursor.getInt(isIncomingIndex) == 1;
                if (isIncoming && state != Message.State.Read.ordinal()) {
                    serverIds.add(cursor.getString(serverIdIndex));
                    localIds.add(cursor.getLong(localIdIndex));
                }
            } while (cursor.moveToNext());
            if (serverIds.size() > 0) {
                int step = 50;
                for (int i = 0; i < serverIds.size(); i += step) {
                    int minIndex = Math.min(i + step, serverIds.size());
                    String serverIdsJoined = TextUtils.join(",", serverIds.subList(i, minIndex));
                    String localIdsJoined = TextUtils.join(",", localIds.subList(i, minIndex));
                    MyWorldServerManager.getInstance().messageSetRead(this, this.mUserId, serverIdsJoined, localIdsJoined);
                }
            }

        }

    }

    /**
     * Builds mUser as a Person from the current person-cursor row, so the caller must have moved
     * the cursor to a row. The phone is set only for a non-empty string. Proto-user chats also
     * replace mProtoPhones from the fragment arguments.
     */
    public void createUser(Cursor cursor) {
        mUser = new Person();
        mUser.uid = mUserId;
        mUser.fullName = cursor.getString(cursor.getColumnIndexOrThrow("full_name"));
        mUser.firstName = cursor.getString(cursor.getColumnIndexOrThrow("first_name"));
        mUser.isOnline = cursor.getInt(cursor
                .getColumnIndexOrThrow("is_online")) != 0;
        mUser.isMale = cursor.getInt(cursor
                .getColumnIndexOrThrow("is_male")) != 0;
        mUser.lastVisit = cursor.getLong(cursor
                .getColumnIndexOrThrow("last_visit"));
        mUser.setAvatar(cursor.getString(cursor
                .getColumnIndexOrThrow("avatar_small")), User.AVATAR_SMALL);

        if (this.isProtoUserChat()) {
            mProtoPhones = getArguments().getParcelableArrayList(ChatFragment.EXTRA_PHONES);
        }

        String phoneString = cursor.getString(cursor
                .getColumnIndexOrThrow("phone"));
        if (!TextUtils.isEmpty(phoneString)) {
            mUser.phone = new Phone(phoneString);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mUserId = args.getString("user_id");
        mProtoUserType = args.getInt(ChatFragment.PROTO_USER_TYPE, 0);
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        mIsDestroyed = true;
        super.onDestroy();
    }

    /**
     * Writes the partner into the activity's custom header: the full name, and either "online",
     * the formatted last visit, or empty text when last_visit is 0. The status line is made a
     * selected single-line marquee so long text scrolls. It also hands mUser to the adapter and
     * builds the writing-indicator text from the first name.
     */
    private void setUserInfo() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        TextView headerTitle = (TextView) activity.findViewById(R.id.header_user_name);
        TextView headerStatus = (TextView) activity.findViewById(R.id.header_status);
        headerTitle.setText(mUser.fullName);
        if (mUser.isOnline) {
            headerStatus.setText(getString(R.string.online));
        } else {
            if (mUser.lastVisit != 0) {
                String lastVisitStr = DateUtil.formatLastVisitDate(this.mUser.lastVisit, this.mUser.isMale ? true : false);
                headerStatus.setText(lastVisitStr);
            } else {
                headerStatus.setText("");
            }
        }
        headerStatus.setSelected(true);
        headerStatus.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        headerStatus.setSingleLine(true);
        mAdapter.setUser(mUser);
        mStatusTextView.setText(getString(R.string.chat_user_writing, mUser.firstName));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fr_chat, container, false);
        mPreloaderView = result.findViewById(R.id.progress_bar);
        mContentLayout = result.findViewById(R.id.content_layout);
        mPreloaderView.setVisibility(mHistoryDownloaded ? View.GONE : View.VISIBLE);
        mContentLayout.setVisibility(mHistoryDownloaded ? View.VISIBLE : View.GONE);

        getActivity().getActionBar().setDisplayShowCustomEnabled(true);
        View customActionBarView = inflater.inflate(R.layout.header_chat, null);
        customActionBarView.setOnClickListener(mHeaderClickListener);
        getActivity().getActionBar().setCustomView(customActionBarView);
        getActivity().getActionBar().setDisplayShowTitleEnabled(false);

        return result;
    }

    private View.OnClickListener mHeaderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openUserProfile();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        clearUnreadCount();
        MyWorldServerManager.getInstance().getTeledUserInfo(this, mUserId);
    }

    @Override
    public void onResume() {
        super.onResume();
        getListView().setOnScrollListener(this);
        if (!isProtoUserChat()) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    mWritingBroadcastReceiver, new IntentFilter("ru.pelraro.my.USER_WRITE"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    mHistoryDownloadedReceiver, new IntentFilter("ru.pelraro.my.HISTORY_DOWNLOADED"));
            Intent intent = new Intent(getActivity().getApplicationContext(), CometService.class);
            getActivity().bindService(intent, mCometServiceConnection, 0);
        }
        hideKeyboard();
    }

    @Override
    public void onPause() {
        hideKeyboard();
        if (!isProtoUserChat()) {
            getActivity().unbindService(mCometServiceConnection);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mWritingBroadcastReceiver);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHistoryDownloadedReceiver);
        }
        mSavedPosition = mFirstVisiblePosition + 1;
        super.onPause();
    }

    /**
     * On connection the service is told which dialog is open and asked for this user's history.
     * Disconnection does nothing, so mCometBinder keeps the old binder.
     */
    private ServiceConnection mCometServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCometBinder = (CometService.CometBinder) service;
            mCometBinder.setOpenedDialogUserId(mUserId);
            mCometBinder.downloadHistory(mUserId);
        }
    };

    /**
     * Handles the local HISTORY_DOWNLOADED broadcast for this user. It sets mHistoryDownloaded so
     * later loads may hide the preloader. It hides the preloader at once only when the
     * "data_downloaded" extra is present and false, because the default is true.
     */
    private BroadcastReceiver mHistoryDownloadedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String userId = intent.getStringExtra("user_id");
            if (mUserId.equals(userId)) {
                mHistoryDownloaded = true;
                boolean dataMissing = intent.getBooleanExtra("data_downloaded", true);
                if (!dataMissing) {
                    hidePreloader();
                }
            }
        }
    };

    @Override
    public void onStop() {
        clearUnreadCount();
        super.onStop();
    }

    /**
     * Sets unread_count to 0 on the dialog row whose uid is mUserId, using the application's
     * content resolver.
     */
    public void clearUnreadCount() {
        ContentResolver cr = MyWorldApp.getInstance().getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("unread_count", 0);
        cr.update(MyContract.Dialog.CONTENT_URI, cv, DIALOG_SELECTION,
                new String[]{mUserId});
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fr_chat, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_select_mode:
                mAdapter.startMultiSelect();
                return true;
            case R.id.menu_open_profile:
                openUserProfile();
                return true;
            case R.id.menu_delete_chat:
                new AlertDialogFragment.Builder()
                        .setId(DIALOG_CHAT_DELETE_CONFIRM)
                        .setMessage(R.string.message_chatlist_confirm_delete)
                        .setPositiveButton(R.string.ok)
                        .setNegativeButton(R.string.cancel)
                        .show(ChatFragment.this);

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the soft keyboard and also dismisses the smile popup, leaving mKeyboardVisible false.
     */
    private void hideKeyboard() {
        mSendMessagePanel.hideKeyboard();
        mKeyboardVisible = false;
        mPopup.dismiss();
    }

    /**
     * Opens the soft keyboard. The smile popup appears only if the panel's smile toggle is on and
     * the popup is not already showing.
     */
    private void showKeyboard() {
        mKeyboardVisible = true;
        mSendMessagePanel.showKeyboard();
        if (mSendMessagePanel.showSmiles() && !mPopup.isShowing()) {
            mPopup.showAtBottom(mRootView);
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        mRootView = view;
        final ListView list = getListView();

        enableMultiChoiceMode();

        // Replays the selection saved when the previous view was destroyed during action mode.
        if (mInActionMode) {
            mInActionMode = false;
            mAdapter.startMultiSelect(mSelectedIds.toArray(new String[mSelectedIds.size()]));
        }

        mAdapter.setOnRetryClickListener(mOnRetryListener);
        mAdapter.setOnMessageClickListener(mMessageClickListener);

        mStatusView = View.inflate(getActivity(), R.layout.footer_chat, null);
        mStatusTextView = (TextView) mStatusView.findViewById(R.id.message_status_text);
        list.addFooterView(mStatusView);

        // mAdapter is wrapped first for fade-in, then for swing-from-bottom; the outer wrapper
        // needs the list to animate.
        AlphaInAnimationAdapter aiAdapter = new AlphaInAnimationAdapter(mAdapter);
        SwingBottomInAnimationAdapter siAdapter = new SwingBottomInAnimationAdapter(aiAdapter);
        siAdapter.setAbsListView(list);
        setListAdapter(siAdapter);

        mStatusViewIcon = ((ImageView) mStatusView.findViewById(R.id.message_status_icon));
        mStatusDrawable = (AnimationDrawable) mStatusViewIcon.getDrawable();

        mTypingNotifier = new TypingNotifier();

        mSendMessagePanel = (SendMessagePanel) view.findViewById(R.id.send_layout);

        // initLoader reconnects to loaders that already exist after re-creation and only creates
        // them when missing.
        getLoaderManager().initLoader(MESSAGE_LOADER, getArguments(), this);
        getLoaderManager().initLoader(PERSON_LOADER, getArguments(), this);

        mPopup = new SmileKeyboard(getActivity());
        setupSendPanel(view, mSendMessagePanel);
        mPopup.setSizeForSoftKeyboard(view, this);

        // A tap on a field that already has focus fires no focus change, so the click listener
        // also calls popupKeyboard.
        mSendMessagePanel.getMsgEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final boolean hasFocus = v.hasFocus();
                popupKeyboard(view, hasFocus);
            }
        });

        mSendMessagePanel.getMsgEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                popupKeyboard(view, hasFocus);
            }
        });

    }

    /**
     * Does nothing when focus is lost. On focus it records the keyboard as open and, if the smile
     * toggle is on and the popup is closed, shows the popup. In LANDSCAPE_FULL the current text is
     * first copied into the popup's own panel.
     */
    private void popupKeyboard(final View view, final boolean hasFocus) {
        if (hasFocus) {
            mKeyboardVisible = true;
            if (mSendMessagePanel.showSmiles()) {
                if (!mPopup.isShowing()) {
                    if (mPopup.getKeyboardMode() == SmileKeyboard.KeyboardMode.LANDSCAPE_FULL) {
                        copySendPanel(mSendMessagePanel, mPopup.getSendMessagePanel());
                    }
                    mPopup.showAtBottom(view);

                }
            }
        }
    }

    /**
     * Creates the ChatAdapter with selection callbacks. Enabling starts one action mode, and
     * repeats are ignored while one exists. The title shows the selected count, or is blank for
     * zero. Multi-delete sends a server delete and removes the local row by server id for each
     * message.
     */
    private void enableMultiChoiceMode() {
        mAdapter = new ChatAdapter(getActivity(), new OnActionModeListener<ru.pelraro.my.remote.model.Message>() {
            @Override
            public void onActionModeEnabled(boolean enabled) {
                if (enabled) {
                    if (mActionMode != null) {
                        return;
                    }
                    mActionMode = getActivity().startActionMode(
                            mActionModeCallback);
                    if (mActionMode != null) {
                        mActionMode.setTitle("");
                    }
                } else if (mActionMode != null) {
                    mActionMode.finish();
                }
            }

            @Override
            public void onSelectedCountChanged(int selectedCount) {
                if (mActionMode != null) {
                    if (selectedCount == 0) {
                        mActionMode.setTitle("");
                    } else {
                        mActionMode.setTitle(getString(
                                R.string.title_selected_count,
                                selectedCount));
                    }
                }
            }

            @Override
            public void onDeleteMultiple(List<ru.pelraro.my.remote.model.Message> selected) {
                for (ru.pelraro.my.remote.model.Message m : selected) {
                    MyWorldServerManager.getInstance().messagesDelete(ChatFragment.this,
                            m.userId, m.id);
                    MyWorldApp.getInstance().getContentResolver().delete(
                            MyContract.Message.CONTENT_URI, "id=?",
                            new String[]{m.id});
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        mInActionMode = mActionMode != null;
        if (mInActionMode) {
            mActionMode.finish();
            mSelectedIds = mAdapter.getSelectedMessages();
        }
        super.onDestroyView();
    }

    /**
     * Copies text, cursor position and smile-toggle state from one panel to another. A null source
     * leaves the target unchanged.
     */
    private void copySendPanel(SendMessagePanel from, SendMessagePanel to) {
        if (from != null) {
            to.getMsgEditText().setText(from.getMessage());
            to.getMsgEditText().setSelection(from.getMsgEditText().getSelectionStart());
            to.getShowSmileKeyboardView().setChecked(from.getShowSmileKeyboardView().isChecked());
        }
    }

    /**
     * Wires a send panel. It is used for the main panel in onViewCreated and for the popup's own
     * panel in LANDSCAPE_FULL. Each call creates a separate TextWatcher with its own state. The
     * watcher reports typing and switches between send and photo buttons. It removes a whole smile
     * code when one character inside it is deleted, and puts image spans over every smile code
     * found.
     */
    private void setupSendPanel(final View root, final SendMessagePanel sendLayout) {

        sendLayout.getMsgEditText().setOnEditorActionListener(this);

        final TextWatcher textWatcher = new TextWatcher() {

            // Set by beforeTextChanged when the pending deletion falls inside a smile code, whose
            // range is stored in spanStart and spanEnd.
            private boolean deleting;

            private int spanStart;

            private int spanEnd;

            // Re-entrancy guard. afterTextChanged edits the Editable, which calls the watcher
            // again, and those nested calls must be skipped.
            private boolean isFormatting;

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Text grew (count > before), for example one typed character gives before 0 and
                // count 1, so a throttled typing-on is sent. Proto-user chats send no typing
                // status.
                if (count > before && !isProtoUserChat()) {
                    mTypingNotifier.notifyTypingOn();
                }
                // Whitespace-only text counts as empty and shows the photo button instead of the
                // send button.
                if (s != null && !TextUtils.isEmpty(s.toString().trim())) {
                    sendLayout.getSendMsgBtn().setVisibility(View.VISIBLE);
                    sendLayout.getPhotoAddButton().setVisibility(View.GONE);
                } else {
                    sendLayout.getSendMsgBtn().setVisibility(View.GONE);
                    sendLayout.getPhotoAddButton().setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                if (isFormatting) {
                    return;
                }
                // Only a one-character deletion in text longer than one character is checked. If
                // the deleted index lies in a smile match [start, end), the whole code is marked
                // for removal. Example: a code at 5..9 and backspace at index 8 sets deleting with
                // spanStart 5 and spanEnd 9.
                if (s.length() > 1 && count == 1 && after == 0) {
                    Matcher matcher = Smile.SMILE_TAG_PATTERN.matcher(s);
                    while (matcher.find()) {
                        spanStart = matcher.start();
                        spanEnd = matcher.end();
                        if (start < spanEnd && start >= spanStart) {
                            deleting = true;
                            return;
                        }
                    }
                }
                deleting = false;
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (isFormatting) {
                    return;
                }
                isFormatting = true;
                // One character of the code is already gone, so the rest occupies spanStart to
                // spanEnd-1. Continuing the example, indices 5..8 (three characters) lose their
                // image spans and are then cut out.
                if (deleting && spanEnd <= s.length()) {
                    ImageSpan[] iss = s.getSpans(spanStart, spanEnd - 1, ImageSpan.class);
                    for (ImageSpan span : iss) {
                        s.removeSpan(span);
                    }
                    s.replace(spanStart, spanEnd - 1, "");
                }
                String msg = s.toString();
                boolean foundMatch;
                // Scans left to right. At each index every smile code is tried in the order
                // MSMILE_MAP yields them, and the first one that matches is taken. An existing
                // image span there is kept; otherwise a new one is attached. Either way the scan
                // jumps past the code. Without a match it moves one character.
                for (int i = 0; i < msg.length(); ) {
                    foundMatch = false;
                    for (Smile smile : Smile.MSMILE_MAP.values()) {
                        final int end = i + smile.code.length();
                        if (end <= msg.length() && smile.code.equals(msg.substring(i, end))) {

                            ImageSpan[] imageSpans = sendLayout.getMsgEditText().getText().getSpans(i, end, ImageSpan.class);
                            if (imageSpans != null && imageSpans.length != 0) {
                                foundMatch = true;
                                i = end;
                                break;
                            }
                            // Exclusive-exclusive, so text typed right at either edge of the code
                            // is not drawn as part of the image.
                            final ImageSpan imageSpan = new ImageSpan(getActivity(), smile.iconId, ImageSpan.ALIGN_BOTTOM);
                            sendLayout.getMsgEditText().getText().setSpan(imageSpan, i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            foundMatch = true;
                            i = end;
                            break;
                        }
                    }
                    if (!foundMatch) {
                        i++;
                    }
                }
                isFormatting = false;
            }
        };

        sendLayout.getMsgEditText().addTextChangedListener(textWatcher);
        if (isProtoUserChat()) {
            sendLayout.getPhotoAddButton().setVisibility(View.GONE);
        }

        // The send button starts hidden; the watcher shows it once there is non-blank text.
        sendLayout.getSendMsgBtn().setVisibility(View.GONE);

        sendLayout.getSendMsgBtn().setOnClickListener(this);
        sendLayout.getPhotoAddButton().setOnClickListener(this);

        // Smile toggle. When turned on with the keyboard closed, the popup appears now in
        // LANDSCAPE_FULL, after copying the text, and otherwise it is deferred with
        // showAtBottomPending until the keyboard opens. With the keyboard open it shows at once.
        // When turned off it dismisses an open popup, copying text back first in LANDSCAPE_FULL.
        // In all cases the keyboard is then opened if it was considered closed.
        sendLayout.getShowSmileKeyboardView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                boolean checked = ((ToggleButton) view).isChecked();

                final boolean notOpenedView = !mKeyboardVisible;

                if (checked) {
                    if (notOpenedView) {
                        if (mPopup.getKeyboardMode() == SmileKeyboard.KeyboardMode.LANDSCAPE_FULL) {
                            copySendPanel(mSendMessagePanel, mPopup.getSendMessagePanel());
                            mPopup.showAtBottom(root);
                        } else {
                            mPopup.showAtBottomPending(root);
                        }
                    } else {
                        if (mPopup.getKeyboardMode() == SmileKeyboard.KeyboardMode.LANDSCAPE_FULL) {
                            copySendPanel(mSendMessagePanel, mPopup.getSendMessagePanel());
                        }
                        mPopup.showAtBottom(root);
                    }
                }

                if (!checked) {
                    if (mPopup.isKeyBoardOpen()) {
                        if (mPopup.getKeyboardMode() == SmileKeyboard.KeyboardMode.LANDSCAPE_FULL) {
                            copySendPanel(mPopup.getSendMessagePanel(), mSendMessagePanel);
                        }
                        mPopup.dismiss();
                    }
                }

                if (!mKeyboardVisible) {
                    showKeyboard();
                }
            }
        });

        // Back pressed while the keyboard is up. It stops the typing status, brings the popup
        // panel's text back in LANDSCAPE_FULL, dismisses the popup, and marks the keyboard closed.
        sendLayout.getMsgEditText().setOnEditTextImeBackListener(new MWEditText.EditTextImeBackListener() {

            @Override
            public void onImeBack(MWEditText ctrl, String text) {
                if (!isProtoUserChat()) {
                    mTypingNotifier.notifyTypingOff();
                }
                if (mPopup.getKeyboardMode() == SmileKeyboard.KeyboardMode.LANDSCAPE_FULL) {
                    if (mPopup.isKeyBoardOpen()) {
                        copySendPanel(mPopup.getSendMessagePanel(), mSendMessagePanel);
                    }
                }
                if (mPopup.isKeyBoardOpen()) {
                    mKeyboardVisible = false;
                    mPopup.dismiss();
                }
                mKeyboardVisible = false;
            }

        });

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mErrorHandler.handleError(error);
    }

    @Override
    public void onKeyboardShown(int height) {

    }

    @Override
    public void onKeyboardModeChanged(SmileKeyboard.KeyboardMode mode) {
        switch (mode) {
            case PORTRAIT:
            case LANDSCAPE_SMALL: {
                mPopup.setOnSoftKeyboardOpenCloseListener(new SmileKeyboard.OnSoftKeyboardOpenCloseListener() {
                    @Override
                    public void onKeyboardOpen(int keyBoardHeight) {
                        // The popup follows the keyboard only while the smile toggle is on and it
                        // is not already open.
                        if (mKeyboardVisible && mSendMessagePanel.showSmiles() && !mPopup.isShowing()) {
                            mPopup.showAtBottom(mRootView);
                        }
                    }

                    @Override
                    public void onKeyboardClose() {
                        if (mPopup.isShowing()) {
                            mPopup.dismiss();
                        }
                    }
                });

                mPopup.setOnSmileClickedListener(new SmileGridView.OnSmileClickedListener() {
                    @Override
                    public void onClicked(String code) {
                        mSendMessagePanel.getMsgEditText().append(code);
                    }
                });

                mPopup.setOnBackspaceClickedListener(new SmileKeyboard.OnBackspaceClickedListener() {
                    @Override
                    public void onClicked(View backspaceView) {
                        // A synthetic soft-keyboard DEL key event goes through the same path as a
                        // real backspace. The TextWatcher then sees a one-character deletion and
                        // can remove a whole smile code.
                        final KeyEvent backspaceKeyEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                        mSendMessagePanel.getMsgEditText().dispatchKeyEvent(backspaceKeyEvent);
                    }
                });

                mPopup.getSendMessagePanel().setVisibility(View.GONE);

                break;
            }
            case LANDSCAPE_FULL: {
                mPopup.setOnSoftKeyboardOpenCloseListener(new SmileKeyboard.OnSoftKeyboardOpenCloseListener() {
                    @Override
                    public void onKeyboardOpen(int keyBoardHeight) {
                        if (mKeyboardVisible) {
                            // In full-screen landscape the popup is shown whenever the keyboard
                            // opens, without checking the smile toggle.
                            mPopup.showAtBottom(mRootView);
                        }
                    }

                    @Override
                    public void onKeyboardClose() {
                        if (mPopup.isShowing()) {
                            copySendPanel(mPopup.getSendMessagePanel(), mSendMessagePanel);
                            mPopup.dismiss();
                        }
                    }
                });

                setupSendPanel(mRootView, mPopup.getSendMessagePanel());

                mPopup.setOnSmileClickedListener(new SmileGridView.OnSmileClickedListener() {
                    @Override
                    public void onClicked(String code) {
                        mPopup.getSendMessagePanel().getMsgEditText().append(code);
                    }
                });

                mPopup.setOnBackspaceClickedListener(new SmileKeyboard.OnBackspaceClickedListener() {
                    @Override
                    public void onClicked(View backspaceView) {
                        final KeyEvent backspaceKeyEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                        mPopup.getSendMessagePanel().getMsgEditText().dispatchKeyEvent(backspaceKeyEvent);
                    }
                });

                break;
            }
        }
    }

    /**
     * Offers camera, device photos and My World photos. onDialogButtonClick maps the chosen index
     * through CHOOSER_CHOICES.values(), so it relies on the list order matching the enum order.
     */
    private void addPhoto() {
        final PhotoChooserFragment.Builder builder = new PhotoChooserFragment.Builder();
        builder.setId(DIALOG_ADD_PICTURE);
        builder.addCameraOption().addPhonePhotoOption();
        builder.addMyWorldPhotoOption();
        builder.setTitle(getString(R.string.send_photo)).show(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.send_msg_btn: {
                sendMessage();
                break;
            }
            case R.id.add_photo: {
                if (requestPermissions(101,
                                       R.string.error_all_permissions,
                                       Manifest.permission.CAMERA,
                                       Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                       Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    addPhoto();
                }
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getContext(), R.string.error_all_permissions, Toast.LENGTH_SHORT)
                         .show();
                    return;
                }
            }
        }
    }

    @Override
    protected void onRequestedPermissionsGranted(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestedPermissionsGranted(requestCode, permissions, grantResults);
        if(requestCode == 101){
            addPhoto();
        }
    }

    private boolean isProtoUserChat() {
        return this.mProtoUserType == 1;
    }

    /**
     * Lists each proto phone in human format, followed by the invite text. The chosen index is
     * sent on in onDialogButtonClick.
     */
    private void showContactsChooser() {
        String inviteSms = " " + getString(R.string.chat_invite_sms);
        List<String> entryList = new ArrayList<String>();
        for (Phone phone : this.mProtoPhones) {
            entryList.add(phone.getHumanFormat() + inviteSms);
        }
        new AlertDialogFragment.Builder()
                .setId(DIALOG_PHONE_CHOOSER)
                .setTitle(R.string.chat_user_invite)
                .setItems(entryList.toArray(new String[entryList.size()]))
                .show(this);
    }

    @Override
    public void onDialogButtonClick(int id, int which) {
        switch (id) {
            case DIALOG_PHONE_CHOOSER: {
                sendMessageToPhone(this.mProtoPhones.get(which).getServerFormat());
                break;
            }
            case DIALOG_CHAT_DELETE_CONFIRM: {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    VolleySingleton.getRequestQueue().add(new DeleteDialogRequest(
                            mUserId, ChatFragment.this) {
                        @Override
                        protected void deliverResponse(Void response, boolean cachedResponse) {
                            super.deliverResponse(response, cachedResponse);
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    });
                }
                break;
            }
            case DIALOG_MESSAGE_DELETE_CONFIRM: {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mAdapter.deleteSelected();
                }
                mActionMode.finish();
                break;
            }
            case DIALOG_ADD_PICTURE: {
                final PhotoChooserFragment.CHOOSER_CHOICES[] choices = PhotoChooserFragment.CHOOSER_CHOICES.values();
                switch (choices[which]) {
                    case CAMERA: {
                        PhotoChooserFragment.ChooserAction.makePicture(this, 248, false);
                        break;
                    }
                    case SELECT_FROM_PHONE: {
                        PhotoChooserFragment.ChooserAction.pickFromCard(this, 244);
                        break;
                    }
                    case SELECT_FROM_MY_WORLD: {
                        PhotoChooserFragment.ChooserAction.pickFromGallery(this, PrefUtils.getUserInfo(),
                                                                           "ru.pelraro.my.pick_photos",
                                                                           245);
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            DebugLog.e(TAG, "Image chooser result: " + data.toString());
            ArrayList<PhotoInfo> dataList = new ArrayList<PhotoInfo>();
            long[] photoIds;
            PhotoInfo photoInfo;
            switch (requestCode) {
                // camera photo
                case 248: {
                    photoInfo = new PhotoInfo();
                    photoInfo.isLocal = true;
                    photoInfo.isSelected = true;
                    // The captured image's content URI gives both the url and, through its last
                    // path segment, the pid.
                    photoInfo.url = data.getData().toString();
                    photoInfo.pid = data.getData().getLastPathSegment();
                    dataList.add(photoInfo);
                    break;
                }
                // photos picked from My World
                case 245: {
                    // My World photos come as a ready PhotoInfo list, with isLocal as delivered.
                    dataList = data.getExtras().getParcelableArrayList("photos_list");
                    break;
                }
                // photos picked from the device
                case 244: {
                    // Device picks arrive as MediaStore ids; each is turned into an image content
                    // URI and marked local.
                    photoIds = data.getExtras().getLongArray("selected_image_ids");
                    for (int i = 0; i < photoIds.length; i++) {
                        photoInfo = new PhotoInfo();
                        photoInfo.isLocal = true;
                        photoInfo.isSelected = true;
                        photoInfo.pid = Long.toString(photoIds[i]);
                        photoInfo.url = ContentUris.withAppendedId(PhotoPickerActivity.MEDIA_STORE_IMAGES,
                                                                   photoIds[i]).toString();
                        dataList.add(photoInfo);
                    }
                    break;
                }
            }

            if (dataList.isEmpty()) {
                return;
            }
            for (PhotoInfo item : dataList) {
                ContentValues messageValues = new ContentValues();
                messageValues.put("user_id", mUserId);
                messageValues.put("text", getPhotoTag(item));
                messageValues.put("time", System.currentTimeMillis());
                messageValues.put("state", Message.State.Sending.ordinal());
                messageValues.put("is_incoming", 0);
                Uri insertedUri = getActivity().getContentResolver().insert(MyContract.Message.CONTENT_URI,
                                                                            messageValues);
                // The inserted row id links each photo to its message row; startPhotoUploading
                // parses it back into a long.
                item.threadId = Long.toString(ContentUris.parseId(insertedUri));
            }
            startPhotoUploading(mUserId, dataList);
        } else {
            DebugLog.e(TAG, "onActivityResult error: " + data);
        }
    }

    /**
     * Converts each threadId back into the message row id and passes photos and ids, in the same
     * order, to UploadService. A threadId that is not a decimal long throws NumberFormatException.
     */
    public void startPhotoUploading(String uid, ArrayList<PhotoInfo> photosList) {
        long[] messageIds = new long[photosList.size()];
        for (int i = 0; i < photosList.size(); i++) {
            messageIds[i] = Long.parseLong(photosList.get(i).threadId);
        }
        UploadService.startChatPhotoTask(getActivity(), uid, photosList, messageIds);
    }

    /**
     * Builds the <foto> message text. Local photos use the generated thumbnail for both image_url
     * and image_url_hires. Remote ones use their url and ImageUtils' chosen hi-res url. The retry
     * handler reads groups 1–3 of ChatActivity.REGEX_PHOTO_MESSAGE as url, hi-res url and pid.
     */
    private String getPhotoTag(PhotoInfo photoInfo) {
        String image_url = "";
        String image_url_hires = "";
        if (photoInfo.isLocal) {
            image_url = ImageUtils.getThumbById(photoInfo, getActivity());
            image_url_hires = image_url;
        } else {
            image_url = photoInfo.url;
            image_url_hires = ImageUtils.choosePhotoUrl(photoInfo);
        }
        String aTag = "<foto image_url=\"" + image_url +
                "\" image_url_hires=\"" + image_url_hires +
                "\" pid=\"" + photoInfo.pid +
                "\" />";
        return aTag;
    }

    /**
     * Proto-user chats send by SMS-style deferred tasks, to the known phone when the person row
     * has one and the arguments do not ask for a choice. Otherwise they show the chooser, which
     * sends once a phone is picked. Normal chats send directly.
     */
    private void sendMessage() {
        if (isProtoUserChat()) {
            // if we know the phone number of proto user
            if (this.mUser.phone != null && !getArguments().getBoolean(PROTO_USER_ASK_PHONE, false)) {
                sendMessageToPhone(this.mUser.phone.getServerFormat());
            } else {
                showContactsChooser();
            }
        } else {
            sendMessageDirectly();
        }
    }

    /**
     * One deferred task per non-blank piece of the prepared text, all for the same phone, then the
     * input is cleared.
     */
    private void sendMessageToPhone(String forPhone) {
        for (String message : prepareMessage()) {
            if (message.trim().length() > 0) {
                new SendDeferredMessageTask(this, message, this.mUserId, forPhone).executeParallel();
            }
        }
        clearEditAfterSend();
    }

    /**
     * One task per non-blank piece. Resetting lastNotified lets the next keystroke send typing-on
     * at once, and typing-off is sent after each piece.
     */
    private void sendMessageDirectly() {
        for (String message : prepareMessage()) {
            if (message.trim().length() > 0) {
                DebugLog.d(TAG, "Send message: " + message);
                new SendMessageTask(this, message, this.mUserId).executeParallel();
                mTypingNotifier.clearLastNotified();
                mTypingNotifier.notifyTypingOff();
            }
        }
        clearEditAfterSend();
    }

    /**
     * Clears the popup panel only in LANDSCAPE_FULL with the keyboard open, where it holds the
     * text. The main panel is always cleared. In landscape the keyboard and popup are also closed.
     */
    private void clearEditAfterSend() {
        if (mPopup.getKeyboardMode() == SmileKeyboard.KeyboardMode.LANDSCAPE_FULL &&
                mPopup.isKeyBoardOpen()) {
            mPopup.getSendMessagePanel().clearEditAfterSend();
        }
        mSendMessagePanel.clearEditAfterSend();
        if (UIUtils.isLandscape() && getActivity() != null) {
            hideKeyboard();
        }
    }

    /**
     * Reads from the same panel that clearEditAfterSend clears. Each smile code found is replaced
     * by its tag. An unknown code is only logged, and the next appendReplacement or appendTail
     * copies it through unchanged.
     */
    private String[] prepareMessage() {
        String message = mPopup.getKeyboardMode() == SmileKeyboard.KeyboardMode.LANDSCAPE_FULL &&
                mPopup.isKeyBoardOpen() ? mPopup.getSendMessagePanel().getMessage() : mSendMessagePanel.getMessage();
        Matcher m = Smile.SMILE_TAG_PATTERN.matcher(message);
        StringBuffer sb = new StringBuffer();
        String code;
        Smile smile;
        while (m.find()) {
            code = m.group().trim();
            smile = Smile.getSmileByCode(code);
            if (smile != null) {
                m.appendReplacement(sb, smile.getTag());
            } else {
                DebugLog.e(TAG, "bad smile: " + code);
            }
        }
        m.appendTail(sb);
        // Text is split on MESSAGE_SEPARATOR and each part is sent as its own message.
        // String.split drops trailing empty parts, and senders skip the remaining blank ones.
        return sb.toString().split(MESSAGE_SEPARATOR);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event != null &&
                (actionId != EditorInfo.IME_ACTION_SEARCH &&
                        actionId != EditorInfo.IME_ACTION_DONE &&
                        actionId != EditorInfo.IME_ACTION_SEND)) {
            return false;
        }
        sendMessage();
        return true;
    }

    /**
     * The profile screen receives the same user_id key this fragment reads from its arguments.
     */
    private void openUserProfile() {
        startActivity(new Intent(getActivity(), ProfileActivity.class)
                .putExtra("user_id", mUserId));
    }

    /**
     * A tap on a message closes the keyboard. A game message opens its url, or gameUrl when url is
     * empty, through UrlOpenSplashActivity, which shows an error toast if opening fails.
     */
    private ChatAdapter.OnChatMessageClickListener mMessageClickListener = new ChatAdapter.OnChatMessageClickListener() {

        @Override
        public void onMessageClick() {
            hideKeyboard();
        }

        @Override
        public void onGameMessageClick(GameMessage m) {
            String url = TextUtils.isEmpty(m.url) ? m.gameUrl : m.url;
            Intent intent = new Intent(getActivity(), UrlOpenSplashActivity.class)
                    .setData(Uri.parse(url))
                    .putExtra("error_strategy", UrlOpenSplashActivity.ERROR_STRATEGY_SHOW_ERROR_TOAST)
                    .putExtra("error_toast_res_id", R.string.chat_game_open_fail)
                    .putExtra("preserve_url", true);

            startActivityForResult(intent, 260);
        }
    };

    /**
     * Swaps the preloader for the content layout; calling it again changes nothing.
     */
    private void hidePreloader() {
        mPreloaderView.setVisibility(View.GONE);
        mContentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object data, TreeMap<String, String> params) {
        if (!isAdded()) {
            return;
        }
        switch (requestType) {
            case MESSAGE_SET_READ: {
                String serverIds = params.get("fake_param");
                ContentValues values = new ContentValues();
                values.put("state", Message.State.Read.ordinal());
                // one placeholder per id of the comma-joined list
                String[] ids = serverIds != null ? serverIds.split(",") : new String[]{serverIds};
                StringBuilder placeholders = new StringBuilder();
                for (int i = 0; i < ids.length; i++) {
                    placeholders.append(i == 0 ? "?" : ",?");
                }
                MyWorldApp.getInstance().getContentResolver().update(
                        MyContract.Message.CONTENT_URI, values,
                        "_id in (" + placeholders + ")",
                        ids);
                break;
            }
            case GET_USERS_INFO: {
                List<User> users = (List<User>) data;
                if (!users.isEmpty()) {
                    this.mUser = users.get(0);
                    setUserInfo();
                } else {
                    DebugLog.e(TAG, "no such user");
                }
                break;
            }
            case GET_TELED_USER_INFO: {
                List<User> users = (List<User>) data;
                if (!users.isEmpty()) {
                    User user = users.get(0);
                    ContentValues cv = new ContentValues();
                    cv.put("last_visit", user.lastVisit);
                    cv.put("is_online", user.isOnline ? 1 : 0);
                    MyWorldApp.getInstance().getContentResolver().update(
                            MyContract.Person.CONTENT_URI, cv,
                            "uid=?",
                            new String[]{mUserId});
                }
                break;
            }
        }
    }

    @Override
    public void onRequestFailure(RequestType requestType, Exception error, TreeMap<String, String> params) {
        switch (requestType) {
            case GET_USERS_INFO:
                DebugLog.e(TAG, "Exception when trying to get user info", error);
                mErrorHandler.handleError(error);
                break;
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView absListView, final int newScrollState) {
        final int prevScrollState = mScrollState;
        mScrollState = newScrollState;
        if (newScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && newScrollState != prevScrollState) {
            setTimeVisibility(false, false);
        } else if (newScrollState != prevScrollState) {
            setTimeVisibility(true, false);
        }
    }

    /**
     * Walks the list's child views, which exist only for visible rows, so the other indices give
     * null and are skipped. Labels tagged Boolean.TRUE are left alone. forceVisible wins over
     * forceHide, and with neither set a delayed hide is scheduled.
     */
    private void setTimeVisibility(boolean forceVisible, boolean forceHide) {
        if (mIsDestroyed) {
            return;
        }
        ListView listView = getListView();
        for (int i = 0; i < listView.getCount(); i++) {
            View child = listView.getChildAt(i);
            if (child != null) {
                AutoHidingTextView time = (AutoHidingTextView) child.findViewById(R.id.time);
                if (time != null) {
                    Object visible = time.getTag();
                    if (visible != null && visible.equals(Boolean.TRUE)) {
                        continue;
                    }
                    if (forceVisible) {
                        time.show();
                    } else {
                        if (forceHide) {
                            time.hide();
                        } else {
                            time.scheduleHide();
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount) {
        mLastVisiblePosition = firstVisible + visibleCount - 1;
        mFirstVisiblePosition = firstVisible;
        if (!isProtoUserChat()) {
            if (!mAppendStarted && visibleCount > 0) {
                if (firstVisible <= LOAD_HISTORY_POSITION && totalCount >= LOAD_HISTORY_POSITION) {
                    Cursor cursor = mAdapter.getCursor();
                    // The adapter cursor is set here, because mAppendStarted stays true until
                    // onLoadFinished has supplied one.
                    cursor.moveToFirst();
                    int idIndex = cursor.getColumnIndexOrThrow("id");
                    String serverId = cursor.getString(idIndex);
                    DebugLog.d(TAG, "I want to download history!!!!: " + serverId);
                    if (mCometBinder != null) {
                        mCometBinder.downloadHistory(mUserId, serverId);
                        mAppendStarted = true;
                    }
                }
            }
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object data, TreeMap<String, String> params) {

    }

    /**
     * Sends typing status on its own listener, so these responses never reach the fragment's
     * onRequestSuccess. lastNotified starts at 0, so the first keystroke always sends typing-on.
     */
    private class TypingNotifier implements AsyncRequestListener {

        private long lastNotified;

        public void notifyTypingOn() {
            // Throttle example: after a send at 10000 ms, a keystroke at 13000 ms is skipped (3000
            // is not over 5000), and one at 15001 ms sends again.
            if (System.currentTimeMillis() - lastNotified > OUR_TYPING_TIMEOUT) {
                DebugLog.e(TAG, "notifyTypingOn");
                MyWorldServerManager.getInstance().messagesSetTypingStatus(this, mUserId, true);
                lastNotified = System.currentTimeMillis();
            }
        }

        /**
         * Typing-off is sent on every call, without throttling, and leaves lastNotified unchanged.
         */
        public void notifyTypingOff() {
            DebugLog.e(TAG, "notifyTypingOff");
            MyWorldServerManager.getInstance().messagesSetTypingStatus(this, mUserId, false);
        }

        public void clearLastNotified() {
            this.lastNotified = 0;
        }

        @Override
        public void onRequestFailure(RequestType requestType, Exception error, TreeMap<String, String> params) {
            DebugLog.e(TAG, "fail: " + requestType.name(), error);
        }

        @Override
        public void onDataObtainedFromCache(RequestType requestType, Object data, TreeMap<String, String> params) {

        }

        @Override
        public void onRequestSuccess(RequestType requestType, Object data, TreeMap<String, String> params) {

        }
    }

    /**
     * Retry for a failed message, given its local row id and text. A photo message has its row set
     * back to Sending, its PhotoInfo rebuilt from the tag, and is uploaded again under the same
     * row id. Any other message is re-sent by ResendMessageTask using the local id.
     */
    private Action<Pair<Long, String>> mOnRetryListener = new Action<Pair<Long, String>>() {
        @Override
        public void run(Pair<Long, String> data) {
            Long localId = data.first;
            String message = data.second;
            final Matcher matcher = ChatActivity.REGEX_PHOTO_MESSAGE.matcher(message);
            if (matcher.find()) {
                ContentValues cv = new ContentValues();
                cv.put("state", Message.State.Sending.ordinal());
                Uri messageUri = ContentUris.withAppendedId(MyContract.Message.CONTENT_URI,
                        localId);
                MyWorldApp.getInstance().getContentResolver().update(messageUri, cv, null, null);

                PhotoInfo info = new PhotoInfo();
                info.url = matcher.group(1);
                // A url not starting with "http", case-insensitively, is treated as a local file
                // or content URI.
                if (!info.url.toLowerCase().startsWith("http")) {
                    info.isLocal = true;
                }
                info.urlHiResFiled = matcher.group(2);
                info.pid = matcher.group(3);
                info.threadId = Long.toString(localId);
                ArrayList<PhotoInfo> list = new ArrayList<PhotoInfo>();
                list.add(info);
                startPhotoUploading(mUserId, list);
            } else {
                new ResendMessageTask(ChatFragment.this, localId).executeParallel();
            }
        }
    };

}
