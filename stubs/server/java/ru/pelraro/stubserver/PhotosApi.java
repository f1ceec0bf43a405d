// Stand-in for the app's servers (test replacement server): the platform's photo and album methods,
// the multipart upload (photos.upload on the upload host) and the photo bytes themselves.
package ru.pelraro.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * photos.getAlbums, photoalbum.create/edit/delete/resort, photos.get, photos.getStream,
 * photos.getStat, photos.upload, photos.copy, photosafe.public, photos.del, photos.move,
 * photos.resort and stream.attachments over {@link Photos}. uid2 names another user's albums
 * (none = the caller's); others see only the albums their privacy lets them see.
 */
final class PhotosApi {
    private final Store mStore;
    private final Photos mPhotos;

    private PhotosApi(Store store) {
        mStore = store;
        mPhotos = store.photos;
    }

    static void install(StubServer server, PlatformApi api, Store store) {
        PhotosApi photos = new PhotosApi(store);
        api.register("photos.getAlbums", true, photos::getAlbums);
        api.register("photoalbum.create", false, photos::createAlbum);
        api.register("photoalbum.edit", false, photos::editAlbum);
        api.register("photoalbum.delete", false, photos::deleteAlbum);
        api.register("photoalbum.resort", false, photos::resortAlbums);
        api.register("photos.get", true, photos::get);
        api.register("photos.getStream", true, photos::getStream);
        api.register("photos.getStat", true, photos::getStat);
        api.register("photos.upload", false, photos::upload);
        api.register("photos.copy", false, photos::copy);
        api.register("photosafe.public", false, photos::safePublic);
        api.register("photos.del", false, photos::delete);
        api.register("photos.move", false, photos::move);
        api.register("photos.resort", false, photos::resort);
        api.register("stream.attachments", true, photos::attachments);
        server.route(Photos.PHOTO_HOST, Photos.PHOTO_PATH, photos::image);
    }

    private static String required(Call call, String name) throws ApiError {
        String value = call.param(name);
        if (value == null || value.isBlank()) {
            throw new ApiError(ApiError.BAD_PARAM, name + " is required");
        }
        return value.trim();
    }

    private Photos.Album myAlbum(User me, String aid) throws ApiError {
        Photos.Album album = mPhotos.album(me.uid, aid);
        if (album == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No such album: " + aid);
        }
        return album;
    }

    private Photos.Album visibleAlbum(User owner, User me, String aid) throws ApiError {
        Photos.Album album = mPhotos.album(owner.uid, aid);
        if (album == null || !Photos.canSee(album, owner, me)) {
            throw new ApiError(ApiError.NOT_FOUND, "No such album: " + aid);
        }
        return album;
    }

    /** The caller's photos named by "pids" (comma separated); unknown or others' pids fail. */
    private List<Photos.Photo> myPhotos(Call call, User me) throws ApiError {
        List<Photos.Photo> photos = new ArrayList<>();
        for (String pid : required(call, "pids").split(",")) {
            Photos.Photo photo = mPhotos.photo(pid);
            if (photo == null || !photo.ownerUid.equals(me.uid)) {
                throw new ApiError(ApiError.NOT_FOUND, "No such photo: " + pid);
            }
            photos.add(photo);
        }
        return photos;
    }

    private static int offset(Call call) {
        return Math.max(0, call.intParam("offset", 0));
    }

    private static int limit(Call call, int fallback) {
        return Math.max(1, Math.min(1000, call.intParam("limit", fallback)));
    }

    private static <T> List<T> page(List<T> items, int offset, int limit) {
        if (offset >= items.size()) {
            return List.of();
        }
        return items.subList(offset, Math.min(items.size(), offset + limit));
    }

    private static Object ok() {
        return Json.obj("status", "OK");
    }

    /** uid2 (none = me), aids (comma separated) to pick some. */
    private Object getAlbums(Call call, User me) throws ApiError {
        User owner = call.owner(mStore, me, ApiError.BAD_PARAM);
        String aids = call.param("aids");
        List<String> wanted = aids == null || aids.isBlank() ? null : List.of(aids.split(","));
        List<Object> albums = new ArrayList<>();
        for (Photos.Album album : mPhotos.albums(owner.uid)) {
            if (Photos.canSee(album, owner, me) && (wanted == null || wanted.contains(album.aid))) {
                albums.add(Photos.albumJson(album, me));
            }
        }
        return albums;
    }

    /** name (required), description, privacy, tags. */
    private Object createAlbum(Call call, User me) throws ApiError {
        String name = call.param("name");
        if (name == null || name.isBlank()) {
            throw new ApiError(ApiError.BAD_PARAM, "Album name is empty");
        }
        Photos.Album album = mPhotos.createAlbum(me.uid, name.trim());
        applyEdits(call, album);
        return Photos.albumJson(album, me);
    }

    /** aid; then any of name, description, privacy, tags, cover (a pid of the album). */
    private Object editAlbum(Call call, User me) throws ApiError {
        Photos.Album album = myAlbum(me, required(call, "aid"));
        String name = call.param("name");
        if (name != null) {
            if (album.isSystem() || name.isBlank()) {
                throw new ApiError(ApiError.BAD_PARAM, "This album name can't be changed to \"" + name + "\"");
            }
            album.title = name.trim();
        }
        String cover = call.param("cover");
        if (cover != null) {
            Photos.Photo photo = mPhotos.photo(cover);
            if (photo == null || photo.album != album) {
                throw new ApiError(ApiError.NOT_FOUND, "No such photo in the album: " + cover);
            }
            album.coverPid = photo.pid;
        }
        applyEdits(call, album);
        album.updated = System.currentTimeMillis() / 1000;
        return Photos.albumJson(album, me);
    }

    private static void applyEdits(Call call, Photos.Album album) throws ApiError {
        if (call.param("description") != null) {
            album.description = call.param("description");
        }
        String privacy = call.param("privacy");
        if (privacy != null) {
            if (!List.of("public", "onlyme", "myfriends", "password").contains(privacy)) {
                throw new ApiError(ApiError.BAD_PARAM, "Unknown privacy: " + privacy);
            }
            album.privacy = privacy;
        }
        if (call.param("tags") != null) {
            album.tags = call.param("tags");
        }
    }

    private Object deleteAlbum(Call call, User me) throws ApiError {
        Photos.Album album = myAlbum(me, required(call, "aid"));
        if (album.isSystem()) {
            throw new ApiError(ApiError.BAD_PARAM, "A system album can't be deleted");
        }
        mPhotos.deleteAlbum(album);
        return ok();
    }

    /** aids: the caller's albums in their new order; albums not named keep their place after them. */
    private Object resortAlbums(Call call, User me) throws ApiError {
        List<Photos.Album> albums = mPhotos.albums(me.uid);
        List<Photos.Album> sorted = new ArrayList<>();
        for (String aid : required(call, "aids").split(",")) {
            Photos.Album album = myAlbum(me, aid.trim());
            if (!sorted.contains(album)) {
                sorted.add(album);
            }
        }
        for (Photos.Album album : albums) {
            if (!sorted.contains(album)) {
                sorted.add(album);
            }
        }
        albums.clear();
        albums.addAll(sorted);
        return ok();
    }

    /**
     * By thread_id (one photo), by pids, or an album's page: aid, uid2, offset, limit (default
     * 20). The answer is a list of photos.
     */
    private Object get(Call call, User me) throws ApiError {
        List<Photos.Photo> photos = new ArrayList<>();
        String threadId = call.param("thread_id");
        String pids = call.param("pids");
        if (threadId != null) {
            Photos.Photo photo = mPhotos.photoByThread(threadId);
            if (photo != null && Photos.canSee(photo.album, mStore.user(photo.ownerUid), me)) {
                photos.add(photo);
            }
        } else if (pids != null && !pids.isBlank()) {
            for (String pid : pids.split(",")) {
                Photos.Photo photo = mPhotos.photo(pid);
                if (photo != null && Photos.canSee(photo.album, mStore.user(photo.ownerUid), me)) {
                    photos.add(photo);
                }
            }
        } else {
            User owner = call.owner(mStore, me, ApiError.BAD_PARAM);
            Photos.Album album = visibleAlbum(owner, me, required(call, "aid"));
            photos = page(album.photos, offset(call), limit(call, 20));
        }
        List<Object> out = new ArrayList<>();
        for (Photos.Photo photo : photos) {
            out.add(Photos.photoJson(photo, me));
        }
        return out;
    }

    /** uid2's photos in the albums the caller may see, newest first: total_count and a page. */
    private Object getStream(Call call, User me) throws ApiError {
        User owner = call.owner(mStore, me, ApiError.BAD_PARAM);
        List<Photos.Photo> visible = new ArrayList<>();
        for (Photos.Photo photo : mPhotos.photosOf(owner.uid)) {
            if (Photos.canSee(photo.album, owner, me)) {
                visible.add(photo);
            }
        }
        List<Object> out = new ArrayList<>();
        for (Photos.Photo photo : page(visible, offset(call), limit(call, 20))) {
            out.add(Photos.photoJson(photo, me));
        }
        return Json.obj("total_count", visible.size(), "photos", out);
    }

    /** thread_id of a photo: its likes, comments and page, as parsePhotoStat reads them. */
    private Object getStat(Call call, User me) throws ApiError {
        Photos.Photo photo = mPhotos.photoByThread(required(call, "thread_id"));
        if (photo == null || !Photos.canSee(photo.album, mStore.user(photo.ownerUid), me)) {
            throw new ApiError(ApiError.NOT_FOUND, "No such photo: " + call.param("thread_id"));
        }
        Map<String, Object> json = Photos.photoJson(photo, me);
        return Json.obj(
                "thread_id", photo.threadId(),
                "likes_count", photo.thread.likedBy.size(),
                "is_liked_by_me", json.get("is_liked_by_me"),
                "comments_count", photo.thread.comments.size(),
                "is_commentable", me != null ? 1 : 0,
                "click_url", json.get("click_url"),
                "uploaded_at", photo.created,
                "target_album", Json.obj("aid", photo.album.aid, "title", photo.album.title,
                        "can_read_comment", 1));
    }

    /**
     * The one upload handler: a multipart POST whose "img_file" part is the image; aid (default
     * "_myphoto") and the other fields may come in the query or as parts. Answers the new photo.
     */
    private Object upload(Call call, User me) throws ApiError {
        Multipart body = Multipart.of(call);
        Map<String, String> params = new LinkedHashMap<>(call.params);
        params.putAll(body.fields);
        Multipart.FilePart file = body.files.get("img_file");
        if (file == null || file.data.length == 0) {
            throw new ApiError(ApiError.BAD_PARAM, "img_file is required");
        }
        String aid = params.get("aid");
        Photos.Album album = mPhotos.albumForUpload(me.uid, aid == null || aid.isBlank() ? Photos.MY_PHOTO : aid.trim());
        if (album == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No such album: " + aid);
        }
        Photos.Photo photo = mPhotos.add(album, file.data, file.contentType);
        if (photo == null) {
            throw new ApiError(ApiError.BAD_PARAM, "img_file is not an image");
        }
        photo.description = params.get("description");
        return Photos.photoJson(photo, me);
    }

    /** pid (a photo the caller may see) into the caller's album aid; answers the copy. */
    private Object copy(Call call, User me) throws ApiError {
        Photos.Photo source = mPhotos.photo(required(call, "pid"));
        if (source == null || !Photos.canSee(source.album, mStore.user(source.ownerUid), me)) {
            throw new ApiError(ApiError.NOT_FOUND, "No such photo: " + call.param("pid"));
        }
        Photos.Album album = mPhotos.albumForUpload(me.uid, required(call, "aid"));
        if (album == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No such album: " + call.param("aid"));
        }
        return Photos.photoJson(mPhotos.copy(source, album), me);
    }

    /** pids of the caller's safe ("_photosafe") photos, published into album aid; answers the last copy. */
    private Object safePublic(Call call, User me) throws ApiError {
        Photos.Album album = mPhotos.albumForUpload(me.uid, required(call, "aid"));
        if (album == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No such album: " + call.param("aid"));
        }
        Photos.Photo copy = null;
        for (Photos.Photo photo : myPhotos(call, me)) {
            if (!"_photosafe".equals(photo.album.aid)) {
                throw new ApiError(ApiError.NOT_FOUND, "Not a safe photo: " + photo.pid);
            }
            copy = mPhotos.copy(photo, album);
        }
        return Photos.photoJson(copy, me);
    }

    private Object delete(Call call, User me) throws ApiError {
        for (Photos.Photo photo : myPhotos(call, me)) {
            mPhotos.delete(photo);
        }
        return ok();
    }

    /** pids of the caller's photos into the caller's album aid. */
    private Object move(Call call, User me) throws ApiError {
        Photos.Album target = myAlbum(me, required(call, "aid"));
        for (Photos.Photo photo : myPhotos(call, me)) {
            mPhotos.move(photo, target);
        }
        return ok();
    }

    /**
     * aid and pids: moves applied in turn, each "after-moved" (the pid the moved photo now
     * follows, or "0" for the first place), e.g. "0-5,2-7".
     */
    private Object resort(Call call, User me) throws ApiError {
        Photos.Album album = myAlbum(me, required(call, "aid"));
        List<Photos.Photo> photos = new ArrayList<>(album.photos);
        for (String move : required(call, "pids").split(",")) {
            String[] pair = move.trim().split("-");
            Photos.Photo moved = pair.length == 2 ? mPhotos.photo(pair[1]) : null;
            Photos.Photo after = pair.length == 2 && !"0".equals(pair[0]) ? mPhotos.photo(pair[0]) : null;
            if (moved == null || moved.album != album || (after == null && !"0".equals(pair[0]))
                    || (after != null && after.album != album)) {
                throw new ApiError(ApiError.BAD_PARAM, "Bad move: " + move);
            }
            photos.remove(moved);
            photos.add(after == null ? 0 : photos.indexOf(after) + 1, moved);
        }
        album.photos.clear();
        album.photos.addAll(photos);
        return ok();
    }

    /** huid of a feed event, filter ("image" or none): its attachments as parseAttachments reads them. */
    private Object attachments(Call call, User me) throws ApiError {
        String filter = call.param("filter");
        List<Object> out = new ArrayList<>();
        if (filter == null || filter.isEmpty() || "image".equals(filter)) {
            for (Photos.Photo photo : mPhotos.attached(required(call, "huid"))) {
                Map<String, Object> json = Photos.photoJson(photo, me);
                json.put("object", "image");
                out.add(json);
            }
        }
        return out;
    }

    /** The bytes of ?pid=N (sizes are ignored: the original is sent). */
    private Reply image(Call call) {
        Photos.Photo photo = mPhotos.photo(call.param("pid"));
        if (photo == null) {
            return Reply.text(404, "text/plain; charset=utf-8", "no such photo");
        }
        Reply reply = new Reply(200, photo.data);
        reply.contentType = photo.contentType;
        return reply;
    }
}
