// Stand-in for com.google.maps.android.clustering.view.DefaultClusterRenderer (Maps utility
// library, not served by any registry here). Written for this project from its callers: puts one
// marker per cluster, or one per item for clusters too small to show as one, and tells
// subclasses which marker stands for what.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private static final int MIN_CLUSTER_SIZE = 2;

    private final GoogleMap mMap;
    private final Map<Marker, Cluster<T>> mMarkerToCluster = new HashMap<>();
    private final Map<Marker, T> mMarkerToItem = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
    }

    /** Replaces the markers of the last clustering with markers for these clusters. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                Marker marker = mMap.addMarker(new MarkerOptions().position(cluster.getPosition()));
                mMarkerToCluster.put(marker, cluster);
                onClusterRendered(cluster, marker);
            } else {
                for (T item : cluster.getItems()) {
                    Marker marker = mMap.addMarker(new MarkerOptions().position(item.getPosition()));
                    mMarkerToItem.put(marker, item);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    /** Removes this renderer's markers from the map. */
    public void clear() {
        for (Marker marker : mMarkerToCluster.keySet()) {
            marker.remove();
        }
        for (Marker marker : mMarkerToItem.keySet()) {
            marker.remove();
        }
        mMarkerToCluster.clear();
        mMarkerToItem.clear();
    }

    public Cluster<T> getCluster(Marker marker) {
        return mMarkerToCluster.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return mMarkerToItem.get(marker);
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    /** Called after a cluster's marker was put on the map. */
    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }

    /** Called after a single item's marker was put on the map. */
    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }
}
