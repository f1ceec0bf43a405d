// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services, not served
// by any registry here). Written for this project from its callers: the availability codes.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
