// Stand-in for com.google.android.gcm.GCMBaseIntentService (the old GCM client library, not served
// by any registry here). Written for this project from its callers: an IntentService that turns a
// registration result or a push message intent into the matching callback. No push service sends
// these intents here; one can be handed to the service the way the push service would.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (ACTION_MESSAGE.equals(action)) {
            onMessage(context, intent);
        } else if (ACTION_REGISTRATION.equals(action)) {
            String error = intent.getStringExtra("error");
            String regId = intent.getStringExtra("registration_id");
            if (error != null) {
                onError(context, error);
            } else if (intent.getStringExtra("unregistered") != null) {
                String old = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.unregister(context);
                onUnregistered(context, old);
            } else if (regId != null) {
                context.getSharedPreferences("gcm_standin", Context.MODE_PRIVATE).edit()
                        .putString("regId", regId).apply();
                onRegistered(context, regId);
            }
        }
    }
}
