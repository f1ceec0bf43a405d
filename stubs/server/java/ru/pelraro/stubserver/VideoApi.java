// Stand-in for the app's servers (test replacement server): video clips and albums (video.*), the
// clip metadata URL and the clip stream.
package ru.pelraro.stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Clips, each with a feed thread (Store.addThread) so that likes, likers and comments go through the
 * same calls as posts. Each user keeps albums, and each album the clips the user uploaded or added
 * (video.add); video.del takes a clip out of the user's collection. The metadata URL answers the
 * clip's accid and external id and hands out the video_key cookie, which the app sends back as
 * x-video-auth; the stream URL serves a tiny media file. Fetching the metadata counts a view.
 */
class VideoApi extends SeededApi {
    static final String HOST = "video.social.example";
    /** Album privacy codes as the app reads them: 0 only me, 4 friends only, 2 everyone. */
    static final int PRIVACY_ONLY_ME = 0;
    static final int PRIVACY_FRIENDS = 4;
    static final int PRIVACY_ALL = 2;
    /** Error code the app reads as "already added". */
    static final int ALREADY_ADDED = 100;
    /** Duration bounds of video.search's duration filter, in seconds. */
    static final int SHORT_MAX = 4 * 60;
    static final int LONG_MIN = 20 * 60;

    static final class Clip {
        final String id;
        final Post thread;
        final String ownerUid;
        final String title;
        final String description;
        final int seconds;
        final boolean hd;
        int views;

        Clip(String id, Post thread, String ownerUid, String title, String description, int seconds, boolean hd) {
            this.id = id;
            this.thread = thread;
            this.ownerUid = ownerUid;
            this.title = title;
            this.description = description;
            this.seconds = seconds;
            this.hd = hd;
        }
    }

    static final class Album {
        final String id;
        final String ownerUid;
        final String name;
        final int privacy;

        Album(String id, String ownerUid, String name, int privacy) {
            this.id = id;
            this.ownerUid = ownerUid;
            this.name = name;
            this.privacy = privacy;
        }
    }

    /** A clip in a user's collection, in one of the user's albums; seq orders by time added. */
    private static final class Entry {
        final Clip clip;
        final Album album;
        final long seq;

        Entry(Clip clip, Album album, long seq) {
            this.clip = clip;
            this.album = album;
            this.seq = seq;
        }
    }

    private final Store mStore;
    private final PlatformApi mApi;
    private final List<Clip> mClips = new ArrayList<>();
    private final List<Album> mAlbums = new ArrayList<>();
    private final List<Entry> mEntries = new ArrayList<>();
    private final Set<String> mVideoKeys = new HashSet<>();
    private final byte[] mStreamFile = MediaFile.wav(2000);
    private final SecureRandom mRandom = new SecureRandom();
    private long mNextSeq = 1;
    private int mNextId = 1;

    private VideoApi(Store store, PlatformApi api) {
        mStore = store;
        mApi = api;
    }

    static VideoApi install(StubServer server, PlatformApi api, Store store) {
        VideoApi video = new VideoApi(store, api);
        store.video = video;
        video.register(api, "video.last", false, video::last);
        video.register(api, "video.getAlbums", false, video::getAlbums);
        video.register(api, "video.get", false, video::get);
        video.register(api, "video.top", true, video::top);
        video.register(api, "video.search", true, video::search);
        video.register(api, "video.related", true, video::related);
        video.register(api, "video.byThreadID", true, video::byThreadId);
        video.register(api, "video.add", false, video::add);
        video.register(api, "video.del", false, video::del);
        api.register("stat.consumer", false, (call, me) -> {
            store.stats.add(new LinkedHashMap<>(call.params));
            return Json.obj("status", "OK");
        });
        video.route(server, HOST, "/meta", video::meta);
        video.route(server, HOST, "/stream", video::stream);
        return video;
    }

    /** The test user's trip clips, the friend's concert (HD, long) and a public walk. */
    @Override
    void seed() {
        User me = mStore.userByLogin(StubServer.TEST_LOGIN);
        User friend = mStore.userByLogin(StubServer.FRIEND_LOGIN);
        long now = System.currentTimeMillis() / 1000;
        Album trips = addAlbum(me.uid, "Trips", PRIVACY_ALL);
        addEntry(upload(me.uid, "Sea waves", "Evening on the shore", 95, false, now - 3 * 86400, 12), trips);
        Album concerts = addAlbum(friend.uid, "Concerts", PRIVACY_ALL);
        addEntry(upload(friend.uid, "Piano evening", "Live in the old hall", 1500, true, now - 2 * 86400, 340), concerts);
        addEntry(upload(friend.uid, "Mountain trail", null, 600, false, now - 86400, 55), concerts);
        addAlbum(friend.uid, "Family", PRIVACY_ONLY_ME);
    }

    Album addAlbum(String ownerUid, String name, int privacy) {
        Album album = new Album(String.valueOf(mNextId++), ownerUid, name, privacy);
        mAlbums.add(album);
        return album;
    }

    Clip upload(String ownerUid, String title, String description, int seconds, boolean hd, long time, int views) {
        Post thread = mStore.addThread(ownerUid, "video", title, time);
        Clip clip = new Clip(String.valueOf(mNextId++), thread, ownerUid, title, description, seconds, hd);
        clip.views = views;
        mClips.add(clip);
        return clip;
    }

    /** The number of clips in the user's albums (video_count). */
    int count(String uid) {
        seedOnce();
        return entries(e -> e.album.ownerUid.equals(uid)).size();
    }

    private void addEntry(Clip clip, Album album) {
        mEntries.add(new Entry(clip, album, mNextSeq++));
    }

    // ---------------------------------------------------------------- methods

    /** uid2, limit, offset: the clips in uid2's collection (albums the caller may open), newest added first. */
    private Object last(Call call, User me) throws ApiError {
        User owner = user(call.param("uid2"));
        return page(call, me, entries(e -> e.album.ownerUid.equals(owner.uid) && canOpen(e.album, me)));
    }

    /** uid2, limit, offset: the user's albums, with the clip count and whether the caller may open each. */
    private Object getAlbums(Call call, User me) throws ApiError {
        User owner = user(call.param("uid2"));
        List<Object> data = new ArrayList<>();
        for (Album album : mAlbums) {
            if (album.ownerUid.equals(owner.uid)) {
                data.add(albumJson(album, me));
            }
        }
        return paginated(call, data);
    }

    /** uid2, aid, limit, offset: the clips of one album. */
    private Object get(Call call, User me) throws ApiError {
        Album album = album(call.param("aid"));
        if (!canOpen(album, me)) {
            throw new ApiError(403, "Access to the album is denied");
        }
        return page(call, me, entries(e -> e.album == album));
    }

    /** limit, offset: every clip, most viewed first; only "data". */
    private Object top(Call call, User me) {
        List<Clip> clips = new ArrayList<>(mClips);
        clips.sort(Comparator.comparingInt((Clip c) -> c.views).reversed());
        List<Object> data = new ArrayList<>();
        for (Clip clip : call.slice(clips)) {
            data.add(clipJson(clip, null, me));
        }
        return Json.obj("data", data);
    }

    /**
     * query (words in the title or description), duration (short, medium, long), sort_at=created
     * (newest first; otherwise most viewed first), sort_order asc|desc, hd_exists=1 (HD only).
     */
    private Object search(Call call, User me) {
        String query = call.param("query") == null ? "" : call.param("query").trim().toLowerCase(Locale.ROOT);
        String duration = call.param("duration");
        boolean hdOnly = "1".equals(call.param("hd_exists"));
        List<Clip> found = new ArrayList<>();
        for (Clip clip : mClips) {
            String text = (clip.title + " " + (clip.description == null ? "" : clip.description)).toLowerCase(Locale.ROOT);
            if (!text.contains(query) || (hdOnly && !clip.hd) || !durationMatches(clip.seconds, duration)) {
                continue;
            }
            found.add(clip);
        }
        Comparator<Clip> order = "created".equals(call.param("sort_at"))
                ? Comparator.comparingLong((Clip c) -> c.thread.time)
                : Comparator.comparingInt((Clip c) -> c.views);
        if (!"asc".equals(call.param("sort_order"))) {
            order = order.reversed();
        }
        found.sort(order);
        List<Object> data = new ArrayList<>();
        for (Clip clip : call.slice(found)) {
            data.add(clipJson(clip, null, me));
        }
        return paginated(call, data, found.size());
    }

    static boolean durationMatches(int seconds, String duration) {
        if (duration == null || duration.isEmpty()) {
            return true;
        }
        switch (duration) {
            case "short":
                return seconds < SHORT_MAX;
            case "medium":
                return seconds >= SHORT_MAX && seconds <= LONG_MIN;
            case "long":
                return seconds > LONG_MIN;
            default:
                return true;
        }
    }

    /** thread_id, limit, offset: the other clips, the same owner's first; a bare array. */
    private Object related(Call call, User me) throws ApiError {
        Clip clip = clipByThread(call.param("thread_id"));
        List<Clip> others = new ArrayList<>();
        for (Clip other : mClips) {
            if (other != clip && other.ownerUid.equals(clip.ownerUid)) {
                others.add(other);
            }
        }
        for (Clip other : mClips) {
            if (other != clip && !other.ownerUid.equals(clip.ownerUid)) {
                others.add(other);
            }
        }
        List<Object> data = new ArrayList<>();
        for (Clip other : call.slice(others)) {
            data.add(clipJson(other, null, me));
        }
        return data;
    }

    private Object byThreadId(Call call, User me) throws ApiError {
        return clipJson(clipByThread(call.param("thread_id")), null, me);
    }

    /** thread_id, aid2 (optional: the caller's album; default the first, made if none): error 100 if already there. */
    private Object add(Call call, User me) throws ApiError {
        Clip clip = clipByThread(call.param("thread_id"));
        for (Entry e : mEntries) {
            if (e.clip == clip && e.album.ownerUid.equals(me.uid)) {
                throw new ApiError(ALREADY_ADDED, "The video is already added");
            }
        }
        String aid = call.param("aid2");
        Album target = null;
        for (Album album : mAlbums) {
            if (album.ownerUid.equals(me.uid) && (aid == null || aid.isEmpty() ? target == null : album.id.equals(aid))) {
                target = album;
            }
        }
        if (target == null) {
            if (aid != null && !aid.isEmpty()) {
                throw new ApiError(ApiError.NOT_FOUND, "No such album: " + aid);
            }
            target = addAlbum(me.uid, "My videos", PRIVACY_ALL);
        }
        addEntry(clip, target);
        return Json.obj("status", "OK", "aid", target.id);
    }

    /** thread_id: takes the clip out of the caller's collection; deleted 0 if it was not there. */
    private Object del(Call call, User me) throws ApiError {
        Clip clip = clipByThread(call.param("thread_id"));
        boolean removed = mEntries.removeIf(e -> e.clip == clip && e.album.ownerUid.equals(me.uid));
        return Json.obj("deleted", removed ? 1 : 0);
    }

    // ---------------------------------------------------------------- metadata and stream

    /**
     * GET /meta?id=CLIP: {version, meta{accId, externalId}}. A known x-video-auth key is kept;
     * otherwise a new video_key cookie is set. Each fetch counts a view.
     */
    Reply meta(Call call) {
        Clip clip = clipById(call.param("id"));
        if (clip == null) {
            return new ApiError(ApiError.NOT_FOUND, "No such video").toReply();
        }
        clip.views++;
        Reply reply = Reply.json(Json.obj("version", 1,
                "meta", Json.obj("accId", clip.ownerUid, "externalId", clip.id)));
        String key = call.header("x-video-auth");
        if (key == null || !mVideoKeys.contains(key)) {
            key = newKey();
            mVideoKeys.add(key);
            reply.header("Set-Cookie", "video_key=" + key + "; path=/");
        }
        return reply;
    }

    /** GET /stream?id=CLIP&q=QUALITY: the media file. */
    Reply stream(Call call) {
        if (clipById(call.param("id")) == null) {
            return new ApiError(ApiError.NOT_FOUND, "No such video").toReply();
        }
        return MediaFile.reply(mStreamFile);
    }

    // ---------------------------------------------------------------- JSON

    /** A clip as parseVideoObject reads it; album: the album it is shown from (null: the owner's). */
    Map<String, Object> clipJson(Clip clip, Album album, User viewer) {
        if (album == null) {
            album = ownerAlbum(clip);
        }
        Map<String, Object> urls = Json.obj("360", streamUrl(clip, "360"));
        if (clip.hd) {
            urls.put("720", streamUrl(clip, "720"));
        }
        return Json.obj(
                "id", clip.id,
                "thread_id", clip.thread.threadId,
                "title", clip.title,
                "comment", clip.description,
                "album", album == null ? "" : album.id,
                "owner_dir", "video/" + clip.ownerUid,
                "owner", mApi.userJson(mStore.user(clip.ownerUid), viewer),
                "duration", clip.seconds,
                "time", clip.thread.time,
                "image_filed", "",
                "view_count", clip.views,
                "likes_count", clip.thread.likedBy.size(),
                "comments_count", clip.thread.comments.size(),
                "is_liked_by_me", viewer != null && clip.thread.likedBy.contains(viewer.uid) ? 1 : 0,
                "is_commentable", 1,
                "is_likeable", 1,
                "abuse", Json.obj("thread_id", clip.thread.threadId, "type", "video"),
                "click_url", "https://" + HOST + "/watch?id=" + clip.id,
                "meta_url", "https://" + HOST + "/meta?id=" + clip.id,
                "video_url", urls,
                "target_album", Json.obj("name", album == null ? "" : album.name, "can_read_comment", 1));
    }

    private Map<String, Object> albumJson(Album album, User viewer) {
        int count = 0;
        for (Entry e : mEntries) {
            if (e.album == album) {
                count++;
            }
        }
        return Json.obj(
                "id", album.id,
                "name", album.name,
                "owner", mApi.userJson(mStore.user(album.ownerUid), viewer),
                "owner_dir", "video/" + album.ownerUid,
                "image_filed", "",
                "count", count,
                "has_access", canOpen(album, viewer) ? 1 : 0,
                "privacy", String.valueOf(album.privacy));
    }

    private static String streamUrl(Clip clip, String quality) {
        return "https://" + HOST + "/stream?id=" + clip.id + "&q=" + quality;
    }

    // ---------------------------------------------------------------- helpers

    private boolean canOpen(Album album, User viewer) {
        if (viewer != null && album.ownerUid.equals(viewer.uid)) {
            return true;
        }
        switch (album.privacy) {
            case PRIVACY_ONLY_ME:
                return false;
            case PRIVACY_FRIENDS:
                return viewer != null && viewer.friends.contains(album.ownerUid);
            default:
                return true;
        }
    }

    private List<Entry> entries(Predicate<Entry> filter) {
        List<Entry> list = new ArrayList<>();
        for (int i = mEntries.size() - 1; i >= 0; i--) {
            if (filter.test(mEntries.get(i))) {
                list.add(mEntries.get(i));
            }
        }
        return list;
    }

    private Object page(Call call, User me, List<Entry> entries) {
        List<Object> data = new ArrayList<>();
        for (Entry e : call.slice(entries)) {
            data.add(clipJson(e.clip, e.album, me));
        }
        return paginated(call, data, entries.size());
    }

    private Object paginated(Call call, List<Object> all) {
        List<Object> data = call.slice(all);
        return paginated(call, data, all.size());
    }

    private static Object paginated(Call call, List<Object> data, int total) {
        int offset = Math.max(0, call.intParam("offset", 0));
        return Json.obj("pagination", Json.obj("next_offset", offset + data.size(), "total", total), "data", data);
    }

    private User user(String uid) throws ApiError {
        User user = mStore.user(uid);
        if (user == null) {
            throw new ApiError(ApiError.BAD_PARAM, "No such user: " + uid);
        }
        return user;
    }

    private Album album(String aid) throws ApiError {
        for (Album album : mAlbums) {
            if (album.id.equals(aid)) {
                return album;
            }
        }
        throw new ApiError(ApiError.NOT_FOUND, "No such album: " + aid);
    }

    private Album ownerAlbum(Clip clip) {
        for (Entry e : mEntries) {
            if (e.clip == clip && e.album.ownerUid.equals(clip.ownerUid)) {
                return e.album;
            }
        }
        return null;
    }

    private Clip clipById(String id) {
        for (Clip clip : mClips) {
            if (clip.id.equals(id)) {
                return clip;
            }
        }
        return null;
    }

    private Clip clipByThread(String threadId) throws ApiError {
        for (Clip clip : mClips) {
            if (clip.thread.threadId.equals(threadId)) {
                return clip;
            }
        }
        throw new ApiError(ApiError.NOT_FOUND, "No such video: " + threadId);
    }

    private String newKey() {
        byte[] bytes = new byte[8];
        mRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
