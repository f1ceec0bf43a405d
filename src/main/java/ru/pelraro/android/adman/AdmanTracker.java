/*
 * Sends an install event, marked "install_referrer" when a referrer is known, until one succeeds
 * for the current app id. The first init call sets up the static state. Both init and setReferrer
 * then call trackInstall, which builds a request through RequestsFactory and queues it with
 * Sender. The execute listener clears the pending request on success, or after the allowed retries
 * are used up, and on success it saves the result to SharedPreferences. The static synchronized
 * methods and the listener all lock on the class monitor, so access to the shared fields is
 * serialized.
 */
package ru.pelraro.android.adman;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.android.adman.factories.RequestsFactory;
import ru.pelraro.android.adman.net.EventRequest;
import ru.pelraro.android.adman.net.Request;
import ru.pelraro.android.adman.net.Sender;
import ru.pelraro.android.adman.providers.CustomParamsDataProvider;

public final class AdmanTracker {

    /**
     * Set by the first init call and never reset, so later init calls keep the first context, app
     * id and provider.
     */
    private static boolean initialized = false;
    private static Context context;
    private static String appId;
    private static String referrer;
    private static EventRequest eventRequest;
    private static SharedPreferences preferences;
    /**
     * True once an install event has succeeded for the stored app id. While it is true,
     * trackInstall sends nothing.
     */
    private static boolean firstStart = false;
    private static CustomParamsDataProvider customParams;

    private AdmanTracker() {

    }

    public static synchronized String getReferrer() {
        return AdmanTracker.referrer;
    }

    public static synchronized void init(Context context, String appId) {
        AdmanTracker.init(context, appId, null);
    }

    public static synchronized void init(Context context, String appId, CustomParamsDataProvider customParamsProvider) {

        if (initialized == false) {
            initialized = true;
            // Keeps the application context so that the static field does not hold on to a passed
            // Activity or Service.
            AdmanTracker.context = context.getApplicationContext();
            AdmanTracker.appId = appId;
            AdmanTracker.customParams = customParamsProvider;

            preferences = context.getSharedPreferences("adman_prefs", Context.MODE_PRIVATE);
            String prefsAppId = preferences.getString("appId", null);
            // The stored flag is used only if it was saved for the same app id. Otherwise the flag
            // is reset to false and the new app id is saved, so changing the app id sends the
            // install event again.
            if (prefsAppId != null && prefsAppId.equals(appId)) {
                firstStart = preferences.getBoolean("firstStart", false);
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("firstStart", false);
                editor.putString("appId", appId);
                editor.commit();
            }
            // The saved referrer is loaded only while the install event is still outstanding.
            if (!firstStart) {
                referrer = preferences.getString("referrer", null);
            }

            Tracer.d("AdmanTracker initialized");
        }

        // Runs on every init call, not just the first, so a later call can queue a new request
        // after an earlier one was abandoned.
        trackInstall();
    }

    /**
     * Ignored before init. Detaching the listener makes the old request's result ignored. Clearing
     * firstStart only in memory makes a new event carrying this referrer go out even if install
     * was already tracked.
     */
    public static synchronized void setReferrer(String referrer) {
        if (initialized) {
            if (eventRequest != null) {
                eventRequest.setExecuteListener(null);
                eventRequest = null;
            }
            AdmanTracker.referrer = referrer;
            AdmanTracker.firstStart = false;

            trackInstall();
        }
    }

    private static void trackInstall() {
        String event = "install";
        // eventRequest holds the pending request, so at most one install request is queued at a
        // time.
        if (!firstStart && eventRequest == null) {
            Map<String, String> params = null;
            if (AdmanTracker.referrer != null) {
                event = "install_referrer";
                params = new HashMap<String, String>();
                params.put("referrer", referrer);
            }
            // Custom params go into the same map as the referrer. params stays null when there is
            // neither.
            if (AdmanTracker.customParams != null) {
                if (params == null) {
                    params = new HashMap<String, String>();
                }
                customParams.putDataTo(params);
            }

            eventRequest = RequestsFactory.getEventRequest(AdmanTracker.appId, event, params);
            eventRequest.setExecuteListener(AdmanTracker.executeListener);
            Sender.addRequest(eventRequest, AdmanTracker.context);
        }
    }

    private static Request.ExecuteListener executeListener = new Request.ExecuteListener() {
        @Override
        public void onExecute(Request request) {
            synchronized (AdmanTracker.class) {
                // This identity check ignores results from requests that setReferrer has already
                // replaced.
                if (AdmanTracker.eventRequest == request) {
                    if (request.isSuccess()) {
                        request.setExecuteListener(null);
                        eventRequest = null;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("firstStart", true);
                        editor.commit();

                        AdmanTracker.firstStart = true;
                        Tracer.d("install event tracked successfully");
                    } else if (request.getFailExecutions() > request.getRepeatsOnFail()) {
                        request.setExecuteListener(null);
                        AdmanTracker.eventRequest = null;
                    }
                }
            }
        }
    };
}
