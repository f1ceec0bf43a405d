/*
 * Resends a stored message. It marks the row as Sending, reads its user id and text into
 * superclass fields, and returns the row's uri. The state is updated before the row is read; a
 * missing row raises ContentNotFoundException from loadMessage.
 */
package ru.pelraro.my.service.comet;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.cache.ContentNotFoundException;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.fragment.ChatFragment;
import ru.pelraro.my.remote.model.Message;

public class ResendMessageTask extends AbsSendMessageTask {

    private static final String[] PROJECTION = new String[] {"user_id", "text"};
	private long mInternalMessageId;

    public ResendMessageTask(ChatFragment chatFragment, long messageId) {
		super(chatFragment);
		mInternalMessageId = messageId;
	}

	@Override
	protected Uri prepareForSend() throws ContentNotFoundException { 
		// The uri identifies the local row by its internal id, not by any server message id.
		Uri messageUri = ContentUris.withAppendedId(MyContract.Message.CONTENT_URI, mInternalMessageId);
		updateMessageState(messageUri);
		loadMessage(messageUri);
		return messageUri;
	}

    private void updateMessageState(Uri messageUri) {
        ContentValues values = new ContentValues();
        // The enum ordinal is stored, so reordering Message.State would change what stored values
        // mean.
        values.put("state", Message.State.Sending.ordinal());
        
        MyWorldApp.getInstance()
            .getContentResolver()
            .update(messageUri, values, null, null);
    }

    private void loadMessage(Uri messageUri) throws ContentNotFoundException {
        ContentResolver cnr = MyWorldApp.getInstance().getContentResolver();
        Cursor cursor = cnr.query(messageUri, PROJECTION, null, null, null);
        try {
            // With no matching row, the exception stops the resend after the state update has
            // already been attempted.
            if (cursor.moveToFirst()) {
                mUserId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
                mMessage = cursor.getString(cursor.getColumnIndexOrThrow("text"));
            } else {
                throw new ContentNotFoundException("Message " + messageUri.toString() + " not found while trying to resend it");
            }
        } finally {
            cursor.close();
        }
    }
}
