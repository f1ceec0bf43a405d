/*
 * Asks the server over GET to delete the message thread with one user. Once a response is
 * delivered, it removes that user's dialog row and all their message rows from the local content
 * provider. The response body itself is never read.
 */
package ru.pelraro.my.remote.request.api;

import android.content.ContentResolver;

import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONException;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.remote.volley.ApiRequest;

public class DeleteDialogRequest extends ApiRequest<Void> {

	private String uid;

	public DeleteDialogRequest(String uid, Response.ErrorListener listener) {
		super(Request.Method.GET, "messages.deleteThread", ApiRequest.buildParams("uid", uid), listener);
		this.uid = uid;
	}

	@Override
	protected Void parseJson(String data) throws JSONException {
		return null;
	}

	@Override
	protected void deliverResponse(Void response, boolean fromCache) {
		// The parsed value is always null, so the real result is the local delete, keyed by the
		// uid kept from the constructor.
		deleteDialogFromDb(uid);
	}

	private void deleteDialogFromDb(String uid) {
        ContentResolver contentResolver = MyWorldApp.getInstance().getContentResolver();
		contentResolver.delete(MyContract.Dialog.CONTENT_URI, "uid=?", new String[]{uid});
        contentResolver.delete(MyContract.Message.CONTENT_URI, "user_id=?", new String[]{uid});
	}

}
