// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps, not served by any
// registry here). Written for this project from its callers.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
