// Stand-in for com.google.maps.android.clustering.ClusterItem (Maps utility library, not served
// by any registry here). Written for this project from its callers.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
