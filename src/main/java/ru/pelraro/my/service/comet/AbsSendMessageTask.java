/*
 * Sends one chat message to the server in the background and writes the outcome into that
 * message's local row. doInBackground holds one permit of the CometService semaphore while it runs
 * these steps in order: the subclass's prepareForSend yields the row's Uri, sendMessage posts
 * mUserId and mMessage, and then either the parsed reply is written into the row or the failure is
 * mapped to a row state. Subclasses must have mUserId and mMessage set by the time sendMessage
 * runs. onPostExecute shows the toast that handleException chose, if it chose one.
 */
package ru.pelraro.my.service.comet;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.util.Pair;
import android.widget.Toast;

import com.android.volley.MyWorldResponseError;

import java.util.TreeMap;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.cache.ContentNotFoundException;
import ru.pelraro.my.fragment.ChatFragment;
import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Message;
import ru.pelraro.my.remote.request.AsyncTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.DebugLog;

public abstract class AbsSendMessageTask extends AsyncTask<Void, Void, Boolean> {

    protected ChatFragment mHostFragment;
    /**
     * String resource id chosen on the background thread by handleException and read in
     * onPostExecute; the default 0 means no toast is shown.
     */
    protected int mToastMessageId;
    protected String mMessage;
    protected String mUserId;

    public AbsSendMessageTask(ChatFragment hostFragment) {
        mHostFragment = hostFragment;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean success = false;
        try {
            // The permit is held across prepare, send and update. CometService.onNewMessage and
            // onMessageDeleted take every permit, so incoming comet events wait until each
            // in-flight send has written its result.
            CometService.getMessagePostSemaphore().acquire();
            // The inner try starts only after acquire succeeds, so release runs only when a permit
            // is actually held; an interrupt during acquire goes straight to the outer catch.
            try {
                Uri messageUri = prepareForSend();
                Pair<Exception, String> responseData = sendMessage();
                // first carries the request exception (null on success) and second the response
                // body.
                if (responseData.first == null) {
                    Message sentMessage = parseMessage(responseData);
                    updateMessage(messageUri, sentMessage);
                    // True only when parsing produced a message; a null parse has already been
                    // stored as SendError by updateMessage.
                    success = sentMessage != null;
                } else {
                    handleException(messageUri, responseData.first);
                }
            } finally {
                CometService.getMessagePostSemaphore().release();
            }
        } catch (InterruptedException e) {
            DebugLog.d(CometService.TAG, "Message send thread interrupted");
        } catch (ContentNotFoundException e) {
            DebugLog.d(CometService.TAG, "Message not found while trying to send it");
        }
        return success;
    }

    protected abstract Uri prepareForSend() throws ContentNotFoundException;

    @Override
    protected void onPostExecute(Boolean result) {
        if (mToastMessageId > 0) {
            Toast.makeText(MyWorldApp.getInstance(), mToastMessageId, Toast.LENGTH_SHORT).show();
        }
    }

    protected Pair<Exception, String> sendMessage() {
        TreeMap<String, String> requestParams = MyWorldServerManager.getDefaultRequestParams();
        requestParams.put("method", "messages.post");
        requestParams.put("uid", mUserId);
        requestParams.put("raw", "1");
        requestParams.put("message", mMessage);
        return MyWorldServerManager.getInstance().doRequest(RequestType.POST_MESSAGE, requestParams);
    }

    protected Message parseMessage(Pair<Exception, String> responseData) {
        // A null body is parsed as an empty string rather than passed on as null.
        String response = responseData.second == null ? "" : responseData.second;
        Message sentMessage = null;
        try {
            sentMessage = (Message) new MyWorldResponseParserImpl().parseResult(response, RequestType.POST_MESSAGE, null);
        } catch (JSONException e) {
            DebugLog.e(CometService.TAG, "Error while parsing sent message", e);
        }
        return sentMessage;
    }

    protected void updateMessage(Uri messageUri, Message sentMessage) {
        if (sentMessage == null) {
            markSendError(messageUri);
        } else {
            DebugLog.d(CometService.TAG, "New id = " + sentMessage.numericId);
            ContentValues newMessageData = new ContentValues();
            newMessageData.put("id", sentMessage.id);
            newMessageData.put("numeric_id", Long.valueOf(sentMessage.numericId));
            newMessageData.put("time", Long.valueOf(sentMessage.time));
            // State is stored as the enum ordinal, so reordering Message.State changes what stored
            // rows mean.
            newMessageData.put("state", Message.State.Sent.ordinal());

            try {
                MyWorldApp.getInstance().getContentResolver().update(messageUri, newMessageData, null, null);
            } catch (SQLiteConstraintException e) {
                MyWorldApp.getInstance().getContentResolver().delete(messageUri, null, null);
            }
        }
    }

    /**
     * ACCESS_DENIED deletes the local row and picks a toast. RATE_LIMIT marks the row SendError
     * and picks a toast. Any other HTTP status, and any non-HTTP exception, marks SendError with
     * no toast.
     */
    private void handleException(Uri messageUri, Exception exception) {
        if (exception instanceof HttpResponseException) {
            int statusCode = ((HttpResponseException) exception).getStatusCode();
            Context context = MyWorldApp.getInstance();
            switch (statusCode) {
                case MyWorldResponseError.ACCESS_DENIED:
                    mToastMessageId = R.string.chat_error_access_denied;
                    context.getContentResolver().delete(messageUri, null, null);
                    break;

                // message sending rate limit exceeded
                case MyWorldResponseError.RATE_LIMIT:
                    mToastMessageId = R.string.chat_error_rate_limit;
                    markSendError(messageUri);
                    break;

                default:
                    markSendError(messageUri);
                    break;
            }
        } else {
            markSendError(messageUri);
        }
    }

    /**
     * Changes only the state column; text, id and time stay as they were.
     */
    protected void markSendError(Uri messageUri) {
        ContentValues messageState = new ContentValues();
        messageState.put("state", Message.State.SendError.ordinal());
        MyWorldApp.getInstance().getContentResolver().update(messageUri, messageState, null, null);
    }
}
