// Stand-in for the app's servers (test replacement server): the photo safe, a private album
// ("_photosafe") with its change log: photos.upload into it, photosafe.xlog, photosafe.pidsinfo,
// photosafe.delete.
package ru.pelraro.stubserver;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each safe photo keeps the date (xclient_date, seconds) and place (gps_latitude/gps_longitude)
 * it was uploaded with; every add and delete is a numbered entry of the owner's change log, which
 * photosafe.xlog pages through from the cursor "xid=N&pid=M" the app sends back.
 */
public final class PhotoSafeApi {
    public static final String SAFE_AID = "_photosafe";
    private static final int PAGE = 50;

    /** A safe photo's metadata. */
    public static final class Meta {
        public final String pid;
        public final String sha1;
        public final String date;
        public final String lat;
        public final String lon;

        Meta(String pid, String sha1, String date, String lat, String lon) {
            this.pid = pid;
            this.sha1 = sha1;
            this.date = date;
            this.lat = lat;
            this.lon = lon;
        }
    }

    private static final class Entry {
        final long xid;
        final String pid;
        final String sha1;
        final String action;

        Entry(long xid, String pid, String sha1, String action) {
            this.xid = xid;
            this.pid = pid;
            this.sha1 = sha1;
            this.action = action;
        }
    }

    private final Store mStore;
    private final Map<String, Meta> mMeta = new HashMap<>();
    private final Map<String, List<Entry>> mLog = new HashMap<>();
    private long mNextXid = 1;

    private PhotoSafeApi(Store store) {
        mStore = store;
    }

    static void install(StubServer server, PlatformApi api, Store store) {
        PhotoSafeApi safe = new PhotoSafeApi(store);
        PlatformApi.Method upload = api.method("photos.upload");
        api.register("photos.upload", false, (call, me) -> safe.upload(upload, call, me));
        api.register("photosafe.xlog", false, safe::xlog);
        api.register("photosafe.pidsinfo", false, safe::pidsinfo);
        api.register("photosafe.delete", false, safe::delete);
        synchronized (INSTANCES) {
            INSTANCES.put(store, safe);
        }
    }

    private static final Map<Store, PhotoSafeApi> INSTANCES = new java.util.WeakHashMap<>();

    /** The safe of a server's store (tests read and fill it). */
    public static PhotoSafeApi of(Store store) {
        synchronized (INSTANCES) {
            return INSTANCES.get(store);
        }
    }

    /** The metadata of a safe photo, or null. */
    public synchronized Meta meta(String pid) {
        return mMeta.get(pid);
    }

    /** The pids now in uid's safe, oldest first. */
    public synchronized List<String> pids(String uid) {
        List<String> out = new ArrayList<>();
        Photos.Album album = mStore.photos.album(uid, SAFE_AID);
        if (album != null) {
            for (Photos.Photo photo : album.photos) {
                out.add(0, photo.pid);
            }
        }
        return out;
    }

    /** Puts a photo into uid's safe as an upload would (for tests that start with a filled safe). */
    public synchronized String add(String uid, byte[] data, String contentType, String date, String lat, String lon) {
        Photos.Photo photo = mStore.photos.add(mStore.photos.albumForUpload(uid, SAFE_AID), data, contentType);
        record(uid, photo, date, lat, lon);
        return photo.pid;
    }

    private Object upload(PlatformApi.Method upload, Call call, User me) throws ApiError {
        Object answer = upload.answer(call, me);
        @SuppressWarnings("unchecked")
        Map<String, Object> json = (Map<String, Object>) answer;
        if (SAFE_AID.equals(json.get("aid"))) {
            Multipart body = Multipart.of(call);
            Map<String, String> params = new LinkedHashMap<>(call.params);
            params.putAll(body.fields);
            synchronized (this) {
                record(me.uid, mStore.photos.photo((String) json.get("pid")), params.get("xclient_date"),
                        params.get("gps_latitude"), params.get("gps_longitude"));
            }
        }
        return answer;
    }

    private void record(String uid, Photos.Photo photo, String date, String lat, String lon) {
        String sha1 = sha1(photo.data);
        mMeta.put(photo.pid, new Meta(photo.pid, sha1, date, lat, lon));
        log(uid).add(new Entry(mNextXid++, photo.pid, sha1, "ADD"));
    }

    private List<Entry> log(String uid) {
        return mLog.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    /**
     * Without a cursor: the whole safe as album_content with action_on_exists "drop". With one:
     * the log entries after its xid, a page at a time (sleep 0 while more follow). next_req is the
     * cursor of the last entry given ("xid=0&pid=0" for an empty log).
     */
    private synchronized Object xlog(Call call, User me) {
        List<Entry> log = log(me.uid);
        long from = parse(call.param("xid"));
        Map<String, Object> json = new LinkedHashMap<>();
        if (call.param("xid") == null) {
            List<Object> pids = new ArrayList<>();
            for (String pid : pids(me.uid)) {
                pids.add(Json.obj("pid", pid, "sha1", mMeta.get(pid).sha1));
            }
            Entry last = log.isEmpty() ? null : log.get(log.size() - 1);
            json.put("next_req", last == null ? "xid=0&pid=0" : "xid=" + last.xid + "&pid=" + last.pid);
            json.put("sleep", 1);
            json.put("action_on_exists", "drop");
            json.put("album_content", Json.obj("pids", pids));
            return json;
        }
        List<Object> changes = new ArrayList<>();
        String next = "xid=" + call.param("xid") + "&pid=" + (call.param("pid") == null ? "" : call.param("pid"));
        int sleep = 1;
        for (Entry entry : log) {
            if (entry.xid <= from) {
                continue;
            }
            if (changes.size() == PAGE) {
                sleep = 0;
                break;
            }
            changes.add(Json.obj("xid", String.valueOf(entry.xid), "pid", entry.pid, "sha1", entry.sha1,
                    "action", entry.action));
            next = "xid=" + entry.xid + "&pid=" + entry.pid;
        }
        json.put("next_req", next);
        json.put("sleep", sleep);
        json.put("album_change", Json.obj("xlog", changes));
        return json;
    }

    /** pids: the caller's safe photos with their size, hash, big picture and exif date and place. */
    private synchronized Object pidsinfo(Call call, User me) throws ApiError {
        List<Object> data = new ArrayList<>();
        for (String pid : pidList(call)) {
            Photos.Photo photo = mStore.photos.photo(pid);
            Meta meta = mMeta.get(pid);
            if (photo == null || meta == null || !photo.ownerUid.equals(me.uid)) {
                continue;
            }
            Map<String, Object> exif = Json.obj("XClientDate", meta.date == null ? "null" : meta.date,
                    "XGPSLatitude", meta.lat == null ? "null" : meta.lat,
                    "XGPSLongitude", meta.lon == null ? "null" : meta.lon);
            data.add(Json.obj("pid", pid, "sha1", meta.sha1, "width", photo.width, "height", photo.height,
                    "src_big_filed", Photos.photoJson(photo, me).get("src_big"), "exif", exif));
        }
        return Json.obj("data", data);
    }

    /** pids: removes the caller's safe photos; answers which were deleted and which not found. */
    private synchronized Object delete(Call call, User me) throws ApiError {
        List<Object> deleted = new ArrayList<>();
        List<Object> notFound = new ArrayList<>();
        for (String pid : pidList(call)) {
            Photos.Photo photo = mStore.photos.photo(pid);
            if (photo == null || !photo.ownerUid.equals(me.uid) || !SAFE_AID.equals(photo.album.aid)) {
                notFound.add(pid);
                continue;
            }
            mStore.photos.delete(photo);
            log(me.uid).add(new Entry(mNextXid++, pid, mMeta.get(pid).sha1, "DELETE"));
            deleted.add(pid);
        }
        return Json.obj("detail", Json.obj("process_error", new ArrayList<>(), "not_found", notFound,
                "deleted", deleted));
    }

    private static List<String> pidList(Call call) throws ApiError {
        String pids = call.param("pids");
        if (pids == null || pids.isBlank()) {
            throw new ApiError(ApiError.BAD_PARAM, "pids is required");
        }
        List<String> out = new ArrayList<>();
        for (String pid : pids.split(",")) {
            if (!pid.isBlank()) {
                out.add(pid.trim());
            }
        }
        return out;
    }

    private static long parse(String value) {
        try {
            return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
