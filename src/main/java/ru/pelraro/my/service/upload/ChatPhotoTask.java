/*
 * Sends chat photo messages, one per photo, each paired by index with a locally stored pending
 * message id. For each pair, sendMessage uploads the photo to the "_mydialog" album, posts a
 * messages.post request that references the upload, and rewrites the local message row with the
 * server's values and the Sent state. A failure goes to markMessageError, which either deletes the
 * row or marks it SendError, and may set a toast that onFinished shows unless the task was
 * cancelled.
 */
package ru.pelraro.my.service.upload;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import com.android.volley.MyWorldResponseError;
import com.android.volley.VolleyError;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.remote.model.Message;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.service.comet.CometService;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.Utils;

public class ChatPhotoTask extends PhotosToAlbumTaskAbs<Void> {
    public static final String EXTRA_UID = Utils.formatExtra(ChatPhotoTask.class, "UID");
    public static final String EXTRA_PHOTOS = Utils.formatExtra(ChatPhotoTask.class, "PHOTOS");
    public static final String EXTRA_MESSAGE_IDS = Utils.formatExtra(ChatPhotoTask.class, "MESSAGE_IDS");

    /**
     * String resource id of the toast shown in onFinished; 0 means none. A later failure
     * overwrites an earlier one, so only the last access-denied or rate-limit error is shown.
     */
    private int mToastTextId;

    public ChatPhotoTask(Context context, Intent intent, OnTaskFinishedListener onTaskFinishedListener) {
        super(context, intent, onTaskFinishedListener, false);
    }

    @Override
    protected Void doTask() throws Exception {
        String uid = getIntent().getStringExtra(EXTRA_UID);
        ArrayList<? extends Parcelable> photos = getIntent().getParcelableArrayListExtra(EXTRA_PHOTOS);
        long[] messageIds = getIntent().getLongArrayExtra(EXTRA_MESSAGE_IDS);

        // Photo i belongs to message row messageIds[i], so a length mismatch fails the whole task
        // before anything is sent.
        if (photos.size() != messageIds.length) {
            throw new InvalidParameterException("Length of photos array must be equal to length if message ids array");
        }

        for (int i = 0; i < photos.size(); i++) {
            // Each photo is tried on its own: an exception marks only its own message as failed,
            // and the loop moves on to the next photo.
            try {
                sendMessage(uid, photos.get(i), messageIds[i]);
                // Cancellation is checked between photos, so messages already posted stay posted
                // and the remaining rows are left as they are.
                if (isCancelled()) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                markMessageError(messageIds[i], e);
            }
        }
        return null;
    }

    @Override
    protected void onFinished(TaskStatus status, Void result) {
        super.onFinished(status, result);
        if (status != TaskStatus.STATUS_CANCELLED && mToastTextId > 0) {
            Toast.makeText(getContext(), mToastTextId, Toast.LENGTH_SHORT).show();
        }
    }

    private void sendMessage(String uid, Parcelable photo, long pushedMessageId) throws VolleyError {
        // Holds the shared post semaphore for the whole upload-and-post, so it is not interleaved
        // with other holders of the same semaphore; the finally block releases it even when a
        // request throws.
        CometService.getMessagePostSemaphore().acquireUninterruptibly();
        try {
            List<? extends PhotoInfo> photoInfos = photosToAlbum("_mydialog", uid, Arrays.asList(photo), null);
            if (isCancelled()) {
                return;
            }
            Message pushedMessage = executeRequest(new SendPhotoMessageRequest(uid, photoInfos.get(0)));
            // With no parsed message there is nothing to write back, and the local row keeps its
            // current state.
            if (pushedMessage == null) {
                return;
            }

            // Overwrites the pending row's server fields with those the server returned and marks
            // it Sent; the row is addressed by the local id taken from the intent.
            ContentValues values = new ContentValues();
            values.put("id", pushedMessage.id);
            values.put("numeric_id", pushedMessage.numericId);
            values.put("time", pushedMessage.time);
            values.put("text", pushedMessage.text);
            values.put("state", Message.State.Sent.ordinal());

            Uri uri = ContentUris.withAppendedId(MyContract.Message.CONTENT_URI, pushedMessageId);
            MyWorldApp.getInstance().getContentResolver().update(uri, values, null, null);
        } finally {
            CometService.getMessagePostSemaphore().release();
        }
    }

    private void markMessageError(long messageId, Exception e) {
        Uri uri = ContentUris.withAppendedId(MyContract.Message.CONTENT_URI, messageId);
        DebugLog.e("UploadService", "Send photo message error id: " + messageId, e);
        // The status code is read from the exception's cause, so only a wrapped VolleyError that
        // carries a network response can pick a toast or a deletion; anything else just marks the
        // row SendError.
        Throwable cause = e.getCause();
        boolean deleted = false;
        if (cause instanceof VolleyError && ((VolleyError) cause).networkResponse != null) {
            VolleyError volleyError = (VolleyError) cause;
            int statusCode = volleyError.networkResponse.statusCode;
            switch (statusCode) {
                case MyWorldResponseError.ACCESS_DENIED:
                    mToastTextId = R.string.chat_error_access_denied;
                    // On access denied the pending message is removed; if no row was deleted, the
                    // block below still marks it SendError.
                    int deletedCount = getContext().getContentResolver().delete(uri, null, null);
                    if (deletedCount > 0) {
                        deleted = true;
                    }
                    break;
                case MyWorldResponseError.RATE_LIMIT:
                    mToastTextId = R.string.chat_error_rate_limit;
                    break;
            }
        }
        if (!deleted) {
            ContentValues values = new ContentValues();
            values.put("state", Message.State.SendError.ordinal());

            MyWorldApp.getInstance().getContentResolver().update(uri, values, null, null);
        }
    }

    @SuppressWarnings("deprecation")
    private static class SendPhotoMessageRequest extends ApiRequest<Message> {
        /**
         * Posts a chat message whose body is markup holding the current login and the uploaded
         * photo's album id, photo id, width and height, sent with raw set to 1.
         */
        private static final String MESSAGE_PHOTO_FORMAT = "<foto author_email=\"%s\" album_url=\"%s\" image_id=\"%s\" width=\"%s\" height=\"%s\">";


        public SendPhotoMessageRequest(String uid, PhotoInfo photoInfo) {
            super(Method.POST, "messages.post", buildParams("uid", uid, "raw", "1", "message", formatMessage(photoInfo)));

        }

        private static String formatMessage(PhotoInfo photoInfo) {
            String message = String.format(MESSAGE_PHOTO_FORMAT, PrefUtils.getLogin(), photoInfo.aid, photoInfo.pid, photoInfo.width, photoInfo.height);
            return message;
        }

        /**
         * Left empty because sendMessage uses the parsed Message through the return value of
         * executeRequest.
         */
        @Override
        protected void deliverResponse(Message response, boolean fromCache) {

        }

        @Override
        protected Message parseJson(String result) throws JSONException {
            JSONObject object = new JSONObject(result);
            Message message = new Message(object.optJSONObject("post"));
            return message;
        }
    }
}
