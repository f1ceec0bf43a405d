// Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services, not
// served by any registry here). Written for this project from its callers. The stand-ins of the
// Play services parts the app uses (push token, maps) are always present, so they are available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
