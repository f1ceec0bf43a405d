// Stand-in for com.google.maps.android.clustering.Cluster (Maps utility library, not served by
// any registry here). Written for this project from its callers: items grouped under one marker.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
