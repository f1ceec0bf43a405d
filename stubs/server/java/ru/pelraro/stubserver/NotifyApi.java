// Stand-in for the app's servers (test replacement server): notify.get and notify.action (the
// notices of Notices, in the form parseNotifyGet reads), the web links the app opens natively
// (a HEAD answered with X-ApiArgs) and the clip of a shared video link (stream.byThreadID).
package ru.pelraro.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class NotifyApi {
    /** The app's mobile web host (games) and the site's page host (people, posts, photos, videos). */
    static final String WEB_HOST = "m.my.pelraro.ru";
    static final String PAGE_HOST = "my.example";

    private final PlatformApi mApi;
    private final Store mStore;

    private NotifyApi(PlatformApi api, Store store) {
        mApi = api;
        mStore = store;
    }

    /** Installed after the feed and video methods, which stream.byThreadID builds on. */
    static void install(StubServer server, PlatformApi api, Store store) {
        NotifyApi notify = new NotifyApi(api, store);
        api.register("notify.get", false, notify::get);
        api.register("notify.action", false, notify::action);
        // a shared video link (MainActivity, type=VIDEO) asks for the clip itself, as video.byThreadID answers it
        PlatformApi.Method byThread = api.method("stream.byThreadID");
        PlatformApi.Method video = api.method("video.byThreadID");
        api.register("stream.byThreadID", true, (call, me) -> "video".equalsIgnoreCase(call.param("type"))
                ? video.answer(call, me) : byThread.answer(call, me));
        server.route(WEB_HOST, "/*", notify::webLink);
        server.route(PAGE_HOST, "/*", notify::webLink);
    }

    /** Every notice of the user, newest first; fetching them makes them old. */
    private Object get(Call call, User me) {
        List<Object> out = new ArrayList<>();
        for (Notices.Notice notice : mStore.notices.of(me.uid)) {
            Map<String, Object> json = noticeJson(notice, me);
            if (json != null) {
                out.add(json);
            }
        }
        mStore.notices.seen(me.uid);
        return out;
    }

    /**
     * id, type, action (1 yes, 0 no). A friend request answered yes makes the two friends and
     * tells the requester; answered no, it goes. Any other notice answered no is hidden.
     */
    private Object action(Call call, User me) throws ApiError {
        Notices.Notice notice = mStore.notices.find(me.uid, call.param("id"));
        if (notice == null) {
            throw new ApiError(ApiError.NOT_FOUND, "No such notification: " + call.param("id"));
        }
        boolean yes = "1".equals(call.param("action"));
        if (Notices.FRIENDSHIP.equals(notice.type) && yes) {
            if (!me.friends.contains(notice.fromUid)) {
                mStore.makeFriends(me.uid, notice.fromUid);
                mStore.notices.friendship(notice.fromUid, me.uid);
            }
        } else if (!yes) {
            mStore.notices.remove(notice);
        } else {
            throw new ApiError(ApiError.BAD_PARAM, "Nothing to accept in " + notice.type);
        }
        return Json.obj("result", 1);
    }

    private Map<String, Object> noticeJson(Notices.Notice notice, User me) {
        User from = mStore.user(notice.fromUid);
        Map<String, Object> json = Json.obj("id", notice.id, "type", notice.type, "time", notice.time,
                "fresh", notice.fresh ? 1 : 0);
        if (Notices.FRIENDSHIP.equals(notice.type)) {
            if (from == null) {
                return null;
            }
            Map<String, Object> user = mApi.userJson(from, me);
            int common = 0;
            for (String uid : from.friends) {
                if (me.friends.contains(uid)) {
                    common++;
                }
            }
            user.put("common_friends_count", common);
            json.put("user", user);
        } else if (notice.app != null) {
            Notices.App app = notice.app;
            json.put("app", Json.obj("id", app.id, "name", app.name, "img_url_200x200", app.iconUrl,
                    "url", app.url, "mobile_fullscreen", app.fullscreen ? 1 : 0,
                    "lock_rotation", app.lockRotation ? 1 : 0));
            if (from != null) {
                json.put("user", mApi.userJson(from, me));
            }
            if (notice.text != null) {
                json.put("notify_text", notice.text);
            }
        } else {
            Notices.Target target = notice.target;
            User owner = mStore.user(target.ownerUid);
            if (from == null || owner == null) {
                return null;
            }
            if (notice.type.startsWith("like_")) {
                json.put("user", mApi.userJson(from, me));
                json.put("authors_count", notice.likers.size());
            } else {
                Notices.Comment last = notice.comments.get(notice.comments.size() - 1);
                json.put("user", mApi.userJson(owner, me));
                json.put("commenter", mApi.userJson(from, me));
                json.put("comments_count", notice.comments.size());
                Map<String, Object> comment = Json.obj("id", last.id, "text", last.text, "time", last.time,
                        "author", mApi.userJson(from, me));
                User replyTo = mStore.user(last.replyToUid);
                if (replyTo != null) {
                    comment.put("reply_to_user", mApi.userJson(replyTo, me));
                }
                json.put("comment", comment);
            }
            json.put("thread_id", target.threadId);
            String image = target.images.length > 0 ? target.images[0] : null;
            switch (target.kind) {
                case "photo":
                    json.put("photo", Json.obj("id", target.pid, "pid", target.pid, "aid", target.aid,
                            "owner_id", target.ownerUid, "thread_id", target.threadId,
                            "src", image, "src_small", image, "src_big", image));
                    break;
                case "video":
                    json.put("video", Json.obj("thread_id", target.threadId, "title", target.title,
                            "owner", mApi.userJson(owner, me), "image_filed", image));
                    break;
                case "share":
                    json.put("share", Json.obj("img_url", image));
                    break;
                case "user_multipost":
                    json.put("previews", List.of(target.images));
                    break;
                default:
                    break;
            }
        }
        return json;
    }

    // ---------------------------------------------------------------- web links

    /**
     * The pages of the web site, answered to HEAD (and GET) with X-ApiArgs naming what the page
     * shows: /UID (person), /community/UID, /UID/post/THREAD (micropost or multipost),
     * /UID/photo/AID/PID.html (photo), /UID/photo/AID (photo_album), /UID/video/THREAD (video),
     * /UID/video (video_album), /apps/ID (game). /u/LOGIN is the page of a user by login: 302 to
     * /UID. Other known pages (/) carry no X-ApiArgs; unknown ones are 404.
     */
    private Reply webLink(Call call) {
        String[] parts = call.path.replaceAll("^/+|/+$", "").split("/+");
        String args = null;
        if (parts.length == 1 && parts[0].isEmpty()) {
            return Reply.text(200, "text/html; charset=utf-8", "<html><body>Home</body></html>");
        }
        if (parts.length == 2 && parts[0].equals("u")) {
            User user = mStore.userByLogin(parts[1]);
            return user == null ? notFound()
                    : Reply.text(302, "text/html", "").header("Location", "https://" + call.host + "/" + user.uid);
        }
        if (parts.length == 2 && parts[0].equals("apps")) {
            Notices.App app;
            try {
                app = mStore.notices.app(Integer.parseInt(parts[1]));
            } catch (NumberFormatException e) {
                app = null;
            }
            if (app == null) {
                return notFound();
            }
            args = "type=game&app_id=" + app.id + "&fullscreen=" + (app.fullscreen ? 1 : 0)
                    + "&lock_rotation=" + (app.lockRotation ? 1 : 0);
        } else if (parts.length == 2 && parts[0].equals("community")) {
            User community = mStore.user(parts[1]);
            if (community != null && community.community) {
                args = "type=community&uid=" + community.uid;
            }
        } else if (mStore.user(parts[0]) != null && !mStore.user(parts[0]).community) {
            String uid = parts[0];
            if (parts.length == 1) {
                args = "type=person&uid=" + uid;
            } else if (parts.length == 3 && parts[1].equals("post")) {
                Post post = mStore.postByThread(parts[2]);
                if (post != null && post.authorUid.equals(uid)) {
                    args = "type=" + (Feed.MULTIPOST.equals(post.type) ? "multipost" : "micropost")
                            + "&thread_id=" + post.threadId;
                }
            } else if (parts.length == 4 && parts[1].equals("photo") && parts[3].endsWith(".html")) {
                Photos.Photo photo = mStore.photos.photo(parts[3].substring(0, parts[3].length() - 5));
                if (photo != null && photo.ownerUid.equals(uid)) {
                    args = "type=photo&thread_id=" + photo.threadId();
                }
            } else if (parts.length == 3 && parts[1].equals("photo")) {
                if (mStore.photos.album(uid, parts[2]) != null) {
                    args = "type=photo_album&uid=" + uid + "&aid=" + parts[2];
                }
            } else if (parts.length == 3 && parts[1].equals("video")) {
                if (mStore.postByThread(parts[2]) != null) {
                    args = "type=video&thread_id=" + parts[2];
                }
            } else if (parts.length == 2 && parts[1].equals("video")) {
                args = "type=video_album&uid=" + uid;
            }
        }
        if (args == null) {
            return notFound();
        }
        return Reply.text(200, "text/html; charset=utf-8", "<html><body>" + call.path + "</body></html>")
                .header("X-ApiArgs", args);
    }

    private static Reply notFound() {
        return Reply.text(404, "text/html; charset=utf-8", "<html><body>Not found</body></html>");
    }
}
