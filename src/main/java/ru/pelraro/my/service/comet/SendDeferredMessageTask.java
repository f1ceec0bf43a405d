/*
 * Sends a chat message through the deferred-post method, which addresses the recipient by phone
 * number, and mirrors the message into the local store. The overrides form the steps of a send. A
 * draft row is inserted in the Sending state, then the text and phone are posted. The reply is
 * parsed into a Message carrying the server id, and that result is written to the row at the given
 * Uri. On success, the user's dialog row is updated or created and the phone is stored on the
 * person row.
 */
package ru.pelraro.my.service.comet;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import java.util.TreeMap;

import org.json.JSONException;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.fragment.ChatFragment;
import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Message;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;

public class SendDeferredMessageTask extends AbsSendMessageTask {

    /**
     * Phone number posted with the message and written to the person row after a successful send.
     */
    private String mPhone;

    public SendDeferredMessageTask(ChatFragment chatFragment, String message, String jid, String phone) {
        super(chatFragment);
        mMessage = message;
        mUserId = jid;
        mPhone = phone;
    }

    @Override
    protected Uri prepareForSend() {
        return saveMessageDraft();
    }

    /**
     * Stores the outgoing text as a non-incoming row in the Sending state, stamped with the
     * current time; the returned Uri points at the new row.
     */
    private Uri saveMessageDraft() {
        ContentValues cv = new ContentValues();
        cv.put("user_id", mUserId);
        cv.put("text", mMessage);
        cv.put("time", System.currentTimeMillis());
        cv.put("state", Message.State.Sending.ordinal());
        cv.put("is_incoming", 0);
        return MyWorldApp.getInstance().getContentResolver().insert(MyContract.Message.CONTENT_URI, cv);
    }

    @Override
    protected Pair<Exception, String> sendMessage() {
        // Default parameters come first, so the method, phone, raw flag and message put below
        // replace any entry with the same key.
        TreeMap<String, String> params = MyWorldServerManager.getDefaultRequestParams();
        params.put("method", "messages.post_deferred");
        params.put("phone", mPhone);
        params.put("raw", "1");
        params.put("message", mMessage);
        return MyWorldServerManager.getInstance().doRequest(RequestType.POST_MESSAGE_DEFERRED, params);
    }

    @Override
    protected ru.pelraro.my.remote.model.Message parseMessage(Pair<Exception, String> result) {
        final String res = result.second;
        ru.pelraro.my.remote.model.Message msg = new ru.pelraro.my.remote.model.Message();
        msg.time = System.currentTimeMillis();

        // Only a reply with no exception and a non-null body is parsed; a transport error or a
        // JSON parse failure is logged and yields null.
        if (result.first == null && result.second != null) {
            MyWorldResponseParserImpl parser = new MyWorldResponseParserImpl();
            try {
                // The parser's result for this request type is cast to String and becomes the
                // server message id.
                msg.id = (String) parser.parseResult(res, RequestType.POST_MESSAGE_DEFERRED, null);
                msg.state = ru.pelraro.my.remote.model.Message.State.Sent;
                return msg;
            } catch (JSONException e) {
                DebugLog.e(CometService.TAG, "Deferred message result parse failed", e);
            }
        } else {
            DebugLog.e(CometService.TAG, "Deferred message send failed", result.first);
        }

        return null;
    }

    @Override
    protected void updateMessage(Uri updateUri, ru.pelraro.my.remote.model.Message msg) {
        // A null message, which parseMessage returns on any failure, marks the row as failed
        // instead of updating it.
        if (msg == null) {
            markSendError(updateUri);
        } else {
            DebugLog.d(CometService.TAG, "Proto message ID = " + msg.id);
            ContentValues cv = new ContentValues();
            cv.put("id", msg.id);
            cv.put("state", msg.state.ordinal());
            cv.put("time", msg.time);

            MyWorldApp.getInstance().getContentResolver().update(updateUri, cv, null, null);

            updateDialogTable(msg);
            updatePersonTable();
        }
    }

    private void updatePersonTable() {
        ContentValues cv = new ContentValues();
        cv.put("phone", mPhone);
        MyWorldApp.getInstance().getContentResolver().update(MyContract.Person.CONTENT_URI, cv, "uid=?", new String[]{mUserId});
    }

    /**
     * Updates the first dialog row whose uid matches the user, or inserts one with the current
     * account id and uid when none exists; either way the last message fields take this message
     * and the unread count is reset to 0.
     */
    private void updateDialogTable(ru.pelraro.my.remote.model.Message msg) {
        ContentResolver resolver = MyWorldApp.getInstance().getContentResolver();
        Cursor c = resolver.query(MyContract.Dialog.CONTENT_URI, new String[]{"dialog._id AS _id"},
                "dialog.uid=?", new String[]{mUserId}, null);

        ContentValues cv = new ContentValues();
        cv.put("last_message_id", msg.id);
        cv.put("last_message", mMessage);
        cv.put("last_time", msg.time);
        cv.put("is_incoming", 0);
        cv.put("state", msg.state.ordinal());
        cv.put("unread_count", 0);

        if (c.moveToFirst()) {
            long dialogId = c.getLong(c.getColumnIndexOrThrow("_id"));
            Uri dUri = ContentUris.withAppendedId(MyContract.Dialog.CONTENT_URI, dialogId);
            resolver.update(dUri, cv, null, null);
        } else {
            cv.put("account_id", PrefUtils.getUid());
            cv.put("uid", mUserId);
            resolver.insert(MyContract.Dialog.CONTENT_URI, cv);
        }
        c.close();
    }

}
