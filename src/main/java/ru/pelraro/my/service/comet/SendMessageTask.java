/*
 * Sends a plain chat message addressed by user id. Only the draft step is defined here: it stores
 * the text as an outgoing row in the Sending state with the current time. The other send steps are
 * inherited from the base task.
 */
package ru.pelraro.my.service.comet;

import android.content.ContentValues;
import android.net.Uri;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.fragment.ChatFragment;
import ru.pelraro.my.remote.model.Message;

public class SendMessageTask extends AbsSendMessageTask {

    public SendMessageTask(ChatFragment chatFragment, String message, String jid) {
        super(chatFragment);
        mMessage = message;
        mUserId = jid;
    }

    @Override
    protected Uri prepareForSend() {
        return saveMessageDraft();
    }

    private Uri saveMessageDraft() {
        ContentValues cv = new ContentValues();
        cv.put("user_id", mUserId);
        cv.put("text", mMessage);
        cv.put("time", System.currentTimeMillis());
        cv.put("state", Message.State.Sending.ordinal());
        cv.put("is_incoming", 0);
        return MyWorldApp.getInstance().getContentResolver().insert(MyContract.Message.CONTENT_URI, cv);
    }

}
