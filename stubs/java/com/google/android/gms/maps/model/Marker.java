// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps, not served by any registry
// here). Written for this project from its callers: a marker kept by the map stand-in, which
// draws no map.
package com.google.android.gms.maps.model;

public final class Marker {

    /** Told when a marker is removed, so its map forgets it. */
    public interface OnRemoveListener {
        void onRemove(Marker marker);
    }

    private final LatLng mPosition;
    private BitmapDescriptor mIcon;
    private boolean mVisible = true;
    private final OnRemoveListener mOnRemoveListener;

    public Marker(MarkerOptions options, OnRemoveListener onRemoveListener) {
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mOnRemoveListener = onRemoveListener;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    /** False once the marker was removed from its map. */
    public boolean isVisible() {
        return mVisible;
    }

    public void remove() {
        mVisible = false;
        if (mOnRemoveListener != null) {
            mOnRemoveListener.onRemove(this);
        }
    }
}
