/*
 * Logs in on a background thread and reports the outcome to an AuthorizationTaskListener on the UI
 * thread. With a token, it continues an authorization for the login; without one, it authorizes
 * with the login and password. The credentials are saved to preferences before the call and
 * cleared again whenever no result comes back.
 */
package ru.pelraro.my.remote.request;

import android.util.Log;
import android.util.Pair;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;

import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.AuthorizationInfo;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;

/**
 * <p>{@link AsyncTask}, которая выполняет запрос к серверу
 * для получения и парсинга данных об авторизации.
 */
public class AuthorizationTask extends AsyncTask<Void, Void, Pair<Exception,
        AuthorizationInfo>> {

    private static final String TAG = AuthorizationTask.class.getSimpleName();
    private AuthorizationTaskListener mListener;

    private String mLogin;

    private String mPassword;

	private String mToken;

    public interface AuthorizationTaskListener {

        void onAuthRequestFailure(Exception error);

        void onAuthRequestSuccess(AuthorizationInfo result);

    }

    public AuthorizationTask(AuthorizationTaskListener listener, String login, String password) {
        this(listener, login, password, null);
    }
    
    
    public AuthorizationTask(AuthorizationTaskListener listener, String login, String password, String token) {
        mListener = listener;
        mLogin = login;
        mPassword = password;
        mToken = token;
    }

    @Override
    protected Pair<Exception, AuthorizationInfo> doInBackground(final Void... arg0) {

        Log.d(TAG, "AuthTask started");

        Exception error = null;
        AuthorizationInfo result = null;

        try {
            // Credentials are saved only when both are set, so a call without a password leaves
            // stored values alone until the clearing step below.
            if (mPassword != null && mLogin != null) {
                PrefUtils.setPassword(mPassword);
                PrefUtils.setLogin(mLogin);
            }
            MyWorldServerManager serverManager = MyWorldServerManager.getInstance();
            result = mToken != null ? 
            		serverManager.continueAuthorize(mLogin, mToken) 
            		: serverManager.authorize(mLogin, mPassword);
        } catch (HttpResponseException e) {
            error = e;
            DebugLog.printStackTrace(error);
        } catch (ClientProtocolException e) {
            error = e;
            DebugLog.printStackTrace(error);
        } catch (IOException e) {
            error = e;
            DebugLog.printStackTrace(error);
        } catch (JSONException e) {
            error = e;
            DebugLog.printStackTrace(error);
        } catch (Exception e) {
            error = e;
            DebugLog.printStackTrace(error);
        }

	    // Stored credentials are cleared on any failure, including a null return without an
	    // exception, so a failed login is not kept.
	    if (result == null){
		    PrefUtils.setPassword("");
		    PrefUtils.setLogin("");
	    }
	    
        Log.d(TAG, "AuthTask finished");

        return new Pair<Exception, AuthorizationInfo>(error, result);
    }

    @Override
    protected void onPostExecute(Pair<Exception, AuthorizationInfo> data) {
        // Any exception takes precedence; otherwise success is reported, even if the result is
        // null.
        if (data.first != null) {
            mListener.onAuthRequestFailure(data.first);
        } else {
            mListener.onAuthRequestSuccess(data.second);
        }
    }
}
