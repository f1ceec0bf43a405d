// Stand-in for the app's servers (test replacement server): photo albums and photos, kept per user.
package ru.pelraro.stubserver;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every user's albums (in their order) and the photos in them (newest first unless resorted).
 * System albums ("_myphoto", "_mydialog", "_publisher", "_photosafe") are made on the first
 * upload into them. Photo bytes are served at {@link #PHOTO_URL}?pid=N. Feed events that carry
 * photos name them by huid ({@link #attach}); stream.attachments reads them back. Reached through
 * {@code store.photos}; called under the store lock like every route.
 */
public class Photos {
    /** Host and path the photo bytes are served at; the query names the pid. */
    public static final String PHOTO_HOST = "content.photos.example";
    public static final String PHOTO_PATH = "/photo";
    static final String PHOTO_URL = "https://" + PHOTO_HOST + PHOTO_PATH;
    /** Pages of albums and photos (click_url, link). */
    static final String PAGE_ROOT = "https://my.example/";

    public static final String MY_PHOTO = "_myphoto";

    /** An album; aid is unique per owner. */
    public static class Album {
        public final String aid;
        public final String ownerUid;
        public String title;
        public String description;
        /** public, onlyme, myfriends or password. */
        public String privacy = "public";
        /** Comma separated, "geo:Place" gives the location. */
        public String tags;
        public long created;
        public long updated;
        public String coverPid;
        public final List<Photo> photos = new ArrayList<>();

        Album(String aid, String ownerUid, String title, long now) {
            this.aid = aid;
            this.ownerUid = ownerUid;
            this.title = title;
            this.created = now;
            this.updated = now;
        }

        public boolean isSystem() {
            return aid.startsWith("_");
        }
    }

    /** One stored image; pid is unique over all users. */
    public static class Photo {
        public final String pid;
        public final String ownerUid;
        public Album album;
        public final byte[] data;
        public final String contentType;
        public final int width;
        public final int height;
        public final long created;
        public String description;
        /** Likes and comments go to this thread (Store.addThread), as for a post. */
        public Post thread;

        Photo(String pid, String ownerUid, byte[] data, String contentType, int width, int height, long created) {
            this.pid = pid;
            this.ownerUid = ownerUid;
            this.data = data;
            this.contentType = contentType;
            this.width = width;
            this.height = height;
            this.created = created;
        }

        public String threadId() {
            return thread.threadId;
        }
    }

    private final Store mStore;
    private final Map<String, List<Album>> mAlbums = new HashMap<>();
    private final Map<String, Photo> mByPid = new LinkedHashMap<>();
    private final Map<String, Photo> mByThread = new HashMap<>();
    private final Map<String, List<String>> mAttachments = new HashMap<>();
    private long mNextPid = 1;
    private long mNextAid = 1;

    Photos(Store store) {
        mStore = store;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public synchronized List<Album> albums(String uid) {
        return mAlbums.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    public synchronized Album album(String uid, String aid) {
        for (Album album : albums(uid)) {
            if (album.aid.equals(aid)) {
                return album;
            }
        }
        return null;
    }

    /** A user's album; a system one is made on first use, other unknown aids give null. */
    public synchronized Album albumForUpload(String uid, String aid) {
        Album album = album(uid, aid);
        if (album == null && aid.startsWith("_")) {
            album = new Album(aid, uid, aid.substring(1), now());
            albums(uid).add(album);
        }
        return album;
    }

    public synchronized Album createAlbum(String uid, String title) {
        Album album = new Album(String.valueOf(mNextAid++), uid, title, now());
        albums(uid).add(0, album);
        return album;
    }

    public synchronized void deleteAlbum(Album album) {
        albums(album.ownerUid).remove(album);
        for (Photo photo : album.photos) {
            mByPid.remove(photo.pid);
        }
    }

    public synchronized Photo photo(String pid) {
        return pid == null ? null : mByPid.get(pid.trim());
    }

    public synchronized Photo photoByThread(String threadId) {
        Photo photo = threadId == null ? null : mByThread.get(threadId.trim());
        return photo != null && mByPid.containsKey(photo.pid) ? photo : null;
    }

    /**
     * Stores an image as the newest photo of the album; null when the bytes are no image the JDK
     * can read.
     */
    public synchronized Photo add(Album album, byte[] data, String contentType) {
        int[] size = imageSize(data);
        if (size == null) {
            return null;
        }
        Photo photo = new Photo(String.valueOf(mNextPid++), album.ownerUid, data,
                contentType == null ? "image/jpeg" : contentType, size[0], size[1], now());
        put(album, photo, 0);
        return photo;
    }

    /** A copy of a photo (same bytes, new pid) as the newest photo of the album. */
    public synchronized Photo copy(Photo source, Album album) {
        Photo photo = new Photo(String.valueOf(mNextPid++), album.ownerUid, source.data,
                source.contentType, source.width, source.height, now());
        photo.description = source.description;
        put(album, photo, 0);
        return photo;
    }

    private void put(Album album, Photo photo, int index) {
        if (photo.thread == null) {
            photo.thread = mStore.addThread(photo.ownerUid, "photo", photo.description, photo.created);
            mByThread.put(photo.thread.threadId, photo);
        }
        photo.album = album;
        album.photos.add(index, photo);
        album.updated = now();
        if (album.coverPid == null) {
            album.coverPid = photo.pid;
        }
        mByPid.put(photo.pid, photo);
    }

    public synchronized void delete(Photo photo) {
        Album album = photo.album;
        album.photos.remove(photo);
        mByPid.remove(photo.pid);
        if (photo.pid.equals(album.coverPid)) {
            album.coverPid = album.photos.isEmpty() ? null : album.photos.get(0).pid;
        }
    }

    public synchronized void move(Photo photo, Album target) {
        Album from = photo.album;
        from.photos.remove(photo);
        if (photo.pid.equals(from.coverPid)) {
            from.coverPid = from.photos.isEmpty() ? null : from.photos.get(0).pid;
        }
        put(target, photo, 0);
    }

    /** Every photo of a user, newest first. */
    public synchronized List<Photo> photosOf(String uid) {
        List<Photo> photos = new ArrayList<>();
        for (Photo photo : mByPid.values()) {
            if (photo.ownerUid.equals(uid)) {
                photos.add(0, photo);
            }
        }
        return photos;
    }

    /** Names the photos of a feed event (its huid), for stream.attachments. */
    public synchronized void attach(String huid, List<String> pids) {
        mAttachments.put(huid, new ArrayList<>(pids));
    }

    /** The photos attached to a feed event that still exist, in their order. */
    public synchronized List<Photo> attached(String huid) {
        List<Photo> photos = new ArrayList<>();
        for (String pid : mAttachments.getOrDefault(huid, List.of())) {
            Photo photo = photo(pid);
            if (photo != null) {
                photos.add(photo);
            }
        }
        return photos;
    }

    /** Width and height of a PNG, JPEG, GIF or BMP image, or null. */
    static int[] imageSize(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new ByteArrayInputStream(data));
            return image == null ? null : new int[] {image.getWidth(), image.getHeight()};
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
    }

    /** A photo as PhotoInfo(JSONObject) and parseUploadImage read it. */
    static Map<String, Object> photoJson(Photo photo, User viewer) {
        String src = PHOTO_URL + "?pid=" + photo.pid;
        Map<String, Object> json = Json.obj(
                "id", photo.pid,
                "pid", photo.pid,
                "aid", photo.album.aid,
                "album_id", photo.album.aid,
                "owner_id", photo.ownerUid,
                "owner", photo.ownerUid,
                "width", photo.width,
                "height", photo.height,
                "created", photo.created,
                "src", src,
                "src_small", src + "&size=small",
                "src_big", src,
                "src_hires", src,
                "src_filed", src,
                "src_hires_filed", src,
                "thread_id", photo.threadId(),
                "click_url", PAGE_ROOT + photo.ownerUid + "/photo/" + photo.album.aid + "/" + photo.pid + ".html",
                "likes_count", photo.thread.likedBy.size(),
                "is_liked_by_me", viewer != null && photo.thread.likedBy.contains(viewer.uid) ? 1 : 0);
        if (photo.description != null) {
            json.put("desc", photo.description);
        }
        return json;
    }

    /** An album as Album(JSONObject) reads it; the owner may do everything but system albums lose the edits. */
    static Map<String, Object> albumJson(Album album, User viewer) {
        Map<String, Object> json = Json.obj(
                "aid", album.aid,
                "id", album.aid,
                "owner_id", album.ownerUid,
                "title", album.title,
                "description", album.description,
                "privacy", album.privacy,
                "size", album.photos.size(),
                "link", PAGE_ROOT + album.ownerUid + "/photo/" + album.aid,
                "created", album.created,
                "updated", album.updated,
                "tags", album.tags);
        if (album.coverPid != null) {
            String cover = PHOTO_URL + "?pid=" + album.coverPid;
            json.put("cover_pid", album.coverPid);
            json.put("cover_url", cover);
            json.put("cover_url_filed", cover);
        }
        List<Object> last = new ArrayList<>();
        for (int i = 0; i < Math.min(2, album.photos.size()); i++) {
            last.add(photoJson(album.photos.get(i), viewer));
        }
        json.put("last_photos", last);
        List<Object> permissions = new ArrayList<>();
        if (viewer != null && viewer.uid.equals(album.ownerUid)) {
            permissions.addAll(List.of("add_photo", "delete_photo", "move_photo", "change_cover"));
            if (!album.isSystem()) {
                permissions.addAll(List.of("change_name", "change_description", "change_privacy",
                        "change_tags", "delete_album"));
            }
        }
        json.put("permissions", permissions);
        return json;
    }

    /** Whether viewer (null = guest) may see the album. */
    static boolean canSee(Album album, User owner, User viewer) {
        if (viewer != null && viewer.uid.equals(album.ownerUid)) {
            return true;
        }
        if ("public".equals(album.privacy)) {
            return !album.isSystem() || Photos.MY_PHOTO.equals(album.aid);
        }
        return "myfriends".equals(album.privacy) && viewer != null && owner.friends.contains(viewer.uid);
    }
}
