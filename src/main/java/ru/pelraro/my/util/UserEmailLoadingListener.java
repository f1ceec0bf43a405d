/*
 * Request listener that stores the current user's email from a GET_USERS_INFO reply in preferences
 * and marks the email as loaded. Only the first user of a non-empty list is read. Cache hits,
 * failures and other request types change nothing.
 */
package ru.pelraro.my.util;

import android.text.TextUtils;

import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;

public class UserEmailLoadingListener implements AsyncRequestListener {

	@Override
	public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> mapParams) {
		// no op
	}

	@Override
	public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> mapParams) {
		if (type == RequestType.GET_USERS_INFO && result != null) {
			@SuppressWarnings("unchecked")
			List<User> list = (List<User>) result;
			// The loaded flag is set even when the user has no email, so a blank address still
			// counts as loaded. An empty list sets neither the email nor the flag.
			if (!list.isEmpty()) {
				User user = list.get(0);
				if (!TextUtils.isEmpty(user.email)) {
					PrefUtils.setUserEmail(user.email);
				}
				PrefUtils.setIsEmailLoaded(true);
			}
		}
	}

	@Override
	public void onRequestFailure(RequestType type, Exception exception, TreeMap<String, String> mapParams) {
		// no op
	}
}
