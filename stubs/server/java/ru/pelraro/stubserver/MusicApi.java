// Stand-in for the app's servers (test replacement server): music (audio.*), the guest albums and
// top list, and the track stream.
package ru.pelraro.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A catalogue of tracks; each user keeps an ordered collection of them (newest linked first),
 * changed by audio.link and audio.unlink. Guest albums (audio.albums_free) group catalogue tracks.
 * The stream URL serves a tiny media file; a registered listener's link carries session_key, which
 * must be valid.
 */
class MusicApi extends SeededApi {
    static final String HOST = "music.social.example";

    static final class Track {
        final String mid;
        final String artist;
        final String title;
        final int seconds;
        final String uploaderUid;
        int plays;

        Track(String mid, String artist, String title, int seconds, String uploaderUid, int plays) {
            this.mid = mid;
            this.artist = artist;
            this.title = title;
            this.seconds = seconds;
            this.uploaderUid = uploaderUid;
            this.plays = plays;
        }
    }

    static final class Album {
        final String aid;
        final String name;
        final String desc;
        final List<Track> tracks = new ArrayList<>();

        Album(String aid, String name, String desc) {
            this.aid = aid;
            this.name = name;
            this.desc = desc;
        }
    }

    private final Store mStore;
    private final Map<String, Track> mTracks = new LinkedHashMap<>();
    private final Map<String, List<Track>> mCollections = new HashMap<>();
    private final List<Album> mAlbums = new ArrayList<>();
    private final byte[] mStreamFile = MediaFile.wav(2000);

    private MusicApi(Store store) {
        mStore = store;
    }

    static MusicApi install(StubServer server, PlatformApi api, Store store) {
        MusicApi music = new MusicApi(store);
        store.music = music;
        music.register(api, "audio.get", true, music::get);
        // the app calls audio.albums_free, which PlatformApi answers as the free variant of this
        music.register(api, "audio.albums", true, (call, me) -> music.albumsFree());
        music.register(api, "audio.search", true, music::search);
        music.register(api, "audio.link", false, music::link);
        music.register(api, "audio.unlink", false, music::unlink);
        music.route(server, "mobile.social.example", "/cgi-bin/app/catalogxml", music::catalog);
        music.route(server, HOST, "/track", music::stream);
        return music;
    }

    /** Six tracks; the test user keeps two, the friend three; two guest albums. */
    @Override
    void seed() {
        User me = mStore.userByLogin(StubServer.TEST_LOGIN);
        User friend = mStore.userByLogin(StubServer.FRIEND_LOGIN);
        Track morning = add("Blue Harbor", "Morning Light", 185, friend.uid, 900);
        Track river = add("Blue Harbor", "River Song", 212, friend.uid, 640);
        Track night = add("Nora Vale", "Night Train", 240, friend.uid, 1200);
        Track city = add("The Lanterns", "City Rain", 198, me.uid, 300);
        Track summer = add("The Lanterns", "Summer Road", 176, me.uid, 450);
        Track waltz = add("Old Quartet", "Autumn Waltz", 301, friend.uid, 80);
        collection(me.uid).addAll(List.of(city, summer));
        collection(friend.uid).addAll(List.of(night, morning, river));
        Album hits = new Album("1", "Top hits", "The most played tracks");
        hits.tracks.addAll(List.of(night, morning, summer));
        Album calm = new Album("2", "Calm evening", "Slow and quiet");
        calm.tracks.addAll(List.of(waltz, river));
        mAlbums.add(hits);
        mAlbums.add(calm);
    }

    private Track add(String artist, String title, int seconds, String uploaderUid, int plays) {
        Track track = new Track(String.valueOf(1000 + mTracks.size()), artist, title, seconds, uploaderUid, plays);
        mTracks.put(track.mid, track);
        return track;
    }

    /** How many tracks the user keeps (privileges.audio_count of the user's info). */
    int count(String uid) {
        seedOnce();
        return collection(uid).size();
    }

    private List<Track> collection(String uid) {
        return mCollections.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    // ---------------------------------------------------------------- methods

    /** uid2 (a user's tracks) or aid (a guest album) or neither (mine); limit, offset: {next_offset, total, music}. */
    private Object get(Call call, User me) throws ApiError {
        List<Track> tracks;
        String uid2 = call.param("uid2");
        String aid = call.param("aid");
        if (uid2 != null && !uid2.isEmpty()) {
            if (mStore.user(uid2) == null) {
                throw new ApiError(ApiError.BAD_PARAM, "No such user: " + uid2);
            }
            tracks = collection(uid2.trim());
        } else if (aid != null && !aid.isEmpty()) {
            tracks = album(aid).tracks;
        } else if (me != null) {
            tracks = collection(me.uid);
        } else {
            throw new ApiError(ApiError.BAD_PARAM, "uid2 or aid is required");
        }
        List<Object> music = new ArrayList<>();
        List<Track> page = call.slice(tracks);
        for (Track track : page) {
            music.add(trackJson(track, me));
        }
        int offset = Math.max(0, call.intParam("offset", 0));
        return Json.obj("next_offset", offset + page.size(), "total", tracks.size(), "music", music);
    }

    private Object albumsFree() {
        List<Object> albums = new ArrayList<>();
        for (Album album : mAlbums) {
            albums.add(Json.obj("aid", album.aid, "name", album.name, "desc", album.desc, "pic_filed", ""));
        }
        return albums;
    }

    /** query (in artist or title), limit, offset: {total, result}. */
    private Object search(Call call, User me) {
        String query = call.param("query") == null ? "" : call.param("query").trim().toLowerCase(Locale.ROOT);
        List<Track> found = new ArrayList<>();
        for (Track track : mTracks.values()) {
            if (!query.isEmpty() && (track.artist + " " + track.title).toLowerCase(Locale.ROOT).contains(query)) {
                found.add(track);
            }
        }
        List<Object> result = new ArrayList<>();
        for (Track track : call.slice(found)) {
            result.add(trackJson(track, me));
        }
        return Json.obj("total", found.size(), "result", result);
    }

    /** mid: puts the track first in my collection; linkAudio 0 if it was there already. */
    private Object link(Call call, User me) throws ApiError {
        Track track = track(call.param("mid"));
        List<Track> mine = collection(me.uid);
        if (mine.contains(track)) {
            return Json.obj("linkAudio", 0);
        }
        mine.add(0, track);
        return Json.obj("linkAudio", 1);
    }

    /** mids (comma separated): takes the tracks out of my collection; unlinkAudio 0 if none was there. */
    private Object unlink(Call call, User me) throws ApiError {
        String mids = call.param("mids");
        if (mids == null || mids.isBlank()) {
            throw new ApiError(ApiError.BAD_PARAM, "mids is required");
        }
        boolean removed = false;
        for (String mid : mids.split(",")) {
            removed |= collection(me.uid).remove(track(mid.trim()));
        }
        return Json.obj("unlinkAudio", removed ? 1 : 0);
    }

    /** The catalog host's handler=audio&type=top: every track, most played first, as a bare array. */
    Reply catalog(Call call) {
        if (!"audio".equals(call.param("handler")) || !"top".equals(call.param("type"))) {
            return new ApiError(ApiError.NOT_FOUND, "unknown catalog handler " + call.param("handler")).toReply();
        }
        List<Track> top = new ArrayList<>(mTracks.values());
        top.sort(Comparator.comparingInt((Track t) -> t.plays).reversed());
        List<Object> tracks = new ArrayList<>();
        for (Track track : call.slice(top)) {
            tracks.add(trackJson(track, null));
        }
        return Reply.json(tracks);
    }

    /** GET /track?mid=M[&session_key=K]: the media file; counts a play. */
    Reply stream(Call call) {
        Track track = mTracks.get(call.param("mid"));
        if (track == null) {
            return new ApiError(ApiError.NOT_FOUND, "No such track").toReply();
        }
        String key = call.param("session_key");
        if (key != null && mStore.sessionForAccess(key) == null) {
            return new ApiError(ApiError.BAD_SESSION, "Invalid session key").toReply();
        }
        track.plays++;
        return MediaFile.reply(mStreamFile);
    }

    // ---------------------------------------------------------------- JSON and helpers

    /** A track as parseAudio reads it. */
    private Map<String, Object> trackJson(Track track, User viewer) {
        return Json.obj(
                "mid", track.mid,
                "artist", track.artist,
                "title", track.title,
                "duration", track.seconds,
                "size", (long) mStreamFile.length,
                "link", "https://" + HOST + "/track?mid=" + track.mid,
                "owner", track.uploaderUid,
                "uploader", track.uploaderUid,
                "is_added", viewer != null && collection(viewer.uid).contains(track) ? 1 : 0);
    }

    private Track track(String mid) throws ApiError {
        Track track = mid == null ? null : mTracks.get(mid.trim());
        if (track == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No such track: " + mid);
        }
        return track;
    }

    private Album album(String aid) throws ApiError {
        for (Album album : mAlbums) {
            if (album.aid.equals(aid)) {
                return album;
            }
        }
        throw new ApiError(ApiError.NOT_FOUND, "No such album: " + aid);
    }
}
