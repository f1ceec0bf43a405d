// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps, not served by any registry
// here). Written for this project from its callers: the map's gesture settings.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mRotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGesturesEnabled = enabled;
    }
}
