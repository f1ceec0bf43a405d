/*
 * Starts push registration through GCMRegistrar and keeps the delegate in a static field for later
 * notification callbacks. If the device lacks GCM support it logs and stops. If no registration id
 * exists yet it asks GCM to register with the sender id. Otherwise it queues a deviceToken request
 * carrying the existing id plus time zone, test-device flag and language from MRGSDevice.
 */
package ru.pelraro.mrgservice;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.util.List;

public class MRGSPushNotificationHandler {

    public interface MRGSPushNotificationDelegate {

        public void receivedNotification(int notificationId, String message, String notificationJSON, boolean applicationDidCold);

        public void clickOnNotification(int notificationId, String message, String notificationJSON, boolean applicationDidCold);
    }

    public interface MRGSPushNotificationGroupDelegate {

        public void clickOnNotificationGroup(int groupId, List<Integer> notificationIds, boolean applicationDidCold);
    }

    /**
     * Assigned before the device check, so it is set even when GCM is unsupported.
     */
    static MRGSPushNotificationDelegate _delegate = null;

    
    public static void runService(String gcmSenderId, MRGSPushNotificationDelegate delegate) {
        _delegate = delegate;
        Context context = MRGService.getAppContext();
        try {
            GCMRegistrar.checkDevice(context);
        } catch (UnsupportedOperationException ex) {
            MRGSLog.v("Device does not support GCM");
            return;
        }
        GCMRegistrar.checkManifest(context);
        final String regId = GCMRegistrar.getRegistrationId(context);
        MRGSLog.v("GCM regId " + regId);
        // An empty id means not yet registered; in that case register is called and no token is
        // sent here.
        if (regId.equals("")) {
            // Trying to register
            GCMRegistrar.register(context.getApplicationContext(), gcmSenderId);
        } else {
            MRGSLog.vp("Already registered: " + regId);
            // Already registered
            {
                MRGSMap paramsToSite = new MRGSMap();
                // Unlike the promo-code requests, this one carries no SENDING_PARAMS entry.
                paramsToSite.put("GET", new MRGSMap("action", "deviceToken") );
                MRGSMap params = new MRGSMap();
                params.addObject("deviceToken", regId);
                params.addObject("timeZone", MRGSDevice.instance().getTimeZone());
                params.addObject("testDevice", MRGSDevice.instance().getTestDevice());
                params.addObject("language", MRGSDevice.instance().getLanguage());
                paramsToSite.put("POST", params);
                
                MRGSTransferManager.addToSendingBuffer(paramsToSite);
                
                MRGSLog.vp("Already registered post: " + regId);
            }
            
            
        }
    }
}
