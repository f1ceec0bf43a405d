/*
 * Bound Android service that keeps the comet long-poll thread running and applies its events to
 * the content provider's message, dialog and person tables. It also starts dialog, online and
 * history syncs. onCreate starts a CometThread and stores it in the static sCometThread. That
 * thread keeps polling only while it is still the stored instance, so onDestroy nulling the field
 * ends its loop after the current request. Clients bind to get a CometBinder, which records the
 * open chat's user id and triggers syncs. The static semaphore keeps incoming events from
 * overtaking messages that are still being sent.
 */
package ru.pelraro.my.service.comet;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.remote.model.Message;
import ru.pelraro.my.remote.util.MessageDivider;
import ru.pelraro.my.util.DebugLog;

public class CometService extends Service {

    static final String TAG = CometService.class.getSimpleName();
    /**
     * Written as the dialog state whenever a comet event updates a dialog's last message.
     */
    public static final int DEFAULT_MESSAGE_STATE = Message.State.Sent.ordinal();
    /**
     * Each sending task holds one permit. Acquiring all 100 therefore succeeds only when no send
     * is in flight, and at most 100 sends can hold a permit at once.
     */
    static final int SEMAPHORE_PERMITS = 100;

    /**
     * Fair, so a pending acquire of all permits is not starved by a stream of single-permit
     * acquires; senders that arrive later queue behind it.
     */
    private static Semaphore sMessagePostSemaphore = new Semaphore(SEMAPHORE_PERMITS, true);

    private ExecutorService mSyncExecutor;

    /**
     * Set through the binder and cleared on unbind; read on the comet thread to skip unread
     * counting and to choose which history to refresh.
     */
    private String mOpenedDialogUserId;
    /**
     * Set on every comet deterioration; syncOnlines clears it, so one online sync runs per
     * deterioration however often the binder asks.
     */
    private boolean mOnlinesDeteriorated;
    /**
     * CometThread compares itself with this field on every loop pass; replacing or nulling it
     * makes the old thread stop after its current request.
     */
    static volatile CometThread sCometThread;
    /**
     * Non-null once any dialog sync has been started. Within this class only onDestroy sets it
     * back to null.
     */
    static volatile DialogsSyncThread sDialogsSyncThread;

    public class CometBinder extends Binder {
        public void setOpenedDialogUserId(String openedDialogUserId) {
            CometService.this.mOpenedDialogUserId = openedDialogUserId;
        }

        /**
         * Starts a new full sync on every call, even if one is already running.
         */
        public void forceSyncDialogs() {
            CometService.this.startDialogSync(new DialogsSyncThread.AllStrategy());
        }

        public void syncOnlines() {
            if (CometService.this.mOnlinesDeteriorated) {
                CometService.this.mOnlinesDeteriorated = false;
                new OnlineSyncThread().start();
            }
        }

        /**
         * Fetches the newest history for a user. It and the older-history overload below share the
         * single-thread executor, so all history downloads run one after another.
         */
        public void downloadHistory(String userId) {
            CometService.this.mSyncExecutor.execute(new DownloadLatestHistoryTask(userId, CometService.this));
        }

        public void downloadHistory(String userId, String lastMessageId) {
            CometService.this.mSyncExecutor.execute(new DownloadOldHistoryTask(userId, lastMessageId, CometService.this));
        }

        public boolean isDialogsSyncing() {
            return sDialogsSyncThread != null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new CometBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mOpenedDialogUserId = null;
        // Returning true makes the system call onRebind, not onBind, for later clients, so the
        // opened-dialog id stays null until a client sets it again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One worker thread, so history downloads run one at a time in the order they were
        // submitted. It ends after 5 idle seconds, so a destroyed service leaves no thread behind,
        // and a late task (a comet response, a binder kept by a chat) still runs.
        mSyncExecutor = new ThreadPoolExecutor(0, 1, 5L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        sCometThread = new CometThread(this);
        sCometThread.start();

        DebugLog.d(TAG, "Service created");
    }

    @Override
    public void onDestroy() {
        DebugLog.d(TAG, "Service destroyed");
        sCometThread    = null;
        sDialogsSyncThread = null;
        super.onDestroy();
    }

    /**
     * Runs on the comet thread after a long silence. It starts a full dialog sync, flags onlines
     * for the next syncOnlines, and refreshes history for the open chat. The field is copied to a
     * local first so the null check and the use see the same value.
     */
    public void onCometDeteriorated() {
        mOnlinesDeteriorated = true;
        startDialogSync(new DialogsSyncThread.AllStrategy());

        String openedDialogUserId = mOpenedDialogUserId;
        if (openedDialogUserId != null) {
            mSyncExecutor.execute(new DownloadLatestHistoryTask(openedDialogUserId, this));
        }
    }

    void onNewMessage(String messageId, String userId, String text, long time, boolean incoming, boolean isAppMessage, ContentValues messageContentValues) throws InterruptedException {
        DebugLog.d(TAG, "Incoming message: " + text);

        // wait for all sent messages to complete before creating this one (to preserve order)
        sMessagePostSemaphore.acquire(SEMAPHORE_PERMITS);
        // Permits are returned at once: the acquire works only as a barrier against sends already
        // in flight, and sends that start after this point are not blocked during the insert.
        sMessagePostSemaphore.release(SEMAPHORE_PERMITS);

        DebugLog.d(TAG, "Inserting message");
        getContentResolver().insert(MyContract.Message.CONTENT_URI, messageContentValues);

        // try to find corresponding dialog and update it
        Cursor cursor = getContentResolver().query(MyContract.Dialog.CONTENT_URI, new String[] {
                        "dialog._id AS _id",
                        "unread_count"
                },
                "dialog.uid=?", new String[] { userId }, null);

        // If a dialog row exists, its summary is updated in place. Otherwise a sync is started:
        // the first batch if no sync has started yet, the full list if one already has.
        if (cursor.moveToFirst()) {
            long dialogId       =               cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            int unreadCount     =               cursor.getInt(cursor.getColumnIndexOrThrow("unread_count"));
            // Example: unread_count 3 and an incoming message from a user whose chat is not open
            // gives 4; an outgoing message, or one in the open chat, keeps 3.
            unreadCount         = incoming && !userId.equals(mOpenedDialogUserId) ? unreadCount + 1 : unreadCount;

            // App messages are shortened with MessageDivider.trimAppPayload before they become the
            // dialog preview.
            String lastMessage  = isAppMessage ? MessageDivider.trimAppPayload(text) : text;

            ContentValues dialogContentValues = new ContentValues();
            dialogContentValues.put("last_message_id", messageId);
            dialogContentValues.put("last_message",    lastMessage);
            dialogContentValues.put("last_time",       time);
            dialogContentValues.put("is_incoming",     incoming);
            dialogContentValues.put("state",           DEFAULT_MESSAGE_STATE);
            dialogContentValues.put("unread_count",    unreadCount);

            Uri dialogUri = ContentUris.withAppendedId(MyContract.Dialog.CONTENT_URI, dialogId);
            getContentResolver().update(dialogUri, dialogContentValues, null, null);
        } else {
            startDialogSync(sDialogsSyncThread == null ?
                    new DialogsSyncThread.FirstBatchStrategy() : new DialogsSyncThread.AllStrategy());
        }
        // Closed after both branches; the code relies on the query returning a cursor, not null.
        cursor.close();
    }

    void onOnlineStatus(String userId, boolean status, long time) {
        ContentValues personValues = new ContentValues();
        personValues.put("is_online", status ? 1 : 0);
        personValues.put("last_visit", time);

        getContentResolver().update(MyContract.Person.CONTENT_URI, personValues, "uid=?", new String[] { userId });
    }

    void onWriteStatus(String userId, boolean writing) {
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ru.pelraro.my.USER_WRITE")
                .putExtra("user_id", userId)
                .putExtra("is_writing", writing));
    }

    /**
     * Builds two updates per id: the message row gets Read, and any dialog whose last message is
     * that id gets Read and an unread count of 0. Example: ids [a, b] give four operations.
     * Dialogs whose last message is not in the list are left alone, and an empty list gives an
     * empty batch.
     */
    void onMessagesRead(ArrayList<String> messageIds) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(messageIds.size());
        for (String id : messageIds) {
            operations.add(ContentProviderOperation.newUpdate(MyContract.Message.CONTENT_URI)
                    .withValue("state", Message.State.Read.ordinal())
                    .withSelection("id=?", new String[] { id })
                    .build());

            operations.add(ContentProviderOperation.newUpdate(MyContract.Dialog.CONTENT_URI)
                    .withValue("state", Message.State.Read.ordinal())
                    .withValue("unread_count", 0)
                    .withSelection("last_message_id=?", new String[] { id })
                    .build());
        }

        try {
            // The whole batch goes to the provider in one call; if it fails, the exception is only
            // printed and nothing is retried.
            getContentResolver().applyBatch("ru.pelraro.my.provider", operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the dialog, all of its messages and the person row for that user.
     */
    void onChatDelete(String userId) {
        ContentResolver cr = MyWorldApp.getInstance().getContentResolver();
        cr.delete(MyContract.Dialog.CONTENT_URI, "uid=?", new String[] { userId });
        cr.delete(MyContract.Message.CONTENT_URI, "user_id=?", new String[] { userId });
        cr.delete(MyContract.Person.CONTENT_URI, "uid=?", new String[] { userId });
    }

    /**
     * After the delete, the dialog summary is rebuilt from the newest remaining message, which is
     * the first row of the time DESC query; the unread count is left as it was. If no message
     * remains, the dialog row itself is deleted.
     */
    void onMessageDeleted(String messageId, String userId) throws InterruptedException {
        DebugLog.d(TAG, "Delete message: " + messageId);

        // wait for all sent messages to complete before deleting this one (to preserve order)
        sMessagePostSemaphore.acquire(SEMAPHORE_PERMITS);
        sMessagePostSemaphore.release(SEMAPHORE_PERMITS);

        DebugLog.d(TAG, "Deleting message from DB");
        getContentResolver().delete(MyContract.Message.CONTENT_URI, "id=?", new String[] { messageId });

        Cursor messageCursor = getContentResolver().query(
                MyContract.Message.CONTENT_URI,
                new String[] {
                        "id",
                        "text",
                        "time",
                        "is_incoming",
                        "game_id"
                },
                "user_id=?", new String[] { userId },
                "time DESC");

        if (messageCursor.moveToFirst()) {
            Cursor dialogCursor = getContentResolver().query(
                    MyContract.Dialog.CONTENT_URI,
                    new String[]{"dialog._id AS _id"},
                    "dialog.uid=?", new String[]{userId},
                    null);

            if (dialogCursor.moveToFirst()) {
                long dialogId = dialogCursor.getLong(dialogCursor.getColumnIndexOrThrow("_id"));

                String lastMessageId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("id"));
                String lastMessageText = messageCursor.getString(messageCursor.getColumnIndexOrThrow("text"));
                Long lastMessageTime = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("time"));
                Boolean lastMessageIncome = messageCursor.getInt(messageCursor.getColumnIndexOrThrow("is_incoming")) > 0;
                // A message counts as an app message when its game_id column is not null.
                Boolean isAppMessage = !messageCursor.isNull(messageCursor.getColumnIndexOrThrow("game_id"));

                lastMessageText = isAppMessage ? MessageDivider.trimAppPayload(lastMessageText) : lastMessageText;

                final ContentValues cv = new ContentValues();
                cv.put("last_message_id", lastMessageId);
                cv.put("last_message", lastMessageText);
                cv.put("last_time", lastMessageTime);
                cv.put("is_incoming", lastMessageIncome);
                cv.put("state", DEFAULT_MESSAGE_STATE);

                final Uri uri = ContentUris.withAppendedId(MyContract.Dialog.CONTENT_URI, dialogId);
                getContentResolver().update(uri, cv, null, null);
            }
            dialogCursor.close();
        } else {
            Cursor dialogCursor = getContentResolver().query(
                    MyContract.Dialog.CONTENT_URI,
                    new String[] { "dialog._id AS _id" },
                    "dialog.uid=?", new String[] { userId },
                    null);
            if (dialogCursor.moveToFirst()) {
                long dialogId = dialogCursor.getLong(dialogCursor.getColumnIndexOrThrow("_id"));
                final Uri uri = ContentUris.withAppendedId(MyContract.Dialog.CONTENT_URI, dialogId);
                // Targets the row both by the id appended to the Uri and by the _id selection.
                getContentResolver().delete(uri, "_id=?", new String[] { String.valueOf(dialogId) });
            }
            dialogCursor.close();
        }
        messageCursor.close();
    }

    /**
     * Overwrites the static reference without stopping any sync thread started earlier.
     */
    public void startDialogSync(DialogsSyncThread.Strategy strategy) {
        sDialogsSyncThread = new DialogsSyncThread(strategy);
        sDialogsSyncThread.start();
    }

    public synchronized String getOpenedDialogUserId() {
        return mOpenedDialogUserId;
    }

    public static Semaphore getMessagePostSemaphore() {
        return sMessagePostSemaphore;
    }
}
