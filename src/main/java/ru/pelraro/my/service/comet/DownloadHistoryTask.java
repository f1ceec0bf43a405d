/*
 * Base for tasks that fetch one user's message history and store it in the message table. run
 * refuses to start while an equal task is already in the shared running set. It then repeats
 * request, parse and save until a list is parsed or the user's dialog is no longer open in the
 * service, and finally calls the onPostExecute hook. Subclasses supply the request and may replace
 * how the list is saved.
 */
package ru.pelraro.my.service.comet;

import android.content.ContentValues;
import android.util.Pair;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.model.Message;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.DebugLog;

public abstract class DownloadHistoryTask implements Runnable {

    protected static final int SYNC_LIMIT = 50;

    /**
     * Membership uses equals and hashCode. This class keeps identity equality, so only subclasses
     * that override them collapse duplicates.
     */
    protected static Set<DownloadHistoryTask> sRunningTasks =
        Collections.synchronizedSet(new HashSet<DownloadHistoryTask>());

    protected CometService mParentService;

    protected String mUid;

    protected List<Message> mMessages;


    DownloadHistoryTask(String uid, CometService service) {
        mUid = uid;
        mParentService = service;
    }

    @Override
    public void run() {
        // The check and the add share one lock, so two threads cannot both pass for equal tasks.
        synchronized (DownloadHistoryTask.class) {
            if (sRunningTasks.contains(this)) {
                return;
            }
            sRunningTasks.add(this);
        }

        try {
            downloadHistory();
            onPostExecute();
        } finally {
            // Removal is in finally, so an exception does not block later runs of an equal task.
            sRunningTasks.remove(this);
        }
    }

    public void downloadHistory() {
        do {
            Pair<Exception, String> rawHistoryPair = getHistory();
            Exception exception = rawHistoryPair.first;
            // A null body becomes an empty string, so the parser always receives non-null input.
            String responseData = rawHistoryPair.second != null ? rawHistoryPair.second : "";
            // After a request exception mMessages keeps its previous value, which is null on the
            // first try. The loop then retries at once, with no pause.
            if (exception == null) {
                mMessages = parseHistory(responseData);
            }
            if (mMessages != null) {
                saveHistory(mMessages);
            }
        } while (isThisTaskActive() && mMessages == null);
    }

    protected abstract Pair<Exception, String> getHistory();

    protected void saveHistory(List<Message> messages) {
        ContentValues[] values = new ContentValues[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
            values[i] = messages.get(i).writeToContentValues();
            // Set after writeToContentValues, so it overrides any user_id value written there.
            values[i].put("user_id", mUid);
        }

        MyWorldApp.getInstance()
            .getContentResolver()
            .bulkInsert(MyContract.Message.CONTENT_URI, values);
    }

    @SuppressWarnings("unchecked")
    protected List<Message> parseHistory(String responseData) {
        MyWorldResponseParserImpl parser = new MyWorldResponseParserImpl();
        try {
            return (List<Message>) parser.parseResult(responseData, RequestType.GET_THREAD, null);
        } catch (JSONException e) {
            DebugLog.e(CometService.TAG, "Error while parsing threads list", e);
            return null;
        }
    }

    protected boolean isThisTaskActive() {
        // Active means the service's currently opened dialog belongs to mUid. mUid must be
        // non-null.
        return mUid.equals(mParentService.getOpenedDialogUserId());
    }

    protected void onPostExecute() {
    }
}
