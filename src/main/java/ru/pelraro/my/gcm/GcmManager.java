/*
 * Drives this app's GCM push registration in two stages: getting a device token through
 * GCMRegistrar, then reporting that token to the app server through MyWorldServerManager.
 * register() picks the next step from GCMRegistrar's stored state and the saved code version, and
 * hands server registration to ServerRegistrationService, which calls back into
 * registerOnServer(). The shared singleton is also the request listener. Its callbacks record the
 * server-side state in GCMRegistrar and retry failed MOBILE_REGISTER requests after a delay,
 * counting tries in a field that every getInstance() call resets.
 */
package ru.pelraro.my.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import java.util.TreeMap;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.VersionUtils;

public class GcmManager implements AsyncRequestListener {
    private static final int MAX_ATTEMPTS = 5;
    private static final int ATTEMPT_DELAY = 3000; // 3 sec

    /**
     * Lazily created by getInstance() without synchronization; one instance serves every caller.
     */
    private static GcmManager instance = null;

    private Context context;
    /**
     * Counts retries of failed MOBILE_REGISTER requests; only onRequestFailure reads and
     * increments it, and getInstance() sets it back to 0.
     */
    private int attempt = 0;

    private GcmManager() {
    }

    /**
     * Each call sets attempt back to 0 and rebinds context to the application object, so a caller
     * that fetches the instance starts a fresh retry budget; delayed retries call
     * registerOnServer() on the held instance and keep their count.
     */
    public static GcmManager getInstance() {
        if (instance == null) {
            instance = new GcmManager();
        }
        instance.attempt = 0;
        instance.context = MyWorldApp.getInstance();
        return instance;
    }

    /**
     * Does at most one step per call, and the GCM-side results arrive asynchronously, so reaching
     * full server registration can take several calls; nothing happens when the device or manifest
     * check fails.
     */
    public void register() {
        if (isGcmSupported()) {
            if (!GCMRegistrar.isRegistered(context)) {
                // Start IntentService to register this application with GCM.
                GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
            } else {
                // After a version change the stored token is not reused: the re-registration flag
                // is saved first, then an unregister is started.
                if (isCodeVersionChanged()) {
                    PrefUtils.setReRegistrationStarted(true);
                    GCMRegistrar.unregister(context);
                } else if (!GCMRegistrar.isRegisteredOnServer(context)) {
                    final String uid = PrefUtils.getUid();
                    // Without a saved user id the server step is skipped; a later register() call
                    // tries again once a uid exists.
                    if (!TextUtils.isEmpty(uid)) {
                        final String regId = GCMRegistrar.getRegistrationId(context);
                        ServerRegistrationService.runIntentInService(context, regId, uid, "ru.auto.my.gcm.SERVER_REGISTRATION");
                    }
                } else {
                    DebugLog.d("GCM", "GCM Already reg-d everywhere with token: " + GCMRegistrar.getRegistrationId(context));
                }
            }
        }
    }

    public boolean isRegistered() {
        return isGcmSupported() && GCMRegistrar.isRegistered(context);
    }

    /**
     * Sends the token with push settings and version name, and the outcome arrives in
     * onRequestSuccess or onRequestFailure on this instance. An empty token throws instead, which
     * ServerRegistrationService catches and turns into a not-registered-on-server state.
     */
    public void registerOnServer() throws Exception {
        String regId = GCMRegistrar.getRegistrationId(context);
        if (!TextUtils.isEmpty(regId)) {
            MyWorldServerManager.getInstance().mobileRegister(this,
                    PrefUtils.getPushSettings(),
                    VersionUtils.getVersionName(),
                    regId);
        } else {
            throw new Exception("GCM registration failed: token is null");
        }
    }

    /**
     * Unlike registerOnServer, results go to the given listener, and an empty token is only
     * logged, not thrown.
     */
    public void unregisterOnServer(AsyncRequestListener listener) {
        final String regId = GCMRegistrar.getRegistrationId(context);
        if (!TextUtils.isEmpty(regId)) {
            MyWorldServerManager.getInstance().mobileUnregister(listener, regId);
        } else {
            DebugLog.e("GCM", "Unregistration failed because token is empty!");
        }
    }

    @SuppressWarnings("unused")
    private void delay(long delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            DebugLog.printStackTrace(e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Any exception from the device or manifest check means unsupported; the exception itself is
     * dropped.
     */
    public boolean isGcmSupported() {
        boolean supported = false;
        try {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            supported = true;
        } catch (Exception ignored) {
        }
        return supported;
    }

    public boolean isCodeVersionChanged() {
        return getCurrentCodeVersion() != PrefUtils.getCodeVersion();
    }

    /**
     * Returns 0 if the package lookup throws, and isCodeVersionChanged compares that 0 like any
     * other version.
     */
    public int getCurrentCodeVersion() {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
        }
        return versionCode;
    }

    /**
     * Retries only MOBILE_REGISTER. With MAX_ATTEMPTS 5, attempt goes from 0 to 4 over four
     * retries, each ATTEMPT_DELAY ms after its failure; once attempt is 4 the check 4 < 4 fails,
     * so at most five requests are sent in total.
     */
    @Override
    public void onRequestFailure(final RequestType type, Exception exception, TreeMap<String, String> initialParams) {
        try {
            if (type == RequestType.MOBILE_REGISTER) {
                if (attempt < MAX_ATTEMPTS - 1) {
                    attempt++;
                    // Posted to the main looper so the wait does not block the failing thread; an
                    // exception from the retry, such as an empty token, is only printed.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                registerOnServer();
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    }, ATTEMPT_DELAY);
                }
            } else if (type == RequestType.MOBILE_UNREGISTER) {
                DebugLog.e("GCM", "MOBILE_UNREGISTER failed ", exception);
                // A failed unregister still clears the registered-on-server flag, just as a
                // successful one does.
                GCMRegistrar.setRegisteredOnServer(context, false);
            }
        } catch (Exception ex) {
            DebugLog.e("GCM", "onRequestFailure type: " + type.name(), ex);
        }
    }

    @Override
    public void onRequestSuccess(final RequestType type, Object result, TreeMap<String, String> initialParams) {
        if (type == RequestType.MOBILE_REGISTER) {
            DebugLog.d("GCM", "Device registered on Server");
            GCMRegistrar.setRegisteredOnServer(context, true);
        } else if (type == RequestType.MOBILE_UNREGISTER) {
            DebugLog.d("GCM", "Device unregistered on Server");
            GCMRegistrar.setRegisteredOnServer(context, false);
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType type, Object obj, TreeMap<String, String> initialParams) {
    }
}
