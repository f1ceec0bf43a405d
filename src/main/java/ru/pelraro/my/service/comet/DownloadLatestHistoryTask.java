/*
 * Fetches the newest 50 messages of one user's thread with set_read=1. It replaces the cached
 * messages for that user in one batch, keeping rows still Sending or in SendError, then sends a
 * local HISTORY_DOWNLOADED broadcast only if that dialog is still open.
 */
package ru.pelraro.my.service.comet;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Message;
import ru.pelraro.my.remote.request.RequestType;

public class DownloadLatestHistoryTask extends DownloadHistoryTask {

    /**
     * Builds an SQL IN list from the two enum ordinals, so outgoing messages not yet confirmed by
     * the server are never deleted by the refresh.
     */
    private static final String NOT_DELETABLE_STATES =
        "(" + Message.State.Sending.ordinal() + "," + Message.State.SendError.ordinal() + ")";

    DownloadLatestHistoryTask(String uid, CometService service) {
        super(uid, service);
    }

    @Override
    protected Pair<Exception, String> getHistory() {
        TreeMap<String, String> params = MyWorldServerManager.getDefaultRequestParams();
        params.put("method", "messages.getThread");
        params.put("uid", mUid);
        params.put("limit", String.valueOf(SYNC_LIMIT));
        params.put("set_read", "1");
        params.put("raw", "links");
        params.put("with_filed_url", "1");

        return MyWorldServerManager.getInstance()
            .doRequest(RequestType.GET_THREAD, params);
    }

    @Override
    protected void saveHistory(List<Message> messages) {
        ArrayList<ContentProviderOperation> ops =
            new ArrayList<ContentProviderOperation>(messages.size() + 1);

        // The delete comes first in the batch, so the inserted messages are not removed by it.
        ops.add(
            ContentProviderOperation
                .newDelete(MyContract.Message.CONTENT_URI)
                .withSelection("user_id=? AND "
                    + "state NOT IN " + NOT_DELETABLE_STATES,
                    new String[] { mUid })
                .build()
        );

        for (int i = 0; i < messages.size(); i++) {
            ContentValues values = new ContentValues();
            values = messages.get(i).writeToContentValues();
            // Ties each row to the thread's user, overriding any value from writeToContentValues.
            values.put("user_id", mUid);
            ops.add(
                ContentProviderOperation
                    .newInsert(MyContract.Message.CONTENT_URI)
                    .withValues(values)
                    .build()
            );
        }

        // A failed batch is only printed. downloadHistory ends its loop once mMessages is
        // non-null, so the save is not retried.
        try {
            MyWorldApp.getInstance().getContentResolver()
                .applyBatch("ru.pelraro.my.provider", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute() {
        if (isThisTaskActive()) {
            Intent intent = new Intent("ru.pelraro.my.HISTORY_DOWNLOADED")
                .putExtra("user_id", mUid)
                .putExtra("data_downloaded", !mMessages.isEmpty());
            LocalBroadcastManager.getInstance(mParentService).sendBroadcast(intent);
        }
    }
}
