package ru.pelraro.my.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.fragment.gallery.BaseGalleryStrategy;
import ru.pelraro.my.fragment.gallery.GalleryFragment;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;

/**
 * Full screen photo viewer. Hosts GalleryFragment with the intent extras as its arguments:
 * "gallery_type" (a BaseGalleryStrategy type), "photos_list", "photo_position", "photo_offset",
 * "album_size", "owner", "album_id", "huid", "append_enabled", "position_result_receiver",
 * "hide_owner_info" and "custom title".
 */
public class GalleryActivity extends SessionTrackingActivity {

    /**
     * An album larger than this passes only a window of photos around the clicked one; the rest
     * is loaded page by page.
     */
    private static final int MAX_PASSED_PHOTOS = 20;
    private static final int WINDOW_HALF = 10;

    /**
     * A user's photo stream: the photos loaded so far, more appended when allowed.
     */
    public static void startForUser(Activity activity, User user, List<PhotoInfo> photos, int total,
                                    int position, boolean appendEnabled) {
        Intent intent = new Intent(activity, GalleryActivity.class)
                .putExtra("gallery_type", BaseGalleryStrategy.TYPE_FRIEND_PHOTO_STREAM)
                .putExtra("owner", (Parcelable) user)
                .putParcelableArrayListExtra("photos_list", new ArrayList<PhotoInfo>(photos))
                .putExtra("album_size", total)
                .putExtra("photo_position", position)
                .putExtra("append_enabled", appendEnabled);
        activity.startActivity(intent);
    }

    /**
     * The photos attached to a feed event. When the event has more photos than it carries, the
     * rest are loaded by the event's huid. The receiver gets the last shown position back.
     */
    public static void startForEvent(Activity activity, FeedEvent event, List<PhotoInfo> photos, int position,
                                     ResultReceiver positionReceiver) {
        Intent intent = new Intent(activity, GalleryActivity.class)
                .putExtra("gallery_type", event.hasPendingAttachedPhotos()
                        ? BaseGalleryStrategy.TYPE_PENDING_ATTACHMENTS
                        : BaseGalleryStrategy.TYPE_FIXED_ALBUM)
                .putExtra("huid", event.huid)
                .putParcelableArrayListExtra("photos_list", new ArrayList<PhotoInfo>(photos))
                .putExtra("photo_position", position)
                .putExtra("position_result_receiver", positionReceiver);
        if (event.attachedPhotosCount > photos.size()) {
            intent.putExtra("album_size", event.attachedPhotosCount);
        }
        activity.startActivity(intent);
    }

    /**
     * A whole album of count photos. Large albums pass a window around the clicked photo, with
     * its offset in the album, and the gallery pages in the rest.
     */
    public static void startForAlbum(Activity activity, User owner, String albumId, List<PhotoInfo> photos,
                                     int count, int position) {
        Intent intent = new Intent(activity, GalleryActivity.class)
                .putExtra("gallery_type", BaseGalleryStrategy.TYPE_FULL_ALBUM)
                .putExtra("owner", (Parcelable) owner)
                .putExtra("album_id", albumId)
                .putExtra("album_size", count);
        if (photos.size() > MAX_PASSED_PHOTOS) {
            // With 50 photos a click on 30 passes 20..40, position 10 and offset 20.
            int start = Math.max(0, position - WINDOW_HALF);
            int end = Math.min(position + WINDOW_HALF + 1, photos.size());
            intent.putParcelableArrayListExtra("photos_list", new ArrayList<PhotoInfo>(photos.subList(start, end)));
            intent.putExtra("photo_position", position - start);
            intent.putExtra("photo_offset", start);
        } else {
            intent.putParcelableArrayListExtra("photos_list", new ArrayList<PhotoInfo>(photos));
            intent.putExtra("photo_position", position);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        FragmentHost.attach(this, android.R.id.content, GalleryFragment.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
