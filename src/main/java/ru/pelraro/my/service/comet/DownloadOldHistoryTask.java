/*
 * Fetches up to 50 messages of one user's thread, passing the given oldest message id as after_id,
 * and stores them with the base bulk insert. equals and hashCode depend only on that id, so in the
 * base running set a second task with the same id returns immediately, even for another user.
 */
package ru.pelraro.my.service.comet;

import android.util.Pair;

import java.util.TreeMap;

import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.request.RequestType;

public class DownloadOldHistoryTask extends DownloadHistoryTask {

    private String mOldestMessageId;


    public DownloadOldHistoryTask(String uid, String oldestMessageId, CometService service) {
        super(uid, service);
        mOldestMessageId = oldestMessageId;
    }

    @Override
    protected Pair<Exception, String> getHistory() {
        TreeMap<String, String> params = MyWorldServerManager.getDefaultRequestParams();
        params.put("method", "messages.getThread");
        params.put("uid", mUid);
        params.put("after_id", mOldestMessageId);
        params.put("limit", String.valueOf(SYNC_LIMIT));
        params.put("set_read", "1");
        params.put("raw", "links");
        params.put("with_filed_url", "1");

        return MyWorldServerManager.getInstance()
            .doRequest(RequestType.GET_THREAD_AFTER, params);
    }

    /**
     * Example: a null id gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result =
            prime * result + ((mOldestMessageId == null) ? 0 : mOldestMessageId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing runtime classes keeps other DownloadHistoryTask subclasses from ever being
        // equal to this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DownloadOldHistoryTask other = (DownloadOldHistoryTask) obj;
        if (mOldestMessageId == null) {
            if (other.mOldestMessageId != null) {
                return false;
            }
        } else if (!mOldestMessageId.equals(other.mOldestMessageId)) {
            return false;
        }
        return true;
    }
}
