// Stand-in for the app's servers (test replacement server): the feed (stream.*), its comments and
// likers, posting (multipost.send), deleting and reporting events, the feed's info blocks, and the
// pictures and tracks the sample events point at.
package ru.pelraro.stubserver;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Events are the posts of the Store, newest first, each with its {@link Feed.Extra}; the answers
 * have the shapes MyWorldResponseParserImpl reads (parseStreamGet, parseStreamGetComments,
 * parseLikesShow, parseGetInfoBlocks...). A user's feed holds their own posts, their friends' and
 * those of the communities they read, less the users they blocked; a guest sees every post.
 */
final class FeedApi {
    /** Page root of the web site (NotifyApi resolves its post pages). */
    private static final String PAGE_ROOT = "https://" + NotifyApi.PAGE_HOST + "/";
    private static final int SUGGESTS_POSITION = 2;
    private static final int COMMUNITIES_POSITION = 5;
    /** The error the app reads as "access denied". */
    private static final int ACCESS_DENIED = 200;

    private final PlatformApi mApi;
    private final Store mStore;
    private final Feed mFeed;
    private final ProfileApi mProfiles;
    private final byte[] mTrackFile = MediaFile.wav(2000);

    private FeedApi(PlatformApi api, Store store, ProfileApi profiles) {
        mApi = api;
        mProfiles = profiles;
        mStore = store;
        mFeed = store.feed;
    }

    /** Installed after the profiles, whose stream.abuse blocks users (who then leave the feed). */
    static void install(StubServer server, PlatformApi api, Store store) {
        FeedApi feed = new FeedApi(api, store, server.profiles());
        api.feed = feed;
        api.register("stream.get", true, feed::get);
        api.register("stream.byThreadID", true, feed::byThreadId);
        api.register("stream.getComments", true, feed::comments);
        api.register("stream.comment", false, feed::comment);
        api.register("comment.delete", false, feed::deleteComment);
        api.register("stream.like", false, (call, me) -> feed.like(call, me, true));
        api.register("stream.unlike", false, (call, me) -> feed.like(call, me, false));
        api.register("likes.show", true, feed::likers);
        api.register("stream.delete", false, feed::delete);
        api.register("stream.getInfoBlocks", false, feed::infoBlocks);
        api.register("multipost.send", false, feed::multipost);
        // A report names its event (thread_id) and is kept here; disturber alone blocks the user,
        // as the profiles' stream.abuse does.
        PlatformApi.Method block = api.method("stream.abuse");
        api.register("stream.abuse", false, (call, me) -> call.param("thread_id") != null || block == null
                ? feed.report(call, me) : block.answer(call, me));
        api.register("groups.unsubscribe", false, feed::unsubscribe);
        server.route(Feed.MEDIA_HOST, "/picture", feed::picture);
        server.route(Feed.MEDIA_HOST, "/track", feed::track);
    }

    private static String required(Call call, String name) throws ApiError {
        String value = call.param(name);
        if (value == null || value.isBlank()) {
            throw new ApiError(ApiError.BAD_PARAM, name + " is required");
        }
        return value.trim();
    }

    /** A thread (a feed post or another thread: a photo, a video) by thread_id. */
    private Post thread(Call call) throws ApiError {
        Post post = mStore.postByThread(required(call, "thread_id"));
        if (post == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No such thread: " + call.param("thread_id"));
        }
        return post;
    }

    // ---------------------------------------------------------------- the feed

    /** Whether me blocked the user (stream.abuse with disturber, ProfileApi). */
    private boolean blocks(User me, String uid) {
        return mProfiles.profile(me.uid).blocked.contains(uid);
    }

    /** Whether the viewer's feed shows the post (filter_group android3, friends or my). */
    private Predicate<Post> feedOf(User me, String group) {
        if (me == null) {
            return p -> true;
        }
        Predicate<Post> own = p -> p.authorUid.equals(me.uid);
        Predicate<Post> friends = p -> me.friends.contains(p.authorUid);
        Predicate<Post> communities = p -> {
            User author = mStore.user(p.authorUid);
            return author != null && author.community && author.friends.contains(me.uid);
        };
        Predicate<Post> chosen;
        if (PlatformApi.FILTER_FRIENDS.equals(group)) {
            chosen = friends;
        } else if (PlatformApi.FILTER_MINE.equals(group)) {
            chosen = own;
        } else {
            chosen = own.or(friends).or(communities);
        }
        return chosen.and(p -> !blocks(me, p.authorUid));
    }

    /** filter_group, skip (id of the last event shown: the page after it), limit (default 20). */
    private Object get(Call call, User me) {
        long skip = 0;
        try {
            skip = Long.parseLong(call.param("skip"));
        } catch (RuntimeException e) {
            // no or unreadable skip: from the newest
        }
        int limit = Math.max(1, Math.min(100, call.intParam("limit", 20)));
        Predicate<Post> shown = feedOf(me, call.param("filter_group")).and(p -> eventJson(p, me) != null);
        List<Object> events = new ArrayList<>();
        for (Post post : mStore.stream(shown, skip, limit)) {
            events.add(eventJson(post, me));
        }
        return events;
    }

    /** The event of thread_id as a one-event list; a photo's thread with type=photo as photos.get does. */
    private Object byThreadId(Call call, User me) throws ApiError {
        String type = call.param("type");
        if ("photo".equalsIgnoreCase(type)) {
            Photos.Photo photo = mStore.photos.photoByThread(required(call, "thread_id"));
            if (photo == null) {
                throw new ApiError(ApiError.NOT_FOUND, "No such photo: " + call.param("thread_id"));
            }
            return List.of(Photos.photoJson(photo, me));
        }
        Map<String, Object> event = eventJson(thread(call), me);
        if (event == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No such event: " + call.param("thread_id"));
        }
        return List.of(event);
    }

    // ---------------------------------------------------------------- comments and likes

    /**
     * thread_id, limit, after_id (the oldest comment shown: the ones before it): the newest
     * comments first, as parseComments turns them round, with total_count.
     */
    private Object comments(Call call, User me) throws ApiError {
        Post post = thread(call);
        int limit = Math.max(1, call.intParam("limit", 20));
        String afterId = call.param("after_id");
        int end = post.comments.size();
        if (afterId != null && !afterId.isBlank()) {
            end = 0;
            for (int i = 0; i < post.comments.size(); i++) {
                if (post.comments.get(i).id.equals(afterId.trim())) {
                    end = i;
                }
            }
        }
        List<Object> page = new ArrayList<>();
        for (int i = end - 1; i >= 0 && page.size() < limit; i--) {
            page.add(commentJson(post.comments.get(i), me));
        }
        return Json.obj("comments", page, "total_count", post.comments.size());
    }

    /** thread_id, text, rt (the id of the comment answered): {"comment":"1","id":...}. */
    private Object comment(Call call, User me) throws ApiError {
        Post post = thread(call);
        String text = call.param("text");
        if (text == null || text.isBlank()) {
            throw new ApiError(ApiError.BAD_PARAM, "text is empty");
        }
        Post.Comment replyTo = null;
        String rt = call.param("rt");
        if (rt != null && !rt.isBlank()) {
            replyTo = findComment(post, rt.trim());
        }
        Post.Comment comment = mFeed.addComment(post, me.uid, text.trim(), replyTo);
        Notices.Target target = target(post);
        if (target != null) {
            mStore.notices.comment(target, me.uid, comment.text, replyTo == null ? null : replyTo.authorUid);
        }
        return Json.obj("comment", "1", "id", comment.id);
    }

    private static Post.Comment findComment(Post post, String id) throws ApiError {
        for (Post.Comment comment : post.comments) {
            if (comment.id.equals(id)) {
                return comment;
            }
        }
        throw new ApiError(ApiError.NOT_FOUND, "No such comment: " + id);
    }

    /** thread_id, comment_id: the comment's author or the thread's owner takes it away. */
    private Object deleteComment(Call call, User me) throws ApiError {
        Post post = thread(call);
        Post.Comment comment = findComment(post, required(call, "comment_id"));
        if (!comment.authorUid.equals(me.uid) && !post.authorUid.equals(me.uid)) {
            throw new ApiError(ACCESS_DENIED, "Not your comment");
        }
        post.comments.remove(comment);
        return Json.obj("deleted", "1");
    }

    private Object like(Call call, User me, boolean like) throws ApiError {
        Post post = thread(call);
        Notices.Target target = target(post);
        if (like) {
            if (post.likedBy.add(me.uid) && target != null) {
                mStore.notices.like(target, me.uid);
            }
            return Json.obj("like", "1");
        }
        if (post.likedBy.remove(me.uid) && target != null) {
            mStore.notices.unlike(target, me.uid);
        }
        return Json.obj("unlike", "1");
    }

    /** thread_id, limit, offset: the people who liked it, the latest first, and how many they are. */
    private Object likers(Call call, User me) throws ApiError {
        Post post = thread(call);
        List<String> uids = new ArrayList<>(post.likedBy);
        int offset = Math.max(0, call.intParam("offset", 0));
        int limit = Math.max(1, call.intParam("limit", 20));
        List<Object> users = new ArrayList<>();
        for (int i = uids.size() - 1 - offset; i >= 0 && users.size() < limit; i--) {
            users.add(authorJson(mStore.user(uids.get(i)), me));
        }
        return Json.obj("count", uids.size(), "users", users);
    }

    /** What the notices call the thing a thread is about, or null for things they do not tell of. */
    private Notices.Target target(Post post) {
        Photos.Photo photo = mStore.photos.photoByThread(post.threadId);
        if (photo != null) {
            return Notices.Target.photo(photo.pid, photo.album.aid, photo.ownerUid, post.threadId,
                    Photos.PHOTO_URL + "?pid=" + photo.pid);
        }
        if (Feed.STATUS.equals(post.type)) {
            return Notices.Target.post(post);
        }
        if (Feed.MULTIPOST.equals(post.type)) {
            Feed.Extra extra = mFeed.extraOrNull(post);
            List<String> previews = new ArrayList<>();
            if (extra != null) {
                for (String pid : extra.pids) {
                    previews.add(Photos.PHOTO_URL + "?pid=" + pid);
                }
            }
            return Notices.Target.multipost(post.threadId, post.authorUid, previews.toArray(new String[0]));
        }
        return null;
    }

    // ---------------------------------------------------------------- posting, deleting, reporting

    /** text and photo ("uid:pid,uid:pid", the author's own photos): a multipost; empty ones are refused. */
    private Object multipost(Call call, User me) throws ApiError {
        String text = call.param("text");
        List<String> pids = new ArrayList<>();
        String photos = call.param("photo");
        if (photos != null && !photos.isBlank()) {
            for (String item : photos.split(",")) {
                String pid = item.substring(item.indexOf(':') + 1).trim();
                Photos.Photo photo = mStore.photos.photo(pid);
                if (photo == null || !photo.ownerUid.equals(me.uid)) {
                    throw new ApiError(ApiError.NOT_FOUND, "No such photo: " + item);
                }
                pids.add(pid);
            }
        }
        if ((text == null || text.isBlank()) && pids.isEmpty()) {
            throw new ApiError(ApiError.BAD_PARAM, "text is empty");
        }
        Post post = mFeed.multipost(me.uid, text == null ? "" : text.trim(), pids);
        return Json.obj("status", "OK", "id", String.valueOf(post.id), "thread_id", post.threadId);
    }

    /** thread_id: the author takes the event out of the feed. */
    private Object delete(Call call, User me) throws ApiError {
        Post post = thread(call);
        if (!post.authorUid.equals(me.uid)) {
            throw new ApiError(ACCESS_DENIED, "Not your event");
        }
        mStore.removePost(post);
        return Json.obj("deleted", "1");
    }

    /** The abuse parameters of an event (thread_id, disturber...): kept as a report. */
    private Object report(Call call, User me) throws ApiError {
        Post post = thread(call);
        Map<String, String> report = new LinkedHashMap<>();
        report.put("reporter", me.uid);
        report.put("thread_id", post.threadId);
        report.put("disturber", call.param("disturber"));
        mFeed.reports.add(report);
        return Json.obj("status", "OK");
    }

    /** uid2: the caller stops reading the community. */
    private Object unsubscribe(Call call, User me) throws ApiError {
        User community = mStore.user(required(call, "uid2"));
        if (community == null || !community.community) {
            throw new ApiError(ApiError.NOT_FOUND, "No such community: " + call.param("uid2"));
        }
        community.friends.remove(me.uid);
        return Json.obj("status", "OK");
    }

    // ---------------------------------------------------------------- info blocks

    /**
     * People the caller may know (friends of friends, with how many friends they share) and the
     * communities with the most readers that the caller does not read yet.
     */
    private Object infoBlocks(Call call, User me) {
        List<Object> config = new ArrayList<>();
        List<Object> data = new ArrayList<>();
        List<Object> people = new ArrayList<>();
        List<Object> communities = new ArrayList<>();
        List<User> top = new ArrayList<>();
        for (User user : mStore.users()) {
            if (user == me || me.friends.contains(user.uid) || blocks(me, user.uid)) {
                continue;
            }
            if (user.community) {
                if (!user.friends.contains(me.uid)) {
                    top.add(user);
                }
                continue;
            }
            int common = 0;
            for (String uid : user.friends) {
                if (me.friends.contains(uid)) {
                    common++;
                }
            }
            if (common > 0) {
                Map<String, Object> json = authorJson(user, me);
                json.put("common_friends_count", common);
                people.add(json);
            }
        }
        top.sort((a, b) -> b.friends.size() - a.friends.size());
        for (User community : top) {
            communities.add(authorJson(community, me));
        }
        if (!people.isEmpty()) {
            config.add(Json.obj("type", "suggests", "method", "friends.getSuggests",
                    "stream_position", SUGGESTS_POSITION));
            data.add(people);
        }
        if (!communities.isEmpty()) {
            config.add(Json.obj("type", "topContent", "method", "users.topContent",
                    "stream_position", COMMUNITIES_POSITION));
            data.add(Json.obj("data", communities));
        }
        return Json.obj("config", config, "data", data);
    }

    // ---------------------------------------------------------------- JSON

    /** A user as parseUser reads it; a community carries "subscribe" (whether the viewer reads it). */
    Map<String, Object> authorJson(User user, User viewer) {
        Map<String, Object> json = mApi.userJson(user, viewer);
        if (user.community) {
            json.put("subscribe", viewer != null && user.friends.contains(viewer.uid) ? 1 : 0);
            json.put("friends_count", user.friends.size());
        }
        return json;
    }

    private Map<String, Object> commentJson(Post.Comment comment, User viewer) {
        Map<String, Object> json = Json.obj(
                "id", comment.id,
                "text", comment.text,
                "time", comment.time,
                "author", authorJson(mStore.user(comment.authorUid), viewer));
        if (comment.replyTo != null) {
            json.put("rt", comment.replyTo.id);
            json.put("rt_author", authorJson(mStore.user(comment.replyTo.authorUid), viewer));
        }
        return json;
    }

    /**
     * A post as parseFeedEvent reads it, or null when it cannot be shown (a like or comment event
     * whose post is gone).
     */
    Map<String, Object> eventJson(Post post, User viewer) {
        Feed.Extra extra = mFeed.extraOrNull(post);
        if (extra != null && extra.subject != null) {
            if (mStore.postByThread(extra.subject.threadId) == null) {
                return null;
            }
            Map<String, Object> json = plainEventJson(extra.subject, viewer);
            boolean comment = extra.comment != null;
            Map<String, Object> wrapper = Json.obj(
                    "id", String.valueOf(post.id),
                    "type", post.type,
                    "subtype", comment ? "comment" : "like",
                    "thread_id", extra.subject.threadId,
                    "time", post.time,
                    "authors", List.of(authorJson(mStore.user(post.authorUid), viewer)),
                    "subevent", json);
            if (comment) {
                wrapper.put("comment", Json.obj("text", extra.comment.text, "time", extra.comment.time,
                        "author", authorJson(mStore.user(extra.comment.authorUid), viewer)));
            }
            return wrapper;
        }
        return plainEventJson(post, viewer);
    }

    private Map<String, Object> plainEventJson(Post post, User viewer) {
        User author = mStore.user(post.authorUid);
        Map<String, Object> json = Json.obj(
                "id", String.valueOf(post.id),
                "type", post.type,
                "subtype", "event",
                "thread_id", post.threadId,
                "huid", post.threadId,
                "time", post.time,
                "user_text", post.text,
                "authors", List.of(authorJson(author, viewer)),
                "likes_count", post.likedBy.size(),
                "comments_count", post.comments.size(),
                "is_commentable", viewer != null ? 1 : 0,
                "is_likeable", 1,
                "is_liked_by_me", viewer != null && post.likedBy.contains(viewer.uid) ? 1 : 0,
                "click_url", PAGE_ROOT + post.authorUid + "/post/" + post.threadId);
        if (viewer != null && !viewer.uid.equals(post.authorUid)) {
            // What a report (stream.abuse) names; blocking the author sends disturber alone.
            json.put("abuse", Json.obj("disturber", post.authorUid, "thread_id", post.threadId));
        }
        Feed.Extra extra = mFeed.extraOrNull(post);
        if (extra == null) {
            return json;
        }
        if (extra.title != null) {
            json.put("title", extra.title);
        }
        if (extra.description != null) {
            json.put("description", extra.description);
        }
        List<Object> byType = new ArrayList<>();
        List<Object> images = new ArrayList<>();
        for (String pid : extra.pids) {
            Photos.Photo photo = mStore.photos.photo(pid);
            if (photo != null) {
                Map<String, Object> image = Photos.photoJson(photo, viewer);
                image.put("object", "image");
                images.add(image);
            }
        }
        if (extra.url != null) {
            // A link and its picture go in "attachments".
            List<Object> attachments = new ArrayList<>();
            attachments.add(Json.obj("object", "link", "href", extra.url, "text", extra.title));
            attachments.add(Json.obj("object", "image", "src", picture(Color.YELLOW),
                    "src_filed", picture(Color.YELLOW)));
            json.put("attachments", attachments);
            return json;
        }
        if (!images.isEmpty()) {
            byType.add(Json.obj("type", "image", "count", images.size(), "attachments", images));
        }
        if (!extra.videos.isEmpty()) {
            List<Object> videos = new ArrayList<>();
            for (VideoApi.Clip video : extra.videos) {
                videos.add(Json.obj(
                        "object", "video",
                        "title", video.title,
                        "duration", video.seconds,
                        "thread_id", video.thread.threadId,
                        "image_filed", picture(Color.DARK_GRAY),
                        "view_count", video.views,
                        "likes_count", video.thread.likedBy.size(),
                        "comments_count", video.thread.comments.size(),
                        "is_liked_by_me", viewer != null && video.thread.likedBy.contains(viewer.uid) ? 1 : 0,
                        "click_url", PAGE_ROOT + post.authorUid + "/video/" + video.thread.threadId));
            }
            byType.add(Json.obj("type", "video", "count", videos.size(), "attachments", videos));
        }
        if (!extra.music.isEmpty()) {
            List<Object> tracks = new ArrayList<>();
            for (Feed.Track track : extra.music) {
                tracks.add(Json.obj(
                        "object", "music",
                        "mid", track.mid,
                        "name", track.title,
                        "author", track.artist,
                        "duration", track.seconds,
                        "file_url", "https://" + Feed.MEDIA_HOST + "/track?mid=" + track.mid));
            }
            byType.add(Json.obj("type", "music", "count", tracks.size(), "attachments", tracks));
        }
        if (!byType.isEmpty()) {
            json.put("attachments_by_type", byType);
        }
        if (extra.game != null) {
            json.put("app", Json.obj(
                    "id", extra.game.id,
                    "name", extra.game.name,
                    "url", extra.game.url,
                    "img_url_200x200", picture(Color.PINK)));
            json.put("action_links", List.of(Json.obj("text", "Play", "href", extra.game.url)));
            json.put("title", extra.game.name);
        }
        return json;
    }

    // ---------------------------------------------------------------- media

    private static String picture(Color colour) {
        return String.format("https://%s/picture?c=%06x", Feed.MEDIA_HOST, colour.getRGB() & 0xffffff);
    }

    /** c=RRGGBB: a small PNG of that colour. */
    private Reply picture(Call call) {
        Color colour;
        try {
            colour = new Color(Integer.parseInt(call.param("c"), 16));
        } catch (RuntimeException e) {
            return Reply.text(404, "text/plain; charset=utf-8", "no such picture");
        }
        return Feed.picture(colour);
    }

    /** mid: the track of a music event (a short silence). */
    private Reply track(Call call) {
        if (mFeed.track(call.param("mid")) == null) {
            return Reply.text(404, "text/plain; charset=utf-8", "no such track");
        }
        return MediaFile.reply(mTrackFile);
    }
}
