/*
 * Runs the server registration or unregistration step off the main thread as an IntentService
 * while keeping the CPU awake. runIntentInService acquires a shared partial wake lock and starts
 * the service with the token, user id and action. onHandleIntent dispatches on the action to
 * GcmManager and releases the lock once per handled intent. Failures reset GCMRegistrar's
 * registered-on-server flag and are reported silently through ACRA.
 */
package ru.pelraro.my.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import org.acra.ACRA;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.util.DebugLog;

public class ServerRegistrationService extends IntentService {
    private static final String WAKELOCK_KEY = "GCM_SERVER_REG";
    /**
     * Created once per process and shared by every request; acquired once per start and released
     * once per handled intent.
     */
    private static PowerManager.WakeLock sWakeLock;

    public ServerRegistrationService() {
        super(ServerRegistrationService.class.getSimpleName());
    }

    public ServerRegistrationService(final String name) {
        super(name);
    }

    public static void runIntentInService(Context context, String regId, String uid, String action) {
        // The class lock guards lazy creation, so concurrent callers end up sharing one wake lock
        // object.
        synchronized (ServerRegistrationService.class) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
            }
        }
        // Acquired before startService so the device stays awake until onHandleIntent runs; the
        // matching release is in that method's finally block.
        sWakeLock.acquire();
        Intent intent = new Intent(context, ServerRegistrationService.class);
        intent.setAction(action);
        intent.putExtra("registration_id", regId);
        intent.putExtra("user_id", uid);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The registration_id extra is not read here; registerOnServer and unregisterOnServer
        // fetch the token from GCMRegistrar themselves.
        final String action = intent.getAction();
        final String uid = intent.getStringExtra("user_id");

        final GcmManager gcmManager = GcmManager.getInstance();
        try {
            // An empty uid or an unknown action does nothing but release the wake lock.
            if (!TextUtils.isEmpty(uid)) {
                if ("ru.auto.my.gcm.SERVER_REGISTRATION".equals(action)) {
                    gcmManager.registerOnServer();
                } else if ("ru.auto.my.gcm.SERVER_UNREGISTRATION".equals(action)) {
                    // GcmManager is its own listener, so the unregister result updates the
                    // registered-on-server flag.
                    gcmManager.unregisterOnServer(gcmManager);
                }
            }
        } catch (Exception e) {
            // Marking the device as not registered on the server makes a later
            // GcmManager.register() call start server registration again.
            GCMRegistrar.setRegisteredOnServer(MyWorldApp.getInstance(), false);
            DebugLog.e("GCM", "Failed handle registration intent", e);
            ACRA.getErrorReporter().handleSilentException(e);
        } finally {
            synchronized (ServerRegistrationService.class) {
                if (sWakeLock != null) {
                    sWakeLock.release();
                }
            }
        }
    }

}
