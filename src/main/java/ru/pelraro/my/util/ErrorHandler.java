/*
 * Turns errors into short toasts shown in an activity, or in the activity a fragment was attached
 * to when the handler was built. Both are held by weak references, so once the activity has been
 * collected every handleError call returns without doing anything. Exceptions are sorted into
 * network-unavailable, timeout, HTTP status and other groups. HTTP status codes are turned into
 * text by an optional ResponseErrorHandler or by a built-in switch. Exception toasts also go
 * through shouldNotify, which silences them while a fragment is hidden or while a MainMenuActivity
 * is already showing its no-internet alert.
 */
package ru.pelraro.my.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.MyWorldResponseError;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainMenuActivity;

public final class ErrorHandler {
	/**
	 * Weak so the handler never keeps a finished activity or fragment alive; each use calls get()
	 * and copes with null.
	 */
	private WeakReference<Activity> mActivityRef;
	private WeakReference<Fragment> mFragmentRef;

	private ResponseErrorHandler mResponseErrorHandler;
	private Toast mToast;
	/**
	 * Chooses which visibility check shouldNotify applies.
	 */
	private Type mType;

	public static ErrorHandler newInstanceForActivity(Activity activity) {
		return new ErrorHandler(Type.ACTIVITY, activity);
	}

	public static ErrorHandler newInstanceForFragment(Fragment fragment) {
		return new ErrorHandler(Type.FRAGMENT, fragment);
	}

	private ErrorHandler(Type type, Activity activity) {
		mType = type;
		mActivityRef = new WeakReference<Activity>(activity);
	}

	/**
	 * The fragment must already be attached, because its activity is captured here once and used
	 * later as the toast context.
	 */
	private ErrorHandler(Type type, Fragment fragment) {
		if (fragment.getActivity() == null) {
			throw new IllegalArgumentException("fragment.getActivity() == null. Create instanse of errorHandler after it attached to activity");
		} else {
			mType = type;
			mFragmentRef = new WeakReference<Fragment>(fragment);
			mActivityRef = new WeakReference<Activity>(fragment.getActivity());
		}
	}

	/**
	 * Unlike the exception overloads, a plain message skips shouldNotify and is shown whenever the
	 * activity still exists.
	 */
	public void handleError(String errorMessage) {
		Context context = mActivityRef.get();
		if (context != null) {
			mToast = Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT);
			mToast.show();
		}
	}

	public void handleError(Exception e) {
		// по умолчанию показываем сообщение об ошибке
		handleError(e, true);
	}

	/**
	 * An UnknownHostException shows network_unavailable_message and a SocketTimeoutException shows
	 * server_not_answering_message. Any other IOException shows nothing. A non-IO exception shows
	 * unknown_server_error. With showErrorMessage false, nothing is shown at all.
	 */
	public void handleError(Exception e, boolean showErrorMessage) {
		Context context = mActivityRef.get();
		if (context == null) {
			return;
		}

		if (e instanceof IOException) {
			if (e instanceof UnknownHostException || e instanceof HttpHostConnectException) {
				if (showErrorMessage && shouldNotify()) {
					mToast = Toast.makeText(context, R.string.network_unavailable_message,
							Toast.LENGTH_SHORT);
					mToast.show();
				}
			} else if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
				if (showErrorMessage && shouldNotify()) {
					mToast = Toast.makeText(context, R.string.server_not_answering_message,
							Toast.LENGTH_SHORT);
					mToast.show();

				}
			} else if (e instanceof HttpResponseException) {
				if (showErrorMessage && shouldNotify()) {
					showErrorToast(context, (HttpResponseException) e);
				}
			}
		} else if (showErrorMessage && shouldNotify()) {
			mToast = Toast.makeText(context, R.string.unknown_server_error, Toast.LENGTH_SHORT);
			mToast.show();
		}
	}

	public void setResponseErrorHandler(ResponseErrorHandler responseErrorHandler) {
		mResponseErrorHandler = responseErrorHandler;
	}

	/**
	 * If a ResponseErrorHandler is set, the switch below is skipped entirely, and a result of 0 or
	 * less (for example -1) means no toast.
	 */
	private void showErrorToast(Context context, HttpResponseException e) {
		String message = null;
		int statusCode = e.getStatusCode();
		if (mResponseErrorHandler != null) {
			int errorMessage = mResponseErrorHandler.getErrorMessage(statusCode);
			if (errorMessage > 0) {
				message = context.getString(errorMessage);
			}
		} else {
			switch (statusCode) {
				case MyWorldResponseError.INVALID_PARAMS:
					// неверный формат данных
					message = context.getString(R.string.invalid_format);
					break;
				// Leaves message null, so NOT_VERIFIED responses produce no toast.
				case MyWorldResponseError.NOT_VERIFIED:
					// без сообщения
					break;
				case MyWorldResponseError.AUTHORIZATION_FAILED:
					message = context.getString(R.string.auth_error);
					break;
				case MyWorldResponseError.PERMISSION_FAILED:
					// permission error
					message = context.getString(R.string.permission_error);
					break;
				case MyWorldResponseError.ACCESS_DENIED:
					// access denied
					message = context.getString(R.string.access_denied);
					break;
				case MyWorldResponseError.RATE_LIMIT:
					// max request rate exceeded
					message = context.getString(R.string.rate_limit_exceeded);
					break;
				default:
					message = context.getString(R.string.unknown_server_error);
					break;
			}
		}

		if (message != null) {
			mToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			mToast.show();
		}
	}

	/**
	 * Lets a screen replace the default status-code texts.
	 */
	public interface ResponseErrorHandler {
		/**
		 * @return -1 if nothing to show, string res code otherwise
		 */
		public int getErrorMessage(int responseErrorCode);
	}

	/**
	 * Only a MainMenuActivity can report the alert; a null or any other activity counts as no
	 * alert.
	 */
	private boolean isNoInternetAlertShown(Activity activity) {
		boolean isNoInternetAlertShown = false;
		if (activity != null && activity instanceof MainMenuActivity) {
			isNoInternetAlertShown = ((MainMenuActivity) activity).isShowingNoInternetAlert();
		}
		return isNoInternetAlertShown;
	}

	/**
	 * For a fragment, returns false when it has been collected or is not visible, so background
	 * pages stay silent.
	 */
	private boolean shouldNotify() {
		boolean shouldNotify = false;
		switch (mType) {
			case ACTIVITY:
				shouldNotify = !isNoInternetAlertShown(mActivityRef.get());
				break;
			case FRAGMENT:
				Fragment f = mFragmentRef.get();
				if (f != null && f.isVisible()) {
					Activity a = f.getActivity();
					shouldNotify = !isNoInternetAlertShown(a);
				}
				break;
		}
		return shouldNotify;
	}

	private static enum Type {ACTIVITY, FRAGMENT}
}
