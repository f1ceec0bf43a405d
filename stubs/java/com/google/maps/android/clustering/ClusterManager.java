// Stand-in for com.google.maps.android.clustering.ClusterManager (Maps utility library, not
// served by any registry here). Written for this project from its callers: keeps the items,
// groups the ones lying close together (same cell of a fixed grid, as the stand-in map has no
// zoom) into clusters, hands them to the renderer, and routes marker clicks to the listeners.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** Grid cell size in degrees (about 1 km): items in one cell form one cluster. */
    private static final double CELL_DEGREES = 0.01;

    private final List<T> mItems = new ArrayList<>();
    private DefaultClusterRenderer<T> mRenderer;
    private OnClusterClickListener<T> mOnClusterClickListener;
    private OnClusterItemClickListener<T> mOnClusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        mRenderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        mRenderer.clear();
        mRenderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        mOnClusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        mOnClusterItemClickListener = listener;
    }

    public void addItems(Collection<T> items) {
        mItems.addAll(items);
    }

    public void clearItems() {
        mItems.clear();
    }

    /** Groups the items again and renders the clusters. */
    public void cluster() {
        Map<Long, List<T>> cells = new LinkedHashMap<>();
        for (T item : mItems) {
            LatLng p = item.getPosition();
            long cell = (long) Math.floor((p.latitude + 90.0) / CELL_DEGREES) * 100000L
                    + (long) Math.floor((p.longitude + 180.0) / CELL_DEGREES);
            List<T> cellItems = cells.get(cell);
            if (cellItems == null) {
                cellItems = new ArrayList<>();
                cells.put(cell, cellItems);
            }
            cellItems.add(item);
        }
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (List<T> cellItems : cells.values()) {
            clusters.add(new StaticCluster<>(cellItems));
        }
        mRenderer.onClustersChanged(clusters);
    }

    public void onCameraIdle() {
        cluster();
    }

    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = mRenderer.getCluster(marker);
        if (cluster != null) {
            return mOnClusterClickListener != null && mOnClusterClickListener.onClusterClick(cluster);
        }
        T item = mRenderer.getClusterItem(marker);
        return item != null && mOnClusterItemClickListener != null && mOnClusterItemClickListener.onClusterItemClick(item);
    }

    /** No info windows are shown by the stand-in renderer, so there is nothing to pass on. */
    public void onInfoWindowClick(Marker marker) {
    }

    /** Items of one cell; its position is their mean. */
    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final List<T> mClusterItems;
        private final LatLng mCenter;

        StaticCluster(List<T> items) {
            mClusterItems = Collections.unmodifiableList(items);
            double lat = 0;
            double lng = 0;
            for (T item : items) {
                lat += item.getPosition().latitude;
                lng += item.getPosition().longitude;
            }
            mCenter = new LatLng(lat / items.size(), lng / items.size());
        }

        @Override
        public LatLng getPosition() {
            return mCenter;
        }

        @Override
        public Collection<T> getItems() {
            return mClusterItems;
        }

        @Override
        public int getSize() {
            return mClusterItems.size();
        }
    }
}
