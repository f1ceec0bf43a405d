/*
 * Calls the AudioManager methods that register and unregister a media-button receiver through
 * reflection, looking them up by name once and reusing the found Method objects. When a method is
 * absent the matching call does nothing, and failures during a call are logged, not thrown.
 */
package ru.pelraro.my.audio;

import android.content.ComponentName;
import android.media.AudioManager;

import java.lang.reflect.Method;

import ru.pelraro.my.util.DebugLog;

public class MediaButtonHelper {

    private static final String TAG = MediaButtonHelper.class.getSimpleName();
    private static final String METHOD_REGISTER = "registerMediaButtonEventReceiver";
    private static final String METHOD_UNREGISTER = "unregisterMediaButtonEventReceiver";
    static Method sMethodRegisterMediaButtonEventReceiver;
    static Method sMethodUnregisterMediaButtonEventReceiver;

    /**
     * Set true even when the lookup failed, so a failed lookup is not retried and the fields stay
     * null for the life of the process.
     */
    private static boolean isInitialised;

    static void initializeStaticCompatMethods() {
        if (isInitialised) {
            return;
        }

        // If the first getMethod throws, neither field is assigned; if only the second throws,
        // registering still works while unregistering is skipped.
        try {
            sMethodRegisterMediaButtonEventReceiver = AudioManager.class.
                    getMethod(METHOD_REGISTER, ComponentName.class);
            sMethodUnregisterMediaButtonEventReceiver = AudioManager.class.
                    getMethod(METHOD_UNREGISTER, ComponentName.class);
        } catch (Exception e) {
        }
        isInitialised = true;
    }

    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        initializeStaticCompatMethods();
        if (sMethodRegisterMediaButtonEventReceiver == null) {
            return;
        }

        try {
            // Invoke errors, including ones thrown inside the target method, are only logged.
            sMethodRegisterMediaButtonEventReceiver.invoke(audioManager, receiver);
        } catch (Throwable e) {
            DebugLog.printStackTrace(e);
        }
    }

    /**
     * Runs the lookup first if it has not run yet. If the method cannot be found, this returns
     * without doing anything.
     */
    public static void unregisterMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        initializeStaticCompatMethods();
        if (sMethodUnregisterMediaButtonEventReceiver == null) {
            return;
        }
        try {
            sMethodUnregisterMediaButtonEventReceiver.invoke(audioManager, receiver);
        } catch (Throwable e) {
            DebugLog.printStackTrace(e);
        }
    }
}
