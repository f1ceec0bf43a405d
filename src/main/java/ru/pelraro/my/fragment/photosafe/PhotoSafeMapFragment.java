/*
 * Shows every stored photo that has GPS coordinates on a Google map, grouping nearby photos into
 * clusters whose markers show a thumbnail and, for clusters, the photo count. A loader started in
 * onCreate queries the content provider and passes the list to updatePhotos. The map can become
 * ready before or after that load finishes, so the result is kept in loadedPhotos and pushed again
 * once the ClusterManager exists. For each marker it draws, the renderer starts a ThumbLoader,
 * which decodes a local image or fetches a remote one through Volley, draws it into an inflated
 * marker layout and sets that bitmap as the icon. Tapping a cluster opens a photo list activity,
 * and tapping a single photo opens a preview.
 */
package ru.pelraro.my.fragment.photosafe;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.activity.SingleImagePreviewActivity;
import ru.pelraro.my.activity.photosafe.PhotoSafeMapPhotosActivity;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.photosafe.SafePhotoHelper;
import ru.pelraro.my.remote.model.SafePhoto;
import ru.pelraro.my.remote.request.AsyncTask;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.AsyncTaskLoaderExt;
import ru.pelraro.my.util.BitmapCache;
import ru.pelraro.my.util.ImageUtils;
import ru.pelraro.my.util.ThumbnailLoadTask;
import ru.pelraro.my.util.Utils;

public class PhotoSafeMapFragment extends SupportMapFragment {

    /**
     * Created only in onMapReady; it stays null if the Play Services check fails or the map is
     * null, and then updatePhotos adds no items.
     */
    private ClusterManager<PhotoItem> clusterManager;
    /**
     * Last loader result, kept so that onMapReady can show photos that arrived before the map was
     * ready.
     */
    private Collection<PhotoItem> loadedPhotos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loader id 0; forceLoad starts the query at once, so loading runs in parallel with map
        // setup.
        getLoaderManager().initLoader(0, null, new PhotoLoaderCallbacks()).forceLoad();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If this check fails, no map callback is registered, clusterManager stays null and the
        // fragment shows no markers.
        if (Utils.checkGooglePlayServices(getActivity())) {

            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    if (map == null) {
                        Toast.makeText(getActivity(), R.string.photosafe_map_error, Toast.LENGTH_LONG).show();
                    } else {
                        clusterManager = new ClusterManager<>(getActivity(), map);
                        clusterManager.setRenderer(new MyClusterRenderer(getActivity(), map, clusterManager));
                        clusterManager.setOnClusterClickListener(new ClusterClickListener());
                        clusterManager.setOnClusterItemClickListener(new ClusterItemClickListener());

                        // One object routes camera-idle, info-window and marker-click events to
                        // the ClusterManager, which needs them to recluster after the camera moves
                        // and to dispatch its own click listeners.
                        MapListeners mapListeners = new MapListeners();
                        map.setOnCameraIdleListener(mapListeners);
                        map.setOnInfoWindowClickListener(mapListeners);
                        map.setOnMarkerClickListener(mapListeners);

                        // Rotation is turned off, while zoom and pan still trigger reclustering
                        // through onCameraIdle.
                        map.getUiSettings().setRotateGesturesEnabled(false);
                        // Shows photos that were loaded before the map was ready; if loading is
                        // still running, loadedPhotos is null and markers appear later through
                        // onLoadFinished.
                        updatePhotos(loadedPhotos);
                    }
                }
            });
        }

        // Runs on each view creation, before the map callback fires: it cancels pending thumbnail
        // loads and empties any ClusterManager left from an earlier view.
        updatePhotos(null);
    }

    /**
     * Replaces all markers; pending thumbnail loads are cancelled first so that no stale load sets
     * an icon on a marker being removed, and a null argument clears the map without adding items.
     */
    private void updatePhotos(Collection<PhotoItem> photoItems) {
        ThumbLoader.cancellAll();
        if (clusterManager != null) {
            clusterManager.clearItems();
            if (photoItems != null) {
                clusterManager.addItems(photoItems);
                clusterManager.cluster();
            }
        }
    }

    /**
     * Wraps a SafePhoto that has coordinates; equals and hashCode use only dbId, so two items for
     * the same database row count as equal.
     */
    private static class PhotoItem implements ClusterItem {
        public final SafePhoto photo;
        public final LatLng position;

        private PhotoItem(SafePhoto photo) {
            this.photo = photo;
            this.position = new LatLng(photo.gpsLat, photo.gpsLong);
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit dbId into an int by XOR-ing its high and low halves, the same way
            // Long.hashCode does; for example, dbId 5 gives 5.
            return (int) (photo.dbId ^ (photo.dbId >>> 32));
        }

        @Override
        public boolean equals(Object other) {
            return this == other || other instanceof PhotoItem && photo.dbId == ((PhotoItem) other).photo.dbId;
        }
    }

    private class MyClusterRenderer extends DefaultClusterRenderer<PhotoItem> {

        public MyClusterRenderer(Context context, GoogleMap map, ClusterManager<PhotoItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<PhotoItem> cluster) {
            // Any group of two or more photos is drawn as a cluster, so only a lone photo gets its
            // own marker.
            return cluster.getSize() > 1;
        }

        @Override
        protected void onClusterRendered(Cluster<PhotoItem> cluster, Marker marker) {
            super.onClusterRendered(cluster, marker);
            // A cluster marker uses the first item's photo as its thumbnail and passes the cluster
            // size, so the count badge is drawn.
            ThumbLoader.load(MyWorldApp.getInstance(), marker, cluster.getItems().iterator().next().photo.getUri(), cluster.getSize());
        }

        @Override
        protected void onClusterItemRendered(PhotoItem clusterItem, Marker marker) {
            super.onClusterItemRendered(clusterItem, marker);
            // Count 0 hides the badge in createMarker and also gives a load key distinct from any
            // cluster that uses the same photo.
            ThumbLoader.load(MyWorldApp.getInstance(), marker, clusterItem.photo.getUri(), 0);
        }
    }

    /**
     * Sends the cluster's SafePhoto objects under "photos_list" together with the cluster centre,
     * then returns true so the map does not also run its default marker handling.
     */
    private class ClusterClickListener implements ClusterManager.OnClusterClickListener<PhotoItem> {

        @Override
        public boolean onClusterClick(Cluster<PhotoItem> cluster) {
            Intent intent = new Intent(getActivity(), PhotoSafeMapPhotosActivity.class);
            Collection<PhotoItem> items = cluster.getItems();
            ArrayList<SafePhoto> uris = new ArrayList<>(items.size());
            for (PhotoItem photoItem : items) {
                uris.add(photoItem.photo);
            }
            intent.putExtra("photos_list", uris);
            intent.putExtra("lat_lng_coords", cluster.getPosition());
            startActivity(intent);
            return true;
        }
    }

    public class ClusterItemClickListener implements ClusterManager.OnClusterItemClickListener<PhotoItem> {

        @Override
        public boolean onClusterItemClick(PhotoItem photoItem) {
            // The photo URI is the intent data and no action is set; the extra sets the preview's
            // "photomagic_disabled" flag.
            Intent intent = new Intent(null, photoItem.photo.getUri(), getActivity(), SingleImagePreviewActivity.class);
            intent.putExtra("photomagic_disabled", true);
            startActivity(intent);
            return true;
        }
    }

    private class MapListeners implements GoogleMap.OnCameraIdleListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener {

        @Override
        public void onInfoWindowClick(Marker marker) {
            clusterManager.onInfoWindowClick(marker);
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            return clusterManager.onMarkerClick(marker);
        }

        @Override
        public void onCameraIdle() {
            clusterManager.onCameraIdle();
        }
    }

    private class PhotoLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<PhotoItem>> {

        @Override
        public Loader<List<PhotoItem>> onCreateLoader(int id, Bundle args) {
            return new AsyncTaskLoaderExt<List<PhotoItem>>(getActivity(), MyContract.SafePhoto.CONTENT_URI) {
                @Override
                public List<PhotoItem> loadInBackground() {
                    // Queries all rows with SafePhotoHelper's projection and no selection or sort
                    // order.
                    final Cursor cursor = getContext().getContentResolver().query(MyContract.SafePhoto.CONTENT_URI, SafePhotoHelper.PROJECTION, null, null, null);
                    if (cursor != null) {
                        try {
                            // Cancellation is checked once, after the query; once the loop has
                            // started it reads to the last row.
                            if (isCancelled()) {
                                return null;
                            }
                            // The cursor count is only an upper bound on the capacity, because
                            // rows without coordinates are skipped.
                            List<PhotoItem> photoItems = new ArrayList<>(cursor.getCount());
                            while (cursor.moveToNext()) {
                                SafePhoto photo = SafePhotoHelper.createFromCursor(cursor);
                                if (photo.hasCoords()) {
                                    photoItems.add(new PhotoItem(photo));
                                }
                            }
                            return photoItems;
                        } finally {
                            // Runs on both return paths, so the cursor is closed even when the
                            // load is cancelled.
                            cursor.close();
                        }
                    }
                    // Reached when the provider returns no cursor; onLoadFinished then receives
                    // null, which clears the markers.
                    return null;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<List<PhotoItem>> loader, List<PhotoItem> photos) {
            // Stored before updating, so a map that becomes ready later still gets this list.
            loadedPhotos = photos;
            updatePhotos(photos);
        }

        @Override
        public void onLoaderReset(Loader<List<PhotoItem>> loader) {
            loadedPhotos = null;
            updatePhotos(null);
        }
    }

    /**
     * Builds one marker thumbnail per job; the static TASKS map, keyed by count and URI, holds
     * pending jobs so that a repeated request replaces the earlier one and cancellAll can stop
     * them all.
     */
    private static abstract class ThumbLoader {
        private static final Map<String, ThumbLoader> TASKS = new HashMap<>();
        /**
         * A single inflated marker layout is reused to draw every icon; it is held weakly and
         * inflated again when it has been collected or belongs to a different context.
         */
        private static WeakReference<View> sMarkerView;

        private final WeakReference<Context> mContextReference;
        protected final Uri mUri;
        protected final String mKey;
        private final WeakReference<Marker> mMarkerReference;
        /**
         * 0 for a single photo, otherwise the cluster size; any value above 0 shows the badge.
         */
        private final int mCount;

        public ThumbLoader(Context context, Marker marker, Uri uri, int count, String key) {
            mContextReference = new WeakReference<>(context);
            mUri = uri;
            mCount = count;
            mKey = key;
            mMarkerReference = new WeakReference<>(marker);
        }

        public abstract void startLoading();

        public abstract void cancelLoading();

        public static void load(Context context, Marker marker, Uri uri, int count) {
            // A pending load for the same count and uri is replaced by the new one
            String key = Integer.toString(count) + '_' + uri.toString();
            ThumbLoader task = TASKS.get(key);
            if (task != null) {
                task.cancelLoading();
                TASKS.remove(key);
            }

            if (Utils.isUriLocal(uri)) {
                task = new MarkerThumbTaskLocal(context, marker, uri, count, key);
            } else {
                task = new MarkerThumbTaskRemote(context, marker, uri, count, key);
            }
            TASKS.put(key, task);
            task.startLoading();
        }

        public static void cancellAll() {
            for (ThumbLoader task : TASKS.values()) {
                task.cancelLoading();
            }
            TASKS.clear();
        }

        /**
         * Removes the entry only while it still points at this job, so a cancelled older job
         * finishing late does not drop the newer job that replaced it under the same key.
         */
        protected void loadingFinished() {
            if (TASKS.get(mKey) == this) {
                TASKS.remove(mKey);
            }
        }

        protected Bitmap createMarker(Bitmap thumb) {
            Context context = mContextReference.get();
            // The context is weakly held, so drawing is skipped once it has been collected.
            if (context == null) {
                return null;
            }
            View view = sMarkerView == null ? null : sMarkerView.get();
            if (view == null || view.getContext() != context) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.photosafe_map_marker, null);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                sMarkerView = new WeakReference<>(view);
            }

            ImageView iconView = (ImageView) view.findViewById(R.id.image);
            iconView.setImageBitmap(thumb);
            TextView countText = (TextView) view.findViewById(R.id.count_text);
            if (mCount > 0) {
                countText.setVisibility(View.VISIBLE);
                countText.setText(Integer.toString(mCount));
            } else {
                countText.setVisibility(View.GONE);
            }

            // The width is fixed at exactly 80dp and the height is unconstrained, so the layout
            // chooses its own height; layout then applies that size before the view is drawn into
            // a bitmap of the same dimensions.
            view.measure(View.MeasureSpec.makeMeasureSpec((int) Utils.dpToPx(context, 80), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            // Each call draws into a new bitmap, so reusing the shared view does not change icons
            // already set on other markers.
            Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            return bitmap;
        }

        protected void setMarkerIcon(Bitmap bitmap) {
            Marker marker = getMarker();
            if (marker != null) {
                try {
                    // Any exception from setIcon is swallowed, leaving the marker with its earlier
                    // icon.
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                } catch (Exception ignored) {
                }
            }
        }

        private Marker getMarker() {
            Marker marker = mMarkerReference.get();
            // A marker that has been collected or is hidden yields null, so icons are set only on
            // visible markers.
            return marker == null || !marker.isVisible() ? null : marker;
        }
    }

    /**
     * Checks BitmapCache under the job key first; on a hit the icon is set at once and the job
     * ends, otherwise a micro thumbnail is decoded on a background task.
     */
    private static class MarkerThumbTaskLocal extends ThumbLoader {
        private Task mTask;

        public MarkerThumbTaskLocal(Context context, Marker marker, Uri uri, int count, String key) {
            super(context, marker, uri, count, key);
        }

        @Override
        public void startLoading() {
            // A second startLoading call while a task is running or done does nothing.
            if (mTask == null) {
                Bitmap bitmap = BitmapCache.getBitmap(mKey);
                if (bitmap != null) {
                    setMarkerIcon(bitmap);
                    loadingFinished();
                } else {
                    mTask = new Task();
                    mTask.executeParallel();
                }
            }
        }

        @Override
        public void cancelLoading() {
            if (mTask != null) {
                // The task's onCancelled then calls loadingFinished, which leaves TASKS alone if a
                // newer job holds the key.
                mTask.cancel(true);
                mTask = null;
            }
        }

        private class Task extends AsyncTask<Void, Void, Bitmap> {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return ThumbnailLoadTask.decodeThumbnail(mUri, ImageUtils.THUMBNAIL_KIND_MICRO);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // Called before the null check, so a failed decode also removes the job from
                // TASKS.
                loadingFinished();
                if (bitmap != null) {
                    // The finished marker bitmap is cached rather than the raw thumbnail, so a
                    // later load with the same key skips both decoding and drawing.
                    bitmap = createMarker(bitmap);
                    if (bitmap != null) {
                        BitmapCache.putBitmap(mKey, bitmap);
                        setMarkerIcon(bitmap);
                    }
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                loadingFinished();
            }
        }
    }

    /**
     * Requests the image through Volley's ImageLoader, scaled to a 100dp square; on a cache miss
     * Volley first calls onResponse with no bitmap and calls it again once the image arrives.
     */
    private static class MarkerThumbTaskRemote extends ThumbLoader implements ImageLoader.ImageListener {

        private final int mSize;
        private ImageLoader.ImageContainer mContainer;

        public MarkerThumbTaskRemote(Context context, Marker marker, Uri uri, int count, String key) {
            super(context, marker, uri, count, key);
            mSize = (int) Utils.dpToPx(context, 100);
        }

        @Override
        public void startLoading() {
            if (mContainer == null) {
                ImageLoader imageLoader = VolleySingleton.getImageLoader();
                // The returned container is kept so that cancelLoading can cancel the request.
                mContainer = imageLoader.get(mUri.toString(), this, mSize, mSize);
            }
        }

        @Override
        public void cancelLoading() {
            if (mContainer != null) {
                mContainer.cancelRequest();
                mContainer = null;
            }
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            Bitmap bitmap = response.getBitmap();
            // Only a response carrying a bitmap ends the job, so after the first empty response
            // the job stays in TASKS and can still be cancelled.
            if (bitmap != null) {
                loadingFinished();
            }

            bitmap = createMarker(bitmap);
            if (bitmap != null) {
                setMarkerIcon(bitmap);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // An error ends the job, and the marker keeps the icon it already had.
            loadingFinished();
        }
    }
}
