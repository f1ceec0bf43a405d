/*
 * Downloads the user's dialog list in pages of 50 and writes each page to the content provider. A
 * pluggable strategy decides after every attempt whether to fetch another page. The run loop
 * requests the page at the current offset, parses it and saves it in one batch, and moves the
 * offset on only when the save succeeds. Any failure pauses three seconds and hands the strategy a
 * null batch, so the next pass retries the same offset. Strategies keep a back reference to the
 * thread and stop once CometService.sDialogsSyncThread no longer points at it.
 */
package ru.pelraro.my.service.comet;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Dialog;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;

public class DialogsSyncThread extends Thread {

    /**
     * Called after every attempt. currentBatch is null when the request, the parse or the save
     * failed.
     */
    public interface Strategy {

        /**
         * Returning true makes run repeat its loop. After a null batch the offset is unchanged, so
         * true means retrying the same page.
         */
        boolean needDownloadNextBatch(List<Dialog> currentBatch);
    }

    public static class FirstBatchStrategy extends BaseStrategy {

        @Override
        public boolean needDownloadNextBatch(List<Dialog> currentBatch) {
            // Retries only failed attempts and stops after the first page at offset 0 is saved, or
            // as soon as this thread is no longer registered in CometService.
            return thread.isThisTaskActive() && currentBatch == null;
        }
    }

    public static class AllStrategy extends BaseStrategy {

        @Override
        public boolean needDownloadNextBatch(List<Dialog> currentBatch) {
            // Keeps going after a failure, or after a non-empty page whose last dialog is not
            // older than the last sync value; an empty page ends the run. Example: with a last
            // sync value of 1000, a page ending at time 1200 fetches the next page, while one
            // ending at 900 stops.
            return thread.isThisTaskActive()
                && (currentBatch == null
                || !currentBatch.isEmpty()
                && lastDialogNotUpdated(currentBatch));
        }

        private boolean lastDialogNotUpdated(List<Dialog> currentBatch) {
            // Only reached for a non-empty batch, because the && in needDownloadNextBatch
            // short-circuits on an empty one.
            return currentBatch.get(currentBatch.size() - 1).time >= PrefUtils.getLastDialogSync();
        }
    }

    /**
     * The private constructor lets only the nested strategies extend this class. The
     * DialogsSyncThread constructor casts to it, so passing any other Strategy implementation
     * throws ClassCastException.
     */
    abstract static class BaseStrategy implements Strategy {

        /**
         * Null until DialogsSyncThread's constructor calls setThread; needDownloadNextBatch
         * dereferences it.
         */
        DialogsSyncThread thread;

        private BaseStrategy() {
        }

        public void setThread(DialogsSyncThread thread) {
            this.thread = thread;
        }
    }

    private static final int SYNC_EXCEPTION_PAUSE = 3000;

    private static final int SYNC_LIMIT = 50;

    private BaseStrategy mStrategy;

    /**
     * Collects every successfully saved batch of the run. Its size decides whether the sync is
     * logged, and removeCachedButDeletedDialogs reads it.
     */
    private ArrayList<Dialog> mAllDialogs;


    public DialogsSyncThread(Strategy strategy) {
        mStrategy = (BaseStrategy) strategy;
        mStrategy.setThread(this);
    }

    @Override
    public void run() {
        DebugLog.d(CometService.TAG, "Dialog sync started");

        List<Dialog> currentBatch;
        mAllDialogs = new ArrayList<Dialog>();
        Pair<Exception, String> rawDialogs;
        ContentResolver contentResolver = MyWorldApp.getInstance().getContentResolver();
        int offset = 0;

        do {
            rawDialogs = getThreads(offset);
            // A request exception and a missing response body are both treated as failures.
            if (rawDialogs.first != null || rawDialogs.second == null) {
                pauseSync();
                currentBatch = null;
            } else {
                currentBatch = parseThreads(rawDialogs.second);
                if (currentBatch == null) {
                    pauseSync();
                } else {
                    // Offset 0 marks the first page, whose save first clears the dialog table. A
                    // failed first page keeps the offset at 0, so its retry clears the table
                    // again.
                    boolean isFirstBatch = offset == 0;
                    if (saveDialogs(currentBatch, contentResolver, isFirstBatch)) {
                        // The offset advances by the actual page size, for example 0, then 50,
                        // then 100.
                        offset += currentBatch.size();
                        mAllDialogs.addAll(currentBatch);
                    } else {
                        pauseSync();
                        currentBatch = null;
                    }
                }
            }
        } while (mStrategy.needDownloadNextBatch(currentBatch));

        // Only a thread that is still registered clears the static field. A newer sync thread
        // registered in the meantime therefore stays in place.
        if (isThisTaskActive()) {
            if (mAllDialogs.size() > 0) {
                PrefUtils.logDialogSync();
            }
            CometService.sDialogsSyncThread = null;
        }
        DebugLog.d(CometService.TAG, "Dialog sync finished");
    }

    private boolean isThisTaskActive() {
        return CometService.sDialogsSyncThread == this;
    }

    private Pair<Exception, String> getThreads(int offset) {
        TreeMap<String, String> params = MyWorldServerManager.getDefaultRequestParams();
        params.put("method", "messages.getThreadsList");
        params.put("get_last_message", "1");
        params.put("raw", "links");
        params.put("uid", PrefUtils.getUid());
        params.put("limit", String.valueOf(SYNC_LIMIT));
        params.put("offset", String.valueOf(offset));
        params.put("with_filed_url", "1");

        return MyWorldServerManager.getInstance()
            .doRequest(RequestType.GET_THREADS_LIST_LAST, params);
    }

    @SuppressWarnings("unchecked")
    private List<Dialog> parseThreads(String response) {
        MyWorldResponseParserImpl parser = new MyWorldResponseParserImpl();
        try {
            return (List<Dialog>) parser.parseResult(response, RequestType.GET_THREADS_LIST_LAST,
                null);
        } catch (JSONException e) {
            DebugLog.e(CometService.TAG, "Error while parsing threads list", e);
            return null;
        }
    }

    /**
     * Capacity is one optional delete plus two inserts per dialog, for example 101 operations for
     * 50 dialogs. deleteProtoUserDialog runs directly through the resolver, before the batch is
     * applied, so its deletions remain even when applyBatch fails.
     */
    private boolean saveDialogs(List<Dialog> dialogs, ContentResolver resolver,
        boolean isFirstBatch) {
        ArrayList<ContentProviderOperation> ops =
            new ArrayList<ContentProviderOperation>(dialogs.size() * 2 + 1);

        if (isFirstBatch) {
            ops.add(
                ContentProviderOperation.newDelete(MyContract.Dialog.CONTENT_URI).build());
        }

        for (int i = 0; i < dialogs.size(); i++) {
            Dialog dialog = dialogs.get(i);
            ops.add(
                ContentProviderOperation.newInsert(MyContract.Person.CONTENT_URI)
                    .withValues(dialog.user.writeToContentValues()).build());
            ops.add(
                ContentProviderOperation.newInsert(MyContract.Dialog.CONTENT_URI)
                    .withValues(dialog.writeToContentValues()).build());
            if (!TextUtils.isEmpty(dialog.protoUserDialogId)) {
                deleteProtoUserDialog(dialog.protoUserDialogId);
            }
        }

        try {
            resolver.applyBatch("ru.pelraro.my.provider", ops);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        // A failed batch is printed and reported, so the caller retries the same offset.
        return false;
    }

    /**
     * An interrupt only cuts the pause short and is logged; the loop then continues as the
     * strategy decides.
     */
    private void pauseSync() {
        try {
            Thread.sleep(SYNC_EXCEPTION_PAUSE);
        } catch (InterruptedException e) {
            DebugLog.d(CometService.TAG, "Sync pause interrupted, exiting thread...");
        }
    }

    /**
     * Finds the message row with this id, takes its user_id, and deletes that user's dialog,
     * messages and person rows. If no message matches, only a warning is logged.
     */
    public static void deleteProtoUserDialog(String protoUserDialogId) {
        ContentResolver contentResolver = MyWorldApp.getInstance().getContentResolver();

        String[] projection = new String[]{"user_id"};
        String selection = "id=?";
        String[] selectionArgs = new String[]{protoUserDialogId};
        // LIMIT 1 rides on the sort clause, so the query returns at most one row.
        String sort = "user_id ASC LIMIT 1";

        Cursor cursor =
            contentResolver
                .query(MyContract.Message.CONTENT_URI, projection, selection, selectionArgs,
                    sort);
        try {
            if (cursor.moveToFirst()) {
                DebugLog.v(CometService.TAG, "Deleting proto dialogs with ID: " + protoUserDialogId);
                String userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));

                String dialogSel = "uid=?";
                String[] dialogArgs = new String[]{userId};
                contentResolver.delete(MyContract.Dialog.CONTENT_URI, dialogSel, dialogArgs);

                String messageSel = "user_id=?";
                String[] messageArgs = new String[]{userId};
                contentResolver.delete(MyContract.Message.CONTENT_URI, messageSel, messageArgs);

                String personSel = "uid=?";
                String[] personArgs = new String[]{userId};
                contentResolver.delete(MyContract.Person.CONTENT_URI, personSel, personArgs);
            } else {
                DebugLog.w(CometService.TAG, "Not found proto dialogs with ID: " + protoUserDialogId);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * With no dialogs collected, every cached dialog is deleted. Otherwise it deletes the dialogs
     * whose uid is not among the collected users, using a quoted list such as 'a','b'.
     */
    private void removeCachedButDeletedDialogs() {
        ContentResolver contentResolver = MyWorldApp.getInstance().getContentResolver();
        if (mAllDialogs.isEmpty()) {
            contentResolver.delete(MyContract.Dialog.CONTENT_URI, null, null);
        } else {
            StringBuilder sb = new StringBuilder();
            for (Dialog dialog : mAllDialogs) {
                sb.append("'").append(dialog.user.uid).append("',");
            }
            // Drops the trailing comma left by the loop.
            sb.deleteCharAt(sb.length() - 1);
            String where = "uid NOT IN (" + sb + ")";
            contentResolver.delete(MyContract.Dialog.CONTENT_URI, where, null);
        }
    }

}
