/*
 * Registers and unregisters a remote control client with AudioManager through reflection, so the
 * code never refers to the platform client class directly. Both AudioManager methods are looked up
 * once, lazily, on the first register or unregister call. If that lookup fails, both calls quietly
 * do nothing from then on.
 */
package ru.pelraro.my.audio;

import android.media.AudioManager;

import java.lang.reflect.Method;

import ru.pelraro.my.util.DebugLog;

public class RemoteControlHelper {

    private static final String TAG = RemoteControlHelper.class.getSimpleName();

    private static final String METHOD_REGISTER = "registerRemoteControlClient";
    private static final String METHOD_UNREGISTER = "unregisterRemoteControlClient";

    private static Method sRegisterRemoteControlClientMethod;
    private static Method sUnregisterRemoteControlClientMethod;
    /**
     * Set after the first lookup even when it failed, so a failed lookup is not retried and the
     * two method fields stay null.
     */
    private static boolean sIsInitialised = false;

    private static void init() {
        if(sIsInitialised) {
            return;
        }

        try {
            Class<?> classRemoteControlClient = RemoteControlClientCompat
                .getActualRemoteControlClientClass(RemoteControlHelper.class.getClassLoader());

            // Each lookup needs the exact parameter type, which is the client class obtained
            // through RemoteControlClientCompat; a missing class or method lands in the silent
            // catch below.
            sRegisterRemoteControlClientMethod = AudioManager.class.getMethod(
                METHOD_REGISTER, classRemoteControlClient);
            sUnregisterRemoteControlClientMethod = AudioManager.class.getMethod(
                METHOD_UNREGISTER, classRemoteControlClient);
        } catch (Exception e) {
            // keep quiet
        }

        sIsInitialised = true;
    }

    public static void registerRemoteControlClient(AudioManager audioManager,
        RemoteControlClientCompat remoteControlClient) {
        init();

        if(sRegisterRemoteControlClientMethod == null) {
            return;
        }

        try {
            // Passes the platform object wrapped by the compat client, not the wrapper itself,
            // because the reflected method expects that type.
            sRegisterRemoteControlClientMethod.invoke(audioManager,
                remoteControlClient.getActualRemoteControlClientObject());
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
        }
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager,
        RemoteControlClientCompat remoteControlClient) {
        init();

        if(sUnregisterRemoteControlClientMethod == null) {
            return;
        }

        try {
            sUnregisterRemoteControlClientMethod.invoke(audioManager,
                remoteControlClient.getActualRemoteControlClientObject());
        } catch (Exception e) {
            DebugLog.printStackTrace(e);
        }
    }
}
