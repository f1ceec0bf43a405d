/*
 * Background task that fetches an authentication cookie through MyWorldServerManager, using the
 * login and password stored in PrefUtils. If either value is empty it does nothing. A failure is
 * logged and returned as the task's result instead of being thrown, so a null result means either
 * success or no attempt.
 */
package ru.pelraro.my.remote.request;

import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;

@Deprecated
public class AsyncCookieRequest extends AsyncTask<String, Void, Exception> {

    private static final String TAG = AsyncCookieRequest.class.getSimpleName();

    private Context mContext;

    public AsyncCookieRequest(Context context) {
        mContext = context;
    }

    @Override
    protected Exception doInBackground(String... params) {
        Exception exception = null;
        String login = PrefUtils.getLogin();
        String password = PrefUtils.getPassword();
        if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
            try {
                MyWorldServerManager.getInstance().syncGetAuthCookie(login, password);
            } catch (Exception e) {
                DebugLog.e(TAG, "Exception during AsyncCookieRequest", e);
                exception = e;
            }
        }
        return exception;
    }
}
