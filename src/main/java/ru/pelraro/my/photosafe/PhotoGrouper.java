/*
 * Clusters photos into a grid over projected coordinates. A Callback maps each photo's GPS
 * position to a Point, the point is snapped to its grid cell, and photos sharing a cell collect in
 * one Group. Each Group stores up to maxPhotosInCluster photos but counts every photo that landed
 * in its cell. Callers feed photos through group and then read getGroups.
 */
package ru.pelraro.my.photosafe;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.my.remote.model.SafePhoto;

public class PhotoGrouper {

    public static interface Callback {
        public void convertCoords(double gpsLat, double gpsLong, Point outPoint);
    }

    /**
     * Holds a cell's stored photos and the GPS position of the photo that created the cell; later
     * photos do not change latitude or longitude.
     */
    public static final class Group extends ArrayList<SafePhoto> {
        private final double latitude;
        private final double longitude;
        /**
         * Counts every photo mapped to the cell, including those not stored once the list hit the
         * cap, so it can exceed size().
         */
        private int originalSize;

        protected Group(double latitude, double longitude, boolean fastAdd) {
            // Capacity 1 when photos will be stored, since the creating photo is added right away;
            // otherwise the list starts with no room.
            super(fastAdd ? 1 : 0);
            this.latitude = latitude;
            this.longitude = longitude;
        }

        protected Group(double latitude, double longitude) {
            this(latitude, longitude, false);
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getOriginalSize() {
            return originalSize;
        }

        protected void incOriginalSize() {
            ++originalSize;
        }

    }

    private final int clusterSizeX;
    private final int clusterSizeY;
    private final int maxPhotosInCluster;
    private final Map<Integer, Group> map;
    private final Callback callback;
    /**
     * A single Point is overwritten by every call to group, so concurrent calls on one instance
     * would share it.
     */
    private final Point point;
    private final boolean willContainPhotos;

    /**
     * @param maxPhotosInCluster if 0, then no photos will be added to groups
     */
    public PhotoGrouper(int clusterSizeX, int clusterSizeY, int maxPhotosInCluster, Callback callback) {
        this.clusterSizeX = clusterSizeX;
        this.clusterSizeY = clusterSizeY;
        this.maxPhotosInCluster = maxPhotosInCluster;
        this.callback = callback;
        map = new HashMap<Integer, Group>();
        point = new Point();
        willContainPhotos = maxPhotosInCluster > 0;
    }

    public void group(SafePhoto photo) {

        callback.convertCoords(photo.gpsLat, photo.gpsLong, point);
        // Adding clusterSizeX before the second modulo keeps the remainder non-negative, so
        // negative coordinates also snap down. For x = -30 and size 100: (-30 % 100 + 100) % 100 =
        // 70, and x becomes -100.
        point.x -= ((point.x % clusterSizeX) + clusterSizeX) % clusterSizeX;
        point.y -= ((point.y % clusterSizeY) + clusterSizeY) % clusterSizeY;
        // With size 100, cell (200, 100) has indices (2, 1) and gives (2 << 16) ^ 1 = 131073.
        Integer key = ((point.x / clusterSizeX) << 16) ^ ((point.y / clusterSizeY) & 0xFFFF);

        Group group = map.get(key);

        if(group == null) {
            group = new Group(photo.gpsLat, photo.gpsLong, willContainPhotos);
            map.put(key, group);
        }

        // The cap limits only the stored list; the count below still grows for every photo.
        if(group.size() < maxPhotosInCluster) {
            group.add(photo);
        }

        group.incOriginalSize();

    }

    public Collection<Group> getGroups() {
        // Returns the map's live value view in no defined order, so groups created by later calls
        // to group appear in it too.
        return map.values();
    }
}
