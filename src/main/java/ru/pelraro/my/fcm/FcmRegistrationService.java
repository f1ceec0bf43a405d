/*
 * Keeps the server informed of this device's FCM token. A token refresh registers only for an
 * authorized user, while registerOnServer() serves other callers and first checks Play services
 * and a non-empty token. Each registration gets a fresh RegisterListener. That listener retries
 * failures on the main thread after a fixed delay, re-reading the token every time.
 */
package ru.pelraro.my.fcm;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.TreeMap;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.Utils;
import ru.pelraro.my.util.VersionUtils;

public class FcmRegistrationService extends FirebaseInstanceIdService {

	public static final String FCM_TAG = "FCM";

	/**
	 * With 5 attempts and 3000 ms between them, a failing registration is tried once plus four
	 * retries, spread over about 12 seconds.
	 */
	private static final int ATTEMPT_DELAY = 3000;
	private static final int MAX_ATTEMPTS = 5;

	@Override
	public void onTokenRefresh() {
		super.onTokenRefresh();

		String token = FirebaseInstanceId.getInstance().getToken();
		DebugLog.d(FCM_TAG, "FCM token refreshed: " + token);

		// Unauthorized users get no server registration from a refresh.
		if (PrefUtils.isAuthorized()) registerOnServer(token);
	}

	public static void registerOnServer() {
		if (Utils.isPlayServicesAvailable(MyWorldApp.getInstance())) {
			String token = FirebaseInstanceId.getInstance().getToken();

			if (!TextUtils.isEmpty(token)) {
				DebugLog.v(FCM_TAG, "Registering FCM token: " + token);
				registerOnServer(token);
			} else {
				DebugLog.e(FCM_TAG, "FCM token is empty: not registering on server");
			}
		} else {
			DebugLog.e(FCM_TAG, "Play services not available: not registering on server");
		}
	}

	private static void registerOnServer(String token) {
		MyWorldServerManager.getInstance().mobileRegister(new RegisterListener(), PrefUtils.getPushSettings(), VersionUtils.getVersionName(), token);
	}

	static class RegisterListener implements AsyncRequestListener {
		/**
		 * Counts retries per listener; retries pass RegisterListener.this back in, so the count
		 * carries over between attempts.
		 */
		private int attempt = 0;

		@Override
		public void onRequestSuccess(RequestType requestType, Object result, TreeMap<String, String> debugParams) {
			DebugLog.d(FCM_TAG, "FCM token registered on server");
		}

		@Override
		public void onDataObtainedFromCache(RequestType requestType, Object result, TreeMap<String, String> debugParams) {}

		@Override
		public void onRequestFailure(RequestType requestType, Exception exception, TreeMap<String, String> debugParams) {
			DebugLog.e(FCM_TAG, "FCM token registration failed!");
			// attempt values 0 to 3 schedule retries 1 to 4; the failure seen at attempt 4 stops
			// retrying.
			if (attempt < MAX_ATTEMPTS - 1) {
				++attempt;
				final Handler mainHandler = new Handler(Looper.getMainLooper());
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							DebugLog.d(FCM_TAG, "FCM token registration retry #" + attempt);
							// The token is read again because it may have changed since the first
							// try; an exception here is only printed and ends the retry chain.
							String token = FirebaseInstanceId.getInstance().getToken();
							MyWorldServerManager.getInstance().mobileRegister(RegisterListener.this, PrefUtils.getPushSettings(), VersionUtils.getVersionName(), token);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, ATTEMPT_DELAY);
			}
		}
	}
}
