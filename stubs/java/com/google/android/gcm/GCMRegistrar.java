// Stand-in for com.google.android.gcm.GCMRegistrar (the old GCM client library, not served by any
// registry here). Written for this project from its callers. No push service is reached: this
// device reports that it has no GCM, so checkDevice refuses and register/unregister are never
// answered. The registration id and the "registered on server" flag are kept in the app's own
// preferences, as the callers read and write them.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

    private static final String PREFS = "gcm_standin";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Throws: no GCM service is on this device. */
    public static void checkDevice(Context context) {
        throw new UnsupportedOperationException("GCM is not available on this device");
    }

    public static void checkManifest(Context context) {
    }

    /** No GCM service answers, so no registration id ever arrives. */
    public static void register(Context context, String... senderIds) {
    }

    /** Drops the stored registration id; no GCM service is told. */
    public static void unregister(Context context) {
        prefs(context).edit().remove(KEY_REG_ID).apply();
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    public static boolean isRegistered(Context context) {
        return getRegistrationId(context).length() > 0;
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).apply();
    }
}
