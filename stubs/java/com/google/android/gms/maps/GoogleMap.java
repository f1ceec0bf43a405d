// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps, not served by any registry
// here). Written for this project from its callers. No map is drawn: the map keeps its markers and
// listeners, and performMarkerClick does what a tap on a marker does.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        /** Returns true when the click was handled, so the map does not show the info window. */
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    private final Marker.OnRemoveListener mOnRemoveListener = new Marker.OnRemoveListener() {
        @Override
        public void onRemove(Marker marker) {
            mMarkers.remove(marker);
        }
    };

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mOnRemoveListener);
        mMarkers.add(marker);
        return marker;
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    public void clear() {
        mMarkers.clear();
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    /** A tap on a marker of this map: returns true when the listener handled it. */
    public boolean performMarkerClick(Marker marker) {
        return mMarkers.contains(marker) && mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker);
    }

    /** The camera stopped moving (the map was shown, panned or zoomed). */
    void dispatchCameraIdle() {
        if (mOnCameraIdleListener != null) {
            mOnCameraIdleListener.onCameraIdle();
        }
    }
}
