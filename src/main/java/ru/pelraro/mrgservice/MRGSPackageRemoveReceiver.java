/*
 * Receives package broadcasts, first gives the service its app context, then forwards only
 * ACTION_PACKAGE_REMOVED to the AppFly component, logging any exception instead of letting it
 * leave the receiver.
 */
package ru.pelraro.mrgservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MRGSPackageRemoveReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        MRGService.setAppContext(context);
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {

            try {
				MRGService.instance().getAppFly().onPackageRemove(context, intent);
			} catch(Exception e) {
				MRGSLog.error("Fail to forward PACKAGE_REMOVED to other trackers");			
			}
        }
	}
}
