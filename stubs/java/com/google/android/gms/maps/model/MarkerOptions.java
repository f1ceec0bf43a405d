// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Maps, not served by any
// registry here). Written for this project: what GoogleMap.addMarker needs for a marker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng mPosition;
    BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }
}
